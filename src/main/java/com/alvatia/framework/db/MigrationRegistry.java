/*
 * Keeps migrations in a TreeMap keyed by each migration's getVersion, so a caller steps through
 * versions by repeated lookups.
 */
package com.alvatia.framework.db;

import java.util.Map;
import java.util.TreeMap;

/**
 * The migrations of a database, by the schema version each one starts from.
 */
public class MigrationRegistry {

    private final Map<Integer, DatabaseMigration> migrations = new TreeMap<>();

    /**
     * A second migration with the same version replaces the first.
     */
    public void register(DatabaseMigration migration) {
        migrations.put(migration.getVersion(), migration);
    }

    /**
     * The migration from the given version to the next, or null.
     */
    public DatabaseMigration getMigration(int version) {
        return migrations.get(version);
    }
}

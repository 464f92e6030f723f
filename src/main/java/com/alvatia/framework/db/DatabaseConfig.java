/*
 * Holds the inputs a database helper is built from: file name, schema version, entity classes and
 * migration registry. Each value is set once in the constructor and only read back through
 * getters.
 */
package com.alvatia.framework.db;

import java.util.List;

public class DatabaseConfig {

    private String databaseName;

    private int version;

    private List<Class<?>> entityClasses;

    private MigrationRegistry migrations;

    public DatabaseConfig(String databaseName, int version, List<Class<?>> entityClasses, MigrationRegistry migrations) {
        this.databaseName = databaseName;
        this.version = version;
        // The list is stored by reference and not copied, so later changes the caller makes to it
        // show through getEntityClasses.
        this.entityClasses = entityClasses;
        this.migrations = migrations;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public int getVersion() {
        return version;
    }

    public List<Class<?>> getEntityClasses() {
        return entityClasses;
    }

    public MigrationRegistry getMigrations() {
        return migrations;
    }
}

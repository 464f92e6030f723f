/*
 * The config supplies name, version, entity classes and migrations; the open helper runs onCreate
 * for a new file and onUpgrade when the file's version is below config.getVersion(). Both wrap
 * SQLException in IllegalStateException, so a failed step ends the open with an exception.
 */
package com.alvatia.framework.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * Opens the database that a DatabaseConfig describes: a new database gets a table for each entity
 * class; an older one runs each registered migration from its version up, in order, and then gets
 * the tables that no migration made.
 */
public class ConfigurableDatabaseHelper extends OrmLiteSqliteOpenHelper {

    private final DatabaseConfig config;

    public ConfigurableDatabaseHelper(Context context, DatabaseConfig config) {
        // A null cursor factory means the default one.
        super(context, config.getDatabaseName(), null, config.getVersion());
        this.config = config;
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            for (Class<?> entityClass : config.getEntityClasses()) {
                DaoUtil.createTable(connectionSource, entityClass);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to create the database tables", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // For example, from version 3 to 5 the migrations registered for 3 and then 4 run; a
            // version with none is skipped.
            for (int version = oldVersion; version < newVersion; version++) {
                DatabaseMigration migration = config.getMigrations().getMigration(version);
                if (migration != null) {
                    migration.migrate(db, connectionSource);
                }
            }
            for (Class<?> entityClass : config.getEntityClasses()) {
                // Tables a migration already made are left as they are; only missing ones are
                // created.
                DaoUtil.createTableIfNotExists(connectionSource, entityClass);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to upgrade the database from version " + oldVersion, e);
        }
    }
}

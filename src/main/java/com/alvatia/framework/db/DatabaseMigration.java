/*
 * One schema upgrade step: the version it belongs to, and a migrate action that receives both the
 * raw SQLite handle and the ORMLite connection.
 */
package com.alvatia.framework.db;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public interface DatabaseMigration {

    public int getVersion();

    void migrate(SQLiteDatabase db, ConnectionSource connection) throws SQLException;
}

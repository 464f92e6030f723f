/*
 * Upgrade step reporting version 1 that replaces the v1 tip-shown-on-date table with the v2
 * tip-for-day table. It drops the old table first and then creates the new one, so any rows held
 * in the old table are discarded.
 */
package com.alvatia.framework.db;

import android.database.sqlite.SQLiteDatabase;

import com.alvatia.framework.db.model.v1.TipShownOnDateEntity;
import com.alvatia.framework.db.model.v2.TipForDayEntity;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class TipShownOnDateMigration implements DatabaseMigration {

    @Override
    public void migrate(SQLiteDatabase db, ConnectionSource connection) throws SQLException {
        DaoUtil.dropTable(connection, TipShownOnDateEntity.class);
        DaoUtil.createTable(connection, TipForDayEntity.class);
    }

  @Override
  public int getVersion() {
    return 1;
  }
}

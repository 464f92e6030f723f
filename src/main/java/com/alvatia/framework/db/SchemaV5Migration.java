/*
 * Renames one sleep property, average_resting_heart_rate, to short_term_resting_heart_rate in the
 * v5 property table, leaving values and other properties as they are.
 */
package com.alvatia.framework.db;

import android.database.sqlite.SQLiteDatabase;

import com.alvatia.framework.db.model.v5.SleepPropertyEntity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

/**
 * Renames the average_resting_heart_rate sleep property.
 */
public class SchemaV5Migration implements DatabaseMigration {

    @Override
    public int getVersion() {
        return 5;
    }

    @Override
    public void migrate(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException {
        // Update the average_resting_heart_rate short term property name to short_term_resting_heart_rate.
        Dao<SleepPropertyEntity, Long> sleepPropertyEntityDao =
                DaoUtil.getDao(connectionSource, SleepPropertyEntity.class);
        // queryForEq matches the name column exactly, so only rows with this exact name change;
        // when none exist the loop does nothing, and each match is written back by update.
        List<SleepPropertyEntity> properties = sleepPropertyEntityDao.queryForEq("name", "average_resting_heart_rate");
        for (SleepPropertyEntity property : properties) {
            property.setName("short_term_resting_heart_rate");
            sleepPropertyEntityDao.update(property);
        }
    }
}

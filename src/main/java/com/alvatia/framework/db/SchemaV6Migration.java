package com.alvatia.framework.db;

import android.database.sqlite.SQLiteDatabase;

import com.alvatia.framework.db.model.v6.SessionEntity;
import com.alvatia.framework.db.model.v6.SleepEntity;
import com.alvatia.framework.db.model.v6.SleepPropertyEntity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

/**
 * Adds the uploaded columns to sleeps and sessions and removes unset non-score sleep properties.
 */
public class SchemaV6Migration implements DatabaseMigration {

    @Override
    public int getVersion() {
        return 6;
    }

    @Override
    public void migrate(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException {

        // Add uploaded field to sleep entity
        Dao<SleepEntity, Long> sleepEntityDao =
                DaoUtil.getDao(connectionSource, SleepEntity.class);
        // Existing rows get uploaded = 0. SQLite rejects adding a column that already exists, so
        // this must run once per database.
        sleepEntityDao.executeRaw("ALTER TABLE 'SleepEntity' ADD COLUMN uploaded NUMBER DEFAULT 0");

        // Add uploaded field to session entity
        Dao<SessionEntity, Long> sessionEntityDao =
                DaoUtil.getDao(connectionSource, SessionEntity.class);
        sessionEntityDao.executeRaw("ALTER TABLE 'SessionEntity' ADD COLUMN uploaded NUMBER DEFAULT 0");

        // Delete properties with the value -1, except score properties
        Dao<SleepPropertyEntity, Long> sleepPropertyEntityDao =
                DaoUtil.getDao(connectionSource, SleepPropertyEntity.class);
        // A value of -1 marks an unset property; properties named with the score_ prefix keep it,
        // all others are deleted.
        List<SleepPropertyEntity> properties = sleepPropertyEntityDao.queryForEq("value", -1);
        for (SleepPropertyEntity property : properties) {
            if (!property.getName().startsWith("score_")) {
                sleepPropertyEntityDao.delete(property);
            }
        }
    }
}

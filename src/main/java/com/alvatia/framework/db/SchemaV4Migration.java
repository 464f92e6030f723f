/*
 * Copies sessions with their time value and sampled tracks, and sleeps with their properties, time
 * value data and tags, from the v4 tables into newly created v5 tables, then drops the v4 tables.
 * The only new information is a time zone id set on each v5 session and sleep, taken from the
 * device's default zone at the moment the migration runs. migrate creates the v5 tables, copies
 * sessions, then sleeps, and drops the v4 tables last, so the source rows stay readable
 * throughout. Each parent row is inserted before its children, which link to the new parent
 * through a setter.
 */
package com.alvatia.framework.db;

import android.database.sqlite.SQLiteDatabase;

import com.alvatia.framework.db.model.v5.SessionEntity;
import com.alvatia.framework.db.model.v5.SessionSampledTrackEntity;
import com.alvatia.framework.db.model.v5.SessionTimeValueTrackEntity;
import com.alvatia.framework.db.model.v5.SleepEntity;
import com.alvatia.framework.db.model.v5.SleepPropertyEntity;
import com.alvatia.framework.db.model.v5.SleepTagEntity;
import com.alvatia.framework.db.model.v5.SleepTimeValueDataEntity;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.TimeZone;

/**
 * Migrates the data of the v4 model tables into the v5 model tables, setting the default
 * time zone on sleeps and sessions, and drops the v4 tables.
 */
public class SchemaV4Migration implements DatabaseMigration {

    @Override
    public int getVersion() {
        return 4;
    }

    @Override
    public void migrate(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException {
        // v5 tables must exist before copying and the v4 tables are only dropped once both copies
        // have read them.
        createV5Tables(db, connectionSource);
        migrateSessionData(db, connectionSource);
        migrateSleepData(db, connectionSource);
        dropV4Tables(db, connectionSource);
    }

    private void createV5Tables(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException {
        DaoUtil.createTable(connectionSource, SleepEntity.class);
        DaoUtil.createTable(connectionSource, SleepPropertyEntity.class);
        DaoUtil.createTable(connectionSource, SleepTimeValueDataEntity.class);
        DaoUtil.createTable(connectionSource, SleepTagEntity.class);
        DaoUtil.createTable(connectionSource, SessionEntity.class);
        DaoUtil.createTable(connectionSource, SessionTimeValueTrackEntity.class);
        DaoUtil.createTable(connectionSource, SessionSampledTrackEntity.class);
    }

    private void dropV4Tables(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException {
        // Sleep children go before the sleep table, and sampled and time value tracks before the
        // session table.
        DaoUtil.dropTable(connectionSource, com.alvatia.framework.db.model.v4.SleepTagEntity.class);
        DaoUtil.dropTable(connectionSource, com.alvatia.framework.db.model.v4.SleepTimeValueDataEntity.class);
        DaoUtil.dropTable(connectionSource, com.alvatia.framework.db.model.v4.SleepPropertyEntity.class);
        DaoUtil.dropTable(connectionSource, com.alvatia.framework.db.model.v4.SleepEntity.class);
        DaoUtil.dropTable(connectionSource, com.alvatia.framework.db.model.v4.SessionSampledTrackEntity.class);
        DaoUtil.dropTable(connectionSource, com.alvatia.framework.db.model.v4.SessionTimeValueTrackEntity.class);
        DaoUtil.dropTable(connectionSource, com.alvatia.framework.db.model.v4.SessionEntity.class);
    }

    /**
     * Streams each v4 sleep through an iterator and writes a v5 sleep, then copies its properties,
     * data and tags without changing their values.
     */
    private void migrateSleepData(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException {
        Dao<com.alvatia.framework.db.model.v4.SleepEntity, Integer> sleepV4Dao =
                DaoUtil.getDao(connectionSource, com.alvatia.framework.db.model.v4.SleepEntity.class);
        Dao<SleepEntity, Integer> sleepV5Dao =
                DaoUtil.getDao(connectionSource, SleepEntity.class);
        Dao<SleepPropertyEntity, Long> sleepPropertyEntityDao =
                DaoUtil.getDao(connectionSource, SleepPropertyEntity.class);
        Dao<SleepTimeValueDataEntity, Long> sleepTimeValueDataEntityDao =
                DaoUtil.getDao(connectionSource, SleepTimeValueDataEntity.class);
        Dao<SleepTagEntity, Long> sleepTagDao =
                DaoUtil.getDao(connectionSource, SleepTagEntity.class);

        CloseableIterator<com.alvatia.framework.db.model.v4.SleepEntity> v4It = sleepV4Dao.iterator();
        // Read once before the loop, so every migrated sleep gets the same id: the zone in effect
        // when the migration runs, not when the sleep was recorded.
        String defaultTimeZone = TimeZone.getDefault().getID();
        while (v4It.hasNext()) {
            com.alvatia.framework.db.model.v4.SleepEntity sleepV4 = v4It.next();

            // The date passes through unchanged in this step.
            SleepEntity sleepV5 = new SleepEntity(sleepV4.getDateYMD());
            sleepV5.setTimeZone(defaultTimeZone);
            sleepV5.setStartTime(sleepV4.getStartTime());
            sleepV5.setEndTime(sleepV4.getEndTime());
            sleepV5.setSessionRangeStartTime(sleepV4.getSessionRangeStartTime());
            sleepV5.setSessionRangeEndTime(sleepV4.getSessionRangeEndTime());
            // Inserted before the child rows below, which reference sleepV5.
            sleepV5Dao.create(sleepV5);

            // copy properties
            for (com.alvatia.framework.db.model.v4.SleepPropertyEntity propertyV4 : sleepV4.getProperties()) {
                SleepPropertyEntity propertyV5 = new SleepPropertyEntity();
                propertyV5.setName(propertyV4.getName());
                // Property names and values are copied as they are; no renaming or filtering
                // happens here.
                propertyV5.setValue(propertyV4.getValue());
                propertyV5.setSleep(sleepV5);
                sleepPropertyEntityDao.create(propertyV5);
            }

            // copy data
            for (com.alvatia.framework.db.model.v4.SleepTimeValueDataEntity dataV4 : sleepV4.getTimeValueDatas()) {
                SleepTimeValueDataEntity dataV5 = new SleepTimeValueDataEntity();
                dataV5.setName(dataV4.getName());
                dataV5.setDataType(dataV4.getDataType());
                // The packed byte array and its data type are copied untouched.
                dataV5.setData(dataV4.getData());
                dataV5.setSleep(sleepV5);
                sleepTimeValueDataEntityDao.create(dataV5);
            }

            // copy tags
            for (com.alvatia.framework.db.model.v4.SleepTagEntity tagV4 : sleepV4.getTags()) {
                SleepTagEntity tagV5 = new SleepTagEntity();
                tagV5.setValue(tagV4.getValue());
                tagV5.setSleep(sleepV5);
                sleepTagDao.create(tagV5);
            }
        }
    }

    /**
     * Same pattern for sessions: each v4 session becomes a v5 session with the default time zone,
     * followed by copies of its time value tracks and sampled tracks.
     */
    private void migrateSessionData(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException {
        Dao<com.alvatia.framework.db.model.v4.SessionEntity, Long> sessionV4Dao =
                DaoUtil.getDao(connectionSource, com.alvatia.framework.db.model.v4.SessionEntity.class);
        Dao<SessionEntity, Long> sessionV5Dao =
                DaoUtil.getDao(connectionSource, SessionEntity.class);
        Dao<SessionTimeValueTrackEntity, Long> sessionTimeValueTrackDao =
                DaoUtil.getDao(connectionSource, SessionTimeValueTrackEntity.class);
        Dao<SessionSampledTrackEntity, Long> sessionSampledTrackDao =
                DaoUtil.getDao(connectionSource, SessionSampledTrackEntity.class);

        CloseableIterator<com.alvatia.framework.db.model.v4.SessionEntity> v4It = sessionV4Dao.iterator();
        // Looked up once, so all migrated sessions share one zone id taken at migration time.
        String defaultTimeZone = TimeZone.getDefault().getID();
        while (v4It.hasNext()) {
            com.alvatia.framework.db.model.v4.SessionEntity sessionV4 = v4It.next();

            SessionEntity sessionV5 = new SessionEntity();
            sessionV5.setTimeZone(defaultTimeZone);
            sessionV5.setAppVersion(sessionV4.getAppVersion());
            sessionV5.setStartTime(sessionV4.getStartTime());
            sessionV5.setEndTime(sessionV4.getEndTime());
            sessionV5.setFrameCount(sessionV4.getFrameCount());
            sessionV5.setClosed(sessionV4.isClosed());
            sessionV5.setError(sessionV4.getError());
            // The session row is created before its tracks, which link to it through setSession.
            sessionV5Dao.create(sessionV5);

            // copy time value datas
            for (com.alvatia.framework.db.model.v4.SessionTimeValueTrackEntity dataV4 : sessionV4.getTimeValueTracks()) {
                SessionTimeValueTrackEntity dataV5 = new SessionTimeValueTrackEntity();
                // Track data and data type carry over as is; no conversion of the packed values.
                dataV5.setData(dataV4.getData());
                dataV5.setDataType(dataV4.getDataType());
                dataV5.setName(dataV4.getName());
                dataV5.setSession(sessionV5);
                sessionTimeValueTrackDao.create(dataV5);
            }

            // copy sampled tracks
            for (com.alvatia.framework.db.model.v4.SessionSampledTrackEntity trackV4 : sessionV4.getSampledTracks()) {
                SessionSampledTrackEntity trackV5 = new SessionSampledTrackEntity();
                // Every field of the sampled track is copied one to one; unlike the earlier
                // migration from v2, no track is skipped.
                trackV5.setDataFilePath(trackV4.getDataFilePath());
                trackV5.setDataType(trackV4.getDataType());
                trackV5.setDeviceVersion(trackV4.getDeviceVersion());
                trackV5.setFrameLength(trackV4.getFrameLength());
                trackV5.setName(trackV4.getName());
                trackV5.setSamplesPerFrame(trackV4.getSamplesPerFrame());
                trackV5.setSession(sessionV5);
                sessionSampledTrackDao.create(trackV5);
            }
        }
    }
}

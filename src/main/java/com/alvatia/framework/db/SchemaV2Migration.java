/*
 * Rebuilds stored sessions and sleeps from the v2 model tables into newly created v3 tables, then
 * drops every v2 table. migrate runs the steps in a fixed order: create the v3 tables, copy
 * sessions with their time value and sampled tracks, copy sleeps with their properties, time value
 * data and tags, and only then drop the v2 tables, so the source rows stay readable for the whole
 * copy. Each new parent row is inserted before its children, which point back to it through a
 * setter. Per-row time/value entries of v2 are packed into one byte array per track or data set in
 * v3.
 */
package com.alvatia.framework.db;

import android.database.sqlite.SQLiteDatabase;

import com.alvatia.framework.codec.DataTypes;
import com.alvatia.framework.db.model.v2.SessionTimeValueEntity;
import com.alvatia.framework.db.model.v2.SleepTimeValueEntity;
import com.alvatia.framework.db.model.v3.SessionEntity;
import com.alvatia.framework.db.model.v3.SessionSampledTrackEntity;
import com.alvatia.framework.db.model.v3.SessionTimeValueTrackEntity;
import com.alvatia.framework.db.model.v3.SleepEntity;
import com.alvatia.framework.db.model.v3.SleepPropertyEntity;
import com.alvatia.framework.db.model.v3.SleepTagEntity;
import com.alvatia.framework.db.model.v3.SleepTimeValueDataEntity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Migrates the data of the v2 model tables into the v3 model tables and drops the v2 tables.
 */
public class SchemaV2Migration implements DatabaseMigration {

    @Override
    public int getVersion() {
        return 2;
    }

    @Override
    public void migrate(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException {
        // The v3 tables must exist before any v3 DAO writes to them, and the v2 drop comes last
        // because both copy steps still read v2 rows through their collections.
        createV3Tables(connectionSource);
        migrateSessions(connectionSource);
        migrateSleeps(connectionSource);
        dropV2Tables(connectionSource);
    }

    private void createV3Tables(ConnectionSource connectionSource) throws SQLException {
        DaoUtil.createTable(connectionSource, SleepEntity.class);
        DaoUtil.createTable(connectionSource, SleepPropertyEntity.class);
        DaoUtil.createTable(connectionSource, SleepTimeValueDataEntity.class);
        DaoUtil.createTable(connectionSource, SleepTagEntity.class);
        DaoUtil.createTable(connectionSource, SessionEntity.class);
        DaoUtil.createTable(connectionSource, SessionSampledTrackEntity.class);
        DaoUtil.createTable(connectionSource, SessionTimeValueTrackEntity.class);
    }

    private void dropV2Tables(ConnectionSource connectionSource) throws SQLException {
        // Drops the per-value and track tables before the session table, and the value, data,
        // property and tag tables before the sleep table.
        DaoUtil.dropTable(connectionSource, com.alvatia.framework.db.model.v2.SessionTimeValueEntity.class);
        DaoUtil.dropTable(connectionSource, com.alvatia.framework.db.model.v2.SessionTimeValueTrackEntity.class);
        DaoUtil.dropTable(connectionSource, com.alvatia.framework.db.model.v2.SessionSampledTrackEntity.class);
        DaoUtil.dropTable(connectionSource, com.alvatia.framework.db.model.v2.SessionEntity.class);
        DaoUtil.dropTable(connectionSource, com.alvatia.framework.db.model.v2.SleepTimeValueEntity.class);
        DaoUtil.dropTable(connectionSource, com.alvatia.framework.db.model.v2.SleepTimeValueDataEntity.class);
        DaoUtil.dropTable(connectionSource, com.alvatia.framework.db.model.v2.SleepPropertyEntity.class);
        DaoUtil.dropTable(connectionSource, com.alvatia.framework.db.model.v2.SleepTagEntity.class);
        DaoUtil.dropTable(connectionSource, com.alvatia.framework.db.model.v2.SleepEntity.class);
    }

    /**
     * Loads every v2 session at once with queryForAll and writes one v3 session per row, each
     * followed by its converted tracks.
     */
    private void migrateSessions(ConnectionSource connectionSource) throws SQLException {
        Dao<com.alvatia.framework.db.model.v2.SessionEntity, ?> sessionV2Dao =
                DaoUtil.getDao(connectionSource, com.alvatia.framework.db.model.v2.SessionEntity.class);
        Dao<SessionEntity, ?> sessionV3Dao =
                DaoUtil.getDao(connectionSource, SessionEntity.class);
        List<com.alvatia.framework.db.model.v2.SessionEntity> sessions = sessionV2Dao.queryForAll();
        for (com.alvatia.framework.db.model.v2.SessionEntity session : sessions) {
            SessionEntity sessionV3 = new SessionEntity();
            // The v2 software version becomes the v3 app version; the remaining fields carry over
            // one to one.
            sessionV3.setAppVersion(session.getSoftwareVersion());
            sessionV3.setStartTime(session.getStartTime());
            sessionV3.setEndTime(session.getEndTime());
            sessionV3.setFrameCount(session.getFrameCount());
            sessionV3.setClosed(session.isClosed());
            sessionV3.setError(session.getError());
            // The v3 session is inserted before its tracks so the track rows created next can
            // reference it through setSession.
            sessionV3Dao.create(sessionV3);
            migrateSessionTimeValueTracks(connectionSource, session, sessionV3);
            migrateSessionSampledTracks(connectionSource, session, sessionV3);
        }
    }

    /**
     * Turns each v2 time value track of the session into one v3 track whose values sit in a single
     * byte array instead of one row per value.
     */
    private void migrateSessionTimeValueTracks(ConnectionSource connectionSource, com.alvatia.framework.db.model.v2.SessionEntity session, SessionEntity sessionV3) throws SQLException {
        // Maps the v2 track type name to a v3 data type name; a type that is not one of these
        // three keys yields null from get.
        Map<String, String> trackTypesMap = new TreeMap<String, String>();
        trackTypesMap.put("FloatTimeValue", "float32");
        trackTypesMap.put("CharTimeValue", "uint8");
        trackTypesMap.put("BoolTimeValue", "uint8");

        Dao<SessionTimeValueTrackEntity, ?> sessionTimeValueTrackDao =
                DaoUtil.getDao(connectionSource, SessionTimeValueTrackEntity.class);
        for (com.alvatia.framework.db.model.v2.SessionTimeValueTrackEntity track : session.getTimeValueTracks()) {
            SessionTimeValueTrackEntity trackV3 = new SessionTimeValueTrackEntity();
            trackV3.setSession(sessionV3);
            trackV3.setName(track.getName());
            trackV3.setDataType(trackTypesMap.get(track.getType()));

            // Pack the time/value pairs into one native-order buffer.
            Collection<SessionTimeValueEntity> values = track.getTimeValues();
            // Times are written as float64 for every track, while the value type follows the
            // mapped track type.
            DataTypes timeDataType = DataTypes.fromName("float64");
            DataTypes valueDataType = DataTypes.fromName(trackV3.getDataType());
            // Size is (time size + value size) per pair times the number of pairs; with a time
            // size of 8 and a value size of 1, 10 pairs allocate 90 bytes. A track with no values
            // gets a zero-length array.
            ByteBuffer buffer = ByteBuffer.allocate((timeDataType.getSize() + valueDataType.getSize()) * values.size());
            // The bytes follow the device's native byte order, so code that reads this data back
            // has to use the same order.
            buffer.order(ByteOrder.nativeOrder());
            for (SessionTimeValueEntity value : values) {
                Double time = value.getTime();
                Integer rawValue = value.getValue();
                timeDataType.write(time, buffer);
                // For float32 tracks the stored Integer holds the float's bit pattern, so
                // intBitsToFloat rebuilds the original float instead of converting the number;
                // uint8 tracks write the integer as it is.
                if (valueDataType.getName().equals("float32")) {
                    valueDataType.write(Float.intBitsToFloat(rawValue), buffer);
                } else {
                    valueDataType.write(rawValue, buffer);
                }
            }
            // Pairs appear in the iteration order of getTimeValues, each time directly followed by
            // its value.
            trackV3.setData(buffer.array());

            sessionTimeValueTrackDao.create(trackV3);
        }
    }

    /**
     * Copies the session's sampled tracks one to one, apart from the skipped ones below.
     */
    private void migrateSessionSampledTracks(ConnectionSource connectionSource, com.alvatia.framework.db.model.v2.SessionEntity session, SessionEntity sessionV3) throws SQLException {
        Dao<SessionSampledTrackEntity, ?> sessionSampledTrackDao =
                DaoUtil.getDao(connectionSource, SessionSampledTrackEntity.class);
        for (com.alvatia.framework.db.model.v2.SessionSampledTrackEntity track : session.getSampledTracks()) {
            // Tracks flagged with an external data file location get no v3 row, so they are not
            // carried over once the v2 tables are dropped.
            if (track.isExternalDataFileLocation()) {
                continue;
            }
            SessionSampledTrackEntity trackV3 = new SessionSampledTrackEntity();
            trackV3.setSession(sessionV3);
            trackV3.setName(track.getName());
            // The device version is taken from the session's hardware version, so every track of
            // one session receives the same value.
            trackV3.setDeviceVersion(session.getHardwareVersion());
            trackV3.setSamplesPerFrame(track.getSamplesPerFrame());
            trackV3.setFrameLength(track.getFrameLength());
            trackV3.setDataType(track.getSampleType());
            trackV3.setDataFilePath(track.getDataFilePath());
            sessionSampledTrackDao.create(trackV3);
        }
    }

    /**
     * Follows the same pattern as sessions: read all v2 sleeps, insert each v3 sleep, then its
     * children; the YMD date passes through the constructor unchanged.
     */
    private void migrateSleeps(ConnectionSource connectionSource) throws SQLException {
        Dao<com.alvatia.framework.db.model.v2.SleepEntity, ?> sleepV2Dao =
                DaoUtil.getDao(connectionSource, com.alvatia.framework.db.model.v2.SleepEntity.class);
        Dao<SleepEntity, ?> sleepV3Dao =
                DaoUtil.getDao(connectionSource, SleepEntity.class);
        List<com.alvatia.framework.db.model.v2.SleepEntity> sleeps = sleepV2Dao.queryForAll();
        for (com.alvatia.framework.db.model.v2.SleepEntity sleep : sleeps) {
            SleepEntity sleepV3 = new SleepEntity(sleep.getDateYMD());
            sleepV3.setStartTime(sleep.getStartTime());
            sleepV3.setEndTime(sleep.getEndTime());
            sleepV3.setSessionRangeStartTime(sleep.getSessionRangeStartTime());
            sleepV3.setSessionRangeEndTime(sleep.getSessionRangeEndTime());
            // Inserted before its properties, time value data and tags, which all reference
            // sleepV3.
            sleepV3Dao.create(sleepV3);
            migrateSleepProperties(connectionSource, sleep, sleepV3);
            migrateSleepTimeValueDatas(connectionSource, sleep, sleepV3);
            migrateSleepTags(connectionSource, sleep, sleepV3);
        }
    }

    private void migrateSleepProperties(ConnectionSource connectionSource, com.alvatia.framework.db.model.v2.SleepEntity sleep, SleepEntity sleepV3) throws SQLException {
        Dao<SleepPropertyEntity, ?> sleepPropertyDao =
                DaoUtil.getDao(connectionSource, SleepPropertyEntity.class);
        for (com.alvatia.framework.db.model.v2.SleepPropertyEntity property : sleep.getProperties()) {
            SleepPropertyEntity propertyV3 = new SleepPropertyEntity();
            propertyV3.setSleep(sleepV3);
            propertyV3.setName(property.getName());

            // Migrate the property value properly. Value was saved as a double converted to
            // a long previously.
            Long rawValue = property.getValue();
            // v2 kept the double's raw bits in a long, so longBitsToDouble restores the double and
            // floatValue narrows it to the v3 float; a stored 0.1 comes back as 0.1 and is then
            // rounded to the nearest float.
            Double originalValue = Double.longBitsToDouble(rawValue);
            propertyV3.setValue(originalValue.floatValue());

            sleepPropertyDao.create(propertyV3);
        }
    }

    /**
     * Packs each v2 time value data set like the session tracks, except that the value type is
     * chosen from the data set's name rather than from a type field.
     */
    private void migrateSleepTimeValueDatas(ConnectionSource connectionSource, com.alvatia.framework.db.model.v2.SleepEntity sleep, SleepEntity sleepV3) throws SQLException {
        Dao<SleepTimeValueDataEntity, ?> sleepTimeValueDataEntityDao =
                DaoUtil.getDao(connectionSource, SleepTimeValueDataEntity.class);
        for (com.alvatia.framework.db.model.v2.SleepTimeValueDataEntity timeValueData : sleep.getTimeValueDatas()) {
            SleepTimeValueDataEntity timeValueDataV3 = new SleepTimeValueDataEntity();
            timeValueDataV3.setSleep(sleepV3);
            String name = timeValueData.getName();
            timeValueDataV3.setName(name);

            // Sleep stages and presence are stored as bytes, everything else as floats.
            String valueType = "float32";
            // Only these two names get uint8 values; every other name is packed as float32.
            if (name.equals("sleep_stages") || name.equals("presence")) {
                valueType = "uint8";
            }
            timeValueDataV3.setDataType(valueType);

            // Pack the time/value pairs into one native-order buffer.
            Collection<SleepTimeValueEntity> values = timeValueData.getTimeValues();
            DataTypes timeDataType = DataTypes.fromName("float64");
            DataTypes valueDataType = DataTypes.fromName(valueType);
            ByteBuffer buffer = ByteBuffer.allocate((timeDataType.getSize() + valueDataType.getSize()) * values.size());
            buffer.order(ByteOrder.nativeOrder());
            for (SleepTimeValueEntity value : values) {
                Double time = value.getTime();
                Integer rawValue = value.getValue();
                timeDataType.write(time, buffer);
                // As for session tracks, float32 values are rebuilt from their stored bit pattern
                // while uint8 values are written directly.
                if (valueDataType.getName().equals("float32")) {
                    valueDataType.write(Float.intBitsToFloat(rawValue), buffer);
                } else {
                    valueDataType.write(rawValue, buffer);
                }
            }
            timeValueDataV3.setData(buffer.array());

            sleepTimeValueDataEntityDao.create(timeValueDataV3);
        }
    }

    private void migrateSleepTags(ConnectionSource connectionSource, com.alvatia.framework.db.model.v2.SleepEntity sleep, SleepEntity sleepV3) throws SQLException {
        Dao<SleepTagEntity, ?> sleepTagDao =
                DaoUtil.getDao(connectionSource, SleepTagEntity.class);
        // Only the tag value is copied besides the link to the new sleep.
        for (com.alvatia.framework.db.model.v2.SleepTagEntity tag : sleep.getTags()) {
            SleepTagEntity tagV3 = new SleepTagEntity();
            tagV3.setSleep(sleepV3);
            tagV3.setValue(tag.getValue());
            sleepTagDao.create(tagV3);
        }
    }
}

/*
 * Checks that AlvatiaDatabaseHelper creates the current schema at version 7 and that files from
 * older versions stay readable. Each upgrade test replaces the app's database file with one built
 * from that version's entity classes through ORMLite. It fills in rows, stamps the old version
 * number and closes every handle. It then reads through the current SessionStorage, TipsManager
 * and helper, which must return the old rows in today's form. tableNames lists the tables in lower
 * case, so the checks do not depend on how ORMLite cases them.
 */
package com.alvatia.framework.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alvatia.framework.codec.CalendarDate;
import com.alvatia.framework.data.Recording;
import com.alvatia.framework.data.Session;
import com.alvatia.framework.db.model.v1.SessionTimeValueEntity;
import com.alvatia.framework.db.model.v1.SleepTimeValueEntity;
import com.alvatia.framework.db.model.v1.TipShownOnDateEntity;
import com.alvatia.framework.storage.SessionStorage;
import com.alvatia.framework.tips.TipStorage;
import com.alvatia.framework.tips.TipsManager;
import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void freshDatabaseIsCreatedAtVersion7() throws Exception {
        // A helper on a context with no old file creates the schema from scratch.
        AlvatiaDatabaseHelper helper = new AlvatiaDatabaseHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        assertEquals(7, db.getVersion());
        assertTrue(tableNames(db).containsAll(Arrays.asList("sleepentity", "sleeppropertyentity",
                "sleeptimevaluedataentity", "sleeptagentity", "sessionentity", "sessionsampledtrackentity",
                "sessiontimevaluetrackentity", "tipentity", "tiplocalizationentity", "tipaudienceentity",
                "tipaudiencelocalizationentity", "tipfordayentity")));
        helper.close();
    }

    @Test
    public void version1DatabaseKeepsItsNightsAndRecordings() throws Exception {
        // Empty file under the app's database name; the loop below builds the version 1 tables in
        // it.
        SQLiteDatabase db = oldDatabase();
        ConnectionSource cs = new AndroidConnectionSource(db);
        for (Class<?> c : Arrays.asList(com.alvatia.framework.db.model.v1.SessionEntity.class,
                com.alvatia.framework.db.model.v1.SessionSampledTrackEntity.class,
                com.alvatia.framework.db.model.v1.SessionTimeValueTrackEntity.class, SessionTimeValueEntity.class,
                com.alvatia.framework.db.model.v1.SleepEntity.class, com.alvatia.framework.db.model.v1.SleepTagEntity.class,
                com.alvatia.framework.db.model.v1.SleepPropertyEntity.class,
                com.alvatia.framework.db.model.v1.SleepTimeValueDataEntity.class, SleepTimeValueEntity.class,
                com.alvatia.framework.db.model.v1.TipEntity.class, com.alvatia.framework.db.model.v1.TipTagEntity.class,
                com.alvatia.framework.db.model.v1.TipAudienceEntity.class,
                com.alvatia.framework.db.model.v1.TipAudienceToTipMappingEntity.class, TipShownOnDateEntity.class)) {
            TableUtils.createTable(cs, c);
        }

        com.alvatia.framework.db.model.v1.SessionEntity session = new com.alvatia.framework.db.model.v1.SessionEntity();
        session.setHardwareVersion("hw");
        session.setSoftwareVersion("1.0 (1)");
        session.setStartTime(5000);
        session.setEndTime(9000);
        // Session runs from 5000 to 9000 and is closed with NO_ERROR, so it reads back as a
        // finished recording.
        session.setFrameCount(20000);
        session.setClosed(true);
        session.setError("NO_ERROR");
        DaoManager.createDao(cs, com.alvatia.framework.db.model.v1.SessionEntity.class).create(session);
        com.alvatia.framework.db.model.v1.SessionTimeValueTrackEntity track = new com.alvatia.framework.db.model.v1.SessionTimeValueTrackEntity();
        track.setSession(session);
        track.setName("heart_rate");
        track.setType("FloatTimeValue");
        DaoManager.createDao(cs, com.alvatia.framework.db.model.v1.SessionTimeValueTrackEntity.class).create(track);
        SessionTimeValueEntity value = new SessionTimeValueEntity();
        value.setTimeValueTrack(track);
        value.setTime(6000);
        // Version 1 kept the float's bits in an integer column; reading 58.5 back proves the
        // upgrade turns those bits into the value.
        value.setValue(Float.floatToIntBits(58.5f));
        DaoManager.createDao(cs, SessionTimeValueEntity.class).create(value);

        // Version 1 stored months from zero: 2014-01-05 is written 20140005.
        com.alvatia.framework.db.model.v1.SleepEntity sleep = new com.alvatia.framework.db.model.v1.SleepEntity(20140005);
        sleep.setStartTime(5000);
        sleep.setEndTime(9000);
        sleep.setSessionRangeStartTime(5000);
        sleep.setSessionRangeEndTime(9000);
        DaoManager.createDao(cs, com.alvatia.framework.db.model.v1.SleepEntity.class).create(sleep);
        com.alvatia.framework.db.model.v1.SleepPropertyEntity property = new com.alvatia.framework.db.model.v1.SleepPropertyEntity();
        property.setSleep(sleep);
        property.setName("total_sleep_score");
        // The score is stored as a double's bits, and the current storage reads it back as the
        // float 91.5.
        property.setValue(Double.doubleToLongBits(91.5));
        DaoManager.createDao(cs, com.alvatia.framework.db.model.v1.SleepPropertyEntity.class).create(property);
        com.alvatia.framework.db.model.v1.SleepTimeValueDataEntity stages = new com.alvatia.framework.db.model.v1.SleepTimeValueDataEntity();
        stages.setSleep(sleep);
        stages.setName("sleep_stages");
        DaoManager.createDao(cs, com.alvatia.framework.db.model.v1.SleepTimeValueDataEntity.class).create(stages);
        SleepTimeValueEntity stage = new SleepTimeValueEntity();
        stage.setTimeValueData(stages);
        stage.setTime(5000);
        // The stage is stored as the character S and must come back as the same byte in the stage
        // channel.
        stage.setValue('S');
        DaoManager.createDao(cs, SleepTimeValueEntity.class).create(stage);
        com.alvatia.framework.db.model.v1.SleepTagEntity tag = new com.alvatia.framework.db.model.v1.SleepTagEntity();
        tag.setSleep(sleep);
        tag.setValue("snoring");
        DaoManager.createDao(cs, com.alvatia.framework.db.model.v1.SleepTagEntity.class).create(tag);
        // Stamped as version 1, so opening the file through the current helper has to upgrade it.
        closeOld(db, cs, 1);

        SessionStorage storage = new SessionStorage(context);
        // The lookup uses a month counted from one, so finding the night shows the upgrade rewrote
        // the zero-based month written above.
        Session night = storage.getFragment(new CalendarDate(20140105));
        assertEquals(91.5f, night.getEvent("total_sleep_score").getValue(), 0);
        assertEquals('S', night.getChannel("sleep_stages").getSamples().get(0).getPayload().byteValue());
        assertEquals(new HashSet<>(Arrays.asList("snoring")), night.getFlags());

        // The window 4000 to 10000 brackets the session's 5000 to 9000.
        List<Recording> recordings = storage.getEventsBetween(4000, 10000);
        assertEquals(1, recordings.size());
        assertEquals(58.5f, recordings.get(0).getTrack("heart_rate").getSamples().get(0).getPayload().floatValue(), 0);
        AlvatiaDatabaseHelper helper = new AlvatiaDatabaseHelper(context);
        // This table exists only after the upgrade, not in the version 1 file.
        assertTrue(tableNames(helper.getReadableDatabase()).contains("tiplocalizationentity"));
        helper.close();
    }

    @Test
    public void version6DatabaseKeepsItsNightsAndTips() throws Exception {
        SQLiteDatabase db = oldDatabase();
        ConnectionSource cs = new AndroidConnectionSource(db);
        for (Class<?> c : Arrays.asList(com.alvatia.framework.db.model.v6.SessionEntity.class,
                com.alvatia.framework.db.model.v6.SessionSampledTrackEntity.class,
                com.alvatia.framework.db.model.v6.SessionTimeValueTrackEntity.class,
                com.alvatia.framework.db.model.v6.SleepEntity.class, com.alvatia.framework.db.model.v6.SleepTagEntity.class,
                com.alvatia.framework.db.model.v6.SleepPropertyEntity.class,
                com.alvatia.framework.db.model.v6.SleepTimeValueDataEntity.class,
                com.alvatia.framework.db.model.v6.TipEntity.class, com.alvatia.framework.db.model.v6.TipTagEntity.class,
                com.alvatia.framework.db.model.v6.TipAudienceEntity.class,
                com.alvatia.framework.db.model.v6.TipAudienceToTipMappingEntity.class,
                com.alvatia.framework.db.model.v6.TipForDayEntity.class)) {
            TableUtils.createTable(cs, c);
        }
        com.alvatia.framework.db.model.v6.SleepEntity sleep = new com.alvatia.framework.db.model.v6.SleepEntity(20261210);
        sleep.setTimeZone("UTC");
        sleep.setStartTime(5000);
        sleep.setEndTime(9000);
        sleep.setSessionRangeStartTime(5000);
        sleep.setSessionRangeEndTime(9000);
        DaoManager.createDao(cs, com.alvatia.framework.db.model.v6.SleepEntity.class).create(sleep);
        // Three scores, two of them -1; after the upgrade score_heart_rate keeps -1 while
        // resting_heart_rate is gone.
        for (Object[] p : new Object[][] {{"total_sleep_score", 80f}, {"score_heart_rate", -1f}, {"resting_heart_rate", -1f}}) {
            com.alvatia.framework.db.model.v6.SleepPropertyEntity property = new com.alvatia.framework.db.model.v6.SleepPropertyEntity();
            property.setSleep(sleep);
            property.setName((String) p[0]);
            property.setValue((Float) p[1]);
            DaoManager.createDao(cs, com.alvatia.framework.db.model.v6.SleepPropertyEntity.class).create(property);
        }
        // The version 6 row holds only an id and an icon, so the title asserted below comes from
        // the current tip data, not from this file.
        com.alvatia.framework.db.model.v6.TipEntity tip = new com.alvatia.framework.db.model.v6.TipEntity("2");
        tip.setIconResourceName("moon");
        DaoManager.createDao(cs, com.alvatia.framework.db.model.v6.TipEntity.class).create(tip);
        com.alvatia.framework.db.model.v6.TipForDayEntity tipForDay = new com.alvatia.framework.db.model.v6.TipForDayEntity();
        tipForDay.setTip(tip);
        tipForDay.setDateYMD(20261210);
        // The tip is chosen for the night's date, which getTipsForDay must still find after the
        // upgrade.
        tipForDay.setSelectionMethod(1);
        DaoManager.createDao(cs, com.alvatia.framework.db.model.v6.TipForDayEntity.class).create(tipForDay);
        closeOld(db, cs, 6);

        Session night = new SessionStorage(context).getFragment(new CalendarDate(20261210));
        assertEquals(80f, night.getEvent("total_sleep_score").getValue(), 0);
        assertEquals(-1f, night.getEvent("score_heart_rate").getValue(), 0);
        assertNull(night.getEvent("resting_heart_rate"));

        TipsManager tips = new TipsManager(context, new TipStorage(context));
        assertEquals("2", tips.getTipsForDay(new CalendarDate(20261210)).get(0).getId());
        assertEquals("Give sleep more time", tips.getTipsForDay(new CalendarDate(20261210)).get(0).getTitle());
    }

    /** The app made a new database at its start; an older version's file takes its place. */
    private SQLiteDatabase oldDatabase() {
        // Deleting first ensures the file opened next holds no tables from the current schema.
        context.deleteDatabase("alvatia.db");
        return context.openOrCreateDatabase("alvatia.db", Context.MODE_PRIVATE, null);
    }

    private static void closeOld(SQLiteDatabase db, ConnectionSource cs, int version) throws Exception {
        // The version is stamped before closing so the next open sees the old number.
        db.setVersion(version);
        cs.close();
        db.close();
        // Cached DAOs are bound to the closed connection source; clearing them makes later DAOs
        // use the upgraded database.
        DaoManager.clearCache();
    }

    private static Set<String> tableNames(SQLiteDatabase db) {
        Set<String> names = new HashSet<>();
        // sqlite_master lists every table; try-with-resources closes the cursor even if a read
        // fails.
        try (Cursor c = db.rawQuery("SELECT lower(name) FROM sqlite_master WHERE type = 'table'", null)) {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        }
        return names;
    }
}

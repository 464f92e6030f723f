/*
 * Copies every v3 sleep with its properties, time value data and tags into freshly created v4
 * tables, adding one to the month part of each sleep's dateYMD on the way. Tip-of-day rows stay in
 * their table and get the same month shift in place. migrate creates the v4 tables, copies the
 * sleeps, shifts the tip dates and finally drops the v3 sleep tables, so the v3 rows are still
 * readable during the copy. All other copied fields, including the packed data arrays, move over
 * unchanged.
 */
package com.alvatia.framework.db;

import android.database.sqlite.SQLiteDatabase;

import com.alvatia.framework.db.model.v3.TipForDayEntity;
import com.alvatia.framework.db.model.v4.SleepEntity;
import com.alvatia.framework.db.model.v4.SleepPropertyEntity;
import com.alvatia.framework.db.model.v4.SleepTagEntity;
import com.alvatia.framework.db.model.v4.SleepTimeValueDataEntity;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * Migrates the sleep data of the v3 model tables into the v4 model tables, shifts the
 * month of stored dates by one and drops the v3 sleep tables.
 */
public class SchemaV3Migration implements DatabaseMigration {

    @Override
    public int getVersion() {
        return 3;
    }

    @Override
    public void migrate(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException {
        // Creation first and drop last keep both table sets present while rows are copied; tips
        // are updated in place and need no new table.
        createV4Tables(db, connectionSource);
        migrateSleepData(db, connectionSource);
        updateTipDates(db, connectionSource);
        dropV3Tables(db, connectionSource);
    }

    private void createV4Tables(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException {
        DaoUtil.createTable(connectionSource, SleepEntity.class);
        DaoUtil.createTable(connectionSource, SleepPropertyEntity.class);
        DaoUtil.createTable(connectionSource, SleepTimeValueDataEntity.class);
        DaoUtil.createTable(connectionSource, SleepTagEntity.class);
    }

    private void dropV3Tables(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException {
        // Tags, data and properties are dropped before the sleep table they belong to.
        DaoUtil.dropTable(connectionSource, com.alvatia.framework.db.model.v3.SleepTagEntity.class);
        DaoUtil.dropTable(connectionSource, com.alvatia.framework.db.model.v3.SleepTimeValueDataEntity.class);
        DaoUtil.dropTable(connectionSource, com.alvatia.framework.db.model.v3.SleepPropertyEntity.class);
        DaoUtil.dropTable(connectionSource, com.alvatia.framework.db.model.v3.SleepEntity.class);
    }

    private void migrateSleepData(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException {
        Dao<com.alvatia.framework.db.model.v3.SleepEntity, Integer> sleepV3Dao =
                DaoUtil.getDao(connectionSource, com.alvatia.framework.db.model.v3.SleepEntity.class);
        Dao<SleepEntity, Integer> sleepV4Dao =
                DaoUtil.getDao(connectionSource, SleepEntity.class);
        Dao<SleepPropertyEntity, Long> sleepPropertyV4Dao =
                DaoUtil.getDao(connectionSource, SleepPropertyEntity.class);
        Dao<SleepTimeValueDataEntity, Long> sleepTimeValueDataV4Dao =
                DaoUtil.getDao(connectionSource, SleepTimeValueDataEntity.class);
        Dao<SleepTagEntity, Long> sleepTagV4Dao =
                DaoUtil.getDao(connectionSource, SleepTagEntity.class);

        // Walks the v3 sleeps through an iterator rather than loading them all into a list first.
        CloseableIterator<com.alvatia.framework.db.model.v3.SleepEntity> v3iterator = sleepV3Dao.iterator();
        while (v3iterator.hasNext()) {
            com.alvatia.framework.db.model.v3.SleepEntity v3sleep = v3iterator.next();

            // The date is the only sleep field that changes; start, end and session range times
            // are copied as they are.
            SleepEntity v4sleep = new SleepEntity(shiftMonth(v3sleep.getDateYMD()));
            v4sleep.setStartTime(v3sleep.getStartTime());
            v4sleep.setEndTime(v3sleep.getEndTime());
            v4sleep.setSessionRangeStartTime(v3sleep.getSessionRangeStartTime());
            v4sleep.setSessionRangeEndTime(v3sleep.getSessionRangeEndTime());
            // The v4 sleep is inserted before its properties, data and tags, which all point to
            // it.
            sleepV4Dao.create(v4sleep);

            // copy properties
            for (com.alvatia.framework.db.model.v3.SleepPropertyEntity v3Property : v3sleep.getProperties()) {
                SleepPropertyEntity v4Property = new SleepPropertyEntity();
                v4Property.setName(v3Property.getName());
                v4Property.setValue(v3Property.getValue());
                v4Property.setSleep(v4sleep);

                sleepPropertyV4Dao.create(v4Property);
            }

            // copy data
            for (com.alvatia.framework.db.model.v3.SleepTimeValueDataEntity v3Data : v3sleep.getTimeValueDatas()) {
                SleepTimeValueDataEntity v4Data = new SleepTimeValueDataEntity();
                v4Data.setName(v3Data.getName());
                v4Data.setDataType(v3Data.getDataType());
                // The packed byte array and its data type are copied unchanged, with no repacking.
                v4Data.setData(v3Data.getData());
                v4Data.setSleep(v4sleep);
                sleepTimeValueDataV4Dao.create(v4Data);
            }

            // copy tag values
            for (com.alvatia.framework.db.model.v3.SleepTagEntity v3Tag : v3sleep.getTags()) {
                SleepTagEntity v4Tag = new SleepTagEntity();
                v4Tag.setValue(v3Tag.getValue());
                v4Tag.setSleep(v4sleep);
                sleepTagV4Dao.create(v4Tag);
            }
        }
    }

    /**
     * Rewrites dateYMD of every tip row in the same table, visiting rows in descending dateYMD
     * order.
     */
    private void updateTipDates(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException {
        Dao<TipForDayEntity, Long> tipDao = DaoUtil.getDao(connectionSource, TipForDayEntity.class);

        QueryBuilder<TipForDayEntity, Long> orderedBuilder = tipDao.queryBuilder();
        // In ORMLite orderBy(column, ascending), false selects descending order.
        orderedBuilder.orderBy("dateYMD", false);
        PreparedQuery<TipForDayEntity> orderedQuery = orderedBuilder.prepare();

        CloseableIterator<TipForDayEntity> iterator = tipDao.iterator(orderedQuery);
        while (iterator.hasNext()) {
            TipForDayEntity tip = iterator.next();
            tip.setDateYMD(shiftMonth(tip.getDateYMD()));
            tipDao.update(tip);
        }
    }

    /**
     * Reads dateYMD as year * 10000 + month * 100 + day and adds one to the month, keeping day and
     * year; 10203 splits into year 1, month 2, day 3 and returns 10303.
     */
    private static int shiftMonth(int dateYMD) {
        int year = dateYMD / 10000;
        int month = (dateYMD - year * 10000) / 100;
        int day = dateYMD - year * 10000 - month * 100;
        return 10000 * year + 100 * (month + 1) + day;
    }
}

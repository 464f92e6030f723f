/*
 * Stores one sleep record per day, identified by its dateYMD integer, together with its property,
 * tag and time-value child rows, using ORMLite DAOs from one AlvatiaDatabaseHelper per instance.
 * Reads filter and order by dateYMD. saveSleep replaces any record for the same day: inside one
 * transaction it calls the private deleteSleep, then inserts the parent and every child. A failed
 * child check therefore leaves the previous record in place. deleteAllSleeps drops and recreates
 * the four tables instead of deleting rows.
 */
package com.alvatia.framework.db.model;

import android.content.Context;

import com.alvatia.framework.codec.CalendarDate;
import com.alvatia.framework.db.AlvatiaDatabaseHelper;
import com.alvatia.framework.db.DaoUtil;
import com.alvatia.framework.db.model.v7.SleepEntity;
import com.alvatia.framework.db.model.v7.SleepPropertyEntity;
import com.alvatia.framework.db.model.v7.SleepTagEntity;
import com.alvatia.framework.db.model.v7.SleepTimeValueDataEntity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public class SleepModelHelper {

	/**
	 * Supplies every DAO and the connection source for transactions; it is set once in the
	 * constructor.
	 */
	private AlvatiaDatabaseHelper databaseHelper;

	public SleepModelHelper(Context context) {
		this.databaseHelper = new AlvatiaDatabaseHelper(context);
	}

	public List<Integer> getSleepDates() throws SQLException {
		Dao<SleepEntity, Integer> sleepEntityDao = this.databaseHelper.getDao(SleepEntity.class);
		QueryBuilder<SleepEntity, Integer> sleepQueryBuilder = sleepEntityDao.queryBuilder();
		// Only dateYMD is selected, so the returned entities carry just that field; the loop below
		// copies it into a plain ascending list.
		sleepQueryBuilder.selectColumns("dateYMD").orderBy("dateYMD", true);
		List<SleepEntity> sleeps = sleepQueryBuilder.query();

		List<Integer> sleepDates = new ArrayList<Integer>();
		for (SleepEntity sleep : sleeps) {
			sleepDates.add(sleep.getDateYMD());
		}
		return sleepDates;
	}

	public List<SleepEntity> getSleeps(int startYMD, int endYMD) throws SQLException {
		Dao<SleepEntity, Integer> sleepEntityDao = this.databaseHelper.getDao(SleepEntity.class);
		QueryBuilder<SleepEntity, Integer> sleepEntityQueryBuilder = sleepEntityDao.queryBuilder();
		sleepEntityQueryBuilder.orderBy("dateYMD", true);
		// Both bounds are inclusive, so getSleeps(d, d) returns only day d, which getSleep relies
		// on.
		Where<SleepEntity, Integer> where = sleepEntityQueryBuilder.where();
		where.ge("dateYMD", startYMD).and()
				.le("dateYMD", endYMD);
		return sleepEntityDao.query(sleepEntityQueryBuilder.prepare());
	}
	
	public List<SleepEntity> getNotUploadedSleeps() throws SQLException {
		Dao<SleepEntity, Integer> sleepEntityDao = this.databaseHelper.getDao(SleepEntity.class);
		QueryBuilder<SleepEntity, Integer> sleepEntityQueryBuilder = sleepEntityDao.queryBuilder();
		sleepEntityQueryBuilder.orderBy("dateYMD", true);
		Where<SleepEntity, Integer> where = sleepEntityQueryBuilder.where();
		where.eq("uploaded", false);
		return sleepEntityDao.query(sleepEntityQueryBuilder.prepare());
	}

	public List<SleepEntity> getSleepsBeforeDate(CalendarDate calendarDate, long limit) throws SQLException {
		Dao<SleepEntity, Integer> sleepEntityDao = this.databaseHelper.getDao(SleepEntity.class);
		QueryBuilder<SleepEntity, Integer> sleepEntityQueryBuilder = sleepEntityDao.queryBuilder();
		// Descending order with a limit picks the latest days strictly before the given date, and
		// the reverse below returns them oldest first. With days 1 to 5, date 5 and limit 2, the
		// query yields 4, 3 and the method returns 3, 4.
		sleepEntityQueryBuilder.limit(limit).orderBy("dateYMD", false);
		Where<SleepEntity, Integer> where = sleepEntityQueryBuilder.where();
		where.lt("dateYMD", calendarDate.toInt());
		List<SleepEntity> result = sleepEntityDao.query(sleepEntityQueryBuilder.prepare());
		Collections.reverse(result);
		return result;
	}

	public SleepEntity getSleep(int dateYMD) throws SQLException {
		List<SleepEntity> sleeps = getSleeps(dateYMD, dateYMD);

		// More than one row for a day breaks the one-sleep-per-day rule, so it throws instead of
		// choosing one; no row yields null.
		if (sleeps.size() > 1) {
			throw new IllegalStateException("multiple sleeps per day found");
		} else {
			return sleeps.size() > 0 ? sleeps.get(0) : null;
		}
	}

	public void saveSleep(final SleepEntity sleepToSave) throws SQLException {
		final Dao<SleepEntity, Integer> sleepDao = this.databaseHelper.getDao(SleepEntity.class);
		final Dao<SleepPropertyEntity, Integer> sleepPropertyDao = this.databaseHelper.getDao(SleepPropertyEntity.class);
		final Dao<SleepTimeValueDataEntity, Integer> sleepTimeValueDao = this.databaseHelper
				.getDao(SleepTimeValueDataEntity.class);
		final Dao<SleepTagEntity, Integer> sleepTagDao = this.databaseHelper.getDao(SleepTagEntity.class);

		TransactionManager.callInTransaction(this.databaseHelper.getConnectionSource(),
				new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						// Removing the day's existing record first turns the save into a replace.
						// Because this runs inside the transaction, a later failure restores that
						// record.
						deleteSleep(sleepToSave.getDateYMD());

						sleepDao.create(sleepToSave);

						for (SleepPropertyEntity sleepProperty : sleepToSave.getProperties()) {

							// This is an identity check (==), not equals: each child must
							// reference this very instance. Otherwise the thrown SQLException
							// rolls back the whole save, including the delete above.
							if (sleepToSave == sleepProperty.getSleep()) {
								sleepPropertyDao.create(sleepProperty);
							} else {
								throw new SQLException("invalid property sleep set");
							}

						}

						for (SleepTimeValueDataEntity sleepTimeValueData : sleepToSave.getTimeValueDatas()) {

							if (sleepToSave == sleepTimeValueData.getSleep()) {
								sleepTimeValueDao.create(sleepTimeValueData);
							} else {
								throw new SQLException("invalid time value sleep set");
							}

						}

						for (SleepTagEntity sleepTag : sleepToSave.getTags()) {

							if (sleepToSave == sleepTag.getSleep()) {
								sleepTagDao.create(sleepTag);
							} else {
								throw new SQLException("invalid tag sleep set");
							}

						}
						return null;
					}
				});
	}

	public void deleteAllSleeps() throws SQLException {
		TransactionManager.callInTransaction(this.databaseHelper.getConnectionSource(),
				new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						// Child tables are dropped before SleepEntity and created after it, so no
						// child table exists without the sleep table.
						DaoUtil.dropTable(databaseHelper.getConnectionSource(),
								SleepTimeValueDataEntity.class);
						DaoUtil.dropTable(databaseHelper.getConnectionSource(),
								SleepPropertyEntity.class);
						DaoUtil.dropTable(databaseHelper.getConnectionSource(),
								SleepTagEntity.class);
						DaoUtil.dropTable(databaseHelper.getConnectionSource(),
								SleepEntity.class);

						DaoUtil.createTable(databaseHelper.getConnectionSource(),
								SleepEntity.class);
						DaoUtil.createTable(databaseHelper.getConnectionSource(),
								SleepTagEntity.class);
						DaoUtil.createTable(databaseHelper.getConnectionSource(),
								SleepPropertyEntity.class);
						DaoUtil.createTable(databaseHelper.getConnectionSource(),
								SleepTimeValueDataEntity.class);
						return null;
					}
				});
	}

	/**
	 * Called only from saveSleep's transaction, and a no-op when the day has no record. Properties
	 * and tags are each removed in one batch call, and time values one at a time. The sleep row
	 * goes last, deleted by dateYMD.
	 */
	private void deleteSleep(int dateYMD) throws SQLException {
		SleepEntity sleep = getSleep(dateYMD);

		if (sleep != null) {
			Dao<SleepEntity, Integer> sleepDao = this.databaseHelper.getDao(SleepEntity.class);
			Dao<SleepPropertyEntity, Integer> sleepPropertyDao = this.databaseHelper
					.getDao(SleepPropertyEntity.class);
			Dao<SleepTimeValueDataEntity, Integer> sleepTimeValueDao = this.databaseHelper
					.getDao(SleepTimeValueDataEntity.class);
			Dao<SleepTagEntity, Integer> sleepTagDao = this.databaseHelper.getDao(SleepTagEntity.class);

			sleepPropertyDao.delete(sleep.getProperties());
			sleepTagDao.delete(sleep.getTags());
			for (SleepTimeValueDataEntity timeValueData : sleep.getTimeValueDatas()) {
				sleepTimeValueDao.delete(timeValueData);
			}

			sleepDao.deleteById(dateYMD);
		}
	}
}

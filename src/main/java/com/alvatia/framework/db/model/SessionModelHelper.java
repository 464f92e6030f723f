/*
 * Reads and writes session rows and their sampled-track and time-value-track rows through ORMLite
 * DAOs, all taken from the one AlvatiaDatabaseHelper each instance builds. The range queries share
 * buildWhereSessionsForTimeRange, which selects sessions that overlap a time window. The
 * upload-oriented variants add closed or uploaded filters and an inner join on sampled tracks.
 * Every write runs inside TransactionManager.callInTransaction, so an exception thrown midway,
 * including the track writers' own validation failures, rolls back the whole batch.
 */
package com.alvatia.framework.db.model;

import android.content.Context;

import com.alvatia.framework.db.AlvatiaDatabaseHelper;
import com.alvatia.framework.db.DaoUtil;
import com.alvatia.framework.db.model.v7.SessionEntity;
import com.alvatia.framework.db.model.v7.SessionSampledTrackEntity;
import com.alvatia.framework.db.model.v7.SessionTimeValueTrackEntity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.ColumnArg;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

public class SessionModelHelper {

	/**
	 * Supplies every DAO and the connection source used for transactions; it is set once in the
	 * constructor and never replaced.
	 */
	private AlvatiaDatabaseHelper databaseHelper;

	public SessionModelHelper(Context context) {
		this.databaseHelper = new AlvatiaDatabaseHelper(context);
	}

	/**
	 * Returns sessions that overlap the window as buildWhereSessionsForTimeRange defines it,
	 * earliest startTime first.
	 */
	public List<SessionEntity> getSessions(double startTime, double endTime) throws SQLException {
		Dao<SessionEntity, Long> sessionEntityDao = this.databaseHelper.getDao(SessionEntity.class);
		QueryBuilder<SessionEntity, Long> sessionQueryBuilder = sessionEntityDao.queryBuilder();
		buildWhereSessionsForTimeRange(sessionQueryBuilder, startTime, endTime);
		sessionQueryBuilder.orderBy("startTime", true);
		return sessionEntityDao.query(sessionQueryBuilder.prepare());
	}

	public List<SessionEntity> getOpenSessions() throws SQLException {
		Dao<SessionEntity, Long> sessionEntityDao = this.databaseHelper.getDao(SessionEntity.class);
		QueryBuilder<SessionEntity, Long> sessionQueryBuilder = sessionEntityDao.queryBuilder();
		// Filters only on the closed flag, so open sessions from any time are returned, ascending
		// by startTime.
		sessionQueryBuilder.where().eq("closed", false);
		sessionQueryBuilder.orderBy("startTime", true);
		return sessionEntityDao.query(sessionQueryBuilder.prepare());
	}

	public List<SessionEntity> getClosedSessionsWithSampledTracks() throws SQLException {
		// The window of 0 to Double.MAX_VALUE admits every closed session with a sampled track
		// whose endTime is above zero, plus zero-length ones at zero or later.
		return getClosedSessionsWithSampledTracks(0, Double.MAX_VALUE);
	}

	public List<SessionEntity> getClosedSessionsWithSampledTracks(double startTime, double endTime) throws SQLException {
		Dao<SessionEntity, Long> sessionEntityDao = this.databaseHelper.getDao(SessionEntity.class);
		Dao<SessionSampledTrackEntity, Long> sampledTrackEntityDao = this.databaseHelper
				.getDao(SessionSampledTrackEntity.class);
		QueryBuilder<SessionEntity, Long> sessionQueryBuilder = sessionEntityDao.queryBuilder();
		QueryBuilder<SessionSampledTrackEntity, Long> sampledTrackQueryBuilder = sampledTrackEntityDao.queryBuilder();

		// and() attaches the closed filter to the time-window clause the helper returned, so both
		// conditions must hold.
		buildWhereSessionsForTimeRange(sessionQueryBuilder, startTime, endTime).and().eq("closed", true);

		// join() is an inner join on the sampled-track table, so sessions without a sampled track
		// drop out. distinct() turns the one row per track back into one row per session.
		sessionQueryBuilder.join(sampledTrackQueryBuilder).distinct();
		sessionQueryBuilder.orderBy("startTime", true);

		return sessionEntityDao.query(sessionQueryBuilder.prepare());
	}

	public List<SessionEntity> getClosedNotUploadedSessionsWithSampledTracks(double startTime, double endTime)
			throws SQLException {
		Dao<SessionEntity, Long> sessionEntityDao = this.databaseHelper.getDao(SessionEntity.class);
		Dao<SessionSampledTrackEntity, Long> sampledTrackEntityDao = this.databaseHelper
				.getDao(SessionSampledTrackEntity.class);
		QueryBuilder<SessionEntity, Long> sessionQueryBuilder = sessionEntityDao.queryBuilder();
		QueryBuilder<SessionSampledTrackEntity, Long> sampledTrackQueryBuilder = sampledTrackEntityDao.queryBuilder();

		// Same as the closed query plus uploaded = false; each and() chains onto the clause before
		// it.
		buildWhereSessionsForTimeRange(sessionQueryBuilder, startTime, endTime).and().eq("closed", true).and()
				.eq("uploaded", false);

		sessionQueryBuilder.join(sampledTrackQueryBuilder).distinct();
		sessionQueryBuilder.orderBy("startTime", true);

		return sessionEntityDao.query(sessionQueryBuilder.prepare());
	}

	public SessionEntity getSession(long sessionId) throws SQLException {
		Dao<SessionEntity, Long> sessionEntityDao = this.databaseHelper.getDao(SessionEntity.class);
		// Returns null when no row has this id.
		return sessionEntityDao.queryForId(sessionId);
	}
	
	public List<SessionEntity> getSessions(List<Long> sessionIds) throws SQLException {
		Dao<SessionEntity, Long> sessionEntityDao = this.databaseHelper.getDao(SessionEntity.class);
		QueryBuilder<SessionEntity, Long> sessionQueryBuilder = sessionEntityDao.queryBuilder();
		// Ids with no row are simply missing from the result, and the result follows startTime
		// order, not the order of the given list.
		sessionQueryBuilder.where().in("id", sessionIds);
		sessionQueryBuilder.orderBy("startTime", true);
		return sessionEntityDao.query(sessionQueryBuilder.prepare());
	}

	public void saveSession(SessionEntity session) throws SQLException {
		// Wraps the single session so it takes the same transactional createOrUpdate path.
		saveSessions(Arrays.asList(session));
	}

	public void saveSessions(final List<SessionEntity> sessions) throws SQLException {
		final Dao<SessionEntity, Long> sessionDao = this.databaseHelper.getDao(SessionEntity.class);
		TransactionManager.callInTransaction(this.databaseHelper.getConnectionSource(),
				new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						for (SessionEntity session : sessions) {
							// createOrUpdate updates the existing row when the id is already
							// stored and inserts otherwise, so saving a session again does not
							// duplicate it.
							sessionDao.createOrUpdate(session);
						}
						return null;
					}
				});
	}

	public void deleteSession(long sessionId) throws SQLException {
		// The session is loaded before the transaction starts; an unknown id makes the whole
		// method a no-op.
		final SessionEntity sessionToDelete = getSession(sessionId);
		if (sessionToDelete != null) {
			final Dao<SessionEntity, Long> sessionDao = this.databaseHelper.getDao(SessionEntity.class);
			final Dao<SessionSampledTrackEntity, Long> sampledTrackDao = this.databaseHelper
					.getDao(SessionSampledTrackEntity.class);
			final Dao<SessionTimeValueTrackEntity, Long> timeValueTrackDao = this.databaseHelper
					.getDao(SessionTimeValueTrackEntity.class);

			TransactionManager.callInTransaction(this.databaseHelper.getConnectionSource(),
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							// Child track rows are deleted before the session row, so no track is
							// left referring to a removed session.
							for (SessionSampledTrackEntity sampledTrack : sessionToDelete.getSampledTracks()) {
								sampledTrackDao.delete(sampledTrack);
							}
							for (SessionTimeValueTrackEntity timeValueTrack : sessionToDelete.getTimeValueTracks()) {
								timeValueTrackDao.delete(timeValueTrack);
							}
							sessionDao.delete(sessionToDelete);
							return null;
						}
					});
		}
	}

	public void deleteAllSessions() throws SQLException {
		TransactionManager.callInTransaction(this.databaseHelper.getConnectionSource(),
				new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						// Tables are dropped tracks first and recreated sessions first, so a track
						// table only exists while the session table exists.
						DaoUtil.dropTable(databaseHelper.getConnectionSource(),
								SessionTimeValueTrackEntity.class);
						DaoUtil.dropTable(databaseHelper.getConnectionSource(),
								SessionSampledTrackEntity.class);
						DaoUtil.dropTable(databaseHelper.getConnectionSource(),
								SessionEntity.class);

						DaoUtil.createTable(databaseHelper.getConnectionSource(),
								SessionEntity.class);
						DaoUtil.createTable(databaseHelper.getConnectionSource(),
								SessionSampledTrackEntity.class);
						DaoUtil.createTable(databaseHelper.getConnectionSource(),
								SessionTimeValueTrackEntity.class);
						return null;
					}
				});
	}

	public void deleteSessionSampledTracks(long sessionId) throws SQLException {
		final SessionEntity session = getSession(sessionId);
		if (session != null) {
			final Dao<SessionSampledTrackEntity, Long> sampledTrackDao = this.databaseHelper
					.getDao(SessionSampledTrackEntity.class);

			TransactionManager.callInTransaction(this.databaseHelper.getConnectionSource(),
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							// Only sampled tracks are removed; the session row and its time-value
							// tracks stay.
							for (SessionSampledTrackEntity sampledTrack : session.getSampledTracks()) {
								sampledTrackDao.delete(sampledTrack);
							}
							return null;
						}
					});
		}
	}

	/**
	 * Each track must point to a session that has an id and is still open. A null session or id
	 * throws SQLException, and a closed session throws IllegalStateException. Either one rolls
	 * back tracks already inserted by this call. create() always inserts, unlike
	 * saveTimeValueTracks.
	 */
	public void createSampledTracks(final List<SessionSampledTrackEntity> sampledTracksToAdd) throws SQLException {
		final Dao<SessionSampledTrackEntity, Long> sampledTrackDao = this.databaseHelper
				.getDao(SessionSampledTrackEntity.class);

		TransactionManager.callInTransaction(this.databaseHelper.getConnectionSource(),
				new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						for (SessionSampledTrackEntity sampledTrack : sampledTracksToAdd) {
							SessionEntity session = sampledTrack.getSession();
							if (session == null || session.getId() == null) {
								throw new SQLException("invalid session set");
							} else if (session.isClosed()) {
								throw new IllegalStateException("session is already closed");
							}

							sampledTrackDao.create(sampledTrack);
						}
						return null;
					}
				});
	}

	/**
	 * Uses the same validation as createSampledTracks, but createOrUpdate, so a track that already
	 * has a row is updated instead of inserted again.
	 */
	public void saveTimeValueTracks(final List<SessionTimeValueTrackEntity> timeValueTracksToSave)
			throws SQLException {
		final Dao<SessionTimeValueTrackEntity, Long> timeValueTrackDao = this.databaseHelper
				.getDao(SessionTimeValueTrackEntity.class);

		TransactionManager.callInTransaction(this.databaseHelper.getConnectionSource(),
				new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						for (SessionTimeValueTrackEntity timeValueTrack : timeValueTracksToSave) {
							SessionEntity session = timeValueTrack.getSession();
							if (session == null || session.getId() == null) {
								throw new SQLException("invalid session set");
							} else if (session.isClosed()) {
								throw new IllegalStateException("session is already closed");
							}
							timeValueTrackDao.createOrUpdate(timeValueTrack);
						}
						return null;
					}
				});
	}

	/**
	 * Builds startTime < endTime AND (endTime > startTime OR (startTime = endTime AND endTime >=
	 * startTime)), with columns on the left and parameters on the right. The extra branch keeps a
	 * zero-length session that sits exactly at the window start. For the window 10 to 20: 5–10
	 * fails (10 is not > 10), 10–10 passes, 15–30 passes, and 20–25 fails (20 is not < 20). The
	 * Where is returned so callers can chain and().
	 */
	private Where<SessionEntity, Long> buildWhereSessionsForTimeRange(
			QueryBuilder<SessionEntity, Long> sessionQueryBuilder, double startTime, double endTime)
			throws SQLException {
		Where<SessionEntity, Long> where = sessionQueryBuilder.where();
		where.and(where.lt("startTime", endTime),
				where.or(where.gt("endTime", startTime),
						where.and(where.eq("startTime", new ColumnArg("endTime")), where.ge("endTime", startTime))));
		return where;
	}
}

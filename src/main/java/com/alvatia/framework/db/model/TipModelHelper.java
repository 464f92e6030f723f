/*
 * Stores and queries tips, their tags, audience mappings, localizations and per-day selections
 * through ORMLite DAOs, all obtained from one database helper made in the constructor. Read
 * methods build joined queries over the tip, tag, audience-mapping and tip-for-day tables. The
 * write methods each run in a transaction: saveTips replaces a tip's tags and mappings and then
 * prunes tips that were neither saved nor picked for a day; saveAudiences swaps the audience set;
 * saveTipsForDay records the picks for one date. Child rows are always deleted before the rows
 * they point to.
 */
package com.alvatia.framework.db.model;

import android.content.Context;

import com.alvatia.framework.db.AlvatiaDatabaseHelper;
import com.alvatia.framework.db.DaoUtil;
import com.alvatia.framework.db.model.v7.TipAudienceEntity;
import com.alvatia.framework.db.model.v7.TipAudienceLocalizationEntity;
import com.alvatia.framework.db.model.v7.TipAudienceToTipMappingEntity;
import com.alvatia.framework.db.model.v7.TipEntity;
import com.alvatia.framework.db.model.v7.TipForDayEntity;
import com.alvatia.framework.db.model.v7.TipLocalizationEntity;
import com.alvatia.framework.db.model.v7.TipTagEntity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class TipModelHelper {

    /**
     * Source of every DAO and of the connection source for transactions; each instance of this
     * class opens its own helper from the given context.
     */
    private AlvatiaDatabaseHelper databaseHelper;

    public TipModelHelper(Context context) {
        databaseHelper = new AlvatiaDatabaseHelper(context);
    }

    /**
     * Returns every tip row without filtering or joins.
     */
    public List<TipEntity> getTips() throws SQLException {
        return databaseHelper.getDao(TipEntity.class).queryForAll();
    }

    /**
     * Matches on the "id" column with SQL IN, so the result follows database order rather than the
     * order of tipIds, ids with no row are skipped, and a repeated id yields its tip once.
     */
    public List<TipEntity> getTips(List<String> tipIds) throws SQLException {
        Dao<TipEntity, String> tipDao = databaseHelper.getDao(TipEntity.class);

        QueryBuilder<TipEntity, String> qb = tipDao.queryBuilder();
        Where<TipEntity, String> where = qb.where();
        where.in("id", tipIds);

        PreparedQuery<TipEntity> pq = qb.prepare();
        return tipDao.query(pq);
    }

    /**
     * Returns tips that carry at least one of the tags, belong to at least one of the audiences,
     * and either have no day row or one dated before callingDateYMD. Example with callingDateYMD
     * 100: a tip saved for day 99 passes, a tip saved only for day 100 is dropped, and a tip never
     * saved passes because the left join leaves its dateYMD null.
     */
    public List<TipEntity> getTips(List<String> tags, List<String> audiences,
            int callingDateYMD) throws SQLException {

        Dao<TipEntity, String> tipDao = databaseHelper.getDao(TipEntity.class);
        Dao<TipTagEntity, String> tipTagDao = databaseHelper.getDao(TipTagEntity.class);
        Dao<TipAudienceToTipMappingEntity, String> audienceMappingDao = databaseHelper
                .getDao(TipAudienceToTipMappingEntity.class);
        Dao<TipForDayEntity, String> tipForDayDao = databaseHelper.getDao(TipForDayEntity.class);

        QueryBuilder<TipEntity, String> tipQuery = tipDao.queryBuilder();

        QueryBuilder<TipTagEntity, String> tipTagQuery = tipTagDao.queryBuilder();
        tipTagQuery.where().in("tag", tags); // select tips having one of the given tags

        QueryBuilder<TipAudienceToTipMappingEntity, String> audienceMappingQuery = audienceMappingDao
                .queryBuilder();
        audienceMappingQuery.where().in("audience_id",
                audiences); // select the tip in the selected audience

        QueryBuilder<TipForDayEntity, String> tipForDayQuery = tipForDayDao.queryBuilder();
        tipForDayQuery.where().lt("dateYMD", callingDateYMD).or()
                .isNull("dateYMD"); // select tips only for monitored day
                                    // before the calling day or tips
                                    // without tipForDay date

        tipQuery.join(tipTagQuery).join(audienceMappingQuery).leftJoin(tipForDayQuery).distinct();

        PreparedQuery<TipEntity> pq = tipQuery.prepare();
        return tipDao.query(pq);
    }

    /**
     * Same filter as the tag-based getTips but without the tag join, so any tip in one of the
     * audiences qualifies.
     */
    public List<TipEntity> getTipsByAudience(List<String> audiences, int callingDateYMD)
            throws SQLException {

        Dao<TipEntity, String> tipDao = databaseHelper.getDao(TipEntity.class);
        Dao<TipForDayEntity, String> tipForDayDao = databaseHelper.getDao(TipForDayEntity.class);
        Dao<TipAudienceToTipMappingEntity, String> audienceMappingDao = databaseHelper
                .getDao(TipAudienceToTipMappingEntity.class);

        QueryBuilder<TipEntity, String> tipQuery = tipDao.queryBuilder();
        QueryBuilder<TipForDayEntity, String> tipForDayQuery = tipForDayDao.queryBuilder();
        QueryBuilder<TipAudienceToTipMappingEntity, String> audienceMappingQuery = audienceMappingDao
                .queryBuilder();

        audienceMappingQuery.where().in("audience_id",
                audiences); // select the tip in the selected audience
        tipForDayQuery.where().lt("dateYMD", callingDateYMD).or()
                .isNull("dateYMD"); // select tips only for monitored day before
                                    // the calling day or tips without tipForDay date

        tipQuery.join(audienceMappingQuery).leftJoin(tipForDayQuery).distinct();

        PreparedQuery<TipEntity> pq = tipQuery.prepare();
        return tipDao.query(pq);
    }

    /**
     * Both conditions are ANDed, so a tip with no localization in this locale is absent from the
     * result rather than returned untranslated.
     */
    public List<TipLocalizationEntity> getLocalizedTips(List<String> tipIds, String locale)
            throws SQLException {
        Dao<TipLocalizationEntity, String> localizationDao = databaseHelper
                .getDao(TipLocalizationEntity.class);

        QueryBuilder<TipLocalizationEntity, String> qb = localizationDao.queryBuilder();
        Where<TipLocalizationEntity, String> where = qb.where();
        where.in("tip_id", tipIds);
        where.and();
        where.eq("locale", locale);

        PreparedQuery<TipLocalizationEntity> pq = qb.prepare();
        return localizationDao.query(pq);
    }

    /**
     * Every localization row stored for the locale, for all tips.
     */
    public List<TipLocalizationEntity> getLocalizedTips(String locale) throws SQLException {
        Dao<TipLocalizationEntity, String> localizationDao = databaseHelper
                .getDao(TipLocalizationEntity.class);
        return localizationDao.queryForEq("locale", locale);
    }

    /**
     * Only an exact date match counts, and a tip stored twice for the same day appears twice in
     * the list.
     */
    public List<String> getTipIdsSavedForDay(int callingDateYMD) throws SQLException {
        Dao<TipForDayEntity, String> tipForDayDao = databaseHelper.getDao(TipForDayEntity.class);
        List<TipForDayEntity> tipsSavedForDay = tipForDayDao.queryForEq(
                "dateYMD",
                callingDateYMD);

        List<String> ids = new ArrayList<String>();
        for (TipForDayEntity tipForDayEntity : tipsSavedForDay) {
            // Only the id of the foreign tip is read here.
            TipEntity tipEntity = tipForDayEntity.getTip();
            ids.add(tipEntity.getId());
        }
        return ids;
    }

    /**
     * Finds the newest date recorded for one selection method: rows are sorted by dateYMD
     * descending and cut to one, and only that column is selected because nothing else is read.
     */
    public int getLastTipDateYMD(int selectionMethod) throws SQLException {
        Dao<TipForDayEntity, String> tipForDayDao = databaseHelper.getDao(TipForDayEntity.class);
        QueryBuilder<TipForDayEntity, String> queryBuilder = tipForDayDao.queryBuilder();
        queryBuilder.selectColumns("dateYMD").where()
                .eq("selectionMethod", selectionMethod);

        queryBuilder.orderBy("dateYMD", false).limit(1L);

        TipForDayEntity lastTipForDay = queryBuilder.queryForFirst();

        // queryForFirst gives null when no row has this selection method, in which case the fixed
        // fallback 19700101 is returned.
        return lastTipForDay != null ? lastTipForDay.getDateYMD() : 19700101;
    }

    /**
     * Runs as one transaction, so any exception, including the mapping check below, rolls back
     * every row written by this call.
     */
    public void saveTips(final List<TipEntity> tips,
            final List<TipLocalizationEntity> tipLocalizations) throws SQLException {
        TransactionManager.callInTransaction(databaseHelper.getConnectionSource(),
                new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        Dao<TipEntity, String> tipDao = databaseHelper.getDao(TipEntity.class);
                        Dao<TipTagEntity, String> tipTagDao = databaseHelper
                                .getDao(TipTagEntity.class);
                        Dao<TipAudienceToTipMappingEntity, String> audienceMappingDao = databaseHelper
                                .getDao(TipAudienceToTipMappingEntity.class);
                        Dao<TipLocalizationEntity, String> localizationDao = databaseHelper
                                .getDao(TipLocalizationEntity.class);

                        /* save tips and tags */
                        List<String> tipIds = new ArrayList<String>();
                        for (TipEntity tip : tips) {
                            // createOrUpdate lets a tip already present be overwritten in place
                            // instead of failing on its primary key.
                            tipDao.createOrUpdate(tip);

                            // delete old tags and audience mappings
                            deleteTags(tip.getId());
                            // Old tags and mappings are cleared before the new ones are inserted
                            // so that a tag or audience dropped from the tip does not survive.
                            deleteAudienceMappings(tip);

                            // create new tags for tip
                            for (TipTagEntity tipTagEntity : tip.getTags()) {
                                tipTagDao.create(tipTagEntity);
                            }

                            // save audience mappings
                            for (TipAudienceToTipMappingEntity mapping : tip.getAudiences()) {
                                // Each mapping must point to this very tip instance (an identity
                                // check, not equals), otherwise it could link the audience to a
                                // different tip row.
                                if (mapping.getTip() == null || mapping.getTip() != tip) {
                                    throw new IllegalStateException("invalid mapping tip set");
                                }
                                audienceMappingDao.create(mapping);
                            }

                            tipIds.add(tip.getId());
                        }

                        // save localizations
                        for (TipLocalizationEntity localizedTip : tipLocalizations) {
                            // Localizations are upserted only; rows for locales not in this list
                            // are left as they were.
                            localizationDao.createOrUpdate(localizedTip);
                        }

                        // delete tips that are neither among the saved ones nor saved for a day
                        List<String> tipsToRemove = new ArrayList<String>();
                        // The candidates are tips with no day row at all, so a tip still shown on
                        // some day is never pruned even when it is missing from this save.
                        List<TipEntity> allOtherTips = getTipsNotSavedForDays();
                        for (TipEntity tip : allOtherTips) {
                            // Example: stored tips A, B and C, B saved for a day, and this call
                            // saves A and D; C is the only one removed, since A was just saved and
                            // B has a day row.
                            if (!tipIds.contains(tip.getId())) {
                                tipsToRemove.add(tip.getId());
                            }
                        }
                        // deleteTips removes a tip's tags, localizations and mappings before the
                        // tip row itself.
                        deleteTips(tipsToRemove);

                        return null;
                    }
                });
    }

    /**
     * Replaces the whole audience set: audiences absent from the new list are removed with their
     * mappings and localizations, and the given ones are upserted.
     */
    public void saveAudiences(final List<TipAudienceEntity> audiences,
            final List<TipAudienceLocalizationEntity> localizedAudiences, String locale)
            throws SQLException {

        // Checked before the transaction starts, so a localization in the wrong locale aborts the
        // call before anything is written.
        for (TipAudienceLocalizationEntity localizedAudience : localizedAudiences) {
            if (!localizedAudience.getLocale().equals(locale)) {
                throw new IllegalArgumentException(
                        "localizedAudiences has invalid audience localization, expected: " + locale
                                + ", actual: " + localizedAudience.getLocale());
            }
        }

        TransactionManager.callInTransaction(databaseHelper.getConnectionSource(),
                new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        Dao<TipAudienceEntity, String> audienceDao = databaseHelper
                                .getDao(TipAudienceEntity.class);
                        Dao<TipAudienceLocalizationEntity, String> audienceLocalizationDao = databaseHelper
                                .getDao(TipAudienceLocalizationEntity.class);

                        // query existing audiences
                        List<TipAudienceEntity> existingAudiences = databaseHelper.getDao(
                                TipAudienceEntity.class).queryForAll();

                        // list existing ids to remove
                        List<String> existingIdsToRemove = new ArrayList<String>();
                        for (TipAudienceEntity existingAudience : existingAudiences) {
                            existingIdsToRemove.add(existingAudience.getId());
                        }

                        // keep the ones that are still present
                        List<String> newIds = new ArrayList<String>();
                        for (TipAudienceEntity audience : audiences) {
                            newIds.add(audience.getId());
                        }
                        // removeAll drops every id still present. Example: stored a, b and c with
                        // new b and d leaves a and c to delete, while d is created further down.
                        existingIdsToRemove.removeAll(newIds);

                        // delete things that no longer exist
                        deleteAudienceMappings(existingIdsToRemove);
                        // This deletes the removed audiences' localizations in every locale, not
                        // just the one passed in; kept audiences keep their other-locale rows
                        // untouched.
                        deleteAudienceLocalizations(existingIdsToRemove);
                        deleteAudienceEntities(existingIdsToRemove);

                        // create/update the new audiences
                        for (TipAudienceEntity audience : audiences) {
                            audienceDao.createOrUpdate(audience);
                        }
                        for (TipAudienceLocalizationEntity localizedAudience : localizedAudiences) {
                            audienceLocalizationDao.createOrUpdate(localizedAudience);
                        }

                        return null;
                    }
                });
    }

    /**
     * Localized audience rows for one locale only.
     */
    public List<TipAudienceLocalizationEntity> getTipAudiences(String locale) throws SQLException {
        return databaseHelper.getDao(TipAudienceLocalizationEntity.class).queryForEq(
                "locale", locale);
    }

    /**
     * Records the given tips as the picks for dateYMD, tagged with the selection method that
     * getLastTipDateYMD later filters on.
     */
    public void saveTipsForDay(final List<TipEntity> tips, final int dateYMD, final int selectionMethod)
            throws SQLException {
        TransactionManager.callInTransaction(databaseHelper.getConnectionSource(),
                new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        List<String> ids = new ArrayList<String>();

                        Dao<TipForDayEntity, String> tipForDayDao = databaseHelper
                                .getDao(TipForDayEntity.class);

                        // Existing rows for this date are cleared first, so calling again for the
                        // same date replaces the picks instead of adding to them; both steps share
                        // the transaction.
                        removeTipsSavedForDay(dateYMD);

                        for (TipEntity tip : tips) {
                            ids.add(tip.getId());

                            // One new row per tip, so a tip listed twice gets two rows for the
                            // day.
                            TipForDayEntity tipForDay = new TipForDayEntity();
                            tipForDay.setDateYMD(dateYMD);
                            tipForDay.setTip(tip);
                            tipForDay.setSelectionMethod(selectionMethod);
                            tipForDayDao.create(tipForDay);
                        }

                        return null;
                    }
                });
    }

    /**
     * Wrapped in a transaction like the other writers, so the clear runs on the same connection
     * source and is committed as one unit.
     */
    public void removeAllTipsSavedForDays() throws SQLException {
        TransactionManager.callInTransaction(databaseHelper.getConnectionSource(),
                new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        // Empties the table; it stays for the tips of later days.
                        DaoUtil.clearTable(databaseHelper.getConnectionSource(),
                                TipForDayEntity.class);
                        return null;
                    }
                });
    }

    /**
     * Anti-join: the left join keeps every tip, and the null tip_id condition then keeps only
     * those with no matching day row.
     */
    private List<TipEntity> getTipsNotSavedForDays() throws SQLException {
        Dao<TipForDayEntity, String> tipForDayDao = databaseHelper.getDao(TipForDayEntity.class);
        Dao<TipEntity, String> tipDao = databaseHelper.getDao(TipEntity.class);
        QueryBuilder<TipEntity, String> tipQuery = tipDao.queryBuilder();

        QueryBuilder<TipForDayEntity, String> tipForDayQuery = tipForDayDao.queryBuilder();
        tipForDayQuery.where().isNull("tip_id");
        PreparedQuery<TipEntity> pq = tipQuery.leftJoin(tipForDayQuery).prepare();
        return tipDao.query(pq);
    }

    /**
     * Deletes every tag row for one tip id; used by saveTips before recreating the tags.
     */
    private void deleteTags(String id) throws SQLException {
        Dao<TipTagEntity, String> tipTagDao = databaseHelper.getDao(TipTagEntity.class);

        DeleteBuilder<TipTagEntity, String> tipTagDeleteQuery = tipTagDao.deleteBuilder();
        Where<TipTagEntity, String> where = tipTagDeleteQuery.where();
        where.in("tip_id", id);
        tipTagDao.delete(tipTagDeleteQuery.prepare());
    }

    /**
     * Deletes the audience mappings whose tip_id points to this tip, leaving mappings of other
     * tips in place.
     */
    private void deleteAudienceMappings(TipEntity tip) throws SQLException {
        Dao<TipAudienceToTipMappingEntity, String> mappingDao = databaseHelper
                .getDao(TipAudienceToTipMappingEntity.class);

        DeleteBuilder<TipAudienceToTipMappingEntity, String> mappingDeleteQuery = mappingDao
                .deleteBuilder();
        Where<TipAudienceToTipMappingEntity, String> where = mappingDeleteQuery.where();
        where.in("tip_id", tip);
        mappingDao.delete(mappingDeleteQuery.prepare());
    }

    /**
     * Order matters: tags, localizations and mappings reference the tip, so they are removed
     * before the tip rows. Day rows are not touched, which holds because saveTips passes only tips
     * without any.
     */
    private void deleteTips(List<String> tipIds) throws SQLException {
        /* delete tags for tip */
        Dao<TipTagEntity, String> tipTagDao = databaseHelper.getDao(TipTagEntity.class);
        DeleteBuilder<TipTagEntity, String> tipTagDeleteQuery = tipTagDao.deleteBuilder();
        Where<TipTagEntity, String> where = tipTagDeleteQuery.where();
        where.in("tip_id", tipIds);
        tipTagDao.delete(tipTagDeleteQuery.prepare());

        /* delete tip localizations */
        Dao<TipLocalizationEntity, String> tipLocalizationDao = databaseHelper
                .getDao(TipLocalizationEntity.class);
        DeleteBuilder<TipLocalizationEntity, String> tipLocalizationDeleteQuery = tipLocalizationDao
                .deleteBuilder();
        Where<TipLocalizationEntity, String> localizationWhere = tipLocalizationDeleteQuery.where();
        localizationWhere.in("tip_id", tipIds);
        tipLocalizationDao.delete(tipLocalizationDeleteQuery.prepare());

        /* delete tip audience mappings */
        Dao<TipAudienceToTipMappingEntity, String> audienceMappingDao = databaseHelper
                .getDao(TipAudienceToTipMappingEntity.class);
        DeleteBuilder<TipAudienceToTipMappingEntity, String> audienceMappingDeleteQuery = audienceMappingDao
                .deleteBuilder();
        Where<TipAudienceToTipMappingEntity, String> mappingWhere = audienceMappingDeleteQuery.where();
        mappingWhere.in("tip_id", tipIds);
        audienceMappingDao.delete(audienceMappingDeleteQuery.prepare());

        /* delete tip top-table */
        Dao<TipEntity, String> tipDao = databaseHelper.getDao(TipEntity.class);
        DeleteBuilder<TipEntity, String> tipDeleteQuery = tipDao.deleteBuilder();
        Where<TipEntity, String> tipWhere = tipDeleteQuery.where();
        tipWhere.in("id", tipIds);
        tipDao.delete(tipDeleteQuery.prepare());
    }

    /**
     * Deletes all tip-for-day rows for one date, whatever their selection method.
     */
    private void removeTipsSavedForDay(int dateYMD) throws SQLException {
        Dao<TipForDayEntity, String> tipForDayDao = databaseHelper.getDao(TipForDayEntity.class);
        DeleteBuilder<TipForDayEntity, String> qb = tipForDayDao.deleteBuilder();
        qb.where().in("dateYMD", dateYMD);
        tipForDayDao.delete(qb.prepare());
    }

    /**
     * Removes mappings by audience rather than by tip, so every tip loses its link to the removed
     * audiences.
     */
    private void deleteAudienceMappings(List<String> audienceIds) throws SQLException {
        Dao<TipAudienceToTipMappingEntity, String> audienceMappingDao = databaseHelper
                .getDao(TipAudienceToTipMappingEntity.class);
        DeleteBuilder<TipAudienceToTipMappingEntity, String> audienceMappingDeleteQuery = audienceMappingDao
                .deleteBuilder();
        audienceMappingDeleteQuery.where().in("audience_id",
                audienceIds);
        audienceMappingDao.delete(audienceMappingDeleteQuery.prepare());
    }

    /**
     * Deletes localization rows of the given audiences across all locales.
     */
    private void deleteAudienceLocalizations(List<String> audienceIds) throws SQLException {
        Dao<TipAudienceLocalizationEntity, String> audienceLocalizationDao = databaseHelper
                .getDao(TipAudienceLocalizationEntity.class);
        DeleteBuilder<TipAudienceLocalizationEntity, String> audienceLocalizationDeleteQuery = audienceLocalizationDao
                .deleteBuilder();
        audienceLocalizationDeleteQuery.where().in("audience_id",
                audienceIds);
        audienceLocalizationDao.delete(audienceLocalizationDeleteQuery.prepare());
    }

    /**
     * Called last in saveAudiences, after the mapping and localization rows that point to these
     * audiences are gone.
     */
    private void deleteAudienceEntities(List<String> audienceIds) throws SQLException {
        Dao<TipAudienceEntity, String> audienceDao = databaseHelper.getDao(TipAudienceEntity.class);
        DeleteBuilder<TipAudienceEntity, String> audienceDeleteQuery = audienceDao.deleteBuilder();
        audienceDeleteQuery.where().in("id", audienceIds);
        audienceDao.delete(audienceDeleteQuery.prepare());
    }

}

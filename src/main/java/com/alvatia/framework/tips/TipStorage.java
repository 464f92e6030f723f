/*
 * Maps between Tip and TipAudience objects and the database entities behind TipModelHelper, and
 * wraps every SQLException in TipStorageException. Saving splits each object into a
 * locale-independent entity and a per-locale localization entity, reusing the id of any existing
 * localization for that locale. Queries first fetch matching tip ids, then their localizations for
 * a locale, and toTips joins those back with the tip entities for icon, tags and audiences. It
 * also records which tips were chosen on which day and by which selection method, and supplies the
 * date TipSelector weighs against.
 */
package com.alvatia.framework.tips;

import android.content.Context;

import com.alvatia.framework.codec.CalendarDate;
import com.alvatia.framework.db.model.TipModelHelper;
import com.alvatia.framework.db.model.v7.TipAudienceEntity;
import com.alvatia.framework.db.model.v7.TipAudienceLocalizationEntity;
import com.alvatia.framework.db.model.v7.TipAudienceToTipMappingEntity;
import com.alvatia.framework.db.model.v7.TipEntity;
import com.alvatia.framework.db.model.v7.TipLocalizationEntity;
import com.alvatia.framework.db.model.v7.TipTagEntity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TipStorage
{
    private TipModelHelper database;

    public TipStorage(Context context)
    {
        database = new TipModelHelper(context);
    }

    /**
     * Existing localizations for the locale are read once before the loop, and each tip is matched
     * against them by tip id.
     */
    public void saveTips(List<Tip> tips, String locale) throws TipStorageException
    {
        List<TipEntity> tipEntities = new ArrayList<>();
        List<TipLocalizationEntity> tipLocalizationEntities = new ArrayList<>();

        try
        {
            List<TipLocalizationEntity> existingLocalizations = database.getLocalizedTips(locale);
            for (Tip tip : tips)
            {
                TipEntity tipEntity = toEntity(tip);
                tipEntities.add(tipEntity);

                Integer existingLocalizationId = null;
                for (TipLocalizationEntity localization : existingLocalizations)
                {
                    // There is no break here, so when several localizations share a tip id the
                    // last one in the list supplies the id; it stays null when none matches.
                    existingLocalizationId = localization.getTip().getId().equals(tipEntity.getId()) ? Integer.valueOf(localization.getId()) : existingLocalizationId;
                }

                TipLocalizationEntity localizationEntity = new TipLocalizationEntity(existingLocalizationId);
                localizationEntity.setLocale(locale);
                localizationEntity.setText(tip.getText());
                localizationEntity.setTitle(tip.getTitle());
                localizationEntity.setTip(tipEntity);

                tipLocalizationEntities.add(localizationEntity);
            }

            // Tip entities and their localizations are handed to the helper together in one call.
            this.database.saveTips(tipEntities, tipLocalizationEntities);
        }
        catch (SQLException e)
        {
            throw new TipStorageException("Failed to save tips", e);
        }
    }

    public void saveTipAudiences(List<TipAudience> tipAudiences, String locale) throws TipStorageException
    {
        List<TipAudienceEntity> audienceEntities = new ArrayList<>();
        List<TipAudienceLocalizationEntity> audienceLocalizationEntities = new ArrayList<>();

        try
        {
            // The localization entities already stored for this locale serve here only to find ids
            // to reuse.
            List<TipAudienceLocalizationEntity> existingLocalizations = database.getTipAudiences(locale);
            for (TipAudience audience : tipAudiences)
            {
                TipAudienceEntity audienceEntity = new TipAudienceEntity(audience.getAudienceId());
                audienceEntities.add(audienceEntity);

                Integer existingLocalizationId = null;
                for (TipAudienceLocalizationEntity localization : existingLocalizations)
                {
                    // Unlike saveTips, the first matching localization wins.
                    if (localization.getAudience().getId().equals(audienceEntity.getId()))
                    {
                        existingLocalizationId = localization.getId();
                        break;
                    }
                }

                TipAudienceLocalizationEntity localizationEntity = new TipAudienceLocalizationEntity(existingLocalizationId);
                localizationEntity.setAudience(audienceEntity);
                localizationEntity.setLocale(locale);
                localizationEntity.setName(audience.getName());

                audienceLocalizationEntities.add(localizationEntity);
            }

            // The locale is passed on as well as being set on each localization entity.
            this.database.saveAudiences(audienceEntities, audienceLocalizationEntities, locale);
        }
        catch (SQLException e)
        {
            throw new TipStorageException("Failed to save tip audiences", e);
        }
    }

    public List<TipAudience> getTipAudiences(String locale) throws TipStorageException
    {
        try
        {
            List<TipAudienceLocalizationEntity> entities = database.getTipAudiences(locale);

            List<TipAudience> tipAudiences = new ArrayList<>();
            for (TipAudienceLocalizationEntity entity : entities)
            {
                // Each localization supplies the name and its audience the id, so only audiences
                // localized for this locale are returned.
                tipAudiences.add(new TipAudience(entity.getAudience().getId(), entity.getName()));
            }

            return tipAudiences;
        }
        catch (SQLException e)
        {
            throw new TipStorageException("Failed to get tip audiences for locale " + locale, e);
        }
    }

    public List<Tip> getTips(List<String> tags, List<String> audienceIds, String locale) throws TipStorageException
    {
        try
        {
            // getOldestTipDay() passes the date 30 days before today, in CalendarDate.toInt form,
            // along with the tag and audience filters; only ids are kept from this step, and text
            // comes from the localization lookup next.
            List<TipEntity> tipEntities = database.getTips(tags, audienceIds, getOldestTipDay());
            List<String> tipIds = new ArrayList<>();
            for (TipEntity tipEntity : tipEntities)
                tipIds.add(tipEntity.getId());

            return toTips(database.getLocalizedTips(tipIds, locale));
        }
        catch (SQLException e)
        {
            throw new TipStorageException("Failed to get tips", e);
        }
    }

    public List<Tip> getTipsByAudience(List<String> audienceIds, String locale) throws TipStorageException
    {
        try
        {
            // Same two-step lookup as getTips, but filtered by audience only.
            List<TipEntity> tipEntities = database.getTipsByAudience(audienceIds, getOldestTipDay());
            List<String> tipIds = new ArrayList<>();
            for (TipEntity tipEntity : tipEntities)
                tipIds.add(tipEntity.getId());

            return toTips(database.getLocalizedTips(tipIds, locale));
        }
        catch (SQLException e)
        {
            throw new TipStorageException("Failed to get tips", e);
        }
    }

    public boolean hasTipsForDay(CalendarDate day) throws TipStorageException
    {
        try
        {
            // The day is identified by its CalendarDate.toInt value, the same key saveTipSelection
            // writes with.
            return !database.getTipIdsSavedForDay(day.toInt()).isEmpty();
        }
        catch (SQLException e)
        {
            throw new TipStorageException("Failed to get tips for day", e);
        }
    }

    public List<Tip> getTipsForDay(CalendarDate day, String locale) throws TipStorageException
    {
        try
        {
            // The result follows the order of the localizations returned for the saved ids.
            List<String> tips = database.getTipIdsSavedForDay(day.toInt());
            return toTips(database.getLocalizedTips(tips, locale));
        }
        catch (SQLException e)
        {
            throw new TipStorageException("Failed to get tips for day", e);
        }
    }

    public void saveTipSelection(TipSelection selection, CalendarDate date) throws TipStorageException
    {
        // Codes above 2 are refused; the TipSelection constructor already limits codes to 1 and 2,
        // so this checks the value again before it reaches the database.
        if (selection.getSelectionMethod() > TipSelection.METHOD_BY_AUDIENCE_ONLY)
        {
            throw new TipStorageException("Tip selection method \"" + selection.getSelectionMethod() + "\" does not exist");
        }

        try
        {
            List<TipEntity> tips = new ArrayList<>();
            // Only id, icon, tags and audiences are carried into the entities; title and text are
            // not part of the saved day selection.
            for (Tip tip : selection.getTips())
                tips.add(toEntity(tip));

            database.saveTipsForDay(tips, date.toInt(), selection.getSelectionMethod());
        }
        catch (SQLException e)
        {
            throw new TipStorageException("Failed to save tips", e);
        }
    }

    public void removeAllTipsSavedForDays() throws TipStorageException
    {
        try
        {
            database.removeAllTipsSavedForDays();
        }
        catch (SQLException e)
        {
            throw new TipStorageException("Failed to remove all tips saved for days", e);
        }
    }

    public int getLastTipDateYMD() throws TipStorageException
    {
        try
        {
            // Only tag-based selections count, so TipSelector measures the days since tags last
            // drove the choice, not since any tip was shown.
            return database.getLastTipDateYMD(TipSelection.METHOD_BY_TAGS_AND_AUDIENCES);
        }
        catch (SQLException e)
        {
            throw new TipStorageException("Failed to get last tip by tag date", e);
        }
    }

    public Tip getTip(String id, String locale) throws TipStorageException
    {
        try
        {
            // Returns null when no tip entity has this id; otherwise the first localized tip for
            // the locale.
            return database.getTips(Arrays.asList(id)).isEmpty() ? null :
                    toTips(database.getLocalizedTips(Arrays.asList(id), locale)).get(0);
        }
        catch (SQLException e)
        {
            throw new TipStorageException("Failed to get tip by id and locale", e);
        }
    }

    /**
     * Turns localization entities into Tips: a second query loads the full tip entities for their
     * ids, a map indexes them by id, and each localization then gets its tip's icon, tag strings
     * and audience ids. Output order follows the localization list.
     */
    private List<Tip> toTips(List<TipLocalizationEntity> localizations) throws SQLException
    {
        List<Tip> tips = new ArrayList<>();

        List<String> tipEntityIds = new ArrayList<>();
        for (TipLocalizationEntity localization : localizations)
            tipEntityIds.add(localization.getTip().getId());
        List<TipEntity> tipEntities = this.database.getTips(tipEntityIds);

        Map<String, TipEntity> tipEntityMap = new HashMap<>();
        for (TipEntity tipEntity : tipEntities)
            tipEntityMap.put(tipEntity.getId(), tipEntity);

        for (TipLocalizationEntity localization : localizations)
        {
            TipEntity tipEntity = tipEntityMap.get(localization.getTip().getId());
            String id = tipEntity.getId();
            String title = localization.getTitle();
            String text = localization.getText();
            String iconResourceName = tipEntity.getIconResourceName();

            List<String> tags = new ArrayList<>();
            for (TipTagEntity tag : tipEntity.getTags())
                tags.add(tag.getTag());


            List<String> audiences = new ArrayList<>();
            for (TipAudienceToTipMappingEntity audience : tipEntity.getAudiences())
                audiences.add(audience.getAudience().getId());

            tips.add(new Tip(id, title, text, iconResourceName, tags, audiences));
        }

        return tips;
    }

    /**
     * Builds a TipEntity with child tag and audience-mapping entities that each point back to it;
     * audiences are referenced through new TipAudienceEntity objects holding only the id.
     */
    private static TipEntity toEntity(Tip tip)
    {
        TipEntity entity = new TipEntity(tip.getId());
        entity.setIconResourceName(tip.getIconResourceName());

        List<TipAudienceToTipMappingEntity> audienceList = new ArrayList<>();
        for (String audienceId : tip.getAudiences())
        {
            TipAudienceToTipMappingEntity audience = new TipAudienceToTipMappingEntity();
            audience.setAudience(new TipAudienceEntity(audienceId));
            audience.setTip(entity);

            audienceList.add(audience);
        }
        entity.setAudiences(audienceList);

        List<TipTagEntity> tagList = new ArrayList<>();
        for (String tag : tip.getTags())
        {
            TipTagEntity tipTag = new TipTagEntity();
            tipTag.setTag(tag);
            tipTag.setTip(entity);

            tagList.add(tipTag);
        }
        entity.setTags(tagList);

        return entity;
    }

    private int getOldestTipDay()
    {
        // Example: on day N this yields day N minus 30, in CalendarDate's integer form.
        return CalendarDate.now().plusDays(-30).toInt();
    }
}

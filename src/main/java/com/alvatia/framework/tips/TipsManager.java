/*
 * Front for the tips feature that keeps storage in step with the app's current locale. On
 * construction and whenever the locale string resource changes, it reloads audiences and tips from
 * the bundled JSON resources into storage for that locale; each read that uses the locale goes
 * through updateLocaleIfChanged first. Selection is delegated to a TipSelector that picks one tip
 * per call.
 */
package com.alvatia.framework.tips;

import android.content.Context;

import com.alvatia.framework.ResourceIds;
import com.alvatia.framework.codec.CalendarDate;
import com.alvatia.framework.codec.Logger;

import java.util.List;

public class TipsManager
{
    private final Context context;
    private String locale;
    private final TipStorage storage;
    private final TipSelector selector;

    public TipsManager(Context context, TipStorage storage)
    {
        this.context = context;
        this.locale = context.getString(ResourceIds.StringResources.locale);
        this.storage = storage;
        // A limit of 1 means each selection holds at most one tip.
        this.selector = new TipSelector(storage, 1);

        loadTipsFromResources();
    }

    public boolean hasTipsForDay(CalendarDate day) throws TipStorageException
    {
        return storage.hasTipsForDay(day);
    }

    public TipSelection selectTips(List<String> lastUsedTagList, List<String> audienceList) throws TipStorageException
    {
        updateLocaleIfChanged();
        return selector.select(lastUsedTagList, audienceList, locale);
    }

    public List<Tip> getTipsForDay(CalendarDate day) throws TipStorageException
    {
        updateLocaleIfChanged();
        return storage.getTipsForDay(day, locale);
    }

    public void saveTipsForDay(TipSelection tips, CalendarDate day) throws TipStorageException
    {
        // No locale check here, because saving a selection stores tip entities without title or
        // text.
        storage.saveTipSelection(tips, day);
    }

    public Tip getTip(String id) throws TipStorageException
    {
        updateLocaleIfChanged();
        return storage.getTip(id, locale);
    }

    public List<TipAudience> getTipAudiences() throws TipStorageException
    {
        updateLocaleIfChanged();
        return storage.getTipAudiences(locale);
    }

    /**
     * Checks if application locale has changed and updates locale settings if it has. Tips saved
     * in storage must be localized as well!
     */
    private void updateLocaleIfChanged()
    {
        String currentLocale = context.getString(ResourceIds.StringResources.locale);
        if (!currentLocale.equals(locale))
        {
            // The field is updated before reloading so the new resources are saved under the new
            // locale.
            locale = currentLocale;
            loadTipsFromResources();
        }
    }

    private void loadTipsFromResources()
    {
        try
        {
            // Loading tip audiences
            List<TipAudience> tipAudiences = TipFileLoader.loadTipAudiences(context, ResourceIds.TipResources.tip_audiences, ResourceIds.TipResources.tip_audiences_localization);
            storage.saveTipAudiences(tipAudiences, locale);

            // Loading tips
            List<Tip> tips = TipFileLoader.loadTips(context, ResourceIds.TipResources.tips, ResourceIds.TipResources.tips_localization);
            storage.saveTips(tips, locale);
        }
        catch (TipStorageException e)
        {
            // Failures are logged and swallowed, so construction and reads continue with whatever
            // storage already holds.
            Logger.error("Failed to save tips or audiences to the storage");
            e.printStackTrace();
        }
    }
}

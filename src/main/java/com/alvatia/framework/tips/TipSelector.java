/*
 * Picks up to maxTips random tips for the given tags and audiences, reading candidates from
 * TipStorage. select may first try tag matching, with a probability that grows with the days since
 * the last tag-based selection, and falls back to audience matching when that draw fails or finds
 * nothing. Both strategies group candidate ids by tag or audience, draw a group and then an id
 * until enough distinct ids are collected, and resolveTips turns the ids back into Tip objects.
 */
package com.alvatia.framework.tips;

import com.alvatia.framework.codec.CalendarDate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

class TipSelector
{
    /**
     * Probability of trying tag selection, indexed by days since the last tag-based tip minus one;
     * see getWeight.
     */
    private static final float[] WEIGHTS = new float[] { 0, 0.33f, 0.5f, 1 };

    private TipStorage storage;
    private int maxTips;
    private Random random;

    public TipSelector(TipStorage storage, int maxTips)
    {
        if (maxTips <= 0)
            throw new IllegalArgumentException("Max tips to choose argument should be greater than zero");

        this.storage = storage;
        this.maxTips = maxTips;

        this.random = new Random();
    }

    public TipSelection select(List<String> tags, List<String> audienceIds, String locale) throws TipStorageException
    {
        if (audienceIds == null || tags == null)
            throw new NullPointerException("audienceIds and tags can't be null");
        // With no audiences there is nothing to pick from, so an empty audience-only selection is
        // returned without querying storage.
        if (audienceIds.size() == 0)
            return new TipSelection(new ArrayList<>(), TipSelection.METHOD_BY_AUDIENCE_ONLY);

        // Try to select tips by tags
        if (tags.size() > 0)
        {
            CalendarDate lastTipDate = new CalendarDate(storage.getLastTipDateYMD());
            long days = CalendarDate.now().daysBetween(lastTipDate);

            // Example: a last tag-based tip two days ago gives weight 0.33, so about one call in
            // three tries tags.
            if (Math.random() < getWeight((int) days))
            {
                List<Tip> tips = selectByTags(tags, audienceIds, locale);
                if (tips.size() > 0)
                    return new TipSelection(tips, TipSelection.METHOD_BY_TAGS_AND_AUDIENCES);
            }
        }

        return new TipSelection(selectByAudiences(audienceIds, locale), TipSelection.METHOD_BY_AUDIENCE_ONLY);
    }

    private float getWeight(int days)
    {
        // Trace: days 0 or negative gives WEIGHTS[0] = 0, so tags are never tried; days 1 to 4
        // gives WEIGHTS[days - 1]; days 5 and more gives the last weight, 1.
        if (days > WEIGHTS.length)
            return WEIGHTS[WEIGHTS.length - 1];
        return WEIGHTS[days > 0 ? days - 1 : 0];
    }

    private List<Tip> selectByTags(List<String> tags, List<String> audienceIds, String locale) throws TipStorageException
    {
        List<Tip> tips = storage.getTips(tags, audienceIds, locale);

        Map<String, List<String>> tipsByTags = new HashMap<>();
        for (Tip tip : tips)
        {
            for (String tag : tip.getTags())
            {
                if (tipsByTags.containsKey(tag))
                    tipsByTags.get(tag).add(tip.getId());
                else
                {
                    List<String> ids = new ArrayList<>();
                    ids.add(tip.getId());
                    tipsByTags.put(tag, ids);
                }
            }

        }

        // The limit never exceeds the candidate count, so with no candidates the loop does not run
        // and select falls back to audiences.
        int tipLimit = Math.min(maxTips, tips.size());
        List<String> tipIds = new ArrayList<>();
        String[] availableTags = tipsByTags.keySet().toArray(new String[tipsByTags.keySet().size()]);
        int tipCounter = 0;

        // Drawing a tag first gives each tag an equal chance regardless of how many tips carry it;
        // an id already taken is drawn again without counting.
        while (tipCounter < tipLimit)
        {
            String tag = pickRandom(availableTags);
            String tipId = pickRandom(tipsByTags.get(tag).toArray(new String[tipsByTags.get(tag).size()]));
            if (!tipIds.contains(tipId))
            {
                tipIds.add(tipId);
                ++tipCounter;
            }
        }

        return resolveTips(tips, tipIds, locale);
    }

    private List<Tip> selectByAudiences(List<String> audienceIds, String locale) throws TipStorageException
    {
        List<Tip> tips = storage.getTipsByAudience(audienceIds, locale);

        Map<String, List<String>> tipsByAudiences = new HashMap<>();
        for (Tip tip : tips)
        {
            for (String audienceId : tip.getAudiences())
            {
                if (tipsByAudiences.containsKey(audienceId))
                    tipsByAudiences.get(audienceId).add(tip.getId());
                else
                {
                    List<String> ids = new ArrayList<>();
                    ids.add(tip.getId());
                    tipsByAudiences.put(audienceId, ids);
                }
            }

        }

        int tipLimit = Math.min(maxTips, tips.size());
        List<String> tipIds = new ArrayList<>();
        String[] availableAudiences = tipsByAudiences.keySet().toArray(new String[tipsByAudiences.keySet().size()]);
        int tipCounter = 0;

        while (tipCounter < tipLimit)
        {
            // Audiences are drawn with pickWeighted, so "general" is favoured over the others.
            String audienceId = pickWeighted(availableAudiences);
            String tipId = pickRandom(tipsByAudiences.get(audienceId).toArray(new String[tipsByAudiences.get(audienceId).size()]));
            if (!tipIds.contains(tipId))
            {
                tipIds.add(tipId);
                ++tipCounter;
            }
        }

        return resolveTips(tips, tipIds, locale);
    }

    /**
     * Keeps the order in which ids were drawn; an id absent from the candidate list raises
     * IllegalStateException.
     */
    private List<Tip> resolveTips(List<Tip> tips, List<String> tipIds, String locale)
    {
        // Resolving tips
        Map<String, Tip> tipsMap = new HashMap<>();
        for (Tip tip : tips)
            tipsMap.put(tip.getId(), tip);

        List<Tip> result = new ArrayList<>();
        for (int i = 0; i < tipIds.size(); ++i)
        {
            String id = tipIds.get(i);
            Tip tip = tipsMap.get(id);
            if (tip == null)
                throw new IllegalStateException("Tip with ID \"" + id + "\", locale \"" + locale + "\" "
                        + "doesn't exist");

            result.add(tip);
        }

        return result;
    }

    private String pickRandom(String[] ids)
    {
        return ids[random.nextInt(ids.length)];
    }

    /**
     * Each id goes into a pool once, and "general" three times, before one entry is drawn
     * uniformly; with ids general and kids the pool has four entries and general wins three times
     * in four.
     */
    private String pickWeighted(String[] ids)
    {
        List<String> weights = new ArrayList<>();
        for (String id : ids)
        {
            if (id.equals("general"))
            {
                for (int i = 0; i < 3; ++i)
                    weights.add(id);
            }
            else
            {
                for (int i = 0; i < 1; ++i)
                    weights.add(id);
            }
        }
        return weights.get(random.nextInt(weights.size()));
    }
}

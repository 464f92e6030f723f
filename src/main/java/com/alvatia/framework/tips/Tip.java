/*
 * Holds one tip's localized content in final fields that the constructor sets once. The lists are
 * kept and returned exactly as given, so a caller that changes one of them changes the tip.
 */
package com.alvatia.framework.tips;

import java.util.List;

/**
 * One tip in one locale: its title and text, the icon name, the sleep flags it answers and the
 * audiences it is meant for.
 */
public class Tip
{
    private final String id;
    private final String title;
    private final String text;
    private final String iconResourceName;
    private final List<String> tags;
    private final List<String> audiences;

    /**
     * Takes every value as it is, with no checks for null or for empty lists.
     */
    public Tip(String id, String title, String text, String iconResourceName, List<String> tags, List<String> audiences)
    {
        this.id = id;
        this.title = title;
        this.text = text;
        this.iconResourceName = iconResourceName;
        this.tags = tags;
        this.audiences = audiences;
    }

    public String getId()
    {
        return id;
    }

    public String getTitle()
    {
        return title;
    }

    public String getText()
    {
        return text;
    }

    public String getIconResourceName()
    {
        return iconResourceName;
    }

    public List<String> getTags()
    {
        return tags;
    }

    public List<String> getAudiences()
    {
        return audiences;
    }
}

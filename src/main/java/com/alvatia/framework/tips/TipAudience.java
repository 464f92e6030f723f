/*
 * Holds an audience id and its localized name, set once in the constructor and read back through
 * two getters.
 */
package com.alvatia.framework.tips;

public class TipAudience
{
    private String audienceId;
    private String name;

    public TipAudience(String audienceId, String name)
    {
        this.audienceId = audienceId;
        this.name = name;
    }

    public String getAudienceId()
    {
        return audienceId;
    }

    public String getName()
    {
        return name;
    }
}

/*
 * Carries the tips chosen for display together with the method code that chose them,
 * tags-and-audiences or audience-only; TipStorage stores that code alongside the saved tips.
 */
package com.alvatia.framework.tips;

import java.util.List;

public class TipSelection
{
    public static final int METHOD_BY_TAGS_AND_AUDIENCES = 1;
    public static final int METHOD_BY_AUDIENCE_ONLY = 2;

    private List<Tip> tips;
    private int selectionMethod;

    public TipSelection(List<Tip> tips, int selectionMethod)
    {
        // Any code other than 1 or 2 is rejected.
        if (selectionMethod != METHOD_BY_AUDIENCE_ONLY && selectionMethod != METHOD_BY_TAGS_AND_AUDIENCES)
        {
            throw new IllegalStateException("selectionMethod argument can't be " + selectionMethod);
        }

        this.tips = tips;
        this.selectionMethod = selectionMethod;
    }

    public List<Tip> getTips()
    {
        return tips;
    }

    public int getSelectionMethod()
    {
        return selectionMethod;
    }
}

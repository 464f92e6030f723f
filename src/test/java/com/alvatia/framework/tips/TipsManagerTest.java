package com.alvatia.framework.tips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alvatia.framework.codec.CalendarDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TipsManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void rawTipsAreLoadedAndATipIsSelectedForTheNightsFlags() throws Exception {
        TipStorage storage = new TipStorage(context);
        TipsManager tips = new TipsManager(context, storage);

        List<TipAudience> audiences = tips.getTipAudiences();
        assertEquals(3, audiences.size());
        assertEquals("Give sleep more time", tips.getTip("2").getTitle());

        // With no tag-based selection saved, the last one counts as long ago, so tags are tried.
        TipSelection selection = tips.selectTips(Collections.singletonList("snoring"), Arrays.asList("general"));
        assertEquals(TipSelection.METHOD_BY_TAGS_AND_AUDIENCES, selection.getSelectionMethod());
        assertEquals("3", selection.getTips().get(0).getId());

        // An audience the snoring tip is not meant for falls back to that audience's own tips.
        selection = tips.selectTips(Collections.singletonList("snoring"), Arrays.asList("shift_workers"));
        assertEquals(TipSelection.METHOD_BY_AUDIENCE_ONLY, selection.getSelectionMethod());
        assertEquals("5", selection.getTips().get(0).getId());

        CalendarDate day = new CalendarDate(20261215);
        assertFalse(tips.hasTipsForDay(day));
        tips.saveTipsForDay(selection, day);
        assertTrue(tips.hasTipsForDay(day));
        assertEquals("Darken the day", tips.getTipsForDay(day).get(0).getTitle());
    }

    @Test
    public void tipsAreSavedForADayAgainAfterRemovingAllSaved() throws Exception {
        TipStorage storage = new TipStorage(context);
        TipsManager tips = new TipsManager(context, storage);
        CalendarDate day = new CalendarDate(20261214);
        tips.saveTipsForDay(new TipSelection(Collections.singletonList(tips.getTip("1")), TipSelection.METHOD_BY_AUDIENCE_ONLY), day);

        storage.removeAllTipsSavedForDays();
        assertFalse(tips.hasTipsForDay(day));

        tips.saveTipsForDay(new TipSelection(Collections.singletonList(tips.getTip("4")), TipSelection.METHOD_BY_TAGS_AND_AUDIENCES), day);
        assertEquals("4", tips.getTipsForDay(day).get(0).getId());
        assertEquals(20261214, storage.getLastTipDateYMD());
    }
}

/*
 * Lists the tips for the night bound to this calendar section as coloured rows; tapping a row
 * opens the tip's details screen. bindData asks the tips manager for the tips of the session's
 * date. A null session or a storage failure leaves the list empty, which also hides the section
 * label. showTips rebuilds the container on every bind and stores each row's index in its tag so
 * that the shared click logic can find its tip.
 */
package com.alvatia.alvatia.ui.calendar;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvatia.alvatia.AppServices;
import com.alvatia.alvatia.R;
import com.alvatia.alvatia.ui.ThrottledClickListener;
import com.alvatia.framework.codec.LogFacade;
import com.alvatia.framework.codec.Logger;
import com.alvatia.framework.measurement.StoredSessionData;
import com.alvatia.framework.tips.Tip;
import com.alvatia.framework.tips.TipStorageException;

import java.util.ArrayList;
import java.util.List;

public class TipsPage extends CalendarSection {

    /**
     * Row colours by position. Rows after the third all reuse the last colour.
     */
    private static final int[] tipBackgroundColors = {
            0xFFE7820F, 0xFFF2923F, 0xFFEEA050};

    public TipsPage(Context context) {
        super(context);
    }

    @Override
    protected View createView(LayoutInflater layoutInflater) {
        return layoutInflater.inflate(R.layout.view_tips, null);
    }

    @Override
    public void bindData(StoredSessionData data) {
        List<Tip> tips = new ArrayList<Tip>();
        // With no session data the empty list is kept, so the section is still cleared and its
        // label hidden.
        if (data != null) {
            try {
                tips = AppServices.getTipsManager().getTipsForDay(data.getDate());
            } catch (TipStorageException e) {
                Logger.error(e);
            }
        }
        showTips(getContext(), tips);
    }

    private void showTips(final Context context, final List<Tip> tips) {
        LinearLayout tipsContainer = (LinearLayout) getView().findViewById(R.id.tips_container);
        // Clears the rows from the previous bind so that rebinding does not stack them.
        tipsContainer.removeAllViews();

        int labelVisibility = tips.isEmpty() ? View.GONE : View.VISIBLE;
        getView().findViewById(R.id.label_improvement_ideas).setVisibility(labelVisibility);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < tips.size(); i++) {
            View tipView = inflater.inflate(R.layout.tips_list_item, tipsContainer, false);
            TextView tipTextView = (TextView) tipView.findViewById(R.id.tip_title);
            tipTextView.setText(tips.get(i).getTitle());
            // Clamps the index to the colour table. For example, row 5 gives min(5, 2) = 2, the
            // last colour.
            int colorIndex = Math.min(i, tipBackgroundColors.length - 1);
            tipView.setBackgroundColor(tipBackgroundColors[colorIndex]);
            // The click handler reads this index back from the tag to pick the tip from the same
            // list.
            tipView.setTag(i);
            tipView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View view) {
                    LogFacade.logEvent("Tip open");

                    int tipIndex = (Integer) view.getTag();
                    Tip tip = tips.get(tipIndex);
                    Intent intent = new Intent(context, TipDetailsActivity.class);
                    intent.putExtras(TipDetailsActivity.createArguments(tip.getId()));
                    context.startActivity(intent);
                }
            });
            tipsContainer.addView(tipView);
            // Only the last row has its bottom margin set to 0; its other margins keep their
            // layout values.
            if (i + 1 == tips.size()) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tipView.getLayoutParams();
                params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, 0);
                tipView.setLayoutParams(params);
            }
        }
    }
}

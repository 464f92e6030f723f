/*
 * A list row that inflates a checked-text layout into itself and gives it a font loaded from the
 * app's assets. The row's Checkable calls are forwarded to that inner text view, so setting the
 * row's check state checks the text.
 */
package com.alvatia.alvatia.ui.wizard;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import com.alvatia.alvatia.R;

class SensorItemView extends LinearLayout implements Checkable {

    private final CheckedTextView checkedText;

    public SensorItemView(Context context, ViewGroup parent) {
        super(context);
        // Passing the parent supplies layout parameters. Because attachToRoot is false, the
        // inflated view is added to this row and not to the list.
        View child = LayoutInflater.from(context).inflate(R.layout.view_available_senser_item, parent, false);
        checkedText = (CheckedTextView) child.findViewById(R.id.select);
        // The font asset path comes from a string resource. It is loaded again for each row
        // created.
        checkedText.setTypeface(Typeface.createFromAsset(getContext().getAssets(),
                getContext().getString(R.string.font_gotham_rounded_book)));
        checkedText.setChecked(false);
        addView(child);

    }

    @Override
    public void setChecked(boolean checked) {
        checkedText.setChecked(checked);
    }

    @Override
    public boolean isChecked() {
        return checkedText.isChecked();
    }

    @Override
    public void toggle() {
        checkedText.toggle();
    }
}

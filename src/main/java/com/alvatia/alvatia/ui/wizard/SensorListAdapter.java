/*
 * Holds the sensors found so far and marks at most one as selected for a list view. Adding a
 * sensor or changing the selection triggers notifyDataSetChanged, so the list redraws. Rows are
 * SensorItemViews, reused through a view holder.
 */
package com.alvatia.alvatia.ui.wizard;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.alvatia.alvatia.R;
import com.alvatia.sensor.SensorIdentifier;

import java.util.ArrayList;

class SensorListAdapter extends BaseAdapter {

    static class ViewHolder {
        CheckedTextView label;
    }

    /**
     * Kept in discovery order. A row's position is its index here.
     */
    private ArrayList<SensorIdentifier> sensors = new ArrayList<SensorIdentifier>();
    private SensorIdentifier selectedSensor;

    public void addSensor(SensorIdentifier sensor) {
        // Duplicates are found with equals(), so a sensor announced again by the scan is not
        // listed twice.
        if (!sensors.contains(sensor)) {
            sensors.add(sensor);
            notifyDataSetChanged();

        }
    }

    public void setSelectedSensor(SensorIdentifier sensor) {
        this.selectedSensor = sensor;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return sensors.size();
    }

    @Override
    public Object getItem(int position) {
        return sensors.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id. Ids are stable only because sensors are appended and
        // never removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View retValue;
        ViewHolder viewHolder;
        // A fresh row is built and its label cached in a tag. A recycled row reuses that cached
        // label instead of searching its views again.
        if (convertView == null) {
            retValue = new SensorItemView(parent.getContext(), parent);
            viewHolder = new ViewHolder();
            viewHolder.label = (CheckedTextView) retValue.findViewById(R.id.select);

            retValue.setTag(viewHolder);
        } else {
            retValue = convertView;
            viewHolder = (ViewHolder) retValue.getTag();
        }

        SensorIdentifier sensor = sensors.get(position);
        viewHolder.label.setText(sensor.name);

        // If nothing is selected, equals(null) is false and every row gets the transparent check
        // mark.
        if (sensor.equals(selectedSensor)) {
            viewHolder.label.setCheckMarkDrawable(R.drawable.check_mark);
        } else {
            viewHolder.label.setCheckMarkDrawable(android.R.color.transparent);
        }
        return retValue;
    }
}

/*
 * Shows one checkbox row per tip audience and stores which audiences the user follows in the
 * personal info. The selected ids are loaded in onCreate, and the rows are built in onCreateView
 * from the tips manager's list. In onStart, rows are matched to audiences by position to set check
 * states and listeners. Each toggle edits the shared id list, saves it at once and logs an event;
 * when there are no audiences, the fragment removes itself.
 */
package com.alvatia.alvatia.ui.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.alvatia.alvatia.AppServices;
import com.alvatia.alvatia.R;
import com.alvatia.alvatia.ui.BaseFragment;
import com.alvatia.framework.codec.Logger;
import com.alvatia.framework.codec.LogFacade;
import com.alvatia.framework.tips.TipAudience;
import com.alvatia.framework.tips.TipStorageException;
import com.alvatia.framework.user.PersonalInfo;

import java.util.ArrayList;
import java.util.List;

public class SleepCouchingTipsFragment extends BaseFragment {

    /**
     * Audiences in row order; row i of tipsContainer belongs to element i.
     */
    private List<TipAudience> tipAudiences;

    /**
     * Ids the user has selected. The checkboxes edit this list in place, and the whole list is
     * written back on every toggle.
     */
    private List<String> selectedAudienceIds;

    private ViewGroup tipsContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PersonalInfo personalInfo = AppServices.getUserDataStorage().loadPersonalInfo();
        selectedAudienceIds = personalInfo.getTipAudiences();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sleep_couching_tips, container, false);

        try {
            // A storage failure is logged and treated as having no audiences, which makes the
            // fragment remove itself in onActivityCreated.
            tipAudiences = AppServices.getTipsManager().getTipAudiences();
        } catch (TipStorageException e) {
            Logger.error("Exception thrown while getting tip audiences", e);
            tipAudiences = new ArrayList<TipAudience>();
        }
        tipsContainer = ((ViewGroup) view.findViewById(R.id.sleep_couching_tips_container));
        for (TipAudience tipAudience : tipAudiences) {
            View itemView = getActivity().getLayoutInflater().inflate(R.layout.sleep_couching_tips_item, tipsContainer, false);
            TextView title = (TextView) itemView.findViewById(R.id.title);
            title.setText(tipAudience.getName());
            tipsContainer.addView(itemView);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Hide the whole card when there are no tip audiences
        if (tipAudiences.isEmpty()) {
            getFragmentManager().beginTransaction().remove(this).commit();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Relies on the rows having been added in the same order as tipAudiences, since child i is
        // paired with audience i.
        for (int i = 0; i < tipAudiences.size(); i++) {
            boolean isSelected = false;
            for (String selectedAudienceId : selectedAudienceIds) {
                if (tipAudiences.get(i).getAudienceId().equals(selectedAudienceId)) {
                    isSelected = true;
                    break;
                }
            }
            CheckBox checkBox = (CheckBox) tipsContainer.getChildAt(i).findViewById(R.id.checkbox);
            // On the first start the state is set before any listener exists, so restoring the
            // saved selection does not save or log anything.
            checkBox.setChecked(isSelected);
            // The id is kept on the view so the listener can tell which audience was toggled.
            checkBox.setTag(tipAudiences.get(i).getAudienceId());
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    String audienceId = (String) buttonView.getTag();
                    if (isChecked) {
                        // Checking appends the id, and unchecking removes its first occurrence.
                        selectedAudienceIds.add(audienceId);
                    } else {
                        selectedAudienceIds.remove(audienceId);
                    }
                    // Personal info is reloaded before saving, so only the audience list is
                    // replaced and the other fields keep their stored values.
                    PersonalInfo personalInfo = AppServices.getUserDataStorage().loadPersonalInfo();
                    personalInfo.setTipAudiences(selectedAudienceIds);
                    AppServices.getUserDataStorage().savePersonalInfo(personalInfo);
                    String audienceName = "";
                    for (TipAudience tipAudience : tipAudiences) {
                        if (tipAudience.getAudienceId().equals(audienceId)) {
                            audienceName = tipAudience.getName();
                            break;
                        }
                    }
                    // The count is taken after the change: with two audiences selected, checking a
                    // third logs Audience select with a count of 3.
                    String logEvent = isChecked ? "Audience select" : "Audience unselect";
                    LogFacade.logEvent(logEvent,
                            new LogFacade.Attribute("audience", audienceName),
                            new LogFacade.Attribute("selected count", selectedAudienceIds.size()));
                }
            });
        }
    }
}

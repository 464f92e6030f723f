/*
 * Reads the bundled supporters file once in onCreate, one name per line, and renders each name as
 * a row in the container when the view is built. A read error is logged and leaves the list empty.
 */
package com.alvatia.alvatia.ui.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvatia.alvatia.R;
import com.alvatia.alvatia.ui.BaseFragment;
import com.alvatia.framework.codec.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class SupportersFragment extends BaseFragment {

    /**
     * Never null after onCreate, so onCreateView can iterate over it without a check.
     */
    private List<String> supporters;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            loadSupporters();
        } catch (IOException e) {
            Logger.error("Error reading supporters text file", e);
            // Replaces any partly filled list: loadSupporters assigns the list before reading, so
            // a failure mid-file still ends with no rows.
            supporters = new ArrayList<String>();
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_supporters, container, false);

        LinearLayout supportersContainer = (LinearLayout) rootView.findViewById(R.id.supporters_container);
        // Rows appear in file order, and a blank line in the file still yields an empty row.
        for (int i = 0; i < supporters.size(); i++) {
            View itemView = getActivity().getLayoutInflater().inflate(R.layout.supporters_list_item, supportersContainer, false);
            TextView supporterTextView = (TextView) itemView.findViewById(R.id.supporter_title);
            supporterTextView.setText(supporters.get(i));
            supportersContainer.addView(itemView);
        }

        return rootView;
    }

    private void loadSupporters() throws IOException {
        InputStream inputStream = getResources().openRawResource(R.raw.supporters);
        // Decoded as UTF-8; readLine strips line terminators, so each entry is the bare line text.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        String line;
        supporters = new ArrayList<String>();
        while ((line = reader.readLine()) != null) {
            supporters.add(line);
        }
        reader.close();
    }
}

/*
 * Loads the bundled notice text once in onCreate and shows it in a single text view when the view
 * is built; a read failure is logged and leaves no text to show.
 */
package com.alvatia.alvatia.ui.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvatia.alvatia.R;
import com.alvatia.alvatia.ui.BaseFragment;
import com.alvatia.framework.codec.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LicensesFragment extends BaseFragment {

    /**
     * The whole notice file, or null when reading it failed.
     */
    private String licenseText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            licenseText = readRawText(R.raw.notice);
        } catch (IOException e) {
            Logger.error("Error reading licenses text file", e);
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_licenses, container, false);
        TextView textView = (TextView) rootView.findViewById(R.id.text_licenses);
        textView.setText(licenseText);
        return rootView;
    }

    /**
     * Reads the raw resource as UTF-8 line by line and ends every line with "\n" because readLine
     * strips terminators, so "a\r\nb" becomes "a\nb\n", with a trailing newline even if the file
     * had none.
     */
    private String readRawText(int id) throws IOException {
        InputStream inputStream = getResources().openRawResource(id);
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        String result = "";
        String line;
        while ((line = reader.readLine()) != null) {
            result += line + "\n";
        }
        reader.close();
        return result;
    }
}

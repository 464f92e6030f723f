/*
 * Reads tips and tip audiences from JSON raw resources and joins each with its localized text.
 * Both public loaders read a localization array first, index it by id in a map, then walk the main
 * array and attach the matching strings; readJsonArray does the raw-resource reading for both. I/O
 * and JSON errors are rethrown as TipStorageException with the cause attached.
 */
package com.alvatia.framework.tips;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TipFileLoader
{
    /**
     * Returns tips in the order of the tips array; each tip object needs "id", "icon", "tags" and
     * "audiences" keys, and a missing key raises JSONException, which aborts the whole load.
     */
    public static List<Tip> loadTips(Context context, int tipsResource, int localizationsResource)
            throws TipStorageException
    {
        List<Tip> tips = new ArrayList<>();

        try
        {
            // Loading localizations first
            Map<String, String[]> localizations = new HashMap<>();
            JSONArray localizationJson = readJsonArray(context, localizationsResource);
            for (int i = 0; i < localizationJson.length(); ++i)
            {
                JSONObject obj = localizationJson.getJSONObject(i);
                // A repeated id in the localization array keeps only its last entry, since put
                // replaces the earlier value; index 0 holds the title and index 1 the text.
                localizations.put(obj.getString("id"),
                                  new String[] { obj.getString("title"), obj.getString("text") });
            }

            // Loading tips
            JSONArray json = readJsonArray(context, tipsResource);
            for (int i = 0; i < json.length(); ++i)
            {
                JSONObject obj = json.getJSONObject(i);
                String tipId = obj.getString("id");
                String tipIcon = obj.getString("icon");

                String[] localization = localizations.get(tipId);
                // A tip with no localization entry is skipped silently, so the result can be
                // shorter than the tips array, unlike loadTipAudiences, which fails instead.
                if (localization == null)
                    continue;
                String title = localization[0];
                String text = localization[1];

                List<String> tipTags = new ArrayList<>();
                JSONArray tags = obj.getJSONArray("tags");
                for (int j = 0; j < tags.length(); ++j)
                    tipTags.add(tags.getString(j));

                List<String> tipAudiences = new ArrayList<>();
                JSONArray audiences = obj.getJSONArray("audiences");
                for (int j = 0; j < audiences.length(); ++j)
                    tipAudiences.add(audiences.getString(j));

                tips.add(new Tip(tipId, title, text, tipIcon, tipTags, tipAudiences));
            }
        }
        catch (IOException e)
        {
            throw new TipStorageException("It was not able to load tips file", e);
        }
        catch (JSONException e)
        {
            throw new TipStorageException("It was not able to parse tips", e);
        }

        return tips;
    }

    /**
     * Each audience object needs only an "id"; the localization entries supply "name", keyed by
     * the same id.
     */
    public static List<TipAudience> loadTipAudiences(Context context, int audiencesResource, int localizationsResource)
            throws TipStorageException
    {
        List<TipAudience> audiences = new ArrayList<>();

        try
        {
            // Loading localizations first
            JSONArray localizationJson = readJsonArray(context, localizationsResource);
            Map<String, String> localizations = new HashMap<>();
            for (int i = 0; i < localizationJson.length(); ++i)
            {
                JSONObject obj = localizationJson.getJSONObject(i);
                localizations.put(obj.getString("id"), obj.getString("name"));
            }

            // Loading audiences
            JSONArray audiencesJson = readJsonArray(context, audiencesResource);
            for (int i = 0; i < audiencesJson.length(); ++i)
            {
                JSONObject obj = audiencesJson.getJSONObject(i);
                String id = obj.getString("id");
                String name = localizations.get(id);
                // This exception is thrown inside the try block but is neither an IOException nor
                // a JSONException, so it passes through the catches unchanged and ends the load at
                // the first unlocalized audience.
                if (name == null)
                    throw new TipStorageException("Tip audience (id=" + id + ") doesn't have localization");

                audiences.add(new TipAudience(id, name));
            }
        }
        catch (IOException e)
        {
            throw new TipStorageException("It was not able to load tip audiences file", e);
        }
        catch (JSONException e)
        {
            throw new TipStorageException("It was not able to parse tip audiences", e);
        }

        return audiences;
    }

    /**
     * Reads the whole resource line by line and joins the lines without separators before parsing;
     * dropping line breaks keeps the JSON meaning because they are only whitespace between tokens.
     * The top-level value must be an array or the JSONArray constructor throws JSONException.
     */
    private static JSONArray readJsonArray(Context context, int resource) throws IOException, JSONException
    {
        BufferedReader in = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(resource)));
        StringBuilder builder = new StringBuilder();
        String line = in.readLine();
        while (line != null)
        {
            builder.append(line);
            line = in.readLine();
        }
        in.close();
        return new JSONArray(builder.toString());
    }
}

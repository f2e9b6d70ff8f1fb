/*
 * Holds an update notice parsed from JSON and returns its text in the app's current language.
 */
package com.jalvilin.kissone.dataModels;

import com.jalvilin.kissone.R;
import com.jalvilin.kissone.tools.ContextVal;

import org.json.JSONObject;

public class VersionInfo {
    public int versionCode;
    public int updateType;
    public String updateContentChs;
    public String updateContentEn;
    public String updateContentJa;

    /**
     * All five keys are required, and the first missing or mistyped key stops parsing, leaving
     * that field and the later ones unset.
     */
    public VersionInfo(JSONObject json)
    {
        try
        {
            versionCode = json.getInt("versionCode");
            updateType = json.getInt("updateType");
            updateContentChs = json.getString("updateContentChs");
            updateContentEn = json.getString("updateContentEn");
            updateContentJa = json.getString("updateContentJa");
        }catch (Exception ex){

        }
    }

    public String getUpdateContent()
    {
        String updateContent = "";
        // The language code comes from the app's string resources, so it follows the resource set
        // Android selected. chs and en pick their fields, and any other code falls back to the
        // Japanese text.
        String lanType = ContextVal.getAppContext().getString(R.string.language_type);
        if (lanType.equals("chs"))
        {
            updateContent = updateContentChs;
        }else if (lanType.equals("en")) {
            updateContent = updateContentEn;
        }else {
            updateContent = updateContentJa;
        }

        // Turns each two-character backslash-n sequence in the text into a real line break, so
        // a\nb as received shows as two lines. The chosen field must be non-null here.
        updateContent = updateContent.replace("\\n", "\n");
        return updateContent;
    }
}

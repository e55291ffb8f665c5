/*
 * Picks the language of the SDK's pages and loads that language's texts from a raw JSON resource,
 * which maps language codes to text sets and holds a "default" key naming the fallback code. The
 * resource is parsed once, lazily, under the instance lock, and kept in the one shared instance.
 * getDisplayLanguageCode chooses the code and getLanguageSet turns that code's entry into a
 * LanguageSet through gson.
 */
package com.pridalio.android.gamebase.base.ui;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pridalio.android.gamebase.GamebaseConfiguration;
import com.pridalio.android.gamebase.GamebaseSystemInfo;
import com.pridalio.android.gamebase.R;
import com.pridalio.android.gamebase.base.ValueObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The language of the SDK's own pages: the configured one, else the device's, else the default of the
 * language sets in res/raw/localizedstring.json.
 */
public class DisplayLanguage {
    private static final DisplayLanguage instance = new DisplayLanguage();

    private JsonObject languageSets;

    /** The texts of the SDK's pages in one language. */
    public static class LanguageSet extends ValueObject {
        public String ban_title;
        public String ban_detailpage_title;
        public String ban_description_label;
        public String ban_user_id_label;
        public String ban_reason_label;
        public String ban_date_label;
        public String ban_permanent_label;
        public String ban_detailpage_cs_guide_message;
        public String ban_cs_label;
        public String launching_maintenance_title;
    }

    private DisplayLanguage() {
    }

    public static DisplayLanguage getInstance() {
        return instance;
    }

    /**
     * Needs GamebaseSystemInfo to hold an application context; a read failure becomes an
     * IllegalStateException and leaves the field null, so the next call tries again.
     */
    private synchronized JsonObject languageSets() {
        if (languageSets == null) {
            try (InputStream in = GamebaseSystemInfo.getInstance().getApplicationContext().getResources()
                    .openRawResource(R.raw.localizedstring)) {
                languageSets = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return languageSets;
    }

    public String getConfigurationLanguageCode() {
        GamebaseConfiguration configuration = GamebaseSystemInfo.getInstance().getConfiguration();
        return configuration == null ? null : configuration.getDisplayLanguageCode();
    }

    public String getConsoleLanguageCode() {
        return languageSets().get("default").getAsString();
    }

    public String getDeviceLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    public String getDisplayLanguageCode() {
        // Tries the configured code before the device's and skips a null one. For example, a
        // configured "KO" lowercases to "ko" and wins if the JSON has a "ko" set; otherwise the
        // device's "en" is tried, then the default.
        for (String code : new String[] {getConfigurationLanguageCode(), getDeviceLanguageCode()}) {
            if (code != null && languageSets().has(code.toLowerCase(Locale.US))) {
                return code.toLowerCase(Locale.US);
            }
        }
        return getConsoleLanguageCode();
    }

    public static LanguageSet getLanguageSet() {
        // Re-serializes the chosen code's JSON object and maps it onto LanguageSet; keys absent
        // there leave those fields null.
        return ValueObject.fromJson(instance.languageSets().get(instance.getDisplayLanguageCode()).toString(),
                LanguageSet.class);
    }
}

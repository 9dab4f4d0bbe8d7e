/*
 * Caches JSON values for one user, keyed by name, in memory and in one file per key under a folder
 * "va-<uid>" inside the core's users cache folder. Reads look in memory first and then load the
 * file, keeping what they load; writes update memory and then write the file. A uid of 0 or below
 * turns off all file access.
 */
package com.zalreza.android.core.services;

import com.zalreza.android.core.ZalreZa;

import java.io.File;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserCache {
    /**
     * Appended to the users cache folder, for example uid 42 gives "/va-42".
     */
    private final static String FOLDER_NAME = "/va-%d";
    public long uid;
    private final JSONObject cache;
    private final File folderPath;

    private UserCache(ZalreZa core, long uid) {
        // Assign uid
        this.uid = uid;

        // Calcualte folder path
        folderPath = new File(core.usersCacheFolder() + String.format(Locale.US, FOLDER_NAME, uid));

        // Create cache
        cache = new JSONObject();
    }

    public boolean exisits ()
    {
        return uid > 0 && folderPath.exists();
    }

    /**
     * Always builds a cache, even when the folder does not exist yet.
     */
    public static UserCache getWithUID(ZalreZa core, long uid) {
        return new UserCache(core, uid);
    }
    /**
     * Returns null for a uid of 0 or below, or when the user's folder is missing.
     */
    public static UserCache findWithUID(ZalreZa core, long uid) {
        if(uid <= 0) return null;
        UserCache cache = new UserCache(core, uid);
        if(!cache.exisits()) return null;
        return cache;
    }

    public JSONObject JSONObjectForKey(String key) {
        JSONObject obj = cache.optJSONObject(key);
        // A key not in memory is loaded from its file and kept, so the file is read at most once
        // while it loads.
        if(obj == null && key != null && this.uid > 0) {
            obj = ZalreZa.loadJSONObjectFromFile(new File(folderPath + "/" +key));
            if(obj != null)
                try {
                    cache.put(key, obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        }
        return obj;
    }
    public JSONArray JSONArrayForKey(String key) {
        // optJSONArray gives null when the key holds an object, which then leads to a load from
        // the file.
        JSONArray arr = cache.optJSONArray(key);
        if(arr == null && key != null && this.uid > 0) {
            arr = ZalreZa.loadJSONArrayFromFile(new File(folderPath + "/" +key));
            if(arr != null)
                try {
                    cache.put(key, arr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        }
        return arr;
    }
    public void writeObject(String key, Object value) {
        // Check if value is null
        if(value == null) return;

        // Check if uid is set
        if(this.uid <= 0) return;

        // Update cache
        try {
            // Memory is updated before the file is written, so a failed folder creation below
            // leaves the value in memory only.
            cache.put(key, value);
        } catch (JSONException e) {
            return;
        }

        // Get file path
        File file = new File(folderPath + "/" + key);

        // Ensure folder
        if(!folderPath.exists())
            if(!folderPath.mkdirs()) return;

        // Write
        ZalreZa.writeJSONToFile(value, file);
    }
}

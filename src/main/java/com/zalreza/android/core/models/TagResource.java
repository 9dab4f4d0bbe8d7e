/*
 * Reads one tag resource (id, name, display order) from JSON. It is valid only with a nonzero id
 * and a name, and null input resets it to invalid.
 */
package com.zalreza.android.core.models;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Tag resource
 */
public class TagResource {
    public long   uid;
    public String name;
    public int displayOrder;

    public TagResource() {
        invalidate();
    }

    // read data
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    public boolean readData(final JSONObject json) {
        if (json != null) {
            uid = json.optLong("id");
            name = json.optString("name");

            displayOrder = json.optInt("displayOrder");

            // optString gives "" rather than null for a missing name, so after a read the nonzero
            // id decides validity.
            return isValid();
        }
        invalidate();
        return false;
    }

    public boolean isValid() {
        return ( (uid != 0L) && (name != null) );
    }

    public void invalidate() {
        uid = 0L;

        name = null;
    }

    // interface
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    @Override
    public String toString() {
        return String.format(Locale.US, "[TagResource id: %d - %s]", uid, name);
    }

}

/*
 * Reads one team membership entry (team name, role, sport, live flag, id) from JSON and reports
 * whether it is usable; null input resets it.
 */
package com.zalreza.android.core.models;

import java.util.Locale;

import org.json.JSONObject;

public class Team {
    public long   uid;
    public String name;
    public String role;
    public String sport;
    public boolean liveAccess;

    public Team() {
        invalidate();
    }


    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    public boolean readData(final JSONObject json) {
        if (json != null) {
            name = json.optString("team");
            role = json.optString("role");
            sport = json.optString("sport");
            // A missing hasLive reads as false.
            liveAccess = json.optBoolean("hasLive");

            uid = json.optLong("id", 0);

            return isValid();
        }
        invalidate();
        return false;
    }

    public boolean isValid() {
        // optString fills a missing name or role with "", so after readData the nonzero id decides
        // validity; the null checks fail after invalidate.
        return ( (uid != 0) && (name != null) && (role != null) );
    }

    public void invalidate() {
        name = null;
        role = null;
        sport = null;
        liveAccess = false;
        uid = 0;
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    @Override
    public String toString() {
        return String.format(Locale.US, ("[Team id: %d - %s as %s]"), uid, name, role);
    }

}

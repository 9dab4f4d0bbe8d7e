/*
 * Parses a group member from JSON and treats it as valid whenever the id is nonzero. invalidate
 * resets only uid and name, leaving teamId and type as they were.
 */
package com.zalreza.android.core.models;

import org.json.JSONObject;

public class GroupMember {

    public long uid;
    public long teamId;
    public String name;
    public String type;

    public GroupMember() {
        invalidate();
    }

    public boolean readData( JSONObject data ) {
        if ( data != null ) {
            uid = data.optLong( "id", 0 );
            teamId = data.optLong("rosterTeamId", 0);
            name = data.optString("name");
            type = data.optString("type");

            return isValid();
        }
        invalidate();
        return false;
    }

    public boolean isValid() {
        return uid != 0;
    }

    public void invalidate() {
        uid = 0;
        name = null;
    }
}

/*
 * Parses a player position, an id and a name, from JSON. loadPositions turns a JSON array into a
 * list of only the entries that read with a nonzero id.
 */
package com.zalreza.android.core.models;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayerPosition {

    public long uid;
    public String name;

    public PlayerPosition() {
        invalidate();
    }

    public boolean readData( JSONObject data ) {
        if ( data != null ) {
            uid = data.optLong( "id", 0 );
            name = data.optString( "name" );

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

    @Override
    public String toString() {
        return String.format( Locale.US, "[PlayerPosition id: %d - %s]", uid, name );
    }

    static public ArrayList<PlayerPosition> loadPositions(JSONArray data) {

        ArrayList<PlayerPosition> positions = new ArrayList<>();

        PlayerPosition pp;
        JSONObject ppJSON;
        // data must not be null; the other loaders here accept a null array, but this one calls
        // length() directly.
        int numPP = data.length();

        for ( int pIndex = 0; pIndex < numPP; pIndex++ ) {
            // A fresh instance on each pass, so a rejected entry leaves nothing behind.
            pp = new PlayerPosition();
            ppJSON = data.optJSONObject( pIndex);
            // optJSONObject gives null for an entry that is not an object, which readData rejects,
            // so such entries are skipped, as are entries with id 0.
            if ( pp.readData( ppJSON) )
                positions.add( pp );
        }

        return positions;
    }
}

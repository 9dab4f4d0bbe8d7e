/*
 * Groups telestration JSON records by "playclipId" into one PlayTelestrations per play clip,
 * stored in ptsDict for playTelestrationsFromUID. loadFromData creates a fresh instance and reads
 * an array into it, so records that share an id collect in the same group.
 */
package com.zalreza.android.core.models;

import android.util.LongSparseArray;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameTelestrations {

    ArrayList<Telestration> array;
    HashMap<String, PlayTelestrations> tagKeys;
    LongSparseArray<PlayTelestrations> ptsDict;

    public GameTelestrations() {
        ptsDict = new LongSparseArray<>();
        clear();
    }

    public void clear() {
        ptsDict.clear();
    }

    public PlayTelestrations playTelestrationsFromUID( long uid ) {
        return ptsDict.get( uid );
    }

    public boolean readData( JSONArray data ) {

        PlayTelestrations pts;
        JSONObject tsData;
        long playClipUID;
        // A null array reads nothing. readData does not clear first, so a second call adds to the
        // existing groups; it returns true in every case.
        int count = ( data != null)?(data.length()):0;

        for ( int index = 0; index < count; index++ ) {

            tsData = data.optJSONObject( index);
            if ( tsData != null ) {
                // A missing playclipId reads as 0, so such records collect under key 0.
                playClipUID = tsData.optLong( "playclipId" );
                pts = ptsDict.get( playClipUID );
                if ( pts == null ) {
                    pts = new PlayTelestrations();
                    ptsDict.put( playClipUID, pts );
                }

                pts.addFromData( tsData );
            }

        }
        return true;
    }

    static public GameTelestrations loadFromData( JSONArray tsData ) {
        GameTelestrations gts = new GameTelestrations();
        gts.readData( tsData );
        return gts;
    }

}

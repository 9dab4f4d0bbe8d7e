package com.zalreza.android.core.models;

import com.zalreza.android.core.ZalreZa;

import java.util.HashMap;

import org.json.JSONObject;

public class PlayTelestrations {
    ZalreZa zalreza;
    HashMap<String,ClipTelestrations> ctsDict;

    public PlayTelestrations() {
        // The ZalreZa instance is captured once; angle lookup reads its session at each
        // addFromData call.
        zalreza = ZalreZa.instance(null);
        ctsDict = new HashMap<>();
        clear();
    }

    public void clear() {
        ctsDict.clear();
    }

    /**
     * data must not be null. Returns false when a positive angle id matches no angle of the
     * current sport, and the entry is then dropped.
     */
    public boolean addFromData( JSONObject data ) {

        String angleKey = null;

        /* Find the angle associated with the angle id.
         * Use the angle name for the key.
         */
        long angleId = data.optLong("angleId" );
        // A zero, negative or absent angle id files the entry under "videos".
        if ( angleId > 0 ) {
            Angle sportAngle = zalreza.session.sport.getAngleByUID( angleId );
            if ( sportAngle != null ) {
                angleKey = sportAngle.name;
            }
            }
        else {
            angleKey = "videos";
        }

        // Must have valid key. Add to a dictionary of
        // telestrations (per angle/view).
        if ( angleKey != null ) {
            ClipTelestrations cts = ctsDict.get( angleKey );
            if ( cts == null ) {
                cts = new ClipTelestrations( angleKey );
                ctsDict.put( angleKey, cts );
            }
            cts.addFromData( data );
            return true;
        }
        return false;
    }

    /**
     * The key is an angle name or "videos"; returns null if nothing was filed under it.
     */
    public ClipTelestrations getClipTelestrationsForAngleKey( final String key ) {
        return ctsDict.get( key );
    }
}

/*
 * Holds a telestration record read from JSON, tied to a playlist, a clip, a camera angle and a
 * time. It is valid only with a nonzero id, playlist id and clip id, and records sort by time in
 * ascending order.
 */
package com.zalreza.android.core.models;

import com.zalreza.android.core.util.Data;

import org.json.JSONObject;

/**
 * Telestration
 */
public class Telestration
        implements Comparable<Telestration>
{
    public long   uid;

    public long   playlistId;
    public long   playclipId;
    public long   angleId;
    public float  time;

    public String creator;
    public String zwData;
    public String zwSVGData;

    public Telestration() {
        invalidate();
    }


    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    public boolean readData(final JSONObject json) {
        if (json != null) {
            zwData = Data.ReadString(json, "data");
            zwSVGData = Data.ReadString(json, "svgData");
            creator = Data.ReadString(json, "creator");
            uid = json.optLong("id");

            playlistId = json.optLong("playlistId");
            playclipId = json.optLong("playclipId");
            // A missing time reads as -1, so such records sort before any at time 0 or later.
            time = (float)json.optDouble("time", -1);
            angleId = json.optLong("angleId");

            return isValid();
        }

        invalidate();
        return false;
    }

    /**
     * Only uid is reset, which alone makes isValid false; the other fields keep their earlier
     * values.
     */
    private void invalidate() {
        uid = 0;
    }

    public Boolean isValid() {
        return ( (uid != 0) && (playlistId != 0) && (playclipId != 0) );
    }


    // Comparable interface
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    @Override
    public int compareTo(final Telestration other) {
        // The explicit comparison yields -1, 0 or 1 for floats, e.g. 1.5 against 2.0 gives -1.
        return (this.time < other.time)? -1 : ((this.time > other.time)? 1 : 0);
    }
}

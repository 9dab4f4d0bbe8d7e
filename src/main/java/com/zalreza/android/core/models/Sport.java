/*
 * Describes a sport as read from server JSON: its id, name, type, whether it has stats, its
 * default clip length and its list of video angles. The type string decides whether the sport is
 * play-based or flow-based, and getAngleByUID looks up angles in the list read here.
 */
package com.zalreza.android.core.models;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Sport {

	public long uid;
	public String name, type;
    public boolean hasStats;
    public float defaultClipLength;
	final public ArrayList<Angle> videoAngles = new ArrayList<>();

    public Sport() {
        invalidate();
    }

	public boolean readData(JSONObject data) {
		if (data != null) {
			name = data.optString("name");
			type = data.optString("type");
			uid = data.optLong("id", 0);
            hasStats = data.optBoolean("hasStats", false);
            // A missing duration falls back to 10, the same value that invalidate sets.
            defaultClipLength = (float)data.optDouble("defaultFilterClipDuration", 10d);
			JSONArray angles = data.optJSONArray("angles");
			// Angles are replaced, not appended, so reading twice does not duplicate them.
			videoAngles.clear();
			if (angles != null) {
                final int numAngles = angles.length();
                for (int i = 0; i < numAngles; i++) {
                    Angle angle = new Angle();
                    if (angle.readData(angles.optJSONObject(i))) videoAngles.add(angle);
                }
            } else {
				// No angles supplied: fall back to the two standard camera angles
				videoAngles.add(new Angle().init("sideline", 3L, 1));
				videoAngles.add(new Angle().init("endzone", 4L, 2));
            }
			return (isValid());
        } else {
			invalidate();
        }
		return (false);
    }

	public boolean isValid() {
		// optString never returns null, so after a read the id alone decides validity; type is
		// null only after invalidate.
		if ((uid == 0) || (type == null)) return (false);
		return (true);
    }

	public void invalidate() {
        name = null;
		type = null;
		uid = 0;
        hasStats = false;
        defaultClipLength = 10;
        videoAngles.clear();
    }

	@Override
	public String toString() {
		return (String.format(Locale.US, "[Sport id: %d]", uid));
    }
	
	/**
	 * Requires a non-null type, meaning a sport that has been read rather than just invalidated.
	 */
	public boolean isPlayBased() {
		return (type.compareTo("playBasedPlayclip") == 0);
	}
	
	public boolean isFlowBased() {
		return (type.compareTo("flowBased") == 0);
	}

    public Angle getAngleByUID(long angleID) {
        for (Angle angle : videoAngles) {
            if (angle.uid == angleID) return (angle);
        }
        return (null);
    }

}

/*
 * A named statistic with an id, built either directly through init, which returns itself for
 * chaining, or from JSON. It is valid only with a non-zero id and a name, and toString gives the
 * name.
 */
package com.zalreza.android.core.models;

import org.json.JSONObject;

public class StatItem {

	public String name;
	public long uid;

    public StatItem() {
        invalidate();
    }

	public StatItem init(String name, long uid) {
		this.name = name;
		this.uid = uid;
		return (this);
	}

    public boolean readData(JSONObject data) {
        if (data != null) {
            uid = data.optLong("id", 0);
            name = data.optString("name");
            return (isValid());
        }
        invalidate();
        return (false);
    }

    public boolean isValid() {
        if ((uid == 0) || (name == null)) return (false);
        return (true);
    }

    public void invalidate() {
        name = null;
        uid = 0;
    }

    @Override
    public String toString() {
        return (name);
    }
}

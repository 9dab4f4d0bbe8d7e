/*
 * A named group of tag attributes read from JSON, with flags marking it as a system,
 * system-default or default group. readData clears the old attributes first, then loads the new
 * ones through TagAttributes. The group is valid with any non-zero id, whatever its attributes.
 */
package com.zalreza.android.core.models;

import org.json.JSONObject;

public class TagAttributeGroup {

    public long uid;
    public String name;
    public boolean isSystem, isSystemDefault, isDefault;
    final public TagAttributes attributes = new TagAttributes();

    public TagAttributeGroup() {
        invalidate();
    }

    public boolean readData(JSONObject data) {
        invalidate();
        if (data != null) {
            uid = data.optLong("id", 0);
            name = data.optString("name");
            isSystem = data.optBoolean("system");
            isSystemDefault = data.optBoolean("isSystemDefault");
            isDefault = data.optBoolean("isDefault");
            attributes.loadAttributes(data.optJSONArray("tagAttributes"));
            return (isValid());
        }
        return (false);
    }

    public boolean isValid() {
        if (uid == 0) return (false);
        return (true);
    }

    public void invalidate() {
        uid = 0;
        attributes.clear();
    }
}

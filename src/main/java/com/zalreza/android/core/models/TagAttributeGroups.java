/*
 * Keeps the list of tag attribute groups and offers lookup by position, name, id or default flag.
 */
package com.zalreza.android.core.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TagAttributeGroups {

    final public ArrayList<TagAttributeGroup> groups = new ArrayList<>();

    public boolean loadGroups(JSONArray groupsJSON) {
        clear();
        // Replaces the whole list. Null entries and groups with a zero id are skipped, and the
        // result is true even when nothing loads.
        final int count = ( (groupsJSON != null) ? groupsJSON.length() : 0);
        for (int i = 0; i < count; i++) {
            JSONObject groupJSON = groupsJSON.optJSONObject(i);
            loadGroup(groupJSON);
        }
        return (true);
    }

    public boolean loadGroup(JSONObject data) {
        TagAttributeGroup group = new TagAttributeGroup();
        if (group.readData(data)) {
            groups.add(group);
            return (true);
        }
        return (false);
    }

    public void clear() {
        groups.clear();
    }

    public int count() {
        return groups.size();
    }

    public TagAttributeGroup groupAtIndex(int index) {
        return ( (index < groups.size()) && (index >= 0) ) ? groups.get(index) : null;
    }

    public TagAttributeGroup groupForKey(String key) {
        for (TagAttributeGroup g : groups) {
            // Matches on the group's name, not its id; if names repeat, the first match wins.
            if ( (g.name != null) && (g.name.compareTo(key) == 0) ) return (g);
        }
        return (null);
    }

    public TagAttributeGroup groupForUID(long uid) {
        for (TagAttributeGroup g : groups) {
            if (g.uid == uid) return (g);
        }
        return (null);
    }

    public TagAttributeGroup defaultGroup() {
        // A group marked as default wins over one marked as system default. Each pass returns the
        // first match in list order.
        for (TagAttributeGroup g : groups) if (g.isDefault) return (g);
        for (TagAttributeGroup g : groups) if (g.isSystemDefault) return (g);
        return (null);
    }
}

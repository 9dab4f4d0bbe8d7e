/*
 * Holds tag attributes three ways: by key, by id and in load order. The three are filled and
 * cleared together. createTagsFromData uses the key map to turn one JSON record into a map of
 * tags, one for each attribute whose value converts.
 */
package com.zalreza.android.core.models;

import android.util.LongSparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class TagAttributes {

    private HashMap<String, TagAttribute> attribsByKey = new HashMap<>();
    private LongSparseArray<TagAttribute> attribsByUID = new LongSparseArray<>();
    private ArrayList<TagAttribute> array = new ArrayList<>();

    public void clear() {
        attribsByKey.clear();
        attribsByUID.clear();
        array.clear();
    }

    public boolean loadAttributes(JSONArray json) {
        clear();
        final int count = ( (json != null) ? json.length() : 0);
        for (int i = 0; i < count; i++) {
            JSONObject attrJSON = json.optJSONObject(i);
            TagAttribute attribute = new TagAttribute();
            if ( (attrJSON != null) && (attribute.readData(attrJSON)) ) {
                // With duplicate keys or ids, the maps keep the later attribute while the list
                // keeps both.
                attribsByKey.put(attribute.key, attribute);
                attribsByUID.put(attribute.uid, attribute);
                array.add(attribute);
            }
        }
        return (true);
    }

    public int count() {
        return array.size();
    }

    public TagAttribute tagAttributeAtIndex(int index) {
        return ( (index >= 0) && (index < count()) ) ? array.get(index) : null;
    }

    public TagAttribute tagAttributeForKey(String key) {
        return attribsByKey.get(key);
    }

    public TagAttribute tagAttributeForUID(long uid) {
        return attribsByUID.get(uid);
    }

    public HashMap<String, Tag> createTagsFromData(JSONObject data) {
        HashMap<String, Tag> tags = new HashMap<>();
        Set<String> keys = attribsByKey.keySet();
        for (String key : keys) {
            // data must be non-null. A missing key gives null, for which newTagWithValue returns
            // no tag, so the result holds only the attributes that are present and convertible.
            Object value = data.opt(key);
            TagAttribute attribute = attribsByKey.get(key);
            Tag tag = ( (attribute != null) ? attribute.newTagWithValue(value) : null);
            if (tag != null) tags.put(key, tag);
        }
        return (tags);
    }

    public ArrayList<TagAttribute> getAllTagAttributes() {
        // Returns a copy, so callers can change the list without affecting the stored order.
        return new ArrayList<>(array);
    }
}

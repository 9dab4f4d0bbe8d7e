/*
 * Describes one taggable field from server JSON, with its id, key, label, display order and value
 * type, and turns raw values into Tag objects. readData maps the server's type string onto
 * Tag.Type. newTagWithValue then converts a value according to that type, using the helpers for
 * integers, text and list lookup. compareTo orders attributes by display order.
 */
package com.zalreza.android.core.models;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class TagAttribute implements Comparable<TagAttribute> {

    public long uid;
    public Tag.Type type;
    public String name, label, key;
    public int displayOrder;
    public JSONArray listValues;
    public boolean systemTag;

    public boolean readData(JSONObject data) {
        invalidate();

        if (data != null) {
            name = data.optString("name");
            label = data.optString("label");
            key = data.optString("fieldNameNoBrackets");
            uid = data.optLong("id");
            displayOrder = data.optInt("displayOrder");
            systemTag = data.optBoolean("system");

            String typeStr = data.optString("type");

            // Team and roster fields arrive as list types, and all three read listValuesArray
            // before being narrowed. For example, type "list" with key "dataAnalysis_teamWithBall"
            // becomes TEAM, "rosterAthletes" becomes ROSTER, and a plain "list" stays LIST.
            if ( ("list".compareTo(typeStr) == 0) || ("teamNames".compareTo(typeStr) == 0) ||
                    ("rosterAthletes".compareTo(typeStr) == 0) ) {

                type = Tag.Type.LIST;
                listValues = data.optJSONArray("listValuesArray");
                if (("dataAnalysis_teamWithBall".compareTo(key) == 0) || ("teamNames".compareTo(typeStr) == 0)) {
                    type = Tag.Type.TEAM;
                } else if ("rosterAthletes".compareTo(typeStr) == 0) {
                    type = Tag.Type.ROSTER;
                }
            } else if ("number".compareTo(typeStr) == 0) {
                type = Tag.Type.NUMBER;
            } else if ("text".compareTo(typeStr) == 0) {
                type = Tag.Type.TEXT;
            }

            // An unknown type string keeps NUM_TAG_TYPES from invalidate. isValid still accepts
            // such an attribute, but newTagWithValue gives no tag for it.
            return (isValid());
        }
        return (false);
    }

    public boolean isValid() {
        // Only LIST needs its value array; TEAM and ROSTER pass even without one. Because
        // optString returns "" for missing keys, the string checks matter only after invalidate.
        if ( (uid == 0) || (name == null) || (label == null) || (key == null) ||
                ((type == Tag.Type.LIST) && (listValues == null)) ) return (false);
        return (true);
    }

    public void invalidate() {
        uid = 0;
        type = Tag.Type.NUM_TAG_TYPES;
        name = null;
        label = null;
        key = null;
        listValues = null;
    }

    @Override
    public String toString() {
        return (String.format(Locale.US, "[TagAttribute id: %d]", uid));
    }

    public boolean isList() {
        return (type == Tag.Type.LIST);
    }

    public boolean isTeam() {
        return (type == Tag.Type.TEAM);
    }

    public boolean isRoster() {
        return (type == Tag.Type.ROSTER);
    }

    public boolean isText() {
        return (type == Tag.Type.TEXT);
    }

    public boolean isNumber() {
        return (type == Tag.Type.NUMBER);
    }

    public Integer integerForValue(Object value) {
        // Strings are parsed as base-ten integers, so "12" gives 12 but "abc" gives 0, not null.
        // Other numbers are truncated, so 3.7 gives 3. Any other object type gives null.
        if (value != null) {
            if (value instanceof String) {
                try {
                    return Integer.valueOf((String) value);
                } catch (Exception e) {
                    return (0);
                }
            } else if (value instanceof Integer) {
                return (Integer) value;
            } else if (value instanceof Double) {
                return ((Double) value).intValue();
            } else if (value instanceof Number) {
                return ((Number) value).intValue();
            }
        }
        return (null);
    }

    public String textForValue(Object value) {
        if (value != null) {
            return (value.toString());
        }
        return (null);
    }

    public int findListItemIndex(String item) {
        // Returns the first exact, case-sensitive match. It returns -1 when the item is null, when
        // the attribute is not a list, or when nothing matches.
        if ( (item != null) && (type == Tag.Type.LIST) && (listValues != null) ) {
            final int numItems = listValues.length();
            for (int i = 0; i < numItems; i++) {
                if (listValues.optString(i).compareTo(item) == 0) return (i);
            }
        }
        return (-1);
    }

    public Tag newTagWithValue(Object value) {
        // JSONObject.NULL, the JSON null value, counts as no value, so no tag is made.
        if ( (value != null) && (value != JSONObject.NULL) ) {
            Tag tag = null;
            String str;
            switch (type) {
                case LIST:
                    // List values must be strings found in listValues. With ["Run","Pass"], the
                    // value "Pass" gives index 1 and label "Pass", while a number or an unknown
                    // string gives no tag.
                    if (value instanceof String) {
                        int itemIndex;
                        if ((itemIndex = findListItemIndex((String) value)) >= 0) {
                            tag = Tag.TagAsIndex(itemIndex, key, uid);
                            tag.label = listValues.optString(itemIndex);
                        }
                    }
                    break;
                case NUMBER:
                    Integer integer;
                    if ((integer = integerForValue(value)) != null) {
                        tag = Tag.TagAsNumber(integer.longValue(), key, uid);
                        // The label keeps the raw value's text, so the string "abc" yields a tag
                        // with number 0 and label "abc".
                        tag.label = textForValue(value);
                    }
                    break;
                case TEXT:
                    if ((str = textForValue(value)) != null) {
                        tag = Tag.TagAsText(str, key, uid);
                        tag.label = tag.text;
                    }
                    break;
                case TEAM:
                    if ((str = textForValue(value)) != null) {
                        tag = Tag.TagAsTeam(str, key, uid);
                        tag.label = tag.text;
                    }
                    break;
                case ROSTER:
                    if ((str = textForValue(value)) != null) {
                        tag = Tag.TagAsRoster(str, key, uid);
                        tag.label = tag.text;
                    }
                    break;
                case NUM_TAG_TYPES:
                default:
                    break;
            }
            return (tag);
        }
        return (null);
    }

    @Override
    public int compareTo(TagAttribute o) {
        // Sorts in ascending display order: 2 against 5 gives -3, so the first sorts ahead.
        return (displayOrder - o.displayOrder);
    }
}

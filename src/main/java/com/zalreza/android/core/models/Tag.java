/*
 * A single tag value tied to an attribute key and id. The private constructor forces use of the
 * factory methods, and each one sets the type and the one payload field it uses: number for
 * NUMBER, text for TEXT, TEAM and ROSTER, and listIndex for LIST. The label is left for the caller
 * to fill.
 */
package com.zalreza.android.core.models;

public class Tag {

    public enum Type {
        NUMBER,
        TEXT,
        LIST,
        TEAM,
        ROSTER,
        /**
         * Not a real tag kind: TagAttribute uses it as the unset type, and no Tag is ever built
         * for it.
         */
        NUM_TAG_TYPES,
    }

    public String attribKey, text, label;
    public int listIndex;
    public Type type;
    public long number;
    public long attribUID, resourceUID;

    private Tag(String name, long attributeUID, Type tagType) {
        attribKey = name;
        attribUID = attributeUID;
        type = tagType;
    }

    public static Tag TagAsNumber(long number, String name, long attributeUID) {
        Tag tag = new Tag(name, attributeUID, Type.NUMBER);
        tag.number = number;
        return (tag);
    }

    public static Tag TagAsText(String text, String name, long attributeUID) {
        Tag tag = new Tag(name, attributeUID, Type.TEXT);
        tag.text = text;
        return (tag);
    }

    public static Tag TagAsTeam(String teamName, String name, long attributeUID) {
        Tag tag = new Tag(name, attributeUID, Type.TEAM);
        tag.text = teamName;
        return (tag);
    }

    public static Tag TagAsRoster(String rosterName, String name, long attributeUID) {
        Tag tag = new Tag(name, attributeUID, Type.ROSTER);
        tag.text = rosterName;
        return (tag);
    }

    public static Tag TagAsIndex(int index, String name, long attributeUID) {
        Tag tag = new Tag(name, attributeUID, Type.LIST);
        tag.listIndex = index;
        return (tag);
    }
}

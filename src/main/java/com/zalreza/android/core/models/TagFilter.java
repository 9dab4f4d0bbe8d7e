/*
 * Filters play and event tags by one tag attribute. The static creator picks a list, number or
 * text subclass from the attribute's kind, and each subclass sets type so that the as... methods
 * can return the concrete filter. Here isActive, matches, matchesEvent and haveTag all return
 * false and the tag methods do nothing, so each subclass must override what it uses. Filters sort
 * by their attribute's display order.
 */
package com.zalreza.android.core.models;

public class TagFilter implements Comparable<TagFilter> {
    public enum Type {NONE, LIST, NUMBER, TEXT}

    public Type                  type          = Type.NONE;
    public TagAttribute          tagAttribute;
    public boolean               canFilter;


    // static creator
    public static TagFilter tagFilterWithAttribute(final TagAttribute attribute) {
        // Team and roster attributes are filtered as lists too; an attribute of none of these
        // kinds gives null, so callers must check the result.
        if ( attribute.isList() || attribute.isTeam() || attribute.isRoster() )
            return new TagListFilter(attribute);

        if ( attribute.isNumber() )
            return new TagNumberFilter(attribute);

        if ( attribute.isText() )
            return new TagTextFilter(attribute);

        return null;
    }


    protected TagFilter(final TagAttribute attribute) {
        tagAttribute = attribute;
        canFilter = false;
    }

    // sorting
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    @Override
    public int compareTo(final TagFilter other) {
        // The lower display order sorts first, e.g. 2 before 5 because 2 - 5 is negative.
        return this.displayOrder() - other.displayOrder();
    }


    // what this filter does
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    public boolean isList()
    {return type == Type.LIST;}

    public boolean isNumber()
    {return type == Type.NUMBER;}

    public boolean isText()
    {return type == Type.TEXT;}

    /**
     * A type mismatch returns null instead of throwing a ClassCastException.
     */
    public TagListFilter   asList()   {return this.isList()?   (TagListFilter)   this : null;}
    public TagNumberFilter asNumber() {return this.isNumber()? (TagNumberFilter) this : null;}
    public TagTextFilter   asText()   {return this.isText()?   (TagTextFilter)   this : null;}


    // interface
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    public boolean    isActive()
    {return false;}

    public void       reset() { }                   // reset for tags set; remove all tag attribute items after this
    public void       clear() { }                   // clear to initial conditions
    public boolean    matchesEvent(FlowEvent event)
    {return false;}
    public boolean    matches(PlaylistPlay playlistPlay)
    {return false;}

    public String     attributeLabel()
    {return tagAttribute.label;}
    
    public int        displayOrder() 
    {return tagAttribute.displayOrder;}


    // manage tag items
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    public void       addTag(Tag tag) {}

    public boolean    haveTag(Tag tag) { return false; }
}

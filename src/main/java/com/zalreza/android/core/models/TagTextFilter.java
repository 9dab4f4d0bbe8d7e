package com.zalreza.android.core.models;

public class TagTextFilter
        extends TagFilter
{
    private String  textFilter = null;


    public TagTextFilter(final TagAttribute attribute) {
        super(attribute);
        type = Type.TEXT;
        reset();
    }

    // interface
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    public void reset()
    {clear();}

    public void clear()
    {textFilter = null;}

    public boolean canFilter()
    {return true;}

    public boolean isActive()
    {return (textFilter != null);}


    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    // getters and setters with validation
    public void setText(final String str) {
        // An empty string counts as no filter, so isActive turns false.
        textFilter = ((str == null) || str.isEmpty())? null : str;
    }

    public String getText()
    {return textFilter;}


    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    // test for match
    @Override
    public boolean matches(final PlaylistPlay playlistPlay) {
        // match event tags
        if (textFilter != null) {
            // have a test value for the attribute
            Tag tag = playlistPlay.tagForKey(tagAttribute.key);

            // Case-insensitive substring test using the default locale. Example: "goal" matches a
            // label of "Goal Kick". A play without the tag fails.
            return ((tag != null) && (tag.label != null) && tag.label.toLowerCase().contains(textFilter.toLowerCase()));
        }

        // With no text set, every play matches.
        return true;
    }


    @Override
    public boolean matchesEvent(final FlowEvent event) {
        // match event tags
        if (textFilter != null) {
            for (Tag tag : event.tags) {
                if (tag.attribUID == tagAttribute.uid) {
                    // have tag for attribute

                    // test text
                    return (tag.label != null) && tag.label.toLowerCase().contains(textFilter.toLowerCase());
                }
            }
            return false;
        }

        // With no text set, every event matches, as in matches.
        return true;
    }


}

package com.zalreza.android.core.models;

public class TagNumberFilter
        extends TagFilter
{
    /**
     * Each bound has a valid flag. Its value is meaningful only while that flag is set.
     */
    private boolean ltValid;
    private long    lt;
    private boolean gtValid;
    private long    gt;
    private boolean eqValid;
    private long    eq;

    public TagNumberFilter(final TagAttribute attribute) {
        super(attribute);
        type = Type.NUMBER;
        reset();
    }

    // interface
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    public void reset()
    {clear();}

    public void clear() {
        ltValid = false;
        gtValid = false;
        eqValid = false;
    }

    public boolean canFilter()
    {return true;}

    public boolean isActive()
    {return (ltValid || gtValid || eqValid);}


    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    // getters and setters with validation
    public void setLessThan(final String str) {
        // Null, empty or partial input such as "-" removes the bound (see bound).
        final Long n = bound(str);
        ltValid = (n != null);
        if (ltValid) lt = n;
    }

    public String getLessThan() {
        // An unset bound reads back as "". Passing that to the setter clears the bound again, so a
        // read followed by a write round-trips.
        if ( !ltValid ) return "";
        return Long.toString(lt);
    }


    public void setGreaterThan(final String str) {
        final Long n = bound(str);
        gtValid = (n != null);
        if (gtValid) gt = n;
    }

    public String getGreaterThan() {
        if ( !gtValid ) return "";
        return Long.toString(gt);
    }


    public void setEqualTo(final String str) {
        final Long n = bound(str);
        eqValid = (n != null);
        if (eqValid) eq = n;
    }

    /**
     * The fields accept a sign and decimals, so the text is read as a decimal and truncated like
     * tag numbers ("1." gives 1). Text that is not a number yet ("", "-") gives null.
     */
    private static Long bound(final String str) {
        try {
            return (long) Double.parseDouble(str);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public String getEqualTo() {
        if ( !eqValid ) return "";
        return Long.toString(eq);
    }


    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    // test for match
    @Override
    public boolean matches(final PlaylistPlay playlistPlay) {
        // match event tags
        if ( !this.isActive() ) return true;
        final Tag tag = playlistPlay.tagForKey(tagAttribute.key);
        if (tag != null) {
            // have tag for attribute
            final  long n = tag.number;
            // An equality value overrides both bounds.
            if (eqValid) return (n == eq);
            // With both bounds set, the range is strictly between them. Example: gt 5 and lt 10
            // match 6 through 9.
            if (ltValid && gtValid) return !((n >= lt) || (n <= gt));
            // A single bound is also exclusive. Example: lt 10 rejects 10 and accepts 9.
            if ((ltValid && (n >= lt)) || (gtValid && (n <= gt)))
                return false;
            return true;
        }
        // An active filter rejects plays that have no tag for this attribute.
        return false;
    }


    @Override
    public boolean matchesEvent(final FlowEvent event) {
        // match event tags
        if ( !this.isActive() ) return true;
        for (Tag tag : event.tags) {
            if (tag.attribUID == tagAttribute.uid) {
                // have tag for attribute

                // test number
                final long n = tag.number;
                // The same rules as matches, but only the first tag of this attribute is tested.
                // Later tags for the same attribute are never checked.
                if (eqValid) return (n == eq);
                if (ltValid && gtValid) return !((n >= lt) || (n <= gt));
                if ((ltValid && (n >= lt)) || (gtValid && (n <= gt)))
                    return false;
                return true;
            }
        }

        return false;
    }

}

/*
 * Holds one angle record parsed from JSON. invalidate clears only the id and name, so isValid
 * stays false until init or readData supplies a nonzero id and a name.
 */
package com.zalreza.android.core.models;

import java.util.Locale;

import org.json.JSONObject;

public class Angle {

    public long uid;
    public String name;
    public String abbreviation;
    public int displayOrder;
    public boolean inLive;

    public Angle() {
        invalidate();
    }

    /**
     * Returns this so it can be chained after the constructor; it leaves abbreviation and inLive
     * untouched.
     */
    public Angle init( String name, long uid, int order ) {

        this.name = name;
        this.uid = uid;
        this.displayOrder = order;

        return this;
    }

    public boolean readData( JSONObject data ) {
        if ( data != null ) {
            uid = data.optLong( "id", 0 );
            // optString gives an empty string rather than null for a missing key, so after a read
            // only the id decides validity.
            name = data.optString( "name" );
            abbreviation = data.optString( "abbreviation" );
            displayOrder = data.optInt( "displayOrder" );
            inLive = data.optBoolean( "inLive" );
            return isValid();
        }
        // A null object resets uid and name only; the other fields keep earlier values.
        invalidate();
        return false;
    }

    public boolean isValid() {
        return uid != 0 && name != null;
    }

    public void invalidate() {
        uid = 0;
        name = null;
    }

    @Override
    public String toString() {
        return String.format( Locale.US, "[Angle id: %d - %s]", uid, name );
    }

}

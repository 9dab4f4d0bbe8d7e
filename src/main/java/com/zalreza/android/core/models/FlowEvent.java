/*
 * Parses a timed event from JSON, turning its start and end timestamp strings into float seconds
 * counted from 2001-01-01 00:00:00. It is valid only with a nonzero id, a nonzero resource id and
 * end after start. Tags are attached afterwards through addTag.
 */
package com.zalreza.android.core.models;

import com.zalreza.android.core.ZalreZa;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class FlowEvent {

    public long uid;
    public float start, end;
    public long resourceUID;

    public ArrayList<Tag> tags = new ArrayList<>();

    /**
     * Epoch parsed lazily and shared by all instances; if parsing fails it stays null and is tried
     * again on the next call.
     */
    private static Date dzero;

    public FlowEvent() {
        invalidate();
    }

    /**
     * Yields 0 when the string is null or unparsable, or when the epoch could not be parsed.
     */
    private float getSeconds( String tsSecs ) {

        float val = 0.0f;
        if ( tsSecs != null ) {
            Date d = ZalreZa.getTimeStamp24FromString( tsSecs );
            if ( dzero == null ) {
                dzero = ZalreZa.getTimeStamp24FromString( "2001-01-01 00:00:00" );
            }
            if ( d != null ) {
                if ( dzero != null ) {
                    val = ( d.getTime() - dzero.getTime() ) / 1000.0f;
                }
            }
        }
        return val;
    }

    public boolean readData( JSONObject data ) {

        // Tags are cleared even for null data, so a reused instance never keeps a prior event's
        // tags; invalidate alone leaves them.
        tags.clear();

        if ( data != null ) {
            uid = data.optLong( "id" );
            resourceUID = data.optLong( "tagResourceId" );
            start = getSeconds( data.optString("start") );
            end  = getSeconds( data.optString("end") );

            return isValid();
        }

        invalidate();
        return false;
    }

    public boolean isValid() {
        return uid != 0L && resourceUID != 0L && end > start;
    }

    public void invalidate() {

        uid = 0L;
        start = 0.0f;
        end = 0.0f;
        resourceUID = 0L;
    }

    public String toString() {
        return String.format( Locale.US, "[FlowEvent id: %d (resource:%d)]", uid, resourceUID );
    }

    /**
     * Returns true whether or not anything was added; a null tag is ignored.
     */
    public boolean addTag( final Tag tag ) {
        if ( tag != null ) {
            tags.add( tag );
        }
        return true;
    }

}

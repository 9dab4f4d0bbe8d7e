/*
 * A time span that carries the tags of the events that produced it. intersectWithEvent narrows the
 * span to its overlap with an event and merges both tag lists, so chained calls give the span that
 * several events share.
 */
package com.zalreza.android.core.models;

import java.util.ArrayList;

public class FlowClip {
    public float start;
    public float end;
    public int index;

    public final ArrayList<Tag> tags = new ArrayList<>();

    public FlowClip( float _start, float _end ) {
        start = _start;
        end = _end;
    }

    static public FlowClip clipWithStart(float start, float end ) {
        return new FlowClip(start, end);
    }

    /*
     * intersection of an event with current clip returns the intersection or null
     */
    public FlowClip intersectWithEvent( FlowEvent e ) {
        // Strict comparisons mean spans that only touch give null, e.g. clip 0–10 with event
        // 10–15.
        if ( ! (e.start < end && e.end > start) )
            return null;
        else {
            float s = Math.max(e.start, start);
            float ee = Math.min(e.end, end);
            FlowClip c = new FlowClip( s, ee );
            c.tags.addAll(tags);
            c.tags.addAll(e.tags);
            return c;
        }
    }

    public float length() {
        return end - start;
    }

}

package com.zalreza.android.core.models;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

/**
 * Telestrations for one angle key. The search methods assume the list is in ascending time order,
 * which add() keeps and sort() restores.
 */
public class ClipTelestrations {

    /**
     * Slack so a telestration stored at almost exactly the queried time still counts as at that
     * time.
     */
    private final float          epsilon = 0.001f;
    public final ArrayList<Telestration> telestrations = new ArrayList<>();
    private String               angleKey;

    public ClipTelestrations( final String _angleKey ) {
        angleKey = _angleKey;
        clear();
    }

    public void clear() {
        telestrations.clear();
    }

    /**
     * Entries that fail readData are dropped without error, and this always returns true. It does
     * not sort, so callers must call sort() before searching.
     */
    public boolean addFromData( JSONObject tsData ) {

        Telestration telestration = new Telestration();
        if ( telestration.readData( tsData ) ) {
            telestrations.add( telestration );
        }
        return true;
    }

    /* ------------------------------------------------------------------------
     * return the first telestration that occurs at or after the given time.
     * return null if none
     */
    public Telestration nextTelestrationAtTime( float time ) {
        // Widen the lower bound by epsilon: a query at 5.0 still returns a telestration at 4.9995.
        float t = time - epsilon;
        for ( Telestration ts: telestrations ) {
            if ( ts.time >= t )
                return ts;
        }
        return null;
    }

    /**
     * Scans from the end, so it returns the last telestration at or before time (plus epsilon), or
     * null.
     */
    public Telestration prevTelestrationAtTime( float time ) {
        float t = time + epsilon;
        for (int tidx = telestrations.size()-1; tidx >= 0; --tidx) {
            Telestration ts = telestrations.get( tidx );
            if ( ts.time <= t )
                return ts;
        }
        return null;
    }

    /*
     * Provided some tolerance, locate the closest telestration
     * to the given time.
     *
     */
    public Telestration nearestTelestrationFromTime( float time, float tolerance ) {
        // Inclusive window [time - tolerance, time + tolerance]; with time 10 and tolerance 2 that
        // is 8..12.
        float t = time - tolerance;
        float tEndRange = time + tolerance;

        /* Extract any telestrations within the target time range
         * for comparison. Can be empty.
         */
        ArrayList<Telestration> near = new ArrayList<>();
        for ( Telestration ts: telestrations ) {
            if ( ts.time >= t && ts.time <= tEndRange ) {
                near.add( ts );
            }
        }

        // the last telestration before and the first at or after the subject time
        Telestration before = null;
        Telestration after = null;
        for ( Telestration ts: near ) {
            if ( ts.time < time ) {
                before = ts;
            }
            else {
                after = ts;
                break;        /* list is sorted so we are done */
            }
        }

        /* If one is null, we have a winner
         * (or both may be null in which case nothing was found.
         */
        if ( before == null )
            return after;
        else if ( after == null )
            return before;

        /* Must compare both to find the nearest distance.
         * Choose before when tie.
         */
        if ( (after.time - time) < (time - before.time) )
            return after;
        else
            return before;
    }

    /**
     * Inclusive range widened by epsilon at both ends; results come back in list (ascending)
     * order.
     */
    public ArrayList<Telestration> nextTelestrationsinRange( float start, float end ) {
        float t = start - epsilon;
        float tEnd = end + epsilon;
        ArrayList<Telestration> nextTelestrs = new ArrayList<>();
        for ( Telestration ts: telestrations ) {
            if ( ts.time >= t && ts.time <= tEnd ) {
                nextTelestrs.add( ts );
            }
        }

        return nextTelestrs;
    }

    /**
     * Expects start >= end. The range widens to end - epsilon .. start + epsilon and is walked
     * backwards, so start 10, end 4 returns matches between 3.999 and 10.001, newest first.
     */
    public ArrayList<Telestration> prevTelestrationsinRange( float start, float end ) {
            float t = start + epsilon;
            float tEnd = end - epsilon;
            ArrayList<Telestration> prevTelestrs = new ArrayList<>();
            for ( int tidx = telestrations.size()-1; tidx >= 0; --tidx ) {
                Telestration ts = telestrations.get( tidx );
                if ( ts.time >= tEnd && ts.time <= t ) {
                    prevTelestrs.add( ts );
                }
            }

            return prevTelestrs;
        }

    /**
     * start >= end selects the backward walk, including start == end; otherwise the forward one.
     */
    public ArrayList<Telestration> getTelestrationsInRange( float start, float end ) {
        if ( start >= end )
            return  prevTelestrationsinRange( start, end );
        else
            return nextTelestrationsinRange( start, end );
    }

    public void sort() {
        Collections.sort(telestrations);
    }

    /**
     * Appends without removing duplicate UIDs or re-sorting.
     */
    public void addClipTelestrations( ClipTelestrations cts ) {
        if ( cts != null ) {
            telestrations.addAll(cts.telestrations);
        }
    }

    // add or update telestration based upon UID
    public void add( Telestration ts ) {
       // Replaces any telestration with the same uid. Re-adding the same instance returns early,
       // with no re-sort.
       if ( ts != null ) {
           Telestration tsExists = telestrationWithUID( ts.uid );
           if ( tsExists != null ) {
               if ( ts == tsExists ) {
                    return;
                }
                telestrations.remove( tsExists );
            }
            telestrations.add( ts );
            sort();
        }
    }

    public void remove( Telestration ts ) {
       if ( ts != null ) {
           telestrations.remove( ts );
        }
    }

    /**
     * Linear scan; returns the first match, or null.
     */
    public Telestration telestrationWithUID( long uid ) {
       for ( Telestration ts: telestrations ) {
           if ( ts.uid == uid )
               return ts;
        }
        return null;
    }

}

/*
 * Loads JSON events, tags and team rosters into FlowResource groups and turns the current filters
 * into clip spans. loadEventsFromData must run before loadTagsFromData, because tags reach their
 * events and resources through eventDict and resourceDict, which the first call fills.
 * filterToClipArrayWithLeadIn intersects the filtered events of each selected or active resource.
 * It then pads every resulting clip to the sport's default clip length and adds the lead-in and
 * lead-out.
 */
package com.zalreza.android.core.models;

import androidx.collection.LongSparseArray;

import com.zalreza.android.core.ZalreZa;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlowResources {

    /**
     * Keyed by resource uid; eventDict below is keyed by event uid.
     */
    public final LongSparseArray<FlowResource> resourceDict;
    public final LongSparseArray<FlowEvent> eventDict;

    /**
     * Athlete name to team name; a name listed under two teams ends with whichever team was read
     * last.
     */
    public final HashMap<String,String> athletesTeam;
    public final ArrayList<String> teamNames;
    public final ArrayList<FlowResource> resources;

    public FlowResources() {

        resourceDict = new LongSparseArray<>();
        eventDict = new LongSparseArray<>();

        athletesTeam = new HashMap<>();
        teamNames = new ArrayList<>();
        resources = new ArrayList<>();

        clear();
    }

        /*
         * Load events into resources
         */
    public boolean loadEventsFromData(JSONArray eventData, TagResources tagResources ) {
        FlowEvent fe;
        FlowResource fr;
        JSONObject obj;
        int count;

        // Start with a clean slate.
        resources.clear();
        resourceDict.clear();
        eventDict.clear();

        // A null array loops zero times and leaves the model emptied.
        count = ( eventData != null)?(eventData.length()):0;
        for ( int index = 0; index < count; index++ ) {

            obj = eventData.optJSONObject( index);
            if ( obj != null ) {
                fe = new FlowEvent();
                // An event is dropped if it fails validation or its resource uid has no
                // TagResource. It then never enters eventDict, so later tags for it are skipped.
                if ( fe.readData( obj ) ) {
                    fr = resourceDict.get( fe.resourceUID );
                    if ( fr == null ) {
                        TagResource tr = tagResources.tagResourceForUID( fe.resourceUID );
                        if ( tr != null ) {
                            fr = new FlowResource( tr );
                            resourceDict.put( fe.resourceUID, fr );
                            resources.add( fr );
                        }
                    }
                    if ( fr != null ) {
                        fr.addEvent( fe );
                        // A repeated event uid overwrites the dictionary entry, but both events
                        // stay in the resource's list.
                        eventDict.put( fe.uid, fe );
                    }
                }
            }
        }

        // Orders resources by their compareTo, which compares display order.
        Collections.sort(resources);
        return true;
    }

    public boolean loadTagsFromData(JSONArray tagData, TagAttributes tagAttributes ) {

        JSONObject tagJSON;
        long attUID, eventUID;
        Object val;
        int numTags = ( tagData != null)?(tagData.length()):0;

        for ( int tagIndex = 0; tagIndex < numTags; tagIndex++ ) {

            tagJSON = tagData.optJSONObject( tagIndex);
            if ( tagJSON != null ) {

                attUID = tagJSON.optLong( "tagAttributeId" );
                eventUID = tagJSON.optLong( "tagEventId" );
                // The raw value may be of any JSON type; the attribute's newTagWithValue converts
                // it, and a null result is skipped.
                val = tagJSON.opt( "value" );

                TagAttribute tagAtt = tagAttributes.tagAttributeForUID( attUID );
                if ( tagAtt != null ) {
                    FlowEvent flowE = eventDict.get( eventUID );
                    if ( flowE != null ) {
                        FlowResource flowR = resourceDict.get( flowE.resourceUID );
                        if (flowR != null) {
                            Tag tg = tagAtt.newTagWithValue(val);
                            if (tg != null) {
                                flowE.addTag(tg);
                                // Registering the attribute before addTag gives the resource a
                                // filter for it; otherwise addTag would drop the tag.
                                flowR.addTagAttribute(tagAtt);
                                flowR.addTag(tg);
                            }
                        }
                    }
                }
            }
        }

        // Sorts each resource's filters once all tags are in place.
        sort();
        return true;
    }

    /**
     * Each key is a team name mapped to an array of athlete names. A null object returns early and
     * keeps the previous rosters; otherwise the old rosters are cleared first.
     */
    public void loadRostersFromData(JSONObject rosterData ) {

        if ( rosterData == null )
            return;

        String tname;
        String aname;
        JSONArray rarray;

        teamNames.clear();
        athletesTeam.clear();

        Iterator<String> keys = rosterData.keys();
        while ( keys.hasNext() ) {
            tname = keys.next();
            teamNames.add( tname );

            // Extract athletes from the array associated
            // with each team name.
            rarray = rosterData.optJSONArray( tname );
            if ( rarray != null ) {
                int count = rarray.length();
                for ( int index = 0; index < count; ++index ) {
                    aname = rarray.optString( index );
                    if ( aname != null ) {
                        athletesTeam.put( aname, tname );
                    }
                }
            }
        }

    }

    public String athletesTeamFromName( final String name ) {
        return athletesTeam.get( name );
    }

    public boolean hasRosters() { return teamNames.size() > 0; }

    public void clear() {

        resources.clear();
        eventDict.clear();
        resourceDict.clear();

        teamNames.clear();
        athletesTeam.clear();
    }


    public void sort() {
        for ( FlowResource flowResource: resources ) {
            flowResource.sort();
        }
    }

    /**
     * Returns clip spans where the filtered events of all selected or active resources overlap,
     * padded by the rules below.
     */
    public ArrayList<FlowClip> filterToClipArrayWithLeadIn( int leadInSeconds, int leadOutSeconds ) {
        ArrayList<FlowClip> newClips = new ArrayList<>();

        boolean firstTime = true;
        ArrayList<FlowResource> filterResources = new ArrayList<>();

        /*
         * Filter the events for all active/selected
         * resources. If any are empty, none are possible.
         * Return the empty list.
         */
        for ( FlowResource fRes: resources ) {

            // Resources that are neither selected nor active take no part. One taking part with no
            // surviving events makes the intersection impossible, so the empty list returns at
            // once.
            if ( fRes.selected || fRes.isActive() ) {

                int size = fRes.filterEvents();
                if ( size == 0 ) {
                    return newClips;
                }
                filterResources.add( fRes);
            }
        }

        for( FlowResource flowResource: filterResources ) {

            if ( firstTime ) {
                // The first participating resource, in display order, seeds the chain with its
                // full span, so its filtered events become the first clips. Each later resource
                // intersects its own events with the clips so far, stopping once none remain.
                FlowClip flowClip = flowResource.makeSpanningClip();
                newClips.add( flowClip);
                firstTime = false;
            }

            newClips = flowResource.clipFilteredEvents( newClips);
            if ( newClips.size() == 0 ) {
                break;
            }

        }

        /* --
         * Adjust for lead in/out and minimum clip length specified.
         *
         */
        float minClipLen = ZalreZa.instance(null).session.sport.defaultClipLength;

        int idx = 0;
        for ( FlowClip c: newClips ) {
            // index records each clip's position in the returned list, from 0.
            c.index = idx++;

            // adjust the length of the clip to something reasonable.
            float l = minClipLen - ( c.end - c.start);
            // Half the shortfall to the minimum length goes on each side. Example: minimum 10 and
            // clip 20–24 give a shortfall of 6, so 3 per side and 17–27. Clip 1–5 cannot move back
            // 3, so start becomes 0 and end becomes 5+3+(3-1)=10. Clips already at the minimum
            // length or longer are not changed.
            l *= 0.5f;
            if ( l > 0.0f ) {
                if ( c.start > l ) {
                    c.start -= l;
                    c.end   += l;
                }
                else {
                    c.end += ( l + ( l - c.start ) );
                    c.start = 0.0f;
                }
            }

            // adjust for lead in
            if ( c.start > leadInSeconds ) {
                // Example: lead-in 5 moves a start of 17 to 12, but a start of 4 goes to 0; end
                // grows by the lead-out with no upper bound.
                c.start -= leadInSeconds;
            }
            else
                c.start = 0.0f;

            // adjust for lead out
            c.end += leadOutSeconds;

        }

        return newClips;
    }

}

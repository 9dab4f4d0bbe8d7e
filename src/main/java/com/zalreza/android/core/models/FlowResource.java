/*
 * Groups the FlowEvents of one TagResource and builds one TagFilter per TagAttribute found on
 * their tags. FlowResources feeds it through addEvent, addTagAttribute and addTag. filterEvents
 * then narrows the events through the active filters, and clipFilteredEvents intersects the
 * survivors with a clip list. spanStart and spanEnd track the earliest start and latest end of the
 * added events, which gives makeSpanningClip its range.
 */
package com.zalreza.android.core.models;

import android.util.LongSparseArray;

import java.util.ArrayList;
import java.util.Collections;

public class FlowResource implements Resource {

    public final TagResource tagResource;
    public final String name;
    public final int displayOrder;
    public final ArrayList<FlowEvent> events;
    public ArrayList<FlowEvent> filteredEvents;
    public final ArrayList<TagFilter> filters;
    public final ArrayList<TagAttribute> tagAttributes;
    public final LongSparseArray<TagAttribute> tagAttributesDict;
    public final LongSparseArray<TagFilter> filtersDict;

    /**
     * -1 means no event added yet; the first addEvent replaces both values.
     */
    private float spanStart;
    private float spanEnd;

    public boolean selected;

    public FlowResource( final TagResource _res ) {
        tagResource = _res;
        name = tagResource.name;
        displayOrder = tagResource.displayOrder;
        events = new ArrayList<>();
        filteredEvents = new ArrayList<>();
        filters = new ArrayList<>();
        tagAttributes = new ArrayList<>();
        tagAttributesDict = new LongSparseArray<>();
        filtersDict = new LongSparseArray<>();
        spanStart = -1.0f;
        spanEnd = -1.0f;
        selected = false;
    }

    public void addTagAttribute( final TagAttribute tagAttribute ) {
        Long attribUid = tagAttribute.uid;

        // Attributes are deduplicated by uid and recorded only when a filter can be built, so this
        // method adds to the two lists and the two dictionaries together.
        if ( tagAttributesDict.get( attribUid ) == null ) {
            TagFilter tagFilter = TagFilter.tagFilterWithAttribute( tagAttribute );
            if ( tagFilter != null ) {
                tagAttributesDict.put( attribUid, tagAttribute );
                tagAttributes.add( tagAttribute );
                filters.add( tagFilter );
                filtersDict.put( attribUid, tagFilter );
            }
        }
    }

    public void addTag( final Tag tag ) {
        Long attribUid = tag.attribUID;

        // A tag whose attribute has no filter here is dropped and keeps its resourceUID, so
        // addTagAttribute must run first for that attribute.
        TagFilter tagFilter = filtersDict.get( attribUid );
        if ( tagFilter != null ) {
            tagFilter.addTag( tag );
            tag.resourceUID = tagResource.uid;
        }
    }

    public void addEvent( final FlowEvent event ) {
        if ( event != null ){
            events.add( event );
            // Example: events 5–8 then 2–6 leave a span of 2–8.
            if ( spanStart < 0.0f  || event.start < spanStart )
                spanStart = event.start;
            if ( spanEnd < 0.0f || event.end > spanEnd )
                spanEnd = event.end;
        }
    }

    @Override
    public boolean isText() {
        return false;
    }

    @Override
    public boolean isActive() {
        for ( TagFilter tagFilter: filters ) {
            if ( tagFilter.isActive() )
                return true;
        }
        return false;
    }

    @Override
    public boolean selected() {
        return selected;
    }

    @Override
    public ArrayList<TagFilter> filters() {
        return filters;
    }

    @Override
    public CharSequence name() {
        return name;
    }

    @Override
    public void selectAllFilters( boolean state ) {

        // Also sets selected, then selects or deselects every item of each list filter; filters
        // whose asList is null are left alone.
        selected = state;

        TagListFilter lista;
        for ( TagFilter tagFilter: filters ) {
            lista = tagFilter.asList();
            if ( lista != null ) {
                lista.selectAllItems( state );
            }
            }
    }

    @Override
    public void select( boolean state ) {
        selected = state;
    }

    @Override
    public void clearAllFilters() {
        for ( TagFilter tagFilter: filters ) {
            tagFilter.clear();
            }
    }

    public void sort() {
        Collections.sort( filters );
    }

    @Override
    public int getDisplayOrder() {
        return displayOrder;
    }

    public int compareTo( Resource r ) {
        // Ascending by display order, e.g. 3 against 5 gives -2.
        return displayOrder - r.getDisplayOrder();
    }

    public void clearFilteredEvents() {
        filteredEvents.clear();
    }

    /**
     * Returns an empty result when there are no filters and the resource is not selected. A
     * selected resource keeps all events and ignores its filters. Otherwise each active filter in
     * turn keeps only the events it matches, so an event survives only if every active filter
     * matches it. Inactive filters pass everything. Returns the count.
     */
    public int filterEvents() {
        clearFilteredEvents();

        if ( filters.size() > 0 || selected ) {
            filteredEvents.addAll(events);

            if ( !selected ) {

                for (TagFilter tagFilter : filters) {

                    if (tagFilter.isActive()) {
                        ArrayList<FlowEvent> newSet = new ArrayList<>();
                        for (FlowEvent flowEvent : filteredEvents) {
                            if (tagFilter.matchesEvent(flowEvent)) {
                                newSet.add(flowEvent);
                            }
                        }
                        // Each pass builds a fresh list rather than removing from the one being
                        // iterated.
                        filteredEvents = newSet;
                    }
                }
            }
        }

        return filteredEvents.size();
    }

    public FlowClip makeSpanningClip() {
        return FlowClip.clipWithStart(spanStart, spanEnd);
    }

    /**
     * Adds the overlap of every filtered event with every input clip. An event that crosses two
     * clips yields two pieces, ordered by event and then by clip. With no filtered events the
     * result is empty.
     */
    public ArrayList<FlowClip> clipFilteredEvents(final ArrayList<FlowClip> modClips ) {

        ArrayList<FlowClip> newClips = new ArrayList<>();

        for ( FlowEvent flowEvent : filteredEvents ) {
            for ( FlowClip clip: modClips ) {
                FlowClip i = clip.intersectWithEvent( flowEvent );
                if ( i != null )
                    newClips.add( i );
                }
            }
        return newClips;
    }

}

/*
 * Loading from a JSON array clears both views first and then adds only the entries that read as
 * valid. The list keeps load order for index access and the map keys the same objects by uid.
 */
package com.zalreza.android.core.models;

import android.util.LongSparseArray;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tag resources, kept in load order and by uid.
 */
public class TagResources {
    LongSparseArray<TagResource> resources;
    private ArrayList<TagResource> array;

    public TagResources() {
        resources = new LongSparseArray<>();
        array = new ArrayList<>();
    }

    // Load resources
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    public void clear() {
        resources.clear();
        array.clear();
    }

    public boolean loadResourcesWithData(final JSONArray json) {
        this.clear();
        final int count = (json != null)? json.length() : 0;
        for(int i=0; i < count; ++i) {
            JSONObject jsonResource = json.optJSONObject(i);
            TagResource resource = new TagResource();
            if ( resource.readData(jsonResource) ) {
                // Two resources with the same uid both go into the list, but the map keeps only
                // the later one.
                resources.put(resource.uid, resource);
                array.add(resource);
            }
        }
        // Returns true even for null or empty input, which loads nothing.
        return true;
    }


    // interface
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    public int count()
    {return array.size();}

    /**
     * An out-of-range index gives null, e.g. index 3 when the count is 3.
     */
    public TagResource tagResourceAtIndex(final int index)
    {return ( (index >= 0) && (index < count()) )? array.get(index) : null;}

    public TagResource tagResourceForUID(final long uid)
    {return resources.get(uid);}
}

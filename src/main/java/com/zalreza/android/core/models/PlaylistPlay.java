/*
 * Adds to a playlist node the video angles and tags of one play. readData with tag attributes
 * reads the common fields first, then builds the angles from an "angles" object keyed by angle
 * name, or else from a single "videos" object, and builds tags through TagAttributes. Clip lookup
 * and telestrations both go through the angles list: videosByClass gathers at most one clip per
 * angle, and telestrations are sent to the angle whose key matches. Validity needs a non-zero id
 * and a non-null angles list, so invalidate, which nulls angles, leaves the play invalid.
 */
package com.zalreza.android.core.models;

import com.zalreza.android.core.ZalreZa;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class PlaylistPlay extends PlaylistNode {

    /*----------------------------------------------------------------------------------------------------------------
        variables
    ----------------------------------------------------------------------------------------------------------------*/

    public ArrayList<VideoAngle> angles = new ArrayList<>();

    /**
     * Null after invalidate or after a read without tag attributes; tagForKey and addTagKeysToDict
     * check for that.
     */
    private HashMap<String, Tag> tags = new HashMap<>();

    public PlaylistPlay() {
        super(Type.PLAY);
    }

    /**
     * An overload, not an override: the inherited one-argument readData still reads only the
     * common fields. Expects a non-null data object.
     */
    public boolean readData(JSONObject data, TagAttributes tagAttributes)
    {
        //read basic playlist stuff first
        super.readData(data);

        JSONObject props = data.optJSONObject("angles");
        // readAngles and readAngle return new lists, so the clear only shows when neither key is
        // present, leaving an empty list that still counts as valid.
        angles.clear();
        if( props != null )
        {
            angles = readAngles(props);
        }
        else
        {
            //fall back to a single "videos" node
            props = data.optJSONObject("videos");
            if( props != null ) {
                angles = readAngle(props);
            }
        }

        if( tagAttributes != null ) {
            tags = tagAttributes.createTagsFromData(data);
        }
        else {
            tags = null;
        }

        // The result of the common read is not used on its own; validity is judged from uid and
        // angles instead.
        return isValid();
    }

    /**
     * Uses the map as a set, mapping each key to itself, so a key shared by several plays appears
     * once.
     */
    public void addTagKeysToDict(HashMap<String, String> dictionary) {
        if (tags != null) {
            for (String key : tags.keySet()) {
                dictionary.put(key, key);
            }
        }
    }

    @Override
    public boolean isValid()
    {
        return (super.isValid()) && (angles != null);
    }

    @Override
    public void invalidate() {

        super.invalidate();

        angles = null;
        tags = null;
    }


    //read JSON
    private ArrayList<VideoAngle> readAngles(JSONObject data)
    {
        ArrayList<VideoAngle> array = new ArrayList<>();
        Iterator<String> keys = data.keys();
        while(keys.hasNext()) {
            String key = keys.next();

            JSONObject props = data.optJSONObject(key);
            if( props != null ) {
                //invalid angles are skipped
                VideoAngle angle = new VideoAngle(key);
                if (angle.readData(props)) {
                    array.add(angle);
                }
            }
        }
        return array;
    }

    private ArrayList<VideoAngle> readAngle(JSONObject data)
    {
        ArrayList<VideoAngle> array = new ArrayList<>();

        //wrap the "videos" node in a single angle
        VideoAngle angle = new VideoAngle("videos");
        if (angle.readData(data)) {
            array.add(angle);
        }
        return array;
    }

    /**
     * Appends to the caller's list rather than replacing it and returns how many clips were
     * appended; with three angles of which two have a clip of the class, two clips are added and 2
     * is returned.
     */
    public int videosByClass(int theClass, ArrayList<VideoClip> clipArray)
    {
        int foundClips = 0;
        if (angles != null) {
            for(VideoAngle angle : angles) {
                VideoClip clip = angle.videoByClass(theClass);
                if( clip != null ) {
                    clipArray.add(clip);
                    ++foundClips;
                }
            }
        }
        return foundClips;
    }


    public void removeAllVideosFromDict(HashMap<String,String> videos)
    {
        if(angles != null) {
            for (VideoAngle angle : angles) {
                angle.removeAllVideosFromDict(videos);
            }
        }
    }

    public Tag tagForKey(String key)
    {
        return (tags != null) ? tags.get(key) : null;
    }

    //telestrations
    public void setTelestrations(PlayTelestrations telestrations)
    {
        // A null argument passes null to every angle; otherwise each angle gets the part whose
        // angle key matches its own.
        if (angles != null) {
            for(VideoAngle angle : angles) {
                angle.setTelestrations(telestrations != null ? telestrations.getClipTelestrationsForAngleKey(angle.key) : null);
            }
        }
    }

    /**
     * A non-zero angleId is mapped to an angle name through ZalreZa and matched against the angle
     * keys; an id that maps to no angle drops the telestration. removeTelestration resolves angles
     * the same way, so a telestration is removed from the angle it was added to.
     */
    public void addTelestration(Telestration telestration)
    {
        if( telestration != null ) {
            VideoAngle angle;
            if (telestration.angleId != 0L) {
                //try to find angle by ID
                angle = this.angleWithName(ZalreZa.instance(null).angleNameForUID(telestration.angleId));
            } else {
                //default to first angle
                angle = this.firstAngle();
            }
            if (angle != null) {
                angle.addTelestration(telestration);
            }
        }
    }

    public void removeTelestration(Telestration telestration)
    {
        if( telestration != null ) {
            VideoAngle angle;
            if (telestration.angleId != 0L) {
                //try to find angle by ID
                angle = this.angleWithName(ZalreZa.instance(null).angleNameForUID(telestration.angleId));
            } else {
                //default to first angle
                angle = this.firstAngle();
            }
            if (angle != null) {
                angle.removeTelestration(telestration);
            }
        }
    }

    /**
     * Matches keys exactly and case-sensitively, returning the first angle that matches.
     */
    public VideoAngle angleWithName(String name)
    {
        if (name != null) {
            for(VideoAngle angle : angles) {
                if (name.compareTo(angle.key) == 0) {
                    return angle;
                }
            }
        }
        return null;
    }

    private VideoAngle firstAngle()
    {
        return angles.size() > 0 ? angles.get(0) : null;
    }

}

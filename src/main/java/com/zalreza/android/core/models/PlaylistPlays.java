/*
 * Keeps the plays loaded from a JSON array, sorted by displayOrder, together with the union of
 * their tag keys. Loading is all or nothing: one invalid play empties the container and makes
 * loadPlaysFromData return false. Plays are found by uid with a linear scan, which also routes a
 * telestration to the play named by its playclipId.
 */
package com.zalreza.android.core.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaylistPlays {

    //data
    public final ArrayList<PlaylistPlay> array = new ArrayList<>();
    public final HashMap<String, String> tagKeys = new HashMap<>();
    public boolean dataAccess;

    public PlaylistPlays() {

        clear();
        dataAccess = true;
    }

    public void clear()
    {
        array.clear();
        tagKeys.clear();
    }

    public int count()
    {
        return array.size();
    }

    public PlaylistPlay playAtIndex(int index)
    {
        if( index >= 0 && index < count() ) {
            return array.get(index);
        }
        return null;
    }

    /**
     * Every loaded play passed isValid, so a uid of 0 never matches one.
     */
    public PlaylistPlay playWithUID(long uid)
    {
        Iterator<PlaylistPlay> i = array.iterator();
        while(i.hasNext()) {
            PlaylistPlay play = i.next();
            if( play.uid == uid ) {
                return play;
            }
        }

        return null;
    }

    public boolean loadPlaysFromData(JSONArray data, TagAttributes tagAttributes, GameTelestrations telestrations)
    {
        // Clearing first makes a reload replace the previous plays instead of adding to them.
        clear();

        int count = data != null ? data.length() : 0;
        for(int i = 0; i < count; ++i) {
            JSONObject props = data.optJSONObject(i);

            PlaylistPlay play = new PlaylistPlay();
            if( !play.readData(props, tagAttributes) ) {
                //all plays must be valid
                clear();
                return false;
            }

            // The keys of plays read before a failing one are dropped too, since the failure path
            // clears tagKeys along with the array.
            play.addTagKeysToDict(tagKeys);

            if(telestrations != null) {
                PlayTelestrations playTelestrations = telestrations.playTelestrationsFromUID(play.uid);
                play.setTelestrations(playTelestrations);
            }

            array.add(play);
        }

        // Ascending displayOrder. Collections.sort is stable, so plays with equal order keep their
        // input order: orders 3, 1, 1 come out as the second, third, then first play.
        Collections.sort(array, new Comparator<PlaylistPlay>() {
            @Override
            public int compare(PlaylistPlay lhs, PlaylistPlay rhs) {
                return (lhs.displayOrder - rhs.displayOrder);
            }
        });

        return true;
    }

    /**
     * Returns a new list that holds each play's clips of the class, in play order.
     */
    public ArrayList<VideoClip> videosByClass(int theClass)
    {
        ArrayList<VideoClip> array = new ArrayList<>();
        for(PlaylistPlay play : this.array) {
            play.videosByClass(theClass, array);
        }

        return array;
    }

    //telestrations
    public boolean addTelestration(Telestration telestration)
    {
        if( telestration != null ) {
            PlaylistPlay play = playWithUID(telestration.playclipId);
            if( play != null ) {
                play.addTelestration(telestration);
                return true;
            }
        }
        return false;
    }

    public boolean removeTelestration(Telestration telestration)
    {
        if( telestration != null ) {
            PlaylistPlay play = playWithUID(telestration.playclipId);
            if( play != null ) {
                play.removeTelestration(telestration);
                return true;
            }
        }
        return false;
    }

    /**
     * The load result is not returned; a failed load gives an empty container rather than null.
     */
    public static PlaylistPlays playsFromData(JSONArray data, TagAttributes tagAttributes, GameTelestrations gameTelestrations)
    {
        PlaylistPlays plays = new PlaylistPlays();
        plays.loadPlaysFromData(data, tagAttributes, gameTelestrations);
        return plays;
    }
}

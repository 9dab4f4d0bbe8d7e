/*
 * Pairs a playlist play with its row and tag index, and keeps videoAngles aligned slot for slot
 * with a database angle list: slot i holds the play's angle named like angle i, or null where the
 * play has none. videoAnglesCount counts only the non-null slots, so it can be smaller than
 * videoAngles.size().
 */
package com.zalreza.android.app.components;

import com.zalreza.android.core.models.Angle;
import com.zalreza.android.core.models.PlaylistPlay;
import com.zalreza.android.core.models.VideoAngle;

import java.util.ArrayList;

public class PlayItem {
    public PlaylistPlay play;
    public Row          row;
    public TagIndex     index;
    public final ArrayList<VideoAngle> videoAngles;
    public int videoAnglesCount;


    public PlayItem() {
        play = null;
        row = null;
        index = null;
        videoAngles = new ArrayList<>();
        videoAnglesCount = 0;
    }

    /**
     * Null both for an index out of range and for a slot whose angle the play lacks.
     */
    public VideoAngle videoAngleAtIndex(int i) {
        VideoAngle result = null;

        if (i >= 0 && i < videoAngles.size()) {
            result = videoAngles.get(i);
        }

        return result;
    }

    public VideoAngle firstVideoAngle() {
        VideoAngle val = null;

        for (VideoAngle v: videoAngles) {
            if (v != null) {
                val = v;

                break;
            }
        }

        return val;
    }

    public void setPlay(PlaylistPlay p, ArrayList<Angle> dbAngles) {
        // Compared by identity: setting the same play again rebuilds nothing, even if dbAngles
        // differs. Example: dbAngles [A, B, C] with a play holding A and C gives [a, null, c] and
        // a count of 2.
        if (play != p) {
            play = p;
            videoAngles.clear();
            videoAnglesCount = 0;

            if (p != null) {
                for (Angle a: dbAngles) {
                    VideoAngle va = p.angleWithName(a.name);
                    videoAngles.add(va);

                    if (va != null) {
                        ++videoAnglesCount;
                    }
                }
            }
        }
    }

    /**
     * Matches by identity and returns -1 if absent; passing null returns the first empty slot.
     */
    public int getVideoAngleIndex(VideoAngle va) {
        int result = -1;

        for (int n = 0; n < videoAngles.size(); ++n) {
            if (videoAngles.get(n) == va) {
                result = n;
                break;
            }
        }

        return result;
    }
}

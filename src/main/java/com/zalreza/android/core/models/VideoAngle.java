/*
 * Builds camera-angle models from a JSON payload. readVideoAnglesArray walks the "anglesAvailable"
 * names, looks each one up under "videos", and keeps only the angles whose readData found at least
 * one clip. A payload without that array is read as a single angle keyed "video". readData builds
 * the high, standard and web clips through readClip and sets the availability flags. videoByClass
 * picks a clip from a bit mask, and removeAllVideosFromDict drops each clip's uid-keyed entry from
 * a caller's file map.
 */
package com.zalreza.android.core.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

// Holds the clips (high, standard, web) and telestrations of one camera angle.
public class VideoAngle {
    // video clip indices
    static public final int STREAMING = 1;
    /**
     * Each value is a separate bit, so callers can OR them into one mask. videoByClass never tests
     * STREAMING, so a mask holding only STREAMING returns null.
     */
    static public final int LOCAL = 2;
    static public final int HIDEF = 4;
    static public final int STD = 8;
    static public final int WEB = 16;

    public boolean hasVideo;
    public boolean isTranscoding;
    public boolean hasTranscodingFailure;
    public boolean isAvailable;

    public VideoClip hiDefClip;
    public VideoClip stdClip;
    public VideoClip webClip;

    /**
     * Created once per angle with the angle key; setTelestrations refills this same object instead
     * of replacing it.
     */
    public final ClipTelestrations telestrations;

    public final String key;

    public VideoAngle(String key) {
        super();
        this.key = key;
        this.telestrations = new ClipTelestrations(this.key);
    }

    public static ArrayList<VideoAngle> readVideoAnglesArray(JSONObject j) {
        ArrayList<VideoAngle> ret = new ArrayList<>();

        if (j != null) {
            JSONArray angles = j.optJSONArray("anglesAvailable");
            // A missing or empty array sends the whole object to the old-format branch below.
            if (angles != null && angles.length() > 0) {
                JSONObject videos = j.optJSONObject("videos");
                if (videos != null) {
                    int n = angles.length();

                    for (int i = 0; i < n; i++) {
                        String angle = angles.optString(i);
                        if (angle != null) {
                            JSONObject va = videos.optJSONObject(angle);
                            if (va != null) {
                                VideoAngle videoAngle = new VideoAngle(angle);
                                // Angles for which readData finds no high, standard or web clip
                                // are dropped from the result.
                                if (videoAngle.readData(va)) {
                                    ret.add(videoAngle);
                                }
                            }
                        }
                    }
                }
            } else {
                // try the old format
                VideoAngle videoAngle = new VideoAngle("video");
                // In the old format the clip keys sit on the top-level object itself.
                if (videoAngle.readData(j)) {
                    ret.add(videoAngle);
                }
            }
        }

        return ret;
    }

    public VideoClip readClip(JSONObject j, String key) {
        long ref = j.optLong(key);
        // The key is used as a prefix: for "high" the fields read are "high", "highSize",
        // "highFormat" and "highSource". A missing size becomes -1.
        long size = j.optLong(String.format(Locale.US, "%sSize", key), -1L);
        String format = j.optString(String.format(Locale.US, "%sFormat", key));
        String source = j.optString(String.format(Locale.US, "%sSource", key));

        // A missing or zero reference means there is no clip of this class.
        if (ref > 0) {
            VideoClip vclip = new VideoClip(ref);
            vclip.setFormat(format, source, size);
            return vclip;
        }

        return null;
    }

    public boolean readData(JSONObject a) {

        // Prefer the video dict if present
        JSONObject j = a.optJSONObject("videos");
        // Clips come from "videos" when it is present, but the status flags below are always read
        // from the outer object.
        if (j == null) j = a;

        hiDefClip = readClip(j, "high");
        stdClip = readClip(j, "standard");
        webClip = readClip(j, "web");

        hasVideo = a.optBoolean("hasVideo");
        // If "hasVideo" is false or missing, the angle is treated as ready video. So {} gives
        // isAvailable true, while hasVideo true with isTranscoding true gives false.
        if (hasVideo) {
            isTranscoding = a.optBoolean("isTranscoding");
            hasTranscodingFailure = a.optBoolean("hasTranscodingFailure");
            isAvailable = hasVideo && !isTranscoding && !hasTranscodingFailure;
        } else {
            isAvailable = true;
            hasVideo = true;
            isTranscoding = false;
            hasTranscodingFailure = false;
        }

        // The angle counts only if at least one clip has a positive reference.
        return (hiDefClip != null || stdClip != null || webClip != null);
    }

    public void invalidate() {
        hiDefClip = null;
        stdClip = null;
        webClip = null;
    }

    public boolean isValid() {
        return (key != null);
    }

    /**
     * An explicit class wins in the order HIDEF, STD, WEB even if that clip is null, so STD|WEB
     * returns stdClip. LOCAL alone returns the best non-null clip.
     */
    public VideoClip videoByClass(int vclass) {
        if ((vclass & HIDEF) != 0) {
            return hiDefClip;
        }
        if ((vclass & STD) != 0) {
            return stdClip;
        }
        if ((vclass & WEB) != 0) {
            return webClip;
        }
        if ((vclass & LOCAL) != 0) {
            if (hiDefClip != null) return hiDefClip;
            if (stdClip != null) return stdClip;
            return webClip;
        }

        return null;
    }

    public void removeClip(VideoClip clip, HashMap<String, String> files) {
        if (clip != null && files != null) {
            // Map keys are the clip uid in decimal, so uid 42 removes "42".
            files.remove(String.format(Locale.US, "%d", clip.uid));
        }
    }

    public void removeAllVideosFromDict(HashMap<String, String> files) {
        removeClip(webClip, files);
        removeClip(stdClip, files);
        removeClip(hiDefClip, files);
    }

    public void setTelestrations(ClipTelestrations telestrations) {
        this.telestrations.clear();
        this.telestrations.addClipTelestrations(telestrations);
    }

    public void addTelestration(Telestration t) {
        this.telestrations.add(t);
    }

    public void removeTelestration(Telestration t) {
        this.telestrations.remove(t);
    }
}

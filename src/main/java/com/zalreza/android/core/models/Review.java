/*
 * Holds one review entry read from server JSON, linking a review id to a playlist id along with
 * its subject, sender and expiry. getPlaylistData extracts the playlist part of such JSON, whether
 * it is nested or flat.
 */
package com.zalreza.android.core.models;

import com.zalreza.android.core.ZalreZa;
import com.zalreza.android.core.util.Data;

import java.util.Date;

import org.json.JSONObject;

public class Review extends PlaylistNode {

    public long playlistID;
    public String subject, details, from;
    public Date expires;
    public String expiresHuman;

    public void clear() {
    }

    public Review() {
        super(Type.REVIEW);
        clear();
    }

    public static JSONObject getPlaylistData(JSONObject data) {
        JSONObject playlist = data.optJSONObject("playlist");
        // Flat form: a playlist object is rebuilt from top-level fields. putOpt skips null values,
        // so absent fields stay absent, and any error yields null.
        if (playlist == null) {
            try {
                playlist = new JSONObject();
                playlist.putOpt("id", data.opt("playlistId"));
                playlist.putOpt("name", data.opt("name"));
                playlist.putOpt("applicationContext", data.opt("applicationContext"));
                playlist.putOpt("type", data.opt("type"));
                playlist.putOpt("status", data.opt("status"));
            } catch (Exception ee) {
                playlist = null;
            }
        }
        return (playlist);
    }

    @Override
    public boolean readData(JSONObject data) {
        // Resetting first stops ids from an earlier read from surviving. data must be non-null. A
        // review counts only when both the review id and the playlist id are non-zero.
        invalidate();
        uid = data.optLong("id");
        playlistID = data.optLong("playlistId");
        subject = data.optString("data");
        details = data.optString("details");
        from = data.optString("sentFrom");
        expiresHuman = data.optString("expiresHuman");
        expires = ZalreZa.getTimeStamp24FromString(Data.ReadString(data, "expires"));
        return (isValid());
    }

    @Override
    public boolean isValid() {
        if ((uid == 0) || (playlistID == 0)) return (false);
        return (true);
    }

    @Override
    public void invalidate() {
        clear();
        uid = 0;
        playlistID = 0;
    }
}

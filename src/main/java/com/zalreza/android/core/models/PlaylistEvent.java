/*
 * Models a scheduled event read from JSON: display time text, both team names and ids, and the
 * playlist it belongs to. A new instance starts invalid and becomes valid only once readData has
 * set both a nonzero uid and a nonzero playlistId.
 */
package com.zalreza.android.core.models;

import org.json.JSONObject;

public class PlaylistEvent extends PlaylistNode {

    public String   atHuman;
    public String   homeTeam;
    public String   awayTeam;
    public long     homeTeamId;
    public long     awayTeamId;
    public long     playlistId;

    public PlaylistEvent() {
        super(Type.EVENT);
        this.invalidate();
    }

    @Override
    public boolean readData(JSONObject data) {
        if (!super.readData(data)) {
            this.invalidate();
            return false;
        }

        // Missing numeric keys become 0, which makes isValid fail for playlistId; missing strings
        // become empty.
        this.playlistId =   data.optLong("playlistId",      0);
        this.homeTeamId =   data.optLong("homeTeamId",      0);
        this.awayTeamId =   data.optLong("awayTeamId",      0);
        this.atHuman =      data.optString("atHuman");
        this.homeTeam =     data.optString("homeTeam");
        this.awayTeam =     data.optString("awayTeam");

        return this.isValid();
    }

    @Override
    public boolean isValid() {
        return (this.uid != 0 && this.playlistId != 0);
    }

    @Override
    public void invalidate() {
        this.playlistId = 0;
        this.uid = 0;
    }
}

/*
 * Represents a single game or clip in a playlist, decoded from JSON into a class (play or flow
 * based), a type and a processing status, with an optional queue of clip games parsed the same
 * way. readData derives these from the type, applicationContext or sportType, and status keys.
 * getData writes them back, rebuilding applicationContext from class and type. The status helpers
 * compare enum ordinals and consult the clipping queue while the game is not yet logged, and
 * gameWithData is the factory that unwraps review payloads before parsing.
 */
package com.zalreza.android.core.models;

import com.zalreza.android.core.util.Data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistGame extends PlaylistNode {

    /**
     * Clip games parsed from "clippingQueue"; only entries whose readData succeeds are kept.
     */
    public final ArrayList<PlaylistGame> clippingQueue;
    private Status gameStatus;
    public Review review;
    public Class gameClass;
    public Type gameType;
    public boolean dataAccess;
    /**
     * Raw status string as received, echoed unchanged by getData.
     */
    private String statusField;
    private String typeField;
    public String appContext;

    public long ownerUserId;
    public long creatorUserId;

    public boolean highlight;

    public enum Type {
        NORMAL,
        HIGHLIGHT,
        REVIEW,
        UNCUT,
        PRACTICE,
        OTHER
    }

    /**
     * Declaration order matters: hasBeenLogged, isViewable, hasClippingQueue and getViewableGames
     * compare ordinals, so READY and later count as viewable and LOGGED and later as logged.
     */
    public enum Status {
        EMPTY,
        UPLOADING,
        ENCODING,
        ENCODING_FAULIRE,
        READY,
        LOGGING,
        LOGGED,
        NUM_STATES
    }

    public enum Class {
        UNKNOWN,
        PLAYBASED,
        FLOWBASED
    }

    public PlaylistGame() {
        super(PlaylistNode.Type.GAME);
        this.clippingQueue =    new ArrayList<>();
        this.dataAccess =       true;
    }

    @Override
    public boolean readData(JSONObject data) {
        String statusString;
        super.readData(data);

        // Reset on every read, so a game matching none of the contexts below stays UNKNOWN and
        // fails isValid.
        gameClass = Class.UNKNOWN;
        typeField = Data.ReadString(data, "type");
        creatorUserId = data.optLong("creatorUserId");
        ownerUserId = data.optLong("ownerUserId");

        // A missing type counts as a normal game and is recorded as "game"; any unrecognised value
        // becomes OTHER.
        if (typeField != null) {
            if (typeField.compareTo("game") == 0) {
                gameType = Type.NORMAL;
            }
            else if (typeField.compareTo("practice") == 0) {
                gameType = Type.PRACTICE;
            }
            else {
                gameType = Type.OTHER;
            }
        }
        else {
            gameType = Type.NORMAL;
            typeField = "game";
        }

        appContext = Data.ReadString(data, "applicationContext");
        // applicationContext wins over sportType, which is read only when the context is absent.
        // The order of checks matters: an attached review turns any context not matched above into
        // REVIEW, so a "clipping" context on a review game does not become UNCUT.
        if (appContext != null) {
            if (appContext.compareTo("highlight") == 0) {
                gameClass = Class.PLAYBASED;
                gameType = Type.HIGHLIGHT;
            } else if (appContext.compareTo("flowBased") == 0) {
                gameClass = Class.FLOWBASED;
            }
            else if (appContext.compareTo("playBasedPlayclip") == 0) {
                gameClass = Class.PLAYBASED;
            }
            else if (review != null || appContext.compareTo("review") == 0) {
                gameClass = Class.PLAYBASED;
                gameType = Type.REVIEW;
            }
            else if (appContext.compareTo("clipping") == 0) {
                gameClass = Class.FLOWBASED;
                gameType = Type.UNCUT;
            }
        } else {
            String sportType = Data.ReadString(data, "sportType");
            if (sportType != null) {
                if (sportType.compareTo("flowBased") == 0) {
                    gameClass = Class.FLOWBASED;
                }
                else if (sportType.compareTo("playBasedPlayclip") == 0) {
                    gameClass = Class.PLAYBASED;
                }
            }
        }

        this.title = (this.title != null) ? this.title : "???";

        this.statusField = data.optString("status", "empty");
        statusString = this.statusField;

        // Defaults to READY, and "ready", "null", an empty string and any unrecognised text all
        // leave it so. A missing key reads as "empty" and maps to EMPTY. For example, "encoding"
        // gives ENCODING, while "paused" gives READY.
        this.gameStatus = Status.READY;

        if (statusString.compareTo("ready") != 0) {
            if (statusString.compareTo("null") == 0 || statusString.isEmpty())
                statusString = null;

            if (statusString != null) {
                if      (statusString.compareTo("empty") == 0)          { this.gameStatus = Status.EMPTY; }
                else if (statusString.compareTo("uploading") == 0)      { this.gameStatus = Status.UPLOADING; }
                else if (statusString.compareTo("encoding") == 0)       { this.gameStatus = Status.ENCODING; }
                else if (statusString.compareTo("logging") == 0)        { this.gameStatus = Status.LOGGING; }
                else if (statusString.compareTo("logged") == 0)         { this.gameStatus = Status.LOGGED; }
                else if (statusString.compareTo("encoding-failure") == 0) { this.gameStatus = Status.ENCODING_FAULIRE; }
            }
        }

        JSONArray clippingQueueObject = data.optJSONArray("clippingQueue");
        PlaylistGame node;
        int n;
        // Cleared first so that re-reading replaces the clips rather than appending to them.
        clippingQueue.clear();

        n = (clippingQueueObject != null) ? clippingQueueObject.length() : 0;

        for (int i = 0; i < n; i++) {
            JSONObject child = clippingQueueObject.optJSONObject(i);
            node = new PlaylistGame();
            if (node.readData(child)) {
                clippingQueue.add(node);
            }
        }

        return this.isValid();
    }

    public JSONObject getData() {
        JSONObject data = new JSONObject();
        super.writeData(data);

        try {
            data.put("status", this.statusField);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // appContext is rebuilt only when one was read, and the recomputed string is stored back
        // in the field. Both classes map HIGHLIGHT, REVIEW and UNCUT alike and differ only in the
        // default, and an UNKNOWN class leaves the string unchanged.
        if (this.appContext != null) {
            switch (this.gameClass) {
                case PLAYBASED:
                    switch (this.gameType) {
                        case HIGHLIGHT:
                            appContext = "highlight";
                            break;
                        case REVIEW:
                            appContext = "review";
                            break;
                        case UNCUT:
                            appContext = "clipping";
                            break;
                        default:
                            appContext = "playBasedPlayclip";
                            break;
                    }
                    break;
                case FLOWBASED:
                    switch (this.gameType) {
                        case HIGHLIGHT:
                            appContext = "highlight";
                            break;
                        case REVIEW:
                            appContext = "review";
                            break;
                        case UNCUT:
                            appContext = "clipping";
                            break;
                        default:
                            appContext = "flowBased";
                            break;
                    }
                    break;
            }
        }

        if (appContext != null) {
            try {
                data.put("applicationContext", appContext);
            } catch (JSONException e) {
                // Returning here means the clipping queue is not written.
                return data;
            }
        }

        // Each clip is serialised through its own getData, recursively.
        if (clippingQueue.size() > 0) {
            JSONArray queue = new JSONArray();
            for (PlaylistGame game : clippingQueue) {
                queue.put(game.getData());
            }
            try {
                data.put("clippingQueue", queue);
            } catch (JSONException e) {
            }
        }

        return data;
    }

    @Override
    public boolean isValid() {
        // A game is valid only if readData recognised its class.
        return super.isValid() && this.gameClass != Class.UNKNOWN;
    }

    @Override
    public void invalidate() {
        super.invalidate();
        this.appContext = null;
    }

    public boolean hasBeenLogged() {
        return this.gameStatus.ordinal() >= Status.LOGGED.ordinal();
    }

    public boolean beingLogged() {
        return (this.gameStatus == Status.LOGGING);
    }

    /**
     * While the game is below LOGGED and has clips, one viewable clip is enough; otherwise the
     * game's own status must be READY or later. For example, an UPLOADING game with a READY clip
     * is viewable.
     */
    public boolean isViewable() {
        if (hasClippingQueue() && this.gameStatus.ordinal() < Status.LOGGED.ordinal()) {
            for (PlaylistGame clip : clippingQueue) {
                if (clip.isViewable()) {
                    return true;
                }
            }
        }
        return !(this.gameStatus.ordinal() < Status.READY.ordinal());
    }

    public boolean hasClippingQueue() {
        // A logged game ignores its queue.
        return ((this.gameStatus.ordinal() != Status.LOGGED.ordinal()) && this.clippingQueue.size() > 0);
    }

    public boolean isDownloadable() {
        return (this.getViewableGames().size() > 0);
    }

    public boolean hasStats() {
        // Review, highlight and clip games have no stats, and useSportAngles below uses the same
        // test.
        return (this.gameType != Type.REVIEW &&
                this.gameType != Type.HIGHLIGHT &&
                this.gameType != Type.UNCUT);
    }

    public boolean canUseTags() {
        return (this.gameType == Type.REVIEW ||
                this.gameType == Type.HIGHLIGHT ||
                (this.dataAccess && this.gameStatus != Status.LOGGING));
    }

    public boolean useSportAngles() {
        return (this.gameType != Type.REVIEW && this.gameType != Type.HIGHLIGHT && this.gameType != Type.UNCUT);
    }

    /**
     * Collects this game when it is READY or later, then each viewable clip while the game is
     * below LOGGED. For example, a READY game with clips READY and EMPTY yields the game and the
     * first clip.
     */
    public ArrayList<PlaylistGame> getViewableGames() {
        ArrayList<PlaylistGame> games = new ArrayList<>();

        if (this.gameStatus.ordinal() >= Status.READY.ordinal()) {
            games.add(this);
        }

        if (hasClippingQueue() && this.gameStatus.ordinal() < Status.LOGGED.ordinal()) {
            for (PlaylistGame clip : clippingQueue) {
                if (clip.isViewable()) {
                    games.add(clip);
                }
            }
        }

        return games;
    }

    public Status getGameStatus() {
        // For a game that is not being logged and has not been logged, the queue decides, and the
        // first viewable clip makes it READY. Otherwise the result starts from the game's own
        // status and clips raise it, with ENCODING outranking UPLOADING and UPLOADING outranking
        // ENCODING_FAULIRE. For example, own status EMPTY with clips ENCODING_FAULIRE then
        // UPLOADING steps through EMPTY, ENCODING_FAULIRE and UPLOADING, and returns UPLOADING.
        if (this.gameStatus != Status.LOGGING && this.gameStatus != Status.LOGGED) {
            if (hasClippingQueue()) {
                Status status = gameStatus;
                for (PlaylistGame clippingGame : clippingQueue) {
                    if (clippingGame.isViewable()) {
                        return Status.READY;
                    } else {
                        if ((clippingGame.gameStatus == Status.ENCODING) && (status != Status.ENCODING)) {
                            status = Status.ENCODING;
                        } else if ((clippingGame.gameStatus == Status.UPLOADING) && (status != Status.ENCODING)) {
                            status = Status.UPLOADING;
                        } else if ((clippingGame.gameStatus == Status.ENCODING_FAULIRE) && (status != Status.UPLOADING) && (status != Status.ENCODING)) {
                            status = Status.ENCODING_FAULIRE;
                        }
                    }
                }
                return status;
            }
        }
        return gameStatus;
    }

    /**
     * Returns null for null data, an unreadable review, review data without playlist data, or a
     * game that fails isValid. For a review context, matched ignoring case, the review is attached
     * before readData so that readData's review branch applies, and parsing continues on the
     * nested playlist object.
     */
    public static PlaylistGame gameWithData(JSONObject data) {
        if (data != null) {
            PlaylistGame game = new PlaylistGame();

            if (data.optString("applicationContext").equalsIgnoreCase("review")) {
                Review review = new Review();
                if (!review.readData(data)) {
                    return null;
                }

                JSONObject playlist = Review.getPlaylistData(data);
                if (playlist == null) {
                    return null;
                }

                game.review = review;
                game.date = review.date;
                data = playlist;
            }
            if (game.readData(data)) {
                return game;
            }
        }

        return null;
    }
}

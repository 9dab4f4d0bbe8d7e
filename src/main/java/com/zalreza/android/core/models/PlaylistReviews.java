/*
 * Loads the user's reviews and turns each one into a PlaylistGame with its Review attached. An
 * RFSReviews request fetches the list, and on completion the folder is cleared and refilled from
 * the response, with readItems converting each review. Channel events then add, update or remove
 * games matched by review id, and notify delegates with CONTENT_CHANGED. The folder has no payload
 * of its own: readData only reports validity, it is always valid, and invalidate does nothing, so
 * the base invalidation, which also stops listening, is not run here.
 */
package com.zalreza.android.core.models;

import com.zalreza.android.core.services.Session;
import com.zalreza.android.core.services.rfs.RFSReviews;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistReviews extends PlaylistFolder implements RFSReviews.Delegate {

    public PlaylistReviews() {
        super(Type.REVIEWS);
    }

    //no data
    public boolean readData(JSONObject methodData) {
        return isValid();
    }

    @Override
    public void invalidate() {
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    protected ArrayList<PlaylistNode> readItems(JSONArray items) {
        ArrayList<PlaylistNode> array = new ArrayList<>();

        int count = items != null ? items.length() : 0;
        for(int i = 0; i < count; ++i) {

            //read review data
            JSONObject reviewData = items.optJSONObject(i);
            Review review = new Review();
            if( !review.readData(reviewData) ) {
                //review data must be valid
                //if its invalid, fail hard.
                return null;
            }

            //merge review data into a playlist folder
            JSONObject playlistData = this.getPlaylistData(reviewData);

            //create new playlist for this review
            PlaylistGame playlist = new PlaylistGame();
            if( !playlist.readData(playlistData) ) {
                //playlist data must be valid
                //if its invalid, fail hard.
                return null;
            }

            //association review to playlist
            playlist.review = review;
            // Replaces the date that the playlist read gave the game, so these games carry the
            // review's expiry as their date.
            playlist.date = review.expires;

            array.add(playlist);
        }

        loaded = true;
        return array;
    }

    /**
     * A nested "playlist" object is used as is. Otherwise one is built from the review's fields,
     * with the id taken from playlistId, which becomes 0 when that key is missing.
     */
    private JSONObject getPlaylistData(JSONObject reviewData)
    {
        //use nested playlist data if present
        JSONObject playlistData = reviewData.optJSONObject("playlist");
        if( playlistData == null ) {

            //otherwise build a playlist folder JSON object from the review fields
            playlistData = new JSONObject();
            try {
                playlistData.put("id", reviewData.optLong("playlistId"));
                playlistData.put("name", reviewData.optString("name"));
                playlistData.put("applicationContext", reviewData.optString("applicationContext"));
                playlistData.put("type", reviewData.optString("type"));
                playlistData.put("status", reviewData.optString("status"));

            } catch (JSONException e) {
                return null;
            }
        }
        return playlistData;
    }

    /**
     * Only children that are games are checked, and the first whose review id matches is returned.
     */
    PlaylistGame findGameForReviewID(Long reviewID) {
        PlaylistGame result = null;

        //is there a review with this ID in this list?
        Iterator<PlaylistNode> i = children.iterator();
        while(i.hasNext()) {
            PlaylistNode node = i.next();
            PlaylistGame playlist = node.getGame();
            if(playlist != null) {
                if( playlist.review != null && playlist.review.uid == reviewID) {
                    result = playlist;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Works as an upsert: a review already in the list is updated in place rather than added
     * twice. Both reads must succeed for CONTENT_CHANGED to fire, and if the review read fails,
     * the playlist is not updated at all, because && stops there.
     */
    @Override
    public void itemAddEvent(JSONObject data) {
        if( data != null ) {

            //make sure we do not already have a playlist item associated with the pusher event
            PlaylistGame founditem = findGameForReviewID(data.optLong("id"));

            if (founditem != null) {
                boolean contentChanged = false;

                //update existing review and playlist
                if (founditem.review.readData(data) && founditem.updateData(getPlaylistData(data))) {
                    contentChanged = true;
                }

                //fire event if data changed
                if (contentChanged) {
                    sendEvent(Event.CONTENT_CHANGED);
                }

            }

            else
            {
                //add new review event

                //wrap the review in an array
                JSONArray addedReviews = new JSONArray();
                // Wrapped so that a single pushed review goes through the same path as a bulk
                // load.
                addedReviews.put(data);

                if (this.addItems(addedReviews)) {
                    sendEvent(Event.CONTENT_CHANGED);
                }
            }

        }
    }

    @Override
    public void itemUpdateEvent(JSONObject data) {
        if( data != null ) {
            PlaylistGame foundGame = findGameForReviewID(data.optLong("id"));

            if (foundGame != null) {
                boolean contentChanged = false;

                if (foundGame.review.readData(data) && foundGame.updateData(getPlaylistData(data))) {
                    contentChanged = true;
                }

                if (contentChanged) {
                    sendEvent(Event.CONTENT_CHANGED);
                }
            }
        }
    }

    /**
     * A review id not in the list is ignored and no event is sent.
     */
    @Override
    public void itemRemoveEvent(JSONObject data) {
        if( data != null ) {
            PlaylistGame foundGame = findGameForReviewID(data.optLong("id"));
            if (foundGame != null) {
                children.remove(foundGame);
                sendEvent(Event.CONTENT_CHANGED);
            }
        }
    }


    //loading
    @Override
    public void clear() {
        super.clear();
    }

    /**
     * The request and session are stored before the request is issued, so cancelLoad and the
     * completion handlers can find them.
     */
    @Override
    public void loadFolderWithSession(Session loaderSession) {

        RFSReviews request = new RFSReviews(null);
        loader = request;
        this.loaderSession = loaderSession;

        isLoading = true;
        request.request(loaderSession, this);
    }


    /*----------------------------------------------------------------------------------------------------------------------------------------------------------
     REVIEWS
     ----------------------------------------------------------------------------------------------------------------------------------------------------------*/

    @Override
    public void rfsReviewsComplete(JSONArray methodData, String errorMessage) {

        // Clearing first makes each completed load replace the earlier children.
        this.clear();
        this.addItems(methodData);

        loadingCompleted();
    }

    @Override
    public void rfsReviewsFailed(int errorCode, String errorMessage) {

        // Cancels the pending request state before reporting the failure.
        this.cancelLoad();
        this.loadFailed(errorCode, errorMessage);
    }

}

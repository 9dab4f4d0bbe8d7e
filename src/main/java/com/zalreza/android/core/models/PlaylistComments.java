/*
 * Holds the comments of one review as a folder whose children are ReviewComment nodes fetched on
 * demand. loadFolderWithSession starts an RFSReviewComments request for the review's uid and
 * registers this object as its delegate. On success the children are replaced and the shared
 * folder completion path runs; on failure the loader is stopped before the load delegate hears of
 * the error.
 */
package com.zalreza.android.core.models;

import com.zalreza.android.core.services.Session;
import com.zalreza.android.core.services.rfs.RFSReviewComments;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaylistComments extends PlaylistFolder implements RFSReviewComments.Delegate {

    private Review review;

    public PlaylistComments(Review review) {
        super(Type.COMMENTS);
        this.review = review;
    }

    @Override
    public boolean readData(JSONObject data) {
        // Ignores the data, because the comments arrive through addItems instead.
        return isValid();
    }

    @Override
    public boolean addItems(JSONArray items) {
        boolean valid = false;
        int n = (items != null) ? items.length() : 0;
        for (int i = 0; i < n; ++i) {
            JSONObject data = items.optJSONObject(i);
            ReviewComment comment = new ReviewComment();
            // Entries that fail to read are skipped without failing the batch, unlike the base
            // folder's all-or-nothing readItems.
            if (comment.readData(data)) {
                children.add(comment);
                valid = true;
            }
        }
        if (valid) {
            sort();
        }
        return valid;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void invalidate() {
        // Only empties the children; the node's own fields are left as they are.
        clear();
    }

    @Override
    public void clear() {
        super.clear();
    }

    @Override
    public void sort() {
        //Comments keep the order they were retrieved in.
    }

    @Override
    public void loadFolderWithSession(Session session) {
        loaderSession = session;
        RFSReviewComments comments = new RFSReviewComments(null);
        loader = comments;
        isLoading = true;
        comments.request(loaderSession, review.uid, this);
    }

    // RFSReviewComments.Delegate
    //
    @Override
    public void rfsReviewCommentsComplete(JSONArray items, String tag) {
        // Clearing first keeps a repeated load from duplicating comments.
        clear();
        addItems(items);
        loadingCompleted();
    }

    @Override
    public void rfsReviewCommentsFailed(int errorcode, String errormessage) {
        cancelLoad();
        loadFailed(errorcode, errormessage);
    }
}

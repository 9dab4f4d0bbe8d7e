/*
 * One comment on a review. The parent readData runs first, then the text, author, permission flags
 * and parsed date are read. The comment is valid only with a non-zero id and non-null text.
 */
package com.zalreza.android.core.models;

import com.zalreza.android.core.ZalreZa;

import java.util.Date;

import org.json.JSONObject;

public class ReviewComment extends PlaylistNode {

    public String text, username;
    public Date timeStamp;
    public String timePassed;
    public boolean canEdit, canDelete, isUsers;

    public ReviewComment() {
        super(Type.COMMENT);
    }

    @Override
    public boolean readData(JSONObject data) {
        super.readData(data);
        // optString yields an empty string rather than null for a missing key, so text only
        // becomes null through invalidate.
        text = data.optString("text");
        username = data.optString("userFullName");
        canEdit = data.optBoolean("canEdit");
        canDelete = data.optBoolean("canDelete");
        isUsers = data.optBoolean("isUsers");
        timeStamp = ZalreZa.getTimeStampAMFromString(data.optString("date"));
        return (isValid());
    }

    @Override
    public boolean isValid() {
        if ((uid == 0) || (text == null)) return (false);
        return (true);
    }

    @Override
    public void invalidate() {
        text = null;
        uid = 0;
    }
}

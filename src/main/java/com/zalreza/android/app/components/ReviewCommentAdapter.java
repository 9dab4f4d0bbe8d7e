/*
 * Supplies the comments of one review to a list view and builds or recycles CommentView rows that
 * point back at the owning ReviewerView. setComments can swap the comment set at any time, and
 * every lookup reads that set's children directly. Each bound row receives its position and
 * comment before the delegate fills in its labels.
 */
package com.zalreza.android.app.components;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.zalreza.android.core.ZalreZa;
import com.zalreza.android.core.models.PlaylistComments;
import com.zalreza.android.core.models.ReviewComment;

public class ReviewCommentAdapter extends BaseAdapter implements ListAdapter
{
    public interface Delegate
    {
        void updateReviewCommentView(CommentView view, ReviewComment comment);
    }

    private final Activity activity;
    private final ZalreZa zalreza;
    private Delegate delegate;
    private final ReviewerView reviewerView;

    private PlaylistComments comments = null;

    public ReviewCommentAdapter(Activity activity,
                                ZalreZa zalreza,
                                ReviewerView reviewerView,
                                Delegate delegate)
    {
        this.activity = activity;
        this.zalreza = zalreza;
        this.delegate = delegate;
        this.reviewerView = reviewerView;
    }

    public void setComments(PlaylistComments c)
    {
        this.comments = c;
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return comments != null ? comments.children.size() : 0;
    }

    @Override
    public boolean isEmpty()
    {
        // Checks the comment set directly rather than calling getCount; both give the same answer.
        return comments == null || comments.children.size() == 0;
    }

    @Override
    public Object getItem(int position)
    {
        // Positions outside 0..count-1 return null instead of throwing.
        return (position >= 0 && position < getCount())
            ? ((comments != null)
            ? comments.children.get(position)
            : null)
            : null;
    }

    public ReviewComment getReviewComment(int position)
    {
        return (ReviewComment) getItem(position);
    }

    @Override
    public long getItemId(int position)
    {
        ReviewComment comment = getReviewComment(position);
        // A row without a comment gets id 0; since hasStableIds returns true, comment uids are
        // relied on to tell rows apart.
        return (comment != null) ? comment.uid : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view;
        ReviewComment comment = getReviewComment(position);
        if (comment != null)
        {
            // A recycled view is cast straight to CommentView, so the list must hold only rows
            // made by this adapter.
            view = (CommentView) convertView;
            if (view == null)
            {
                view = new CommentView(activity, reviewerView);
            }
            update((CommentView)view, position, comment);
        }
        else
            view = null;

        return view;
    }

    /**
     * Position and comment are stored on the row first, so the delegate sees current data; with no
     * delegate the row keeps its previous label text.
     */
    public void update(CommentView v, int position, ReviewComment comment)
    {
        v.position = position;
        v.comment = comment;
        if (delegate != null)
        {
            delegate.updateReviewCommentView(v, comment);
        }
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return true;
    }

    @Override
    public boolean isEnabled(int position)
    {
        return true;
    }

    @Override
    public boolean hasStableIds()
    {
        return true;
    }
}

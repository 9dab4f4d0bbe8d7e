/*
 * Chat-style review screen: a list of comments sits above an input bar holding a text box and a
 * send button that appears only once non-blank text is typed. setReview attaches a review by
 * creating its comment folder and listening for that folder's events. updateView then starts a
 * load when the folder needs one, or applies pending refreshes and scrolling once no load is
 * running. Load callbacks, content-change events, the edit and delete context menu, and msgWasSent
 * all feed back into the dataChanged and scrollToLastMessage flags or into the outer delegate,
 * which performs the actual sending, updating and deleting.
 */
package com.zalreza.android.app.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.zalreza.android.R;
import com.zalreza.android.app.fragments.ReviewerViewFragment;
import com.zalreza.android.core.ZalreZa;
import com.zalreza.android.core.models.PlaylistComments;
import com.zalreza.android.core.models.PlaylistFolder;
import com.zalreza.android.core.models.PlaylistNode;
import com.zalreza.android.core.models.Review;
import com.zalreza.android.core.models.ReviewComment;
import com.zalreza.android.core.ui.components.AlertBox;
import com.zalreza.android.core.ui.components.Hudster;
import com.zalreza.android.core.ui.elements.Gfx;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ReviewerView extends LinearLayout implements PlaylistNode.EventDelegate,
                                                          PlaylistFolder.LoadDelegate,
                                                          ReviewCommentAdapter.Delegate
{
    public interface Delegate
    {
        void reviewDidLoad(ReviewerView reviewerView);

        void reviewFailedToLoad(ReviewerView reviewerView);

        void reviewSendNewMessage(String msg);

        void reviewUpdateMessage(ReviewComment comment, String msg);

        void reviewDeleteMessage(ReviewComment comment);
    }

    /**
     * Shared by every instance and set to the device time zone on each row update; shortTime
     * formats comments from today and longTime formats older ones.
     */
    private static final SimpleDateFormat shortTime = new SimpleDateFormat("hh:mm a");
    private static final SimpleDateFormat longTime = new SimpleDateFormat("MM-dd-yy hh:mm a");
    /**
     * Scratch calendars, reused to compare the current date with a comment's date without
     * allocating new ones.
     */
    private static final Calendar cal1 = Calendar.getInstance();
    private static final Calendar cal2 = Calendar.getInstance();

    private Review review = null;

    private PlaylistComments comments = null;
    private PlaylistFolder loadingFolder = null;
    /**
     * Set when the comment data has changed but the list has not been refreshed yet; updateView
     * clears it once no load is running.
     */
    private boolean dataChanged = false;

    /**
     * Read by updateView: scrollToLastMessage asks for a jump to the final row, and when
     * lastMessageVisible is set from outside, newly arrived content also scrolls down.
     */
    public boolean scrollToLastMessage = false;
    public boolean lastMessageVisible = false;

    private boolean isOnline = false;
    /**
     * Non-null while an existing comment is being edited; the send button then updates that
     * comment instead of posting a new one.
     */
    private ReviewComment editingComment = null;
    /**
     * The comment under the long-pressed row, captured when the context menu opens and cleared as
     * soon as a menu item is chosen.
     */
    private ReviewComment selectedComment = null;

    /**
     * Item ids for the context menu, matched in onContextItemSelected.
     */
    final int ACTION_MENU_EDIT = 1;
    final int ACTION_MENU_DELETE = 2;

    private final ReviewerViewFragment fragment;
    private final FragmentActivity activity;
    private final ZalreZa zalreza;
    private final Delegate delegate;

    private Hudster hud;
    private ListView listView;
    private ReviewCommentAdapter commentAdapter;
    private LinearLayout inputBar;
    private EditText editText;
    private Button sendBtn;

    float textFontSize, iconFontSize, whenFontSize, fromFontSize;
    int iconColor, whenColor, textColor, fromColor, bkgndColor, lineColor;
    int gapSize;
    Typeface textFont;

    public ReviewerView(ReviewerViewFragment fragment, ZalreZa zalreza, Delegate delegate)
    {
        super(fragment.getActivity());
        this.fragment = fragment;
        this.activity = fragment.getActivity();
        this.zalreza = zalreza;
        this.delegate = delegate;

        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        hud = new Hudster(activity);

        textFont = zalreza.helveticaTypeface;

        // Padding for the comment list, converted from dp to pixels.
        int hgap = Gfx.dp(15);
        int vgap = Gfx.dp(5);

        // list of comments (upper part)
        listView = new ListView(activity);
        // Weight 1 lets the list take all the height the input bar below it leaves free.
        listView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT,
                1));

        // This view is passed twice: as the owner handed to each CommentView and as the delegate
        // that formats rows.
        commentAdapter = new ReviewCommentAdapter(activity, this.zalreza, this, this);
        listView.setAdapter(commentAdapter);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        // A fully transparent selector, so tapping a row shows no highlight.
        listView.setSelector(new ColorDrawable(0x00000000));
        listView.setPadding(hgap,vgap,hgap,vgap);
        // In normal transcript mode the list scrolls to new rows only when it is already showing
        // its bottom.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);

        // Registers the list with the fragment so that a long press on a row can raise a context
        // menu.
        fragment.registerForContextMenu(listView);

        // input bar
        inputBar = new LinearLayout(activity);
        inputBar.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        inputBar.setOrientation(HORIZONTAL);
        inputBar.setPadding(5,5,5,5);
        inputBar.setBackgroundColor(zalreza.getColor(R.color.input_bar_bkgnd));

        // text entry box
        editText = new EditText(activity);
        editText.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        editText.setBackgroundColor(zalreza.getColor(R.color.text_input_bkgnd));

        editText.setTypeface(textFont);
        editText.setTextColor(Color.BLACK);
        editText.setSingleLine(false);
        editText.setMaxLines(4);
        editText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Whitespace-only text counts as empty, so the send button stays hidden.
                String text = s.toString().trim();
                sendBtn.setVisibility(text.length() > 0 ? VISIBLE : GONE);
            }
        });

        sendBtn = new Button(activity);
        sendBtn.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT,
                7));
        sendBtn.setText(R.string.send);
        sendBtn.setBackgroundColor(zalreza.getColor(R.color.button_bkgnd));
        sendBtn.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (ReviewerView.this.delegate != null)
                {
                    // The text is sent untrimmed, and the busy hud stays up until msgWasSent hides
                    // it.
                    String text = editText.getText().toString();
                    if (!text.isEmpty())
                    {
                        hud.busyMsg("sending...");
                        // editingComment decides whether to post a new comment or rewrite the one
                        // chosen through the Edit menu item.
                        if (editingComment == null)
                        {
                            ReviewerView.this.delegate.reviewSendNewMessage(text);
                        }
                        else
                        {
                            ReviewerView.this.delegate.reviewUpdateMessage(editingComment, text);
                        }
                    }
                }
            }
        });
        // Hidden until the text watcher sees non-blank input.
        sendBtn.setVisibility(View.GONE);

        // add subviews
        inputBar.addView(editText);
        inputBar.addView(sendBtn);
        addView(listView);
        addView(inputBar);

        // sizes & colors
        if (zalreza.isPad)
        {
            textFontSize = 24f;
            iconFontSize = 30f;
        }
        else
        {
            textFontSize = 14f;
            iconFontSize = 15f;
        }
        whenFontSize = textFontSize - 5;
        fromFontSize = textFontSize;

        iconColor = zalreza.getColor(R.color.review_icon);
        whenColor = zalreza.getColor(R.color.review_when);
        textColor = zalreza.getColor(R.color.review_text);
        fromColor = zalreza.getColor(R.color.review_from);
        bkgndColor = zalreza.getColor(R.color.review_bkgnd);
        lineColor = zalreza.getColor(R.color.review_line);
        gapSize = Gfx.dp(8);
    }

    @Override
    public void updateReviewCommentView(CommentView v, ReviewComment c)
    {
        boolean today;

        // A comment with no timestamp gets an empty time label.
        if (c.timeStamp == null)
        {
            today = false;
        }
        else
        {
            cal1.setTime(new Date());
            cal2.setTime(c.timeStamp);
            // Same day means same year and same day of year, so a comment from 23:59 yesterday is
            // shown in the long format.
            today = ((cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)) &&
                    (cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)));
        }

        // The time zone is reapplied on every call, so the shared formatters follow a zone change
        // made after start-up.
        TimeZone tz = TimeZone.getDefault();
        longTime.setTimeZone(tz);
        shortTime.setTimeZone(tz);

        String timeStr = (c.timeStamp != null)
            ? (today
                ? shortTime.format(c.timeStamp)
                : longTime.format(c.timeStamp))
            : "";

        v.fromLabel.setText(c.username);
        v.whenLabel.setText(timeStr);
        v.text.setText(c.text);
    }

    /**
     * Adds Edit and Delete entries only for the permissions the comment carries; the comment is
     * remembered even when neither entry is added.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        selectedComment = null;
        if (v instanceof ListView)
        {
            // The cast to AdapterContextMenuInfo holds because the menu was raised by a long press
            // on the list.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
            ReviewComment c = commentAdapter.getReviewComment(info.position);
            if (c != null)
            {
                if (c.canEdit)
                {
                    menu.add(Menu.NONE, ACTION_MENU_EDIT, Menu.NONE, "Edit");
                }
                if (c.canDelete)
                {
                    menu.add(Menu.NONE, ACTION_MENU_DELETE, Menu.NONE, "Delete");
                }
                selectedComment = c;
            }
        }
    }

    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;

        int action = item.getItemId();
        // selectedComment is cleared before handling so a stale selection cannot carry over to a
        // later menu.
        ReviewComment comment = selectedComment;
        selectedComment = null;
        if (comment != null && delegate != null)
        {
            switch (action)
            {
            // Edit only loads the text into the input box and sets editingComment; nothing is sent
            // until the user presses send.
            case ACTION_MENU_EDIT:
                editText.setText(comment.text);
                editingComment = comment;
                editText.requestFocus();
                break;
            case ACTION_MENU_DELETE:
                delegate.reviewDeleteMessage(comment);
                break;
            }
            // Any item counts as handled once a comment was selected and a delegate exists, even
            // an item with an unknown id.
            handled = true;
        }

        return handled;
    }

    public void onDestroy()
    {
        // Detaching the review cancels its load and stops its event listening.
        setReview(null);
    }

    public void updateView()
    {
        // There are three cases: the folder needs loading, so a load starts; a load is still
        // running, so nothing happens; otherwise any pending refresh and scroll requests are
        // applied and cleared.
        if (comments != null && comments.needsToLoad())
        {
            loadFolder(comments);
        }
        else if (loadingFolder != null && loadingFolder.isLoading)
        {
            // still loading; cannot do anything
        }
        else
        {
            if (dataChanged)
            {
                commentAdapter.notifyDataSetChanged();
                dataChanged = false;
            }

            if (scrollToLastMessage)
            {
                scrollToTheEnd();
                scrollToLastMessage = false;
            }
        }
    }

    void scrollToTheEnd()
    {
        // The index of the last row; with no comments it is -1 and no selection is made.
        int cnt = commentAdapter.getCount() - 1;
        if (cnt >= 0)
            listView.setSelection(cnt);
    }

    public void setReview(Review review)
    {
        // Setting the same review again, including null twice in a row, does nothing.
        if (this.review == review)
            return;

        // A new review always refreshes the list and scrolls to its last message once it has
        // loaded.
        dataChanged = true;
        scrollToLastMessage = true;

        // Tears down the old review's folder before replacing it: cancels its load, stops its
        // events, unhooks this view, empties the adapter and drops any unfinished edit.
        if (this.review != null)
        {
            this.comments.cancelLoad();
            this.comments.setListenForEvents(false);
            this.comments.removeEventDelegate(this);
            this.comments = null;
            commentAdapter.setComments(null);
            this.review = null;
            editingComment = null;
        }

        this.review = review;

        if (this.review != null)
        {
            // The new folder is not loaded here; the next updateView sees needsToLoad and starts
            // the load.
            this.comments = new PlaylistComments(this.review);
            this.comments.addEventDelegate(this);
            commentAdapter.setComments(this.comments);
        }
    }

    public void cancel()
    {
        cancelLoad();
        hud.hide();
    }

    public void forceRefresh()
    {
        // Reloads even if the folder has already loaded; with no folder it only cancels the
        // current load.
        loadFolder(comments);
    }

    private void loadFolder(final PlaylistFolder folder)
    {
        // A folder this view is already loading is left alone, so repeated updateView calls do not
        // restart it.
        if (folder != null && folder == loadingFolder && folder.isLoading)
            return;

        // Any other tracked load is cancelled first, and a load the new folder already has running
        // is cancelled before this view takes it over.
        cancelLoad();

        if (folder != null)
        {
            if (folder.isLoading)
                folder.cancelLoad();

            loadingFolder = folder;
            // Results come back through playlistFolderLoaded or playlistFolderLoadFailed.
            loadingFolder.loadDelegate = this;
            loadingFolder.setListenForEvents(true);
            hud.busyMsg("loading...");
            loadingFolder.loadFolderWithSession(zalreza.session);
        }
    }

    private void cancelLoad()
    {
        if (loadingFolder != null)
        {
            loadingFolder.cancelLoad();
            loadingFolder.loadDelegate = null;
            loadingFolder.setListenForEvents(false);
            loadingFolder = null;
        }
    }

    protected void log(String format, Object... args)
    {
        Log.v("ReviewerView", (String.format(Locale.US, format, args)));
    }

    @Override
    public void playlistFolderLoaded(PlaylistFolder folder)
    {
        // A callback from a folder this view no longer tracks only unhooks the delegate.
        folder.loadDelegate = null;
        if (loadingFolder == folder)
        {
            loadingFolder = null;
            hud.hide();
            dataChanged = true;
            // loadingFolder was cleared just before, so updateView takes the refresh branch rather
            // than the still-loading one.
            updateView();
            delegate.reviewDidLoad(this);
        }
    }

    @Override
    public void playlistFolderLoadFailed(PlaylistFolder folder, int errorCode, String errorDesc)
    {
        // On failure the tracked load is cleared without checking which folder failed.
        loadingFolder = null;
        folder.loadDelegate = null;
        hud.hide();

        delegate.reviewFailedToLoad(this);
    }

    @Override
    public void playlistNodeEvent(PlaylistNode node, PlaylistNode.Event event)
    {
        // Only events from the current review's comment folder are handled.
        if (node != comments)
            return;

        switch (event)
        {
        case CONTENT_CHANGED:
            dataChanged = true;
            commentAdapter.notifyDataSetChanged();
            // New content scrolls down only if a scroll was already pending or the last message is
            // visible, so a user reading older messages is not pulled away.
            scrollToLastMessage = scrollToLastMessage || lastMessageVisible;
            updateView();
            break;
        }
    }

    /**
     * Called after the delegate finishes a send or an update; success clears the input and the
     * edit state and hides the keyboard, while failure keeps the text so it can be sent again.
     */
    public void msgWasSent(boolean wasSent)
    {
        hud.hide();

        if (wasSent)
        {
            editText.setText("");
            editingComment = null;

            // hide keyboard
            InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (imm != null)
            {
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        }
        else
        {
            AlertBox.show(activity, "Error!", "There was a problem sending this comment.");
        }
    }

    public void setOnLine(boolean onLine)
    {
        isOnline = onLine;
        // Offline mode hides the input bar and dims the list to 20% opacity.
        inputBar.setVisibility(onLine ? VISIBLE : GONE);
        listView.setAlpha(onLine ? 1.0f : 0.2f);
    }

    public boolean reviewLoaded()
    {
        // True only once a comment folder exists and reports no pending load.
        return comments != null && !comments.needsToLoad();
    }
}

/*
 * Shows a game's plays as a filterable table and drives clip playback through the inherited video
 * controller. Play and telestration data come from one of two routes: the downloader's local copy,
 * handed through an AsyncTask, or two chained remote requests (clips first, then telestrations).
 * Both routes meet in resetPlaysFromData, which parses the data and rebuilds columns, rows and
 * PlayItems through refreshTable and createTable. Column filters narrow allPlays into currentRows,
 * and populateRows renumbers those rows and restarts playback at row 0 when the set changes. The
 * navigation methods share selectedRowIndex and currentAngle, and intercut mode steps through a
 * row's angles before moving to the next row.
 */
package com.zalreza.android.app.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import com.zalreza.android.R;
import com.zalreza.android.activities.HomeScreenActivity;
import com.zalreza.android.app.components.Column;
import com.zalreza.android.app.components.MenuSpinnerAdapter;
import com.zalreza.android.app.components.PlayItem;
import com.zalreza.android.app.components.Row;
import com.zalreza.android.app.components.TagCell;
import com.zalreza.android.app.components.TagIndex;
import com.zalreza.android.core.ZalreZa;
import com.zalreza.android.core.models.Angle;
import com.zalreza.android.core.models.GameTelestrations;
import com.zalreza.android.core.models.PlaylistGame;
import com.zalreza.android.core.models.PlaylistPlay;
import com.zalreza.android.core.models.PlaylistPlays;
import com.zalreza.android.core.models.Tag;
import com.zalreza.android.core.models.TagAttribute;
import com.zalreza.android.core.models.TagAttributeGroup;
import com.zalreza.android.core.models.TagAttributeGroups;
import com.zalreza.android.core.models.TagAttributes;
import com.zalreza.android.core.models.TagFilter;
import com.zalreza.android.core.models.VideoAngle;
import com.zalreza.android.core.services.rfs.RFSPlaylistClips;
import com.zalreza.android.core.services.rfs.RFSTelestrations;
import com.zalreza.android.core.ui.components.AlertBox;
import com.zalreza.android.core.util.IndexCounter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;

public class PlaysViewFragment extends VideoViewFragment
        implements PlaysFilterViewFragment.Delegate,
        RFSTelestrations.Delegate,
        RFSPlaylistClips.Delegate {

    /**
     * Remote clients for clip and telestration data; the clip request's completion triggers the
     * telestration request, and both are stopped in onStop and kill.
     */
    private final RFSPlaylistClips rfsPlaylistClips;
    private final RFSTelestrations rfsTelestrations;

    /**
     * Tag attributes that actually occur in the loaded plays, sorted; one filter Column is built
     * per entry, and an empty list hides the filter menu.
     */
    private ArrayList<TagAttribute> allTagAttributes;

    /**
     * Every loaded play in data order; activeRows returns this same list object when no column
     * filter is active.
     */
    private final ArrayList<PlayItem> allPlays;
    /**
     * Either the sport's configured video angles or a single synthetic angle named "videos" with
     * uid 0; its size is captured once as anglesCount.
     */
    private final ArrayList<Angle> angles;

    private final ArrayList<Row> tagRows;
    private final ArrayList<Column> tagCols;

    /**
     * Rows passing the current filters, in display order; PlayItem.index.index is renumbered from
     * 0 whenever this list is replaced.
     */
    private ArrayList<PlayItem> currentRows;
    private final int anglesCount;

    /**
     * Index into angles shared by all navigation methods; a non-looping walk past either end parks
     * it at anglesCount, which playVideoAngle treats as no angle.
     */
    private int currentAngle;
    /**
     * Number of angle indexes at which at least one play has a clip; intercut is only offered when
     * this exceeds 1.
     */
    private int numActiveAngles;

    /**
     * Index into currentRows of the playing row, or -1 when no row is selected.
     */
    private int selectedRowIndex;
    private boolean intercut;

    /**
     * Above zero only while skipNext or skipPrevious runs, so the intercut branches that walk
     * angles within a row are bypassed and the skip changes row.
     */
    private int intercutLatch;

    /**
     * True when the data came from the downloader; connectivityChanged then refuses telestration
     * edits.
     */
    private boolean downloadedGame;
    /**
     * Guards refreshPlays against starting a second load; cleared when a load finishes or fails,
     * and when the fragment stops.
     */
    private boolean refreshing;

    /**
     * Attribute set used to parse plays and resolve tag keys; getUsedTagAttributes replaces it
     * with the current tag group's attributes.
     */
    private TagAttributes tagAttributes;

    /**
     * Null unless the game is NORMAL and the session has a default group; the spinner exists only
     * when this is set.
     */
    private TagAttributeGroups tagGroups;
    private TagAttributeGroup currentTagGroup;

    /**
     * Pending local-data task, guarded by refreshLock so only the latest task applies its result.
     */
    private AsyncTask<JSONArray, Void, Void> refreshTask;
    private final Object refreshLock;

    private MenuSpinnerAdapter<String> tagGroupSpinnerAdapter;
    private Spinner tagGroupSpinner;

    public PlaysViewFragment(ZalreZa zalreza, HomeScreenActivity host, PlaylistGame game) {
        super(zalreza, host, game, "PlaysView");

        rfsPlaylistClips = new RFSPlaylistClips(null);
        rfsTelestrations = new RFSTelestrations(null);

        allTagAttributes = new ArrayList<>();
        allPlays = new ArrayList<>();
        tagRows = new ArrayList<>();
        tagCols = new ArrayList<>();

        currentRows = new ArrayList<>();
        tagGroups = null;
        currentTagGroup = null;

        refreshTask = null;
        refreshLock = new Object();

        tagGroupSpinnerAdapter = null;
        tagGroupSpinner = null;

        // Highlights and reviews use their own attribute sets and never get tag groups; any other
        // type uses the session's main attributes and groups.
        switch (game.gameType) {
            case HIGHLIGHT:
                tagAttributes = zalreza.session.tagAttributesForHighlights;
                break;
            case REVIEW:
                tagAttributes = zalreza.session.tagAttributesForReviews;
                break;
            case NORMAL:
            default:
                tagAttributes = zalreza.session.tagAttributes;
                tagGroups = zalreza.session.tagAttributeGroups;
                break;
        }

        // Without a default group the groups are dropped entirely, so no spinner is created.
        if (tagGroups != null) {
            currentTagGroup = tagGroups.defaultGroup();
            if (currentTagGroup == null) {
                tagGroups = null;
            }
        }

        // When sport angles are not used, every play is treated as having one angle at index 0.
        if (game.useSportAngles()) {
            angles = zalreza.session.sport.videoAngles;
        } else {
            Angle a = new Angle();
            a.name = "videos";
            a.uid = 0;
            a.displayOrder = 1;
            angles = new ArrayList<>();
            angles.add(a);
        }

        anglesCount = angles.size();
        // Starting at -1 means no row is selected, so the first selectRow(0) always takes effect.
        selectedRowIndex = -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Intercut mode and its latch are reset each time the view is created.
        intercut = false;
        intercutLatch = 0;

        if (tagGroups != null) { /* tag groups configured for the session */
            tagGroupSpinnerAdapter = new MenuSpinnerAdapter<>(activity, R.layout.menu_spinner_item);
            tagGroupSpinnerAdapter.setDropDownViewResource(R.layout.menu_spinner_dropdown);
            tagGroupSpinner = (Spinner) inflater.inflate(R.layout.spinner,container, false);
            tagGroupSpinner.setAdapter(tagGroupSpinnerAdapter);
            // The spinner position maps straight to the group at that index, so the adapter order
            // must match groups.groups.
            tagGroupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    selectTagGroupForPosition(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            updateTagGroupSpinner(tagGroups, currentTagGroup);
        }

        return view;
    }

    private void selectTagGroupForPosition(int position) {
        if (tagGroups != null) {
            TagAttributeGroup group = tagGroups.groupAtIndex(position);
            // Compared by reference: re-selecting the same group, as happens when
            // updateTagGroupSpinner calls setSelection, does not rebuild the table.
            if (currentTagGroup != group) {
                currentTagGroup = group;
                refreshTable();
                updateNavBar();
            }
        }

    }

    /**
     * Refills the spinner from groups and attaches it to the activity toolbar, or detaches it when
     * either argument is null; onStop passes nulls so the spinner leaves the shared toolbar while
     * this fragment is stopped.
     */
    void updateTagGroupSpinner(TagAttributeGroups groups, TagAttributeGroup group) {
        if (tagGroupSpinner == null) {
            return;
        }

        Toolbar toolbar = activity.getToolBar();

        MenuSpinnerAdapter<String> adapter = (MenuSpinnerAdapter<String>)tagGroupSpinner.getAdapter();
        // The adapter is cleared first, so repeated calls never duplicate entries.
        adapter.clear();

        if (groups != null && group != null) { /* populate the groups and select as appropriate */
            int selected = 0, i = 0;
            for (TagAttributeGroup g : groups.groups) {
                adapter.add(g.name);
                // Matched by identity; if the group is not in the list, the first entry (index 0)
                // is selected.
                if (g == group) {
                    selected = i;
                }
                i++;
            }
            tagGroupSpinner.setSelection(selected);
            // The parent check keeps the spinner from being added twice across repeated onStart
            // calls.
            if (tagGroupSpinner.getParent() == null) {
                toolbar.addView(tagGroupSpinner);
            }
        } else { /* no selectable tag groups */
            if (tagGroupSpinner.getParent() != null) {
                toolbar.removeView(tagGroupSpinner);
            }
        }
    }

    @Override
    public void onStart() {

        // With no data yet a load starts; otherwise, when coming back from the filter pane, the
        // new filters are applied and playback restarts at the first remaining row.
        if (playlistPlays == null && game != null) {
            refreshPlays();
        } else if (goingToFilters) /* returning from the filters pane */ {
            applyFilters();
            playNextVideoAtIndex(0, true);
        }

        updateTagGroupSpinner(tagGroups, currentTagGroup);

        super.onStart();
    }

    @Override
    public void onStop() {
        // Clearing refreshing lets the next onStart reload when a stopped request never completed,
        // since playlistPlays is still null then.
        rfsPlaylistClips.stop();
        rfsTelestrations.stop();
        refreshing = false;

        updateTagGroupSpinner(null, null);

        super.onStop();
    }

    private PlayItem activeItemAtIndex(int index) {
        // Out-of-range indexes, including -1, yield null rather than throwing.
        return index < currentRows.size() && index >= 0 ? currentRows.get(index) : null;
    }

    /**
     * Steps selectedRowIndex by direction with wraparound, returning -1 for an empty list. Java's
     * % keeps the sign, hence the correction: with 5 rows, going -1 from 0 gives -1 % 5 = -1, then
     * 4; going +1 from 4 gives 0; going +1 from -1 gives 0.
     */
    private int nextIndex(int direction) {
        int count = currentRows.size();

        if (count == 0) {
            return -1;
        } else {
            int i = (selectedRowIndex + direction) % count;
            return i >= 0 ? i : (i + count);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_intercut) {
            toggleIntercutMode();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void updateNavBar() {

        if (intercutMenu != null) {
            // Intercut needs more than one configured angle and more than one angle actually
            // present in the plays.
            intercutMenu.setVisible(anglesCount > 1 && numActiveAngles > 1);
            setMenuItemActionColor(intercutMenu, zalreza.getColor(intercut ? R.color.action_red : R.color.action_bar_text));
        }

        if (filterMenu != null) {
            if (!game.dataAccess
                    || allTagAttributes.size() == 0
                    || game.beingLogged()) {
                filterMenu.setVisible(false);
            } else {
                // The count shows only when filtering changed the list size: 12 of 40 plays gives
                // "Filter(12)", while 40 of 40, or 0 rows left, shows plain "Filter".
                int count = currentRows.size() == allPlays.size() ? 0 : currentRows.size();
                filterMenu.setTitle(count == 0 ? "Filter" : String.format(Locale.US, "Filter(%d)", count));
                filterMenu.setVisible(true);
            }
        }

        if (statsMenu != null) {
            statsMenu.setVisible(zalreza.session.hasStats() && game.hasStats() && game.dataAccess);
        }

        super.updateNavBar();
    }

    @Override
    protected void toggleIntercutMode() {
        intercut = !intercut;
        updateNavBar();
    }

    @Override
    protected void gotoFilters() {
        // Rows and column states are brought up to date before the filter pane receives the same
        // tagCols list; the field is released once the base class has taken the fragment.
        populateRows();
        filterFragment = new PlaysFilterViewFragment(zalreza, activity, game, tagCols, this);
        super.gotoFilters();
        filterFragment = null;
    }

    /**
     * Returns a new list of the rows whose play matches f; the input list is not modified.
     */
    private ArrayList<PlayItem> selectRows(ArrayList<PlayItem> rows, TagFilter f) {

        ArrayList <PlayItem> selected = new ArrayList<>();

        for (PlayItem r : rows) {
            if (f.matches(r.play)) {
                selected.add(r);
            }
        }

        return selected;
    }

    private ArrayList<PlayItem> activeRows() /* all rows that pass the filter */ {

        // Starts from allPlays itself, so with no active filter the same list object comes back;
        // each active column filter then narrows the previous result, stopping early once nothing
        // is left.
        ArrayList<PlayItem> selected = allPlays;

        for (Column c : tagCols) {

            if (selected.size() == 0) {
                break;
            }

            if (c.filter.isActive()) {
                selected = selectRows(selected, c.filter);
            }
        }

        return selected;
    }

    private void clearTable() {

        // Rows are cleared first so playback stops and the playing flags are removed while the old
        // PlayItems are still reachable.
        clearRows();

        for (Column c : tagCols) {
            c.cells.clear();
        }

        tagCols.clear();

        for (Row r : tagRows) {
            r.cells.clear();
        }

        tagRows.clear();
        allPlays.clear();
    }

    /**
     * selectRow(-1) must run before currentRows is replaced, because it clears the playing flags
     * through the old list.
     */
    private void clearRows() {
        videoController.stop();
        selectRow(-1);
        currentRows = new ArrayList<>();
    }

    private void updateRowStates() {

        for (PlayItem p : allPlays) {
            // A play is ghosted only when offline and none of its angles has a local clip; while
            // online no row is ghosted.
            boolean ghost = !zalreza.session.online && !hasLocalVideo(p.videoAngles);
            p.row.ghosted = ghost;
            p.index.ghosted = ghost;
        }

        for (Column c : tagCols) {
            c.updateColumnState();
        }
    }

    /**
     * Rebuilds columns, rows and PlayItems from playlistPlays, leaving everything empty when there
     * is no data. Columns come from allTagAttributes only when the game allows tags, and each play
     * gets one TagCell per column, shared between its Row and that Column.
     */
    private void createTable() {

        clearTable();

        if (playlistPlays == null) {
            return;
        }

        if (game.canUseTags()) {
            int i = 0;
            for (TagAttribute ta : allTagAttributes) {
                Column c = new Column();
                c.index = i++;
                c.ta = ta;
                c.filter = TagFilter.tagFilterWithAttribute(ta);
                tagCols.add(c);
            }
        }

        // Counts, per angle index, how many plays have a clip at that angle; the counter then sets
        // the starting currentAngle and numActiveAngles.
        IndexCounter counter = new IndexCounter(angles);
        int row = 0;

        for (PlaylistPlay p : playlistPlays.array) {

            Row r = new Row();
            r.index = row;
            tagRows.add(r);

            int col = 0;

            for (Column c : tagCols) {
                Tag tag = p.tagForKey(c.ta.key);

                TagCell cell = new TagCell();
                cell.colIndex = col++;
                cell.rowIndex = r.index;

                cell.cellTag = tag;
                cell.column = c;

                c.addCell(cell);
                r.cells.add(cell);
            }

            TagIndex index = new TagIndex();
            index.index = row;

            PlayItem item = new PlayItem();
            item.setPlay(p, angles);
            item.index = index;
            item.row = r;

            allPlays.add(item);

            for (int i = 0; i < anglesCount; i++) {
                VideoAngle a = item.videoAngleAtIndex(i);
                if (a != null) {
                    counter.incrementIndex(i);
                }
            }

            row++;
        }

        currentAngle = counter.highestIndex();
        numActiveAngles = counter.numIndexesWithCountGreaterThan(0);

        populateRows();
        updateRowStates();
        updateNavBar();
    }

    private void populateRows() {
        ArrayList<PlayItem> rows = activeRows();

        // ArrayList.equals compares elements in order, so the table is reset and playback
        // restarted only when the filtered set changed; the same PlayItems in the same order, as
        // in refreshTable's second call, only refresh column state and the clip count.
        if (!rows.equals(currentRows)) {
            clearRows();
            currentRows = rows;

            int i = 0;
            for (PlayItem play : currentRows) {
                play.index.index = i++;
            }

            selectRow(0);
            // Playback starts only when the fragment is visible; otherwise row 0 is just selected.
            if (visible) {
                playNextVideoAtIndex(0, true);
            }
        }

        for (Column c : tagCols) {
            c.updateColumnState();
        }

        videoController.setClipCount(currentRows.size());
    }

    private void clearPlays() {
        playlistPlays = null;
        clearTable();
    }

    /**
     * Both load routes end here: telestrations are parsed first because PlaylistPlays takes them,
     * and the game's dataAccess flag, which controls the filter and stats menus, comes from the
     * parsed plays.
     */
    private void resetPlaysFromData(JSONArray pdata, JSONArray tdata) {

        GameTelestrations telestrations = GameTelestrations.loadFromData(tdata);
        playlistPlays = PlaylistPlays.playsFromData(pdata, tagAttributes, telestrations);
        game.dataAccess = playlistPlays.dataAccess;

        refreshTable();
    }

    private ArrayList<TagAttribute> getUsedTagAttributes() {
        // This assignment persists: once a group is current, tagAttributes holds that group's
        // attributes, and later parsing in resetPlaysFromData uses them as well.
        tagAttributes = currentTagGroup != null ? currentTagGroup.attributes : tagAttributes;
        ArrayList<TagAttribute> list = new ArrayList<>();
        if (playlistPlays != null) {
            // Only keys that occur in the plays and are known to the attribute set produce
            // columns; unknown keys are skipped.
            for (String key : playlistPlays.tagKeys.keySet()) {
                TagAttribute a = tagAttributes.tagAttributeForKey(key);
                if (a != null) {
                    list.add(a);
                }
            }
        }
        return list;
    }

    private void refreshTable() {
        allTagAttributes = getUsedTagAttributes();
        // Sorting fixes the left-to-right column order and the Column.index values assigned in
        // createTable.
        Collections.sort(allTagAttributes);
        createTable();
        populateRows();
    }

    private void refreshPlays() {

        // A load already in progress is left to finish rather than restarted.
        if (game == null || refreshing) {
            return;
        }

        clearPlays();
        final JSONArray pdata = zalreza.session.dloader.getPlaylistData(game.uid);
        final JSONArray tdata = zalreza.session.dloader.getTelestrationsData(game.uid);

        // No local copy means a remote load: clips are requested now, and telestrations once clips
        // arrive.
        if (pdata == null) { /* get data from rfs if not downloaded */
            refreshing = true;
            downloadedGame = false;
            hud.busyMsg("loading...");
            rfsPlaylistClips.request(zalreza.session, game.uid, this);
        } else {
            hud.busyMsg("loading...");
            hud.force();

            // Any earlier local task is cancelled and replaced; its onPostExecute then finds
            // refreshTask changed and does nothing.
            synchronized (refreshLock) {

                if (refreshTask != null) {
                    refreshTask.cancel(true);
                    refreshTask = null;
                }

                refreshing = true;
                downloadedGame = true;

                refreshTask = new AsyncTask<JSONArray, Void, Void>() {

                    private JSONArray pdata, tdata;

                    @Override
                    protected Void doInBackground(JSONArray... params) {
                        pdata = params[0];
                        tdata = params[1];
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void v) {

                        synchronized (refreshLock) {
                            // Only the current task applies its result; a cancelled or superseded
                            // task skips all of this.
                            if (refreshTask == this) {
                                resetPlaysFromData(pdata, tdata);
                                populateRows();
                                hud.hide();
                                updateNavBar();
                                refreshing = false;
                                refreshTask = null;
                            }
                        }

                    }
                };

                refreshTask.execute(pdata, tdata);
            }
        }

        // Sets ghosting and telestration edit rights from downloadedGame and the current
        // connection state as soon as either route has started.
        connectivityChanged(zalreza.session.online);
    }


    /**
     * Holds the clip data between the clips response and the telestrations response; cleared once
     * both are combined.
     */
    private JSONArray playclipsData;

    @Override
    public void rfsPlaylistClipsComplete(JSONArray data, String warning) {
        playclipsData = data;
        // The telestration request is told whether the signed-in user owns the game.
        rfsTelestrations.request(zalreza.session, game.uid, game.ownerUserId == zalreza.session.user.uid, this);
    }

    @Override
    public void rfsPlaylistClipsFailed(int code, String msg) {
        hud.hide();
        refreshing = false;
        // A failure with no message just clears the busy state without an alert.
        if (msg != null) {
            AlertBox.show(activity, "Access Failed", msg);
        }
    }

    @Override
    public void rfsTelestrationsComplete(JSONArray data, String warning) {

        refreshing = false;
        // playclipsData was set by rfsPlaylistClipsComplete, which is what issued this request.
        resetPlaysFromData(playclipsData, data);

        playclipsData = null;

        populateRows();
        hud.hide();
        updateNavBar();
    }

    @Override
    public void rfsTelestrationsFailed(int code, String msg) {
        hud.hide();
        refreshing = false;
        if (msg != null) {
            AlertBox.show(activity, "Access Failed", msg);
        }
    }

    @Override
    protected void kill() {

        // Cancelling under the lock keeps a finishing task from applying its data after the
        // fragment is torn down.
        synchronized (refreshLock) {
            if (refreshTask != null) {
                refreshTask.cancel(true);
                refreshTask = null;
                refreshing = false;
            }
        }

        rfsPlaylistClips.stop();
        rfsTelestrations.stop();
        clearTable();
        super.kill();
    }

    private void selectRow(int index) {
        // Selecting the current row again does nothing, so its playing flags are left alone.
        if (index == selectedRowIndex) {
            return;
        }

        // An index with no row, such as 7 with 5 rows, becomes -1: nothing is marked playing and
        // the previous row is only cleared.
        int i = index;
        PlayItem p = activeItemAtIndex(i);

        if (p != null) {
            p.row.playing = true;
            p.index.playing = true;
        } else {
            i = -1;
        }

        if (selectedRowIndex >= 0) {
            p = activeItemAtIndex(selectedRowIndex);
            if (p != null) {
                p.row.playing = false;
                p.index.playing = false;
            }
        }

        selectedRowIndex = i;
    }

    private boolean hasLocalVideo(ArrayList<VideoAngle> angles) {
        for (VideoAngle a : angles) {
            if (getBestLocalClip(a) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Advances currentAngle to the next angle at which the row has a clip. When looping it wraps
     * to 0; otherwise passing the last angle parks currentAngle at anglesCount and returns null.
     * Example with 3 angles, currentAngle 1, no clip at 2, not looping: 2 is empty, 3 hits the
     * end, so the result is null with currentAngle 3.
     */
    private VideoAngle nextVideoAngleAtIndex(int index) {

        // At most one full turn, so a row with no clip at any angle ends the walk while looping.
        for (int n = 0; n < anglesCount; n++) {
            currentAngle = currentAngle + 1;

            if (currentAngle >= anglesCount) {
                if (looping) {
                    currentAngle = 0;
                } else {
                    currentAngle = anglesCount;
                    return null;
                }
            }

            PlayItem p = activeItemAtIndex(index);
            VideoAngle a = p != null ? p.videoAngleAtIndex(currentAngle) : null;

            if (a != null) {
                return a;
            }
        }
        return null;
    }

    /**
     * Mirror of nextVideoAngleAtIndex stepping backwards; when not looping, going below 0 also
     * parks currentAngle at anglesCount, not at -1.
     */
    private VideoAngle prevVideoAngleAtIndex(int index) {

        for (int n = 0; n < anglesCount; n++) {

            currentAngle = currentAngle - 1;

            if (currentAngle < 0) {
                if (looping) {
                    currentAngle = anglesCount - 1;
                } else {
                    currentAngle = anglesCount;
                    return null;
                }
            }

            PlayItem p = activeItemAtIndex(index);
            VideoAngle a = p != null ? p.videoAngleAtIndex(currentAngle) : null;

            if (a != null) {
                return a;
            }
        }
        return null;
    }

    /**
     * In intercut mode, outside a skip, first tries the next angle of the current row. Otherwise
     * moves forward row by row looking for a row with a usable first angle, giving the starting
     * row one last try when the walk wraps back to it. With 3 rows starting at 1, rows 2, 0 and
     * then 1 are tried before the search gives up with null.
     */
    private VideoAngle nextVideoAngle(boolean use_sport_angles) {

        VideoAngle angle = intercut && intercutLatch == 0
                ? nextVideoAngleAtIndex(selectedRowIndex) : null;

        if (angle == null) {
            int ostart = selectedRowIndex;
            selectedRowIndex = nextIndex(1);

            while (angle == null) {
                if (selectedRowIndex == ostart || selectedRowIndex == -1) {
                    break;
                }
                angle = firstVideoAngleAtIndex(selectedRowIndex, use_sport_angles);

                if (angle == null) {
                    selectedRowIndex = nextIndex(1);
                    if (selectedRowIndex == ostart) {
                        angle = firstVideoAngleAtIndex(selectedRowIndex, use_sport_angles);
                    }
                }
            }
        }

        return angle;
    }

    /**
     * Same search as nextVideoAngle moving backwards, but it never falls back to the play's first
     * angle when the current angle is missing.
     */
    private VideoAngle prevVideoAngle() {

        VideoAngle angle = intercut && intercutLatch == 0
                ? prevVideoAngleAtIndex(selectedRowIndex) : null;

        if (angle == null) {
            int ostart = selectedRowIndex;
            selectedRowIndex = nextIndex(-1);

            while (angle == null) {

                if (selectedRowIndex == ostart || selectedRowIndex == -1) {
                    break;
                }

                angle = firstVideoAngleAtIndex(selectedRowIndex, false);

                if (angle == null) {
                    selectedRowIndex = nextIndex(-1);
                    if (selectedRowIndex == ostart) {
                        angle = firstVideoAngleAtIndex(selectedRowIndex, false);
                    }
                }
            }
        }

        return angle;
    }

    /**
     * Picks the clip a row starts with. In intercut mode, outside a skip, it starts from angle 0
     * and walks forward if that is missing. Otherwise it keeps the current angle so consecutive
     * rows stay on the same camera, falling back to the play's first angle only when
     * use_sport_angles is set, and returns null if neither applies.
     */
    private VideoAngle firstVideoAngleAtIndex(int index, boolean use_sport_angles) {

        VideoAngle a = null;
        PlayItem p = activeItemAtIndex(index);

        if (p != null) {
            if (intercut && intercutLatch == 0) {
                currentAngle = 0;
            }

            a = p.videoAngleAtIndex(currentAngle);

            if (a == null) {
                if (intercut && intercutLatch == 0) {
                    a = nextVideoAngleAtIndex(index);
                } else if (use_sport_angles) {
                    a = p.firstVideoAngle();

                    if (a != null) {
                        currentAngle = p.getVideoAngleIndex(a);
                    }
                }
            }
        }

        return a;
    }

    /**
     * The row is selected first; if it has no suitable clip the search moves on to later rows, and
     * playVideoAngle runs even when nothing was found.
     */
    private void playNextVideoAtIndex(int index, boolean use_sport_angles) {
        selectRow(index);
        VideoAngle a = firstVideoAngleAtIndex(index, use_sport_angles);
        if (a == null) {
            a = nextVideoAngle(use_sport_angles);
        }
        playVideoAngle(a);
    }

    private void playPrevVideoAtIndex(int index) {
        selectRow(index);
        VideoAngle a = firstVideoAngleAtIndex(index, false);
        if (a == null) {
            a = prevVideoAngle();
        }
        playVideoAngle(a);
    }

    @Override
    public void connectivityChanged(boolean online) {
        updateRowStates();
        videoController.setAllowTelestrationEdits(!downloadedGame && zalreza.session.online && (
                game.ownerUserId == zalreza.session.user.uid
                        || zalreza.session.user.canEditTelestrations()));
    }

    /**
     * The angle label and id are set only when currentAngle is in range and a URL was resolved;
     * clip and angle ids fall back to 0 when missing, and the angle label is shown only for NORMAL
     * games.
     */
    private void playVideoAngle(VideoAngle a) {
        PlayItem p = activeItemAtIndex(selectedRowIndex);

        videoController.setAngleCount((p != null ? p.videoAnglesCount : 0));

        String url = videoPathFromAngle(a);

        Angle angle = currentAngle < anglesCount && currentAngle >= 0 && url != null
                ? angles.get(currentAngle) : null;

        videoController.setShowAngle((game.gameType == PlaylistGame.Type.NORMAL));
        currentClipId = p != null ? p.play.uid : 0;
        currentAngleId = angle != null ? angle.uid : 0;
        videoController.play(url, angle != null ? angle.name : null, p);
    }

    @Override
    public void playbackFinished() {

        // In intercut the next angle of the same row plays first. Otherwise the selection moves
        // one row forward when not looping, while looping replays the same row. Nothing new plays
        // if no clip can be found.
        VideoAngle a = intercut ? nextVideoAngleAtIndex(selectedRowIndex) : null;
        if (a == null) {
            if (!looping) {
                selectRow(nextIndex(1));
            }

            a = firstVideoAngleAtIndex(selectedRowIndex, false);
            if (a == null) {
                a = nextVideoAngle(false);
            }
        }

        if (a != null) {
            playVideoAngle(a);
        }

        super.playbackFinished();
    }

    @Override
    public void skipNext() {
        // The latch turns off intercut behaviour for the skip, so it moves to the adjacent row on
        // the current angle instead of walking the current row's angles; it is restored before the
        // base class runs.
        intercutLatch++;
        playNextVideoAtIndex(nextIndex(1), false);
        intercutLatch--;
        super.skipNext();
    }

    @Override
    public void skipPrevious() {
        intercutLatch++;
        playPrevVideoAtIndex(nextIndex(-1));
        intercutLatch--;
        super.skipPrevious();
    }

    @Override
    public void nextAngle() {
        // Cycles to the next angle of the current row; when that runs out without looping, it
        // falls back to the row's first available angle with the play's first-angle fallback
        // enabled.
        VideoAngle a = nextVideoAngleAtIndex(selectedRowIndex);

        if (a == null) {
            a = firstVideoAngleAtIndex(selectedRowIndex, true);
        }

        if (a != null) {
            playVideoAngle(a);
        }
    }

    @Override
    public int getClipCount() {
        // Recomputed from the filters rather than read from currentRows, so it reflects the
        // filters even before populateRows has run.
        return activeRows().size();
    }

    @Override
    public void applyFilters() {
        // Repopulates rows, which restarts playback only if the filtered set changed, then
        // refreshes the filter count in the nav bar.
        populateRows();
        updateNavBar();
    }
}

/*
 * Shows one level of a playlist tree as a list of folder and game cells, with pull-to-refresh, a
 * search header, download controls for each game and, when the given folder has seasons, season
 * and folder spinners placed on the activity's toolbar. One of the public set methods picks the
 * view type and hands a folder to setFolderList, which either resolves seasons into an active
 * folder or uses the folder directly. updateView then binds the active folder to the adapter,
 * re-registers download listeners, starts any needed load and refreshes spinners, search header
 * and notice. loadFolder tracks one loading folder at a time; its callbacks either redraw this
 * screen or push a new instance of this fragment for a tapped child folder. Tapping a game opens a
 * flow or plays viewer, and a cell's action button opens a context menu whose kind is held in
 * menuAction until the menu closes.
 */
package com.zalreza.android.app.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalreza.android.R;
import com.zalreza.android.activities.HomeScreenActivity;
import com.zalreza.android.app.components.MenuSpinnerAdapter;
import com.zalreza.android.app.components.PlaylistCell;
import com.zalreza.android.app.components.PlaylistCellAdapter;
import com.zalreza.android.app.components.PlaylistNotifyListener;
import com.zalreza.android.core.ZalreZa;
import com.zalreza.android.core.models.PlaylistFolder;
import com.zalreza.android.core.models.PlaylistGame;
import com.zalreza.android.core.models.PlaylistNode;
import com.zalreza.android.core.models.PlaylistSchedule;
import com.zalreza.android.core.models.PlaylistSeason;
import com.zalreza.android.core.models.PlaylistSeasonFolder;
import com.zalreza.android.core.services.DownLoader;
import com.zalreza.android.core.services.Session;
import com.zalreza.android.core.services.UserCache;
import com.zalreza.android.core.ui.components.ActionListView;
import com.zalreza.android.core.ui.components.AlertBox;
import com.zalreza.android.core.ui.components.Hudster;
import com.zalreza.android.core.ui.elements.Gfx;
import com.zalreza.android.core.util.Data;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Acts as its own delegate for the list adapter, cells, folder loads, download notifications,
 * pull-to-refresh, session refresh and node events, so nearly every callback below ends by calling
 * updateView or touching a single cell.
 */
public class PlaylistViewFragment extends ViewFragment implements ActionListView.Delegate, PlaylistCellAdapter.Delegate,
        PlaylistFolder.LoadDelegate, PlaylistCell.onActionClickListener, PlaylistNotifyListener.Delegate, SwipeRefreshLayout.OnRefreshListener, Session.RefreshDelegate, PlaylistNode.EventDelegate {

    /**
     * Chosen by the public set methods; it decides which empty-list notice updateNotice shows and
     * whether the downloader's own playlist replaces the active one.
     */
    private enum ViewType {
        PLAYLISTS, SCHEDULE, SCHEDULES, DOWNLOADS, REVIEWS, TEAM_HIGHLIGHTS, USER_HIGHLIGHTS;
    }

    private String screen_name = "Unknown";

    private ViewType viewType = ViewType.PLAYLISTS;
    private PlaylistCellAdapter plc_adapter;
    /**
     * True only between onStart and onStop; updateCellAtPos ignores download notifications while
     * it is false.
     */
    private boolean visible;
    /**
     * Kind of context menu being built or handled; onCreateContextMenu and onContextItemSelected
     * read it to pick their case.
     */
    private enum MenuAction { NONE, SEASON, FOLDER, ACTION, LAUNCH_GAME_LIST }

    /**
     * Set to ACTION when a cell's action button opens the menu and reset to NONE when the menu
     * closes; while not NONE, further action-button taps are ignored.
     */
    private MenuAction menuAction = MenuAction.NONE;

    /**
     * Games offered in the last multi-clip menu, in the same order as its items, so a chosen item
     * index maps straight to a game; cleared whenever that menu is dismissed or closed.
     */
    private final ArrayList<PlaylistGame> gameList = new ArrayList<PlaylistGame>();
    /**
     * The folder whose children fill the list; change it only through setActivePlaylist so that
     * the node-event delegate moves with it.
     */
    private PlaylistFolder playlist = null;

    /**
     * Top folder whose children are seasons, or null when the view has no season layer;
     * selectInitialSeason nulls it and shows the folder directly if no season can be picked.
     */
    private PlaylistFolder playlistSeasons = null;
    /**
     * Season chosen from playlistSeasons; its children feed the folder spinner, and its uid is
     * saved as the last selection.
     */
    private PlaylistFolder playlistSeason = null;

    /**
     * Folders that had event listening turned on by loadFolder; onDestroy turns it off for each
     * one and empties the list.
     */
    private final ArrayList<PlaylistNode> listeningNodes = new ArrayList<>();

    /**
     * Set once the view tree exists; until then setFolderList only stores state and leaves
     * updateView to onStart.
     */
    private boolean loaded = false;
    /**
     * Copied onto a game just before it is opened; only setSchedule can set it to something other
     * than true.
     */
    private boolean dataAccess = false;

    /**
     * Download listeners currently registered with the downloader, kept so clearDLNotifications
     * can remove exactly these before new ones are added.
     */
    private final ArrayList<PlaylistNotifyListener> notifications = new ArrayList<>();

    private Hudster hud = null;

    private ListView list_view = null;
    private SwipeRefreshLayout swipe_layout = null;

    private RelativeLayout notice_view = null;
    private TextView notice_text = null;
    private RelativeLayout root = null;
    private SearchView searchBar;
    /**
     * True while the search bar is a list header; list positions are then one ahead of adapter
     * positions.
     */
    private boolean hasHeader;

    /**
     * Opaque ARGB colours for status text: primary for logged or ready, danger for failures and
     * review expiry, info for work in progress.
     */
    private static final int primaryColor = Color.argb(255, 51, 122, 183);
    private static final int dangerColor = Color.argb(255, 217, 83, 79);
    private static final int infoColor = Color.argb(255, 91, 192, 222);

    /**
     * Set while a pull-to-refresh waits for the session and then the folder reload; it ends
     * through doneRefresh, sessionRefreshFailed or onStop.
     */
    private boolean doingRefresh = false;

    // Spinner menu
    private MenuSpinnerAdapter<String> seasonSpinnerAdapter = null;
    private MenuSpinnerAdapter<String> folderSpinnerAdapter = null;

    /**
     * Inflated once in onCreateView but not attached anywhere; updateMenuSpinner adds them to the
     * toolbar and removes them when there is nothing to choose.
     */
    private Spinner seasonSpinner = null;
    private Spinner folderSpinner = null;

    /**
     * The one folder whose load this screen is waiting on; load callbacks for any other folder do
     * not hide the HUD or change the screen.
     */
    private PlaylistFolder loadingFolder = null;

    /**
     * The super call's "PlaylistView" is a base-class name; screen_name, sent to enteredScreen in
     * onStart, is set by the view-type setters.
     */
    public PlaylistViewFragment(ZalreZa zalreza, HomeScreenActivity activity) {
        super(zalreza, activity, "PlaylistView", 0);
        showTeamInTitle(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflatedView = super.onCreateView(inflater, container, savedInstanceState);

        // The view tree is built only on the first call; later calls return the base view and keep
        // the existing root and its state.
        if (root != null) {
            return inflatedView;
        }
        // The notice layer is added to root before the list layer, so it sits beneath the list and
        // shows through wherever the list has no rows.
        root = new RelativeLayout(activity);
        root.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        notice_view = new RelativeLayout(activity);
        notice_view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        notice_view.setGravity(Gravity.CENTER);

        notice_text = new TextView(activity);
        notice_text.setTypeface(zalreza.helveticaTypeface);
        notice_text.setTextSize(40);
        notice_text.setText("");
        // Alpha 51 of 255 makes the notice text white at 20% opacity.
        notice_text.setTextColor(Color.argb(51, 255, 255, 255));

        notice_view.addView(notice_text);

        root.addView(notice_view);

        LinearLayout ll = new LinearLayout(activity);
        ll.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setGravity(Gravity.TOP);

        root.addView(ll);

        list_view = new ListView(activity);

        list_view.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // The fragment is passed twice, once for each delegate role the adapter takes.
        plc_adapter = new PlaylistCellAdapter(getActivity(), zalreza, this, this);
        list_view.setAdapter(plc_adapter);

        list_view.setDivider(null);
        list_view.setDividerHeight(Gfx.dp(zalreza.isPad ? 4 : 2));
        // Horizontal padding on left and right only: 20 dp on a pad, 10 dp otherwise.
        int topAndBottom = Gfx.dp(zalreza.isPad ? 20 : 10);
        list_view.setPadding(topAndBottom, 0, topAndBottom, 0);

        // The position passed here counts the search header when it is present; onCellClicked
        // removes that offset through getPlaylistNode.
        list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                onCellClicked(position);
            }
        });

        searchBar = new SearchView(activity);
        searchBar.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        searchBar.setIconified(true);
        searchBar.setBackgroundColor(zalreza.getColor(R.color.cell_bkgnd));
        // Both submit and each keystroke filter the adapter, so the list narrows as the user
        // types.
        searchBar.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                plc_adapter.filterItems(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                plc_adapter.filterItems(newText);
                return true;
            }
        });
        // A null filter restores the full list when the search is closed.
        searchBar.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                plc_adapter.filterItems(null);
                return true;
            }
        });
        // Keeps the query field expanded rather than collapsed to an icon.
        searchBar.setIconifiedByDefault(false);
        searchBar.setGravity(Gravity.CENTER);

        // From here on setFolderList may call updateView directly, since the list and adapter
        // exist.
        loaded = true;
        hasHeader = false;

        swipe_layout = new SwipeRefreshLayout(activity);
        swipe_layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        swipe_layout.addView(list_view);
        swipe_layout.setOnRefreshListener(this);
        // Raw values passed as they stand, not converted through Gfx.dp like the other sizes.
        swipe_layout.setDistanceToTriggerSync(zalreza.isPad ? 200 : 150);

        ll.addView(swipe_layout);

        hud = new Hudster(activity);

        // The fragment counts as hidden until onStart, so download notifications arriving earlier
        // do not redraw cells.
        visible = false;
        doingRefresh = false;

        // setup spinner adapters
        seasonSpinnerAdapter = new MenuSpinnerAdapter<>(activity, R.layout.menu_spinner_item);
        seasonSpinnerAdapter.setDropDownViewResource(R.layout.menu_spinner_dropdown);

        // Inflated with attach set to false so the spinner has no parent until updateMenuSpinner
        // adds it to the toolbar.
        seasonSpinner = (Spinner) inflater.inflate(R.layout.spinner, container, false);
        seasonSpinner.setAdapter(seasonSpinnerAdapter);
        // Choosing a season, and choosing a folder below, each reselect the active folder, save it
        // as the last selection and redraw.
        seasonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectSeasonForPosition(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        folderSpinnerAdapter = new MenuSpinnerAdapter<>(activity, R.layout.menu_spinner_item);
        folderSpinnerAdapter.setDropDownViewResource(R.layout.menu_spinner_dropdown);

        folderSpinner = (Spinner) inflater.inflate(R.layout.spinner, container, false);
        folderSpinner.setAdapter(folderSpinnerAdapter);
        folderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectFolderForPosition(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // root goes into the base fragment's layout, while the value returned is the view built by
        // the base class.
        fragLayout.addView(root);

        return inflatedView;
    }

    /**
     * Picks the season at the spinner position and, inside it, tries to keep the same kind of
     * season folder that was open before, by comparing nodeType. If no child matches, the first
     * season folder is used; if the season has no season folders at all, the season itself becomes
     * the active playlist.
     */
    private void selectSeasonForPosition(int position)
    {
        PlaylistSeasonFolder playlistSeasonFolder = playlist != null ? playlist.getSeasonFolder() : null;

        // Remembers the nodeType of the folder open before the switch; null when the active
        // playlist was not a season folder.
        String folderName = playlistSeasonFolder != null ? playlistSeasonFolder.nodeType : null;
        // The position indexes playlistSeasons' children, the same list updateMenuSpinner put into
        // the season spinner.
        playlistSeason = playlistSeasons != null ? (PlaylistFolder) playlistSeasons.children.get(position) : null;

        if (playlistSeason != null) {
            // look for previous folder
            PlaylistSeasonFolder firstFolder = null;
            // Children with no season folder leave the loop variable null, so a loop that ends
            // without a break always ends with null there.
            for (PlaylistNode node : playlistSeason.children) {
                playlistSeasonFolder = node.getSeasonFolder();
                if (playlistSeasonFolder != null) {
                    // The first season folder found is the fallback; with no previous folder to
                    // match, the loop stops at once and keeps that first folder.
                    if (firstFolder == null) {
                        if (folderName == null) {
                            break;
                        }
                        firstFolder = playlistSeasonFolder;
                    }
                    // Matching kind found: the break keeps this folder as the one to open.
                    if (playlistSeasonFolder.nodeType.equals(folderName)) {
                        break;
                    }
                    // Not a match, so it is cleared here and only the fallback can be used after
                    // the loop.
                    playlistSeasonFolder = null;
                }
            }
            if (playlistSeasonFolder == null) {
                playlistSeasonFolder = firstFolder;
            }
            // Example: the old folder's nodeType is "games" and the new season holds "practice"
            // then "games": the loop stops on "games", which becomes active; with only "practice",
            // it falls back to that first folder.
            if (playlistSeasonFolder != null) {
                setActivePlaylist(playlistSeasonFolder);
            }
            else {
                setActivePlaylist(playlistSeason);
            }

            // Save last selection
            saveLastSeason(playlistSeason != null ? playlistSeason.uid : 0, playlist != null ? playlist.title : null);

            // updateView loads the new folder if needed and rebuilds both spinners to match.
            updateView();
        }
    }

    /**
     * The position indexes the children of the current season, which filled the folder spinner in
     * updateMenuBar.
     */
    private void selectFolderForPosition(int position)
    {
        setActivePlaylist((PlaylistFolder) playlistSeason.children.get(position));

        // Save last selection
        saveLastSeason(playlistSeason != null ? playlistSeason.uid : 0, playlist != null ? playlist.title : null);

        updateView();
    }

    /**
     * The spinners live on the activity's toolbar, which this fragment does not own, so they are
     * taken off before the view goes.
     */
    @Override
    public void onDestroyView() {
        Toolbar toolBar = activity.getToolBar();
        // Passing a null folder sends updateMenuSpinner into its removal branch.
        if (seasonSpinner != null) updateMenuSpinner(toolBar, seasonSpinner, null, null);
        if (folderSpinner != null) updateMenuSpinner(toolBar, folderSpinner, null, null);

        super.onDestroyView();
    }

    /**
     * Stops a pending load and turns off event listening on every folder loadFolder turned on, so
     * no folder keeps calling back into a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        if (loadingFolder != null) {
            loadingFolder.cancelLoad();
            loadingFolder = null;
        }
        for (PlaylistNode node: listeningNodes) {
            node.setListenForEvents(false);
        }
        listeningNodes.clear();

        super.onDestroy();
    }

    /**
     * Moves the node-event delegate from the old active folder to the new one; passing the same
     * folder again does nothing, so the delegate is never added twice.
     */
    void setActivePlaylist(PlaylistFolder plf)
    {
        if (plf != playlist) {
            if (playlist != null) playlist.removeEventDelegate(this);
            playlist = plf;
            if (playlist != null) playlist.addEventDelegate(this);
        }
    }

    /**
     * Only content changes redraw the screen; every other event is ignored.
     */
    @Override
    public void playlistNodeEvent(PlaylistNode node, PlaylistNode.Event event) {
        if (event == PlaylistNode.Event.CONTENT_CHANGED) {
            updateView();
        }
    }

    @Override
    public void onRefresh() {
        if (!doingRefresh) {
            // Downloads have no folder to reload, so the downloader is asked to refresh and the
            // indicator is stopped straight away.
            if (viewType == ViewType.DOWNLOADS) {
                zalreza.session.dloader.refreshAll();
                swipe_layout.setRefreshing(false);
            }
            else {
                // The flag and the indicator are set before session.refresh, which may finish at
                // once (off-line). A refresh already running elsewhere would ignore this call, so
                // the indicator stops at once. While the flag is set, further pulls are ignored.
                doingRefresh = !zalreza.session.isRefreshing();
                swipe_layout.setRefreshing(doingRefresh);
                if (doingRefresh) zalreza.session.refresh(this);
            }
        }
    }

    // Session delegate
    public void sessionRefreshed(String reason)
    {
        // A refresh started here reloads the active folder; the indicator then stops in
        // playlistFolderLoaded through doneRefresh. With no active folder, or no refresh pending,
        // it ends now.
        if (doingRefresh && playlist != null) {
            loadFolder(playlist);
        }
        else doneRefresh();
    }

    /**
     * Does nothing unless a refresh is pending, so calling it twice is harmless; redraws before
     * hiding the indicator.
     */
    private void doneRefresh()
    {
        if (doingRefresh) {
            doingRefresh = false;
            updateView();
            swipe_layout.setRefreshing(false);
        }
    }

    /**
     * Only a refresh started from this screen shows an alert; failures of other refreshes pass
     * silently.
     */
    public void sessionRefreshFailed(String reason)
    {
        if (doingRefresh) {
            doingRefresh = false;
            swipe_layout.setRefreshing(false);

            AlertBox.show(activity, "Cannot Refresh!", reason);
        }
    }

    // Folder delegate
    public void playlistFolderLoaded(PlaylistFolder pListNode)
    {
        // The delegate is cleared for any folder that reports, including one this screen stopped
        // tracking, so that folder stops calling back.
        pListNode.loadDelegate = null;
        // Only the folder being waited on may hide the HUD and change the screen; a stale load
        // that finishes late is ignored here.
        if (loadingFolder == pListNode) {
            loadingFolder = null;
            hud.hide();
            // Loading the active folder or the season list redraws this screen; loading any other
            // folder, such as a tapped child, opens a new screen for it.
            if (pListNode == playlist || pListNode == playlistSeasons) {
                // stay here
                updateView();
            }
            else {
                // push new viewer
                pushFolder(pListNode);
            }
        }
        // A pull-to-refresh that waited on this reload ends here whichever folder finished.
        if (doingRefresh) {
            doneRefresh();
        }
    }

    /**
     * Hides the HUD only for the tracked folder; a pending pull-to-refresh ends with an alert
     * carrying the load's message.
     */
    public void playlistFolderLoadFailed(PlaylistFolder pListNode, int error, String msg)
    {
        if (loadingFolder == pListNode) {
            loadingFolder = null;
            hud.hide();
        }
        pListNode.loadDelegate = null;
        if (doingRefresh) {
            sessionRefreshFailed(msg);
        }
    }

    /**
     * The child screen starts in PLAYLISTS mode through setPlaylist before its view exists, so its
     * first updateView runs from its own onStart.
     */
    void pushFolder(PlaylistFolder pListNode)
    {
        PlaylistViewFragment pviewer = new PlaylistViewFragment(zalreza, activity);
        pviewer.setPlaylist(pListNode);
        pviewer.setTitle(pListNode.title);
        navigator.pushFragment(pviewer);
    }

    /**
     * Handles a tap on a list row: schedule with expired events blocks access, folders are opened
     * or loaded first, and games are checked for viewable clips and connectivity before a viewer
     * is opened.
     */
    private void onCellClicked(int position)
    {
        PlaylistNode node = getPlaylistNode(position);
        if (node == null) {
            return;
        }

        // if schedule has expired events, cant access anything
        PlaylistSchedule schedule = node.getSchedule();
        // An expired schedule blocks every cell that belongs to it, folders and games alike.
        if (schedule != null && schedule.expiredEvents) {
            AlertBox.show(activity, "Access Denied!", "This schedule requires missing video from the team to be uploaded before access can resume.");
            return;
        }

        PlaylistFolder dir = node.getFolder();
        if (dir != null) {
            // A loaded folder is pushed at once; otherwise loadFolder shows the HUD and
            // playlistFolderLoaded pushes it when the load completes.
            if (dir.loaded) pushFolder(dir);
            else loadFolder(dir);
            return;
        }

        PlaylistGame game = node.getGame();
        if (game != null) {
            // are there any clips that are available?
            ArrayList<PlaylistGame> viewables = game.getViewableGames();
            // viewables holds the clips that can be opened now; with none, only an alert is shown.
            if (viewables.size() == 0) {
                // nothing is available yet!
                AlertBox.show(activity, "Cannot View Video!", "Video is currently not available. \n\nPlease check back later.");
                return;
            }

            // Copied onto the game before any viewer is built, so the viewer sees this screen's
            // access setting.
            game.dataAccess = dataAccess;

            // Off-line viewing needs the game to be downloaded; when on-line this check is
            // skipped.
            if (!zalreza.session.online && !zalreza.session.dloader.hasGame(game.uid)) {
                // we are offline and not able to view
                AlertBox.show(activity, "Cannot View Video!", "The video is currently not viewable as there is presently no Internet connection, nor has the video been downloaded.\n\nPlease establish a network connection and try again.\n\nNOTE:To view any video while off-line make sure to first download the video to the device while you have an Internet connection.");
                return;
            }

            // One clip opens directly; two or more show a pop-up anchored on the tapped cell's
            // title.
            if (viewables.size() == 1) {
                // only one clip to view
                launchGame(viewables.get(0));
            }
            else {
                // present pop-up listing of each option
                Log.v("Playlist", String.format(Locale.US, "clipping queue view %d clicked", position));
                // The cell is looked up among the visible rows only; if the row has scrolled away
                // the tap does nothing.
                PlaylistCell cell = getCellAtPosition(position);
                if (cell != null) {
                    gameList.clear();
                    ArrayList<String> titles = new ArrayList<String>();
                    for (PlaylistGame pgame: viewables) {
                        String title = pgame.title;
                        gameList.add(pgame);
                        titles.add(title);
                    }
                    ActionListView actionView = new ActionListView(titles);
                    actionView.delegate = this;
                    actionView.presentPopupFromView(activity, cell.title);
                }
            }
        }
    }

    // ActionView **
    public void actionListDismissedWithAction(ActionListView actionView, int position)
    {
        // The index comes from the pop-up and is checked against gameList, whose order matches the
        // titles given to it.
        if (position >= 0 && position < gameList.size()) {
            PlaylistGame game = gameList.get(position);
            launchGame(game);
        }
    }

    public void actionListDismissedWithNoAction(ActionListView actionView)
    {
        gameList.clear();
    }

    // Launch view fragment for game
    void launchGame(PlaylistGame game)
    {
        String title = game.title;
        // launch game view fragment
        ViewFragment frg = null;
        // Flow-based games open the flow viewer; every other class opens the plays viewer.
        if (game.gameClass == PlaylistGame.Class.FLOWBASED) {
            frg = new FlowViewFragment(zalreza, activity, game);
        }
        else {
            frg = new PlaysViewFragment(zalreza, activity, game);
        }
        frg.setTitle(title);
        navigator.pushFragment(frg);
    }

    /**
     * Example: with the search header present, list position 3 is adapter position 2.
     */
    private PlaylistNode getPlaylistNode(int position)
    {
        // remove the header offset
        if (hasHeader) position--;
        return plc_adapter.getPlaylistNode(position);
    }

    // PlaylistCell Adapter Datasource
    public void updatePlaylistCell(PlaylistCell plcell, PlaylistNode node)
    {
        // Every field is reset first, so each branch below only has to turn on what it shows for
        // this node.
        plcell.status.setText(null);
        plcell.setTag(node);
        // Cells are dimmed to 20% while off-line; a game with downloader info is raised back to
        // full opacity below.
        plcell.setAlpha(zalreza.session.online ? 1.0f : 0.2f);
        plcell.progressView.setVisibility(View.INVISIBLE);
        plcell.filesCountLabel.setVisibility(View.INVISIBLE);
        plcell.iconImage.setVisibility(View.INVISIBLE);
        boolean downloading = false;

        if (node != null) {
            plcell.title.setText(node.title);

            PlaylistGame game = node.getGame();
            if (game != null) {
                DownLoader.Info info = new DownLoader.Info();

                plcell.chevron.setVisibility(View.INVISIBLE);

                // updated downloader info
                boolean hasInfo = zalreza.session.dloader.getGameInfo(info, game.uid);
                // Downloader info means the game is known locally, so it stays fully visible even
                // off-line.
                if (hasInfo) {
                    plcell.setAlpha(1.0f);
                }

                DownLoader.State state = info.state;
                DownLoader.Status status = info.status;
                setStateIcon(info, plcell.iconImage, plcell.status, plcell.iconLabel);
                // Games that cannot be downloaded hide the icon, its label and the action button,
                // whatever setStateIcon just set.
                if (!game.isDownloadable()) {
                    plcell.iconImage.setVisibility(View.INVISIBLE);
                    plcell.iconLabel.setVisibility(View.INVISIBLE);
                    plcell.actionBtn.setVisibility(View.INVISIBLE);
                }
                else {
                    plcell.actionBtn.setVisibility(View.VISIBLE);
                }

                // A spinner counts as downloading while the downloader is thinking without an
                // error or stop, or while it is actively downloading.
                downloading = (status != DownLoader.Status.ERROR && status != DownLoader.Status.STOPPED && state == DownLoader.State.THINKING) ||
                        state == DownLoader.State.DOWNLOADING;

                float pct = info.dlPercent;
                // Progress is shown while thinking, or while the download is under 99%; at 99% and
                // above the game status is shown instead.
                if (hasInfo && (info.state == DownLoader.State.THINKING || pct < 0.99f)) {
                    if (state == DownLoader.State.THINKING) {
                        plcell.status.setText(info.isRefreshing ?
                                "Refreshing Game Data" : "Fetching Game Data");
                        plcell.status.setTextColor(Color.argb(1.0f, 0.5f, 0.5f, 0.5f));
                        plcell.progressView.setVisibility(View.INVISIBLE);
                        plcell.filesCountLabel.setVisibility(View.INVISIBLE);
                        plcell.status.setVisibility(View.VISIBLE);
                    }
                    else {
                        // Example: dlPercent 0.456 gives progress 45 and the label "45.6%"; a
                        // paused download draws its bar at 20% opacity.
                        plcell.progressView.setProgress((int) (pct * 100));
                        plcell.filesCountLabel.setText(String.format(Locale.US, "%.1f%%", pct * 100));
                        plcell.filesCountLabel.setVisibility(View.VISIBLE);
                        plcell.status.setVisibility(View.INVISIBLE);
                        plcell.progressView.setAlpha(state == DownLoader.State.DOWNLOADING ? 1.0f : 0.2f);
                        plcell.progressView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    plcell.progressView.setVisibility(View.INVISIBLE);
                    plcell.filesCountLabel.setVisibility(View.INVISIBLE);
                    plcell.status.setVisibility(View.VISIBLE);
                    StatusInfo si = getStatusInfo(game.getGameStatus());
                    plcell.status.setText(si.text);
                    plcell.setStatusColor(si.color);
                    // An attached review replaces the status with its expiry text in danger colour
                    // when the game is viewable or no status text was set.
                    if (game.review != null && (game.isViewable() || si.text == null)) {
                        plcell.status.setText(game.review.expiresHuman);
                        plcell.setStatusColor(dangerColor);
                    }
                }
            }
            else {
                // Non-game nodes are folders: they get a chevron and a label icon, and no status,
                // action button or spinner.
                plcell.status.setVisibility(View.INVISIBLE);
                plcell.chevron.setVisibility(View.VISIBLE);
                plcell.actionBtn.setVisibility(View.INVISIBLE);
                plcell.iconLabel.setText("\uf07b\0");
                plcell.iconLabel.setVisibility(View.VISIBLE);
                downloading = false;
            }
        }
        else {
            // A cell with no node still gets a placeholder title, and the spinner is hidden.
            plcell.title.setText("???");
            downloading = false;
        }

        // The spinner and the state label share the same place, so the label is hidden while the
        // spinner shows.
        if (downloading) {
            plcell.iconLabel.setVisibility(View.INVISIBLE);
        }
        plcell.activityView.setVisibility(downloading ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Text and colour for a game's status line; a null text leaves the status empty.
     */
    private static class StatusInfo
    {
        public String text;
        public int color;
    }

    /**
     * Maps a game status to its status line; the colour starts as danger, so only cases that set a
     * colour change it.
     */
    StatusInfo getStatusInfo(PlaylistGame.Status status)
    {
        StatusInfo info = new StatusInfo();
        info.text = null;
        info.color = dangerColor;

        switch (status) {
            case EMPTY:
                info.text = "no video";
                break;
            case UPLOADING:
                info.text = "uploading";
                info.color = infoColor;
                break;
            case ENCODING:
                info.text = "video is encoding";
                info.color = infoColor;
                break;
            case LOGGING:
                info.text = "being logged";
                info.color = infoColor;
                break;
            case LOGGED:
                info.text = "logged";
                info.color = primaryColor;
                break;
            case ENCODING_FAULIRE:
                info.text = "encoding failure";
                break;
            // Ready games show an empty line.
            case READY:
                info.text = "";
                info.color = primaryColor;
                break;
            default:
                info.text = "???";
        }

        return info;
    }

    // PlaylistCell
    public void onCellActionClicked(PlaylistCell plcell, int position)
    {
        // Opens the per-game download menu from the action button; menuAction both picks the menu
        // built and blocks a second menu until this one closes.
        Log.v("Playlist", String.format(Locale.US, "Action view %d clicked", position));

        if (menuAction == MenuAction.NONE) {
            menuAction = MenuAction.ACTION;
            registerForContextMenu(plcell.actionBtn);
            activity.openContextMenu(plcell.actionBtn);
        }
    }

    // Menu Item Context
    final int ACTION_MENU_DOWNLOAD = 1;
    /**
     * Item ids for the ACTION menu; the multi-clip menu numbers its items from 0, but menuAction
     * keeps the two id sets apart.
     */
    final int ACTION_MENU_DELETE = 2;

    /**
     * Builds the menu named by menuAction for the game in the cell; the view's tag must be the
     * PlaylistCell, and the cell's own tag is the node set in updatePlaylistCell.
     */
    @Override
    public void onCreateContextMenu(android.view.ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        Object tag = v.getTag();
        if (tag instanceof PlaylistCell) {

            PlaylistCell plcell = (PlaylistCell) tag;
            PlaylistNode node = (PlaylistNode) plcell.getTag();
            if (node != null) {
                PlaylistGame game = node.getGame();
                if (game != null) {
                    switch (menuAction) {
                        case ACTION: {
                            MenuItem mitem;
                            // One item is offered: remove if the downloader already has this game,
                            // otherwise add.
                            if (zalreza.session.dloader.hasGame(node.uid)) {
                                // video has been downloaded
                                mitem = menu.add(Menu.NONE, ACTION_MENU_DELETE, 0, "Remove From Downloads");
                            } else {
                                mitem = menu.add(Menu.NONE, ACTION_MENU_DOWNLOAD, 0, "Add To Downloads");
                            }
                            // The cell view is stored on the item so onContextItemSelected can
                            // recover the cell and node from it.
                            mitem.setActionView(v);
                            break;
                        }

                        // Item ids run 0, 1, 2 and so on in clippingQueue order, matching the
                        // indexes of gameList built alongside.
                        case LAUNCH_GAME_LIST: {
                            gameList.clear();
                            int num = 0;
                            for (PlaylistGame pgame : game.clippingQueue) {
                                MenuItem mitem = menu.add(Menu.NONE, num++, 0, pgame.title);
                                mitem.setActionView(v);
                                gameList.add(pgame);
                            }
                            break;
                        }
                    }
                }
            }
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * Closing the menu by any route clears the menu kind and the clip list, so the next
     * action-button tap can open a menu again.
     */
    @Override
    public void onContextMenuClosed(Menu menu)
    {
        menuAction = MenuAction.NONE;
        gameList.clear();

        super.onContextMenuClosed(menu);
    }

    /**
     * Recovers the cell through the item's action view and acts by menuAction; items not handled
     * here fall through to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int which = item.getItemId();
        View view = item.getActionView();
        Object tag;

        if (view != null) {
            tag = view.getTag();
        } else {
            tag = null;
        }

        switch (menuAction) {
            case ACTION: {
                if (tag instanceof PlaylistCell) {
                    PlaylistCell plcell = (PlaylistCell) tag;
                    PlaylistNode node = (PlaylistNode) plcell.getTag();

                    switch (which) {
                        case ACTION_MENU_DOWNLOAD:
                        case ACTION_MENU_DELETE: {
                            PlaylistGame game = node.getGame();
                            if (game != null) {
                                DownLoader dloader = zalreza.session.dloader;
                                // Removing a download from the downloads screen also drops the row
                                // and may show the empty notice; on any other screen the cell is
                                // just redrawn.
                                if (which == ACTION_MENU_DELETE) {
                                    dloader.trashGame(game.uid);
                                    // Downloads lists the downloader's own playlist, so the row is
                                    // removed from the active folder's children.
                                    if (viewType == ViewType.DOWNLOADS) {
                                        deletePlaylistAtIndex(playlist.children.indexOf(node));
                                        updateDLNotifications();
                                        updateNotice();
                                    }
                                    else {
                                        updateDLNotifications();
                                        updateVisibleCells();
                                    }
                                }
                                else {
                                    dloader.addGame(game);
                                    updateDLNotifications();
                                    updateVisibleCells();
                                }
                            }
                            return true;
                        }
                    }
                    // The item is consumed even when its id matched neither download nor delete.
                    return true;
                }
                break;
            }
            case LAUNCH_GAME_LIST: {
                if (tag instanceof PlaylistCell) {
                    // The id must fall inside gameList; if it does not, the item is still consumed
                    // but nothing opens.
                    if (which >= 0 && which < gameList.size()) {
                        PlaylistGame game = gameList.get(which);
                        launchGame(game);
                    }
                    return true;
                }
                break;
            }

            case NONE:
                break;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Redraws every row through the adapter rather than finding single cells.
     */
    private void updateVisibleCells()
    {
        plc_adapter.notifyDataSetChanged();
    }

    /**
     * Removes each listener from the downloader under the game uid it was registered with, then
     * forgets them all.
     */
    private void clearDLNotifications()
    {
        for (PlaylistNotifyListener pnl: notifications) {
            zalreza.session.dloader.removeNotficationForGame(pnl.uid, pnl);
        }
        notifications.clear();
    }

    /**
     * Registers one listener for each game child of the active folder, after removing the old
     * ones, so listeners never pile up across redraws.
     */
    private void updateDLNotifications()
    {
        clearDLNotifications();

        if (playlist != null) {
            for (PlaylistNode node: playlist.children) {
                PlaylistGame game = node.getGame();
                if (game != null) {
                    PlaylistNotifyListener pnl = new PlaylistNotifyListener(game.uid, node, this);
                    zalreza.session.dloader.addNotficationForGame(pnl.uid, pnl);
                    notifications.add(pnl);
                }
            }
        }
    }

    // PlaylistNotifyListener
    public void updateCellAtPos(PlaylistNode node)
    {
        // Hidden screens skip the redraw; onStart calls updateView, which redraws every cell.
        if (!visible || node == null) {
            return;
        }

        // The node's position is an adapter position, so one is added when the search header takes
        // list row 0.
        int position = hasHeader ? node.position + 1 : node.position;
        PlaylistCell cell = getCellAtPosition(position);
        if (cell != null) {
            updatePlaylistCell(cell, node);
        }
    }

    /**
     * Returns the cell only if the list position is on screen. Example: first visible row 10 and
     * position 12 give child index 2.
     */
    public PlaylistCell getCellAtPosition(int position)
    {
        int first = list_view.getFirstVisiblePosition();
        int last = list_view.getLastVisiblePosition();
        if (position >= first && position <= last) {
            View view = list_view.getChildAt(position - first);
            if (view instanceof PlaylistCell) {
                return (PlaylistCell) view;
            }
        }
        return null;
    }

    /**
     * An out-of-range index, including the -1 from indexOf when the node is absent, does nothing.
     */
    private void deletePlaylistAtIndex(int index)
    {
        if (index >= 0 && index < playlist.children.size()) {
            PlaylistNode node = playlist.children.get(index);
            playlist.children.remove(node);
            plc_adapter.notifyDataSetChanged();
        }
    }

    /**
     * Sets the download icon label and, for some states, a status message. Any error status shows
     * the warning icon whatever the state; downloading sets neither icon nor message.
     */
    private void setStateIcon(DownLoader.Info info, ImageView iconImage, TextView status, TextView iconLabel)
    {
        DownLoader.State state = info.state;
        DownLoader.Status dlstat = info.status;

        iconImage.setVisibility(View.INVISIBLE);
        iconLabel.setVisibility(View.INVISIBLE);

        String icon = null;
        String msg = null;
        if (dlstat != DownLoader.Status.ERROR) switch (state) {
            case NOT_DOWNLOADED:
                icon = "\uf0ed\0"; // cloud-download
                break;
            case THINKING:
                msg = "Please wait...";
                break;
            case WAITING:
                msg = "Waiting to download";
                icon = "\uf017\0"; // clock-o
                break;
            case DOWNLOADED:
                // A download counts as complete only at 100%; anything less shows the warning
                // icon.
                icon = (info.dlPercent >= 1.0f) ? "\uf016\0" : "\uf071\0"; // file/warning
                break;
            case DOWNLOADING:
                break;
            case DELETING:
                msg = "Deleting...";
                icon = "\uf017\0"; // clock-o
                break;
        }
        else {
            icon= "\uf071\0"; // warning
        }
        if (icon != null) {
            iconLabel.setText(icon);
            iconLabel.setVisibility(View.VISIBLE);
        }
        if (msg != null) {
            status.setText(msg);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The screen name comes from the view-type setter used, or stays "Unknown".
     */
    @Override
    public void onStart()
    {
        zalreza.enteredScreen(activity, screen_name);

        super.onStart();

        // Marked visible before updateView so notifications from the listeners it registers may
        // redraw cells.
        visible = true;
        updateView();
    }

    @Override
    public void onStop()
    {
        // Listeners are removed here and re-registered by updateView in onStart.
        clearDLNotifications();
        // The delegate is cleared before cancelling, so no load callback reaches a stopped
        // fragment. The busy HUD is hidden, and a pull-to-refresh waiting on the load ends,
        // because playlistFolderLoaded will not run.
        if (loadingFolder != null) {
            loadingFolder.loadDelegate = null;
            loadingFolder.cancelLoad();
            hud.hide();
            loadingFolder = null;
            doingRefresh = false;
            swipe_layout.setRefreshing(false);
        }

        visible = false;

        super.onStop();
    }

    /**
     * Downloads always show the downloader's playlist, fetched afresh on each call; other views
     * keep the active folder.
     */
    private void updatePlaylists()
    {
        if (viewType == ViewType.DOWNLOADS) {
            setActivePlaylist(zalreza.session.dloader.getDownloadPlaylist());
        }
        plc_adapter.setPlaylist(playlist);
    }

    private void setNotice(String notice)
    {
        if (notice_view != null) {
            notice_text.setText(notice);
            notice_view.setVisibility(View.VISIBLE);
        }
    }

    private void clearNotice()
    {
        if (notice_view != null) {
            notice_view.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows the empty-list notice only when no load is pending and there is either no active
     * folder or a loaded one with no children; off-line, every view but downloads then shows
     * "Off-Line" instead.
     */
    private void updateNotice()
    {
        clearNotice();
        if (loadingFolder == null && (playlist == null || (playlist.children.size() == 0 && playlist.loaded))) {
            // empty list!
            if (viewType == ViewType.DOWNLOADS) {
                setNotice("No Downloads");
            }
            else {
                switch (viewType)
                {
                    case SCHEDULES:
                    case SCHEDULE:
                        setNotice("No Schedules");
                        break;

                    case PLAYLISTS:
                        setNotice("No Videos");
                        break;

                    case TEAM_HIGHLIGHTS:
                    case USER_HIGHLIGHTS:
                        setNotice("No Highlights");
                        break;

                    case REVIEWS:
                        setNotice("No Reviews");
                        break;
                }
            }
        }

        if (!zalreza.session.online && (viewType != ViewType.DOWNLOADS)) {
            setNotice("Off-Line");
        }
    }

    /**
     * Steps run in this order so the notice is judged last, after any load has set loadingFolder.
     */
    private void updateView()
    {
        updatePlaylists();
        updateDLNotifications();

        // The active folder loads first if it needs to; with no active folder but a season list,
        // the season list loads, or once loaded picks a season and then loads that choice.
        if (playlist != null) {
            if (playlist.needsToLoad()) {
                loadFolder(playlist);
            }
        }
        else if (playlistSeasons != null) {
            // On a pad the season list must load before selectInitialSeason can choose;
            // playlistFolderLoaded then calls updateView again and reaches the other branch.
            if (playlistSeasons.needsToLoad()) {
                loadFolder(playlistSeasons);
            } else {
                // Update seasons
                selectInitialSeason();

                // If need to load...
                if (playlist != null && playlist.needsToLoad()) {
                    loadFolder(playlist);
                }
            }
        }

        // Spinners are rebuilt after the active folder may have changed above.
        updateMenuBar();
        showSearchBar(shouldShowSearchBar());

        updateNotice();
    }

    /**
     * The header appears only for more than eight rows: nine shows it, eight does not.
     */
    boolean shouldShowSearchBar() { return searchBar != null && playlist != null && playlist.children.size() > 8; }

    /**
     * Adds or removes the search header only on a change, keeping hasHeader equal to whether the
     * header is in the list.
     */
    void showSearchBar(boolean show)
    {
        if (show) {
            if (!hasHeader) {
                hasHeader = true;
                // Added as not selectable, so taps on the header do not reach onItemClick.
                list_view.addHeaderView(searchBar, null, false);
                plc_adapter.notifyDataSetChanged();
            }
        }
        else if (hasHeader) {
            list_view.removeHeaderView(searchBar);
            hasHeader = false;
        }
    }

    /**
     * The season spinner lists the season list's children and the folder spinner lists the chosen
     * season's children; without a season layer both get null and are taken off the toolbar.
     */
    void updateMenuBar()
    {
        // A season folder is looked for only while a season list is in use and a folder is active.
        PlaylistSeasonFolder playlistSeasonFolder = playlistSeasons != null && playlist != null ? playlist.getSeasonFolder() : null;

        Toolbar bar = activity.getToolBar();

        // Uses the season folder's own season, or else the active folder's season when a season
        // list is in use.
        PlaylistSeason season = playlistSeasonFolder != null ? playlistSeasonFolder.season : playlistSeasons != null && playlist != null ? playlist.getSeason() : null;
        updateMenuSpinner(bar, seasonSpinner, playlistSeasons, season);
        updateMenuSpinner(bar, folderSpinner, season, playlistSeasonFolder);
    }

    // Add Spinner items to menu
    void updateMenuSpinner(Toolbar bar, Spinner spinner, PlaylistFolder folder, PlaylistNode selectedNode)
    {
        // do nothing if no spinner or toolbar
        if (spinner == null || bar == null) {
            return;
        }

        // With no folder, no selection or no children, the spinner is taken off the toolbar
        // instead of showing an empty list.
        if (folder == null || selectedNode == null || folder.children.size() == 0) {
            // remove from parent
            if (spinner.getParent() != null) {
                bar.removeView(spinner);
            }
            return;
        }

        // The cast holds because both spinners get a MenuSpinnerAdapter in onCreateView.
        MenuSpinnerAdapter<String> adapter = (MenuSpinnerAdapter<String>) spinner.getAdapter();
        int index = 0, selected = 0;

        adapter.clear();

        for (PlaylistNode node: folder.children) {
            adapter.add(node.title);
            // Selection is by matching title, so with duplicate titles the last match wins; with
            // no match the first item is selected.
            if (selectedNode.title.equals(node.title)) selected = index;
            index++;
        }

        spinner.setSelection(selected);

        // Attached only once; later calls refill the adapter in place.
        if (spinner.getParent() == null) {
            // Add to toolbar
            bar.addView(spinner);
        }
    }

    // FOLDER LOADING
    private void loadFolder(PlaylistFolder pListNode)
    {
        // Only one load is tracked: a previous one is cancelled and stops listening for events
        // before the new one starts.
        if (loadingFolder != null  ) {
            loadingFolder.setListenForEvents(false);
            listeningNodes.remove(loadingFolder);
            loadingFolder.cancelLoad();
            loadingFolder = null;
        }
        if (pListNode != null) {
            // A folder already loading, possibly for another screen, is cancelled and restarted so
            // that this screen becomes its delegate.
            if (pListNode.isLoading) pListNode.cancelLoad();
            loadingFolder = pListNode;
            loadingFolder.setListenForEvents(true);
            listeningNodes.add(loadingFolder);

            // The delegate is set before the load starts so a result arriving at once still
            // reaches playlistFolderLoaded.
            loadingFolder.loadDelegate = this;
            hud.busyMsg("loading...");
            loadingFolder.loadFolderWithSession(zalreza.session);
        }
    }

    // VIEW TYPE SETTERS
    public void setPlaylist(PlaylistFolder playlist)
    {
        // Each setter fixes the view type, data access and screen name before setFolderList, since
        // updateView and the notice read them.
        viewType = ViewType.PLAYLISTS;
        dataAccess = true;
        screen_name = "Video List";
        setFolderList(playlist);
    }

    public void setSchedule(PlaylistSchedule schedule)
    {
        viewType = ViewType.SCHEDULE;
        // Schedules pass on their own access setting; every other setter allows data access.
        dataAccess = schedule.dataAccess;
        screen_name = "Schedule List";
        setFolderList(schedule);
    }

    public void setSchedules(PlaylistFolder schedules)
    {
        viewType = ViewType.SCHEDULES;
        dataAccess = true;
        screen_name = "Schedules";
        setFolderList(schedules);
    }

    public void setDownLoads()
    {
        viewType = ViewType.DOWNLOADS;
        dataAccess = true;
        screen_name = "Downloads";
        // Downloads start with no folder; updatePlaylists supplies the downloader's playlist on
        // each redraw.
        setFolderList(null);
    }

    public void setReviews(PlaylistFolder playlist)
    {
        viewType = ViewType.REVIEWS;
        dataAccess = true;
        screen_name = "Reviews";
        setFolderList(playlist);
    }

    public void setTeamHighlights(PlaylistFolder teamHighlights)
    {
        viewType = ViewType.TEAM_HIGHLIGHTS;
        dataAccess = true;
        screen_name = "Team Highlights";
        setFolderList(teamHighlights);
    }

    public void setUserHighlights(PlaylistFolder userHighlights)
    {
        viewType = ViewType.USER_HIGHLIGHTS;
        dataAccess = true;
        screen_name = "User Highlights";
        setFolderList(userHighlights);
    }

    /**
     * Clears the active folder, then either resolves seasons from the given folder or shows it as
     * it is; a null folder clears the season state too.
     */
    private void setFolderList(PlaylistFolder playlist)
    {
        setActivePlaylist(null);
        if (playlist != null) {
            // Get seasons from playlist
            playlistSeasons = playlist.getSeasons();

            playlistSeason = null;

            // With seasons, selectInitialSeason sets the active folder; on a pad it may leave it
            // null until the season list loads.
            if (playlistSeasons != null) {
                // Find initial to show
                selectInitialSeason();
            } else {
                // Display specified playlist
                setActivePlaylist(playlist);
            }

        }
        else
        {
            playlistSeasons = null;
            playlistSeason = null;
        }

        // Before the view exists this only stores state; onStart later runs updateView.
        if (loaded) {
            updateView();
        }
    }

    // Select initial season: last viewed, else current, else first
    private void selectInitialSeason()
    {
        // Order of choice: saved season, else the last season marked current, else the first
        // season. Seasons are only used on a pad; elsewhere the season list is shown as a normal
        // folder.
        if (playlistSeasons == null) {
            return;
        }
        playlistSeason = null;

        // Only a pad uses the season spinners; on other devices playlistSeason stays null and the
        // fallback below applies.
        if (zalreza.isPad) {
            // nothing to select until the seasons are loaded
            if (!playlistSeasons.loaded) {
                return;
            }

            // If has last viewed season, choose it
            SeasonSelection selection = getLastSeasonSelection();

            PlaylistFolder currentSeason = null;
            PlaylistFolder lastSeason = null;
            // Example: seasons A, B marked current, then C saved last time: A is the first choice,
            // B replaces it, and C ends the loop as the saved one.
            for (PlaylistNode node : playlistSeasons.children) {
                PlaylistSeason season = node.getSeason();

                // Remember selected season
                if (selection != null && season.uid == selection.seasonID) {
                    lastSeason = season;
                    break;
                }

                // Remember first season
                if (currentSeason == null) currentSeason = season;
                // And check for current season
                if (season.current) currentSeason = season;
            }

            // A saved season wins over the current one; the loop ended at it, so later seasons
            // were not checked.
            if (lastSeason != null) currentSeason = lastSeason;

            playlistSeason = currentSeason;

            if (playlistSeason != null) {
                PlaylistSeasonFolder selectedFolder = null;
                PlaylistSeasonFolder firstFolder = null;
                // Scan children for same folder name
                for (PlaylistNode node : playlistSeason.children) {
                    PlaylistSeasonFolder folder = node.getSeasonFolder();
                    // Keeps the first child that has a season folder, skipping children that have
                    // none.
                    if (firstFolder == null) firstFolder = folder;
                    // The last child whose folder title equals the saved folder name is kept.
                    if (selection != null && folder != null && folder.title != null && folder.title.equals(selection.folderName)) {
                        selectedFolder = folder;
                    }
                }

                // Opens the saved folder, else the first season folder, else the season itself.
                setActivePlaylist(selectedFolder != null ? selectedFolder : firstFolder != null ? firstFolder : playlistSeason);
            }
        }

        // No season chosen: the season list becomes a plain active folder and the season layer is
        // dropped, so the spinners stay off the toolbar.
        if (playlistSeason == null) {
            // Just normal playlists
            setActivePlaylist(playlistSeasons);
            playlistSeasons = null;
        }
    }

    // SESSION DELEGATE
    public void sessionRerefeshed()
    {
        updateView();
    }

    /**
     * Drops the active folder; updateView then loads the season list if one remains, or shows the
     * empty notice.
     */
    public void clearContent()
    {
        setActivePlaylist(null);
        updateView();
    }

    public void connectivityChanged(boolean connected)
    {
        updateView();
    }

    /**
     * Last season and folder chosen on a titled screen, as stored in the user cache.
     */
    static private class SeasonSelection
    {
        public long seasonID;
        public String folderName;
    }

    /**
     * Reads "seasonFolderCache" from the user's cache, keyed by the screen title; an entry without
     * a seasonID throws, and that or any other cache error gives null.
     */
    SeasonSelection getLastSeasonSelection()
    {
        SeasonSelection selection = null;
        // Only for titled views
        if (m_title != null) {
            UserCache cache = UserCache.getWithUID(zalreza, zalreza.session.user.uid);
            try {
                // get season folder selection cache
                JSONObject seasonFolderCache = cache.JSONObjectForKey("seasonFolderCache");
                if (seasonFolderCache != null) {
                    // Entries are keyed by title, so screens with the same title share one saved
                    // selection.
                    JSONObject info = seasonFolderCache.optJSONObject(m_title.toString());
                    if (info != null) {
                        SeasonSelection found = new SeasonSelection();
                        found.folderName = Data.ReadString(info, "folderName");
                        found.seasonID = info.getLong("seasonID");
                        selection = found;
                    }
                }
            }
            catch (Exception ex) {
                // ignore cache errors
            }
        }
        return selection;
    }

    /**
     * Merges the choice into the cached object under the screen title and writes it back; errors
     * are ignored and untitled screens save nothing.
     */
    void saveLastSeason(Long seasonID, String folderName)
    {
        // Only save for titled views
        if (m_title != null) {

            try {
                UserCache cache = UserCache.getWithUID(zalreza, zalreza.session.user.uid);
                // get season folder selection cache
                JSONObject seasonFolderCache = cache.JSONObjectForKey("seasonFolderCache");
                if (seasonFolderCache == null) {
                    seasonFolderCache = new JSONObject();
                }
                JSONObject info = seasonFolderCache.optJSONObject(m_title.toString());
                if (info == null) {
                    info = new JSONObject();
                }
                // A null folder name keeps any name saved before; the season id is always
                // replaced.
                if (folderName != null) {
                    info.put("folderName", folderName);
                }
                info.put("seasonID", seasonID);
                seasonFolderCache.put(m_title.toString(), info);
                // The whole season map is written back, holding the entries of every titled
                // screen.
                cache.writeObject("seasonFolderCache", seasonFolderCache);
            }
            catch (Exception ex) {
                // ignore cache errors
            }
        }
    }
}

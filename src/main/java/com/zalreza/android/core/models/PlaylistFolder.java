/*
 * Models a playlist folder as a tree of child nodes built from JSON, where each non-leaf entry
 * becomes a nested folder and each leaf a game. Live item events add, update or remove children
 * and broadcast CONTENT_CHANGED. Loading is driven by subclasses, which set loader and
 * loaderSession and then call loadingCompleted or loadFailed; both hand the result once to
 * loadDelegate and clear it. On success each game reachable through folders and schedules is also
 * indexed into the session's allGames map.
 */
package com.zalreza.android.core.models;

import android.util.LongSparseArray;

import com.zalreza.android.core.services.Session;
import com.zalreza.android.core.services.rfs.RFSBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaylistFolder extends PlaylistNode {
    public boolean isMine =      false;
    public boolean isHighlights = false;
    /**
     * One-shot listener: it is cleared before it is called, so it must be set again for each load.
     */
    public PlaylistFolder.LoadDelegate loadDelegate = null;

    public final ArrayList<PlaylistNode> children = new ArrayList<>();
    /**
     * Set by a subclass when a load starts and cleared by doneLoading.
     */
    Session loaderSession = null;
    RFSBase loader = null;

    public boolean loaded = false;
    public boolean isLoading = false;

    public PlaylistFolder() {
        super(Type.FOLDER);
    }

    public PlaylistFolder(Type type) {
        super(type);
    }

    public interface LoadDelegate {
        void playlistFolderLoaded(PlaylistFolder folder);
        void playlistFolderLoadFailed(PlaylistFolder folder, int errorcode, String error);
    }

    /**
     * Matches the lowercased filter as a substring of each child's lowercased title, and a null or
     * empty filter keeps every child. Kept nodes get position renumbered from 0 in child order:
     * filter "cup" over titles "World Cup", "League", "Cup Final" keeps the first and third, with
     * positions 0 and 1.
     */
    public ArrayList<PlaylistNode> filterbyTitleAndDate(String filterText) {
        ArrayList<PlaylistNode> filteredNodes = new ArrayList<>();
        int p = 0;
        boolean filterall = (filterText == null || filterText.isEmpty());
        Iterator<PlaylistNode> i = this.children.iterator();

        if (filterText != null) {
            filterText = filterText.toLowerCase();
        }

        while (i.hasNext()) {
            PlaylistNode node = i.next();

            if (filterall || node.title.toLowerCase().contains(filterText)) {
                node.position = p++;
                filteredNodes.add(node);
            }
        }

        return filteredNodes;
    }

    /**
     * All or nothing: if any entry fails readData the method returns null and none of the batch is
     * used. An entry without "leaf" is treated as a folder.
     */
    protected ArrayList<PlaylistNode> readItems(JSONArray items) {
        ArrayList<PlaylistNode> nodes = new ArrayList<>();
        int n = (items != null) ? items.length() : 0;

        for (int i = 0; i < n; ++i) {
            JSONObject data = items.optJSONObject(i);
            PlaylistNode node;
            if (!data.optBoolean("leaf")) {
                node = new PlaylistFolder();
                if (!node.readData(data)) {
                    return null;
                }
            }
            else {
                node = new PlaylistGame();
                if (!node.readData(data)) {
                    return null;
                }
            }
            nodes.add(node);
        }
        return nodes;
    }

    @Override
    public boolean readData(JSONObject data) {
        // The base result is ignored, and validity is judged by isValid below. Children are parsed
        // only for the plain folder type, so subclasses built with another type skip this.
        super.readData(data);

        if (this.type == Type.FOLDER) {
            JSONArray kids = data.optJSONArray("children");
            addItems(kids);
        }

        return this.isValid();
    }

    @Override
    public boolean updateData(JSONObject node) {
        // Refreshes only the node's own fields; the children list is untouched.
        return super.readData(node);
    }

    @Override
    public void itemAddEvent(JSONObject game) {
        Long id = uidFromData(game);
        PlaylistNode node;
        JSONArray array;
        boolean success = false;

        // A uid that is already known is updated in place rather than added twice.
        if ((node = this.findNodeWithID(id)) != null) {
            success = node.updateData(game);
        } else {
            array = new JSONArray();
            array.put(game);

            if (this.addItems(array)) {
                this.sort();
                success = true;
            }
        }
        if (success) {
            sendEvent(Event.CONTENT_CHANGED);
        }
    }

    @Override
    public void itemRemoveEvent(JSONObject game) {
        Long id = uidFromData(game);
        PlaylistNode node = findNodeWithID(id);

        // A uid that is not found removes nothing, yet CONTENT_CHANGED is still sent.
        children.remove(node);

        sort();
        this.sendEvent(Event.CONTENT_CHANGED);
    }

    @Override
    public void itemUpdateEvent(JSONObject game) {
        PlaylistNode node;
        Long id = uidFromData(game);

        if ((node = this.findNodeWithID(id)) != null) {
            if (node.updateData(game)) {
                this.sort();
                this.sendEvent(Event.CONTENT_CHANGED);
            }
        }
    }

    private PlaylistNode findNodeWithID(Long id) {
        Iterator<PlaylistNode> iter = children.iterator();
        PlaylistNode node;

        while (iter.hasNext()) {
            node = iter.next();
            if (node.uid == id) {
                return node;
            }
        }

        return null;
    }

    @Override
    public boolean isValid() {
        return super.isValid();
    }

    @Override
    public void invalidate() {
        this.clear();
        super.invalidate();
    }

    public void clear() {
        this.children.clear();
    }

    public void cancelLoad() {
        this.doneLoading();
    }

    /**
     * Stops any request still running and resets all loading state; success and cancel both come
     * through here.
     */
    private void doneLoading() {
        if (loader != null) {
            loader.stop();
            loader = null;
        }
        isLoading = false;
        loaderSession = null;
    }

    void loadingCompleted() {
        // The pusher channel and the session's allGames index must be taken before doneLoading,
        // which nulls loader and loaderSession.
        if (loader != null) {
            setPusherChannelName(loader.pusherChannel);
        }
        if (loaderSession != null) {
            this.flattenTreeToDict(loaderSession.allGames);
        }
        doneLoading();
        setIsCurrent(true);
        loaded = true;
        loadSucceeded();
    }

    /**
     * Leaves the loading state as it is, so callers stop the load separately.
     */
    void loadFailed(int errorcode, String errordescription) {
        if (loadDelegate != null) {
            PlaylistFolder.LoadDelegate delegate = loadDelegate;
            loadDelegate = null;
            delegate.playlistFolderLoadFailed(this, errorcode, errordescription);
        }
    }

    private void loadSucceeded() {
        if (loadDelegate != null) {
            PlaylistFolder.LoadDelegate delegate = loadDelegate;
            loadDelegate = null;
            delegate.playlistFolderLoaded(this);
        }
    }

    protected boolean addItems(JSONArray items) {
        // Sorting after each append keeps children in date order.
        ArrayList<PlaylistNode> nodes = readItems(items);
        if (nodes != null) {
            this.children.addAll(nodes);
            this.sort();
            return true;
        }
        return false;
    }

    /**
     * Newest date first, undated after dated. Equal dates, or none on both, fall back to
     * ascending title, a missing title counting as "".
     */
    public void sort() {
        Collections.sort(this.children, new Comparator<PlaylistNode>() {
            public int compare(PlaylistNode n1, PlaylistNode n2) {
                int order = 0;
                if (n1.date != null && n2.date != null) {
                    order = n2.date.compareTo(n1.date);
                } else if (n1.date != null || n2.date != null) {
                    // For example, a dated node compared with an undated one gives -1, which
                    // places the dated node first.
                    order = (n1.date != null) ? -1 : 1;
                }
                if (order == 0) {
                    order = (n1.title != null ? n1.title : "").compareTo(n2.title != null ? n2.title : "");
                }
                return order;
            }
        });
    }

    /**
     * Walks folders and schedules recursively and stores each game under its uid, so a game seen
     * twice is stored once. Returns how many new keys were added, or 0 when result is null.
     */
    private int flattenTree(ArrayList<PlaylistNode> nodes, LongSparseArray<PlaylistGame> result) {
        if (result == null) {
            return 0;
        }

        int preCount = result.size();
        Iterator<PlaylistNode> i = nodes.iterator();
        PlaylistNode node;
        PlaylistFolder folder;
        PlaylistGame game;
        PlaylistSchedule schedule;

        while (i.hasNext()) {
            node = i.next();
            folder = node.getFolder();
            game = node.getGame();
            schedule = node.getSchedule();

            if (folder != null)
                flattenTree(folder.children, result);
            if (schedule != null)
                flattenTree(schedule.children, result);
            if (game != null)
                result.put(game.uid, game);
        }

        return (result.size() - preCount);
    }

    private int flattenTreeToDict(LongSparseArray<PlaylistGame> result) {
        return flattenTree(children, result);
    }

    /**
     * A base folder already holds its children from readData, so no request is made.
     */
    public void loadFolderWithSession(Session session) {
        //It's already loaded.
        loaded = true;
        setIsCurrent(true);
        loadSucceeded();
    }

    /**
     * True when the folder was never loaded or is no longer current.
     */
    public boolean needsToLoad() {
        return (!loaded || !isCurrent());
    }

    @Override
    public boolean isFolder() {
        return true;
    }
}

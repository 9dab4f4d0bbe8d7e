/*
 * Holds the fields that every playlist item has, reads them from a JSON object and writes them
 * back, and manages the node's subscription to a live-update channel. readData fills uid, title,
 * displayOrder, createdAt and date, and invalidates the node when the payload is null. The
 * subscription depends on two inputs, the listening flag and the channel name, and each of their
 * setters calls updateListening to open, keep or close the channel. Channel events are parsed on
 * the delivering thread, then passed on the main looper to itemAddEvent, itemUpdateEvent or
 * itemRemoveEvent, which subclasses override. The final type field decides which typed accessor
 * returns this node.
 */
package com.zalreza.android.core.models;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pusher.client.channel.PrivateChannelEventListener;
import com.pusher.client.channel.PusherEvent;
import com.zalreza.android.core.ZalreZa;
import com.zalreza.android.core.services.VSPusher;
import com.zalreza.android.core.services.VSPusherChannel;
import com.zalreza.android.core.util.Data;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as both the listener for item events on the channel and the delegate for its connection
 * state; setupChannelEvents binds both roles at once and removeChannelEvents drops both.
 */
public class PlaylistNode implements PrivateChannelEventListener, VSPusherChannel.Delegate {

    public long uid;
    public Date createdAt;
    public String title;
    /**
     * Set once by the subclass constructor; the typed accessors cast this node by this value, so a
     * subclass that passes a Type not matching its own class makes its accessor throw
     * ClassCastException.
     */
    public final Type type;
    public int displayOrder;
    public Date date;
    public int position;
    protected PlaylistNode(Type theType) {
        type = theType;
    }

    /**
     * Returns true for any non-null payload, even one whose id parses to 0; callers that need a
     * usable node check isValid afterwards.
     */
    public boolean readData(JSONObject data)
    {
        if (data != null) {
            //uid
            uid = uidFromData(data);

            //name
            title = Data.ReadString(data, "name");

            displayOrder = data.optInt("displayOrder");

            //createdAt
            String createdAtStr = Data.ReadString(data, "createdAt");
            // createdAt and date go through different ZalreZa parsers, and writeData formats each
            // with its matching helper, so each field must keep its own format on both the read
            // and the write side.
            createdAt = ZalreZa.getTimeStampAMFromString(createdAtStr);

            //dateString
            Date theDate = null;
            String dateString = Data.ReadString(data, "date");
            theDate = ZalreZa.getTimeStamp24FromString(dateString);
            // With this fallback, date ends up null only when both parses return null.
            if (theDate == null)
            {
                //use created at date if no date string
                theDate = createdAt;
            }
            date = theDate;
            return true;
        } else {
            // A null payload resets uid and also stops any live subscription, because invalidate
            // turns listening off.
            invalidate();
            return false;
        }
    }


    /**
     * Only applies the data when its id equals the current uid, so a payload for another
     * item never overwrites this one.
     */
    public boolean updateData(JSONObject data)
    {
        // Both sides use the same id parsing, so a payload with id "1a" matches a node whose uid
        // is 26.
        if( data != null && uidFromData(data) == uid ) {
            return readData(data);
        }
        return false;
    }

    /**
     * The id of a payload, as readData reads it and as live-update payloads find their node by.
     */
    static long uidFromData(JSONObject data)
    {
        long uid = data.optLong("id");
        // A string id makes optLong yield 0, so that case is reparsed as hex. For example,
        // "1a" becomes 26. A missing, null or non-hex id leaves uid at 0, meaning invalid.
        if( uid == 0L ) {
            //id may be given as a hex string
            String id = data.optString("id", "0");
            try {
                uid = Long.parseLong(id, 16);
            } catch (NumberFormatException e) {
                //not hex: uid stays 0
            }
        }
        return uid;
    }


    /**
     * Writes under the keys readData reads, so the output can be read back, but the id is written
     * as a number: a node read from "1a" writes 26, and reading that gives uid 26 again.
     * Timestamps that format to null are left out, and readData then sees them as missing. If a
     * put throws, the object keeps whatever was written before it.
     */
    void writeData(JSONObject data)
    {
        if (data != null)
        {
            try {
                // uid
                data.put("id", uid);

                //name
                data.put("name", title);

                //displayOrder
                data.put("displayOrder", displayOrder);

                //createdAt
                String theString = ZalreZa.getStringFromTimeStampAM(createdAt);
                if (theString != null)
                {
                    data.put("createdAt", theString);
                }

                //dateString
                theString = ZalreZa.getStringFromTimeStamp24(date);
                if (theString != null)
                {
                    data.put("date", theString);
                }
            } catch (JSONException e)
            {
            }
        }
    }

    /**
     * uidFromData returns 0 for a missing or unparseable id, so such a node is never valid.
     */
    public boolean isValid() {
        return uid != 0L;
    }

    /**
     * listening is cleared before updateListening runs, so an open channel is closed, and
     * STOPPED_LISTENING is sent if the node had been listening with a channel open.
     */
    public void invalidate() {
        uid = 0L;
        title = null;
        pusherChannelName = null;

        listening = false;
        updateListening();
    }

    //listening and events
    public void setListenForEvents(boolean value)
    {
        // Takes effect at once. Turning it on with no channel name yet subscribes later, when
        // setPusherChannelName supplies a name.
        listening = value;
        updateListening();
    }
    boolean getLlistenForEvents() {return listening;}

    //channel names
    void setPusherChannelName(String value)
    {
        // A null name skips this step, and updateListening then closes any open channel because
        // the name is gone, or because listening is off.
        if (value != null && !value.equals(pusherChannelName)) {
            //a new channel name: leave the open channel, updateListening joins the new one
            closeChannel();
        }
        pusherChannelName = value;
        updateListening();
    }
    String getPusherChannelName() {return pusherChannelName;}

    private String pusherChannelName = null;
    private boolean listening = false;
    /**
     * True when the last updateListening ended with listening on and a channel open; it makes
     * STOPPED_LISTENING fire only on that transition, not on every close.
     */
    private boolean wasListening = false;
    private VSPusherChannel channel = null;
    /**
     * Set from outside through setIsCurrent, and cleared here on a disconnect, a lost connection
     * or a stop in listening.
     */
    private boolean isCurrent = false;

    /**
     * Notified in insertion order by sendEvent; addEventDelegate keeps each delegate in it at most
     * once.
     */
    private final ArrayList<EventDelegate> eventDelegates = new ArrayList<>();

    /**
     * The base versions only log; subclasses override them to change their content. onEvent always
     * calls them on the main thread.
     */
    public void itemAddEvent(JSONObject data) {
        Log.v("PlaylistNode", String.format(Locale.US, "itemAddEvent: %s", data.toString()));
    }

    public void itemRemoveEvent(JSONObject data) {
        Log.v("PlaylistNode", String.format(Locale.US, "itemRemoveEvent: %s", data.toString()));
    }

    public void itemUpdateEvent(JSONObject data) {
        Log.v("PlaylistNode", String.format(Locale.US, "itemUpdateEvent: %s", data.toString()));
    }

    @Override
    public void onSubscriptionSucceeded(String channelName)
    {
        Log.e("playlistNode", String.format(Locale.US, "subscribed to channel %s", channelName));
    }

    @Override
    public void onAuthenticationFailure(String message, Exception e) {
        Log.e("playlistNode", String.format(Locale.US, "authenication failure for %s - %s", message, e.toString()));
    }

    // this function gathers events receives from the pusher and calls specific functions in response to them
    @Override
    public void onEvent(PusherEvent event) {
        // JSON is parsed before the post, so a payload that is not a JSON object drops the event
        // on the calling thread.
        final String eventName = event.getEventName();

        String eventData = event.getData();
        final JSONObject jsonData;
        try {
            jsonData = new JSONObject(eventData);
        } catch (JSONException e)
        {
            return;
        }

        // Runs the handlers on the main thread, where overrides that change children and call
        // sendEvent can touch UI-bound state. Names are matched ignoring case, and any other event
        // name is ignored.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (eventName.equalsIgnoreCase("item-added"))
                {
                    itemAddEvent(jsonData);
                }
                else if (eventName.equalsIgnoreCase("item-updated"))
                {
                    itemUpdateEvent(jsonData);
                }
                else if (eventName.equalsIgnoreCase("item-deleted"))
                {
                    itemRemoveEvent(jsonData);
                }
            }
        });
    }

    private void setupChannelEvents(VSPusherChannel myChannel)
    {
        myChannel.bind("item-added", this);
        myChannel.bind("item-deleted", this);
        myChannel.bind("item-updated", this);
        myChannel.delegate = this;
    }

    private void removeChannelEvents(VSPusherChannel myChannel)
    {
        myChannel.unbind("item-added", this);
        myChannel.unbind("item-deleted", this);
        myChannel.unbind("item-updated", this);
        myChannel.delegate = null;
    }

    @Override
    public void pusherChannelEvent(VSPusherChannel channel, VSPusher.Event event)
    {
        // A disconnect releases the channel but leaves listening on, so the next updateListening
        // call, made through either setter, subscribes again because channel is null. A lost
        // connection keeps the channel bound and only marks the node as not current.
        if( event == VSPusher.Event.DISCONNECTED ) {
            //pusher has disconnected
            closeChannel();
            isCurrent = false;
        }
        else if( event == VSPusher.Event.LOST_CONNECTION ) {
            //lost connection
            isCurrent = false;
        }
    }

    /**
     * Unbinds before unsubscribing so no more callbacks reach this node, then nulls the field so
     * repeated calls do nothing.
     */
    private void closeChannel() {
        if (channel != null) {
            Log.v("PlaylistNode", String.format(Locale.US, "Unsubscribing from channel %s", this.pusherChannelName));
            removeChannelEvents(channel);
            channel.unsubscribe();
            channel = null;
        }
    }

    /**
     * Cases: listening with no channel and a name subscribes; listening with a channel but no name
     * closes; not listening with a channel closes. For example, after listening is turned on for
     * name "x", a channel is opened and wasListening becomes true; setListenForEvents(false) then
     * closes it, sends STOPPED_LISTENING, clears isCurrent and sets wasListening to false.
     */
    protected void updateListening()
    {
        boolean closeNeeded = false;

        if( this.listening ) {
            if (channel == null) {
                if (this.pusherChannelName != null) {
                    channel = ZalreZa.instance(null).session.pusher.subscribeToChannel(this.pusherChannelName);
                    // subscribeToChannel may return null; channel then stays null, wasListening
                    // ends false, and a later call tries again.
                    if (channel != null) {
                        Log.v("PlaylistNode", String.format(Locale.US, "Subscribing to channel %s", this.pusherChannelName));
                        setupChannelEvents(channel);
                    }
                }
            } else {
                if (this.pusherChannelName == null) {
                    //channel name was cleared while listening
                    closeNeeded = true;
                }
            }
        }
        else {
            if( channel != null ) {
                closeNeeded = true;
            }
        }

        if( channel != null && closeNeeded ) {
            closeChannel();
        }

        if( wasListening && closeNeeded ) {
            //if we were listening before and now we are not.
            sendEvent(Event.STOPPED_LISTENING);
            isCurrent = false;
        }

        // Recorded at the end, so the next call compares against the state this call left behind.
        wasListening = this.listening && channel != null;
    }

    //is current
    public void setIsCurrent(boolean value) {isCurrent = value;}
    public boolean getIsCurrent() {return isCurrent;}

    /*----------------------------------------------------------------------------------------------------------------
        Event Listener
      ----------------------------------------------------------------------------------------------------------------*/

    public enum Event
    {
        STARTED_LISTENING,
        STOPPED_LISTENING,
        CONTENT_CHANGED,
        LOST_CONNECTION,
    }

    public interface EventDelegate
    {
        void playlistNodeEvent(PlaylistNode node, Event event);
    }

    /**
     * Removing first keeps each delegate in the list only once (by equals) and moves a delegate
     * that is added again to the end.
     */
    public void addEventDelegate(EventDelegate delegate)
    {
        eventDelegates.remove(delegate);
        eventDelegates.add(delegate);
    }

    public void removeEventDelegate(EventDelegate delegate)
    {
        eventDelegates.remove(delegate);
    }

    void sendEvent(Event event)
    {
        for(EventDelegate delegate : eventDelegates)
        {
            delegate.playlistNodeEvent(this, event);
        }
    }

    /*----------------------------------------------------------------------------------------------------------------
        Types
    ----------------------------------------------------------------------------------------------------------------*/

    public enum Type
    {
        NONE,
        GAME,
        PLAY,
        FOLDER,
        SCHEDULE,
        SCHEDULES,
        REVIEW,
        REVIEWS,
        SEASON,
        SEASONS,
        SEASON_FOLDER,
        COMMENTS,
        COMMENT,
        EVENT,
        LIVE_OBJECT
    }

    public boolean isCurrent()
    {
        return isCurrent;
    }
    public boolean isEvent()
    {
        return type == Type.EVENT;
    }
    /**
     * Returns false here, so getFolder returns null unless a subclass overrides isFolder.
     */
    public boolean isFolder()
    {
        return false;
    }

    /**
     * Each accessor returns this node cast to its subclass when type matches, or null otherwise,
     * so callers can branch on the result without checking type themselves.
     */
    public PlaylistGame getGame()
    {
        return (type == Type.GAME) ? (PlaylistGame)this : null;
    }

    public PlaylistPlay getPlay()
    {
        return (type == Type.PLAY) ? (PlaylistPlay)this : null;
    }

    public PlaylistFolder getFolder()
    {
        return isFolder() ? (PlaylistFolder)this : null;
    }

    public PlaylistSchedule getSchedule()
    {
        return (type == Type.SCHEDULE) ? (PlaylistSchedule) this : null;
    }

    public PlaylistSchedules getSchedules()
    {
        return (type == Type.SCHEDULES) ? (PlaylistSchedules) this : null;
    }

    public PlaylistSeason getSeason()
    {
        return (type == Type.SEASON) ? (PlaylistSeason) this : null;
    }

    public PlaylistSeasonFolder getSeasonFolder()
    {
        return (type == Type.SEASON_FOLDER) ? (PlaylistSeasonFolder) this : null;
    }

    public PlaylistComments getComments()
    {
        return (type == Type.COMMENTS) ? (PlaylistComments) this : null;
    }
    public ReviewComment getComment()
    {
        return (type == Type.COMMENT) ? (ReviewComment) this : null;
    }

    public PlaylistEvent getEvent()
    {
        return (type == Type.EVENT) ? (PlaylistEvent) this : null;
    }

    public PlaylistSeasons getSeasons()
    {
        return (type == Type.SEASONS) ? (PlaylistSeasons) this : null;
    }

}

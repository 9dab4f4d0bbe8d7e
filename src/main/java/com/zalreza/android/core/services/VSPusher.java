/*
 * Wraps a Pusher client: one connection authorised with a user token, a list of subscribed private
 * channels, and connection changes forwarded to each channel's delegate. connectWithToken builds a
 * new client for a new token, and disconnect first disconnects every channel, which tells its
 * delegate and unsubscribes it. pause and resume close and reopen the same client and keep the
 * channels. The connected flag changes only on state transitions, so delegates hear CONNECTED or
 * LOST_CONNECTION once per change.
 */
package com.zalreza.android.core.services;

import android.util.Log;

import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.PrivateChannel;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;
import com.pusher.client.util.HttpAuthorizer;
import com.zalreza.android.core.ZalreZa;

import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class VSPusher {

    public interface Delegate {
        void pusherEvent(VSPusher vsPusher, Event event);
    }

    public Delegate delegate = null;

    public enum Event {
        CONNECTED,
        DISCONNECTED,
        LOST_CONNECTION,
        NUM_EVENTS,
    };

    private Pusher client = null;
    private String token = null;
    private boolean connected = false;
    /**
     * A copy-on-write list lets disconnect() iterate while each channel removes itself through
     * unsubscribe without disturbing the loop.
     */
    private final CopyOnWriteArrayList<VSPusherChannel> channels = new CopyOnWriteArrayList<>();
    private String appKey;
    // Pusher's own service unless setServerHost points elsewhere.
    private String host = "ws.pusherapp.com";
    /**
     * One port serves both ws and wss; secure chooses TLS.
     */
    private int port = 443;
    private boolean secure = true;

    public VSPusher(String appKey)
    {
        this.appKey = appKey;
    }

    /**
     * setServerHost to change the live-update server, as ZalreZa.setServerHost does for the API.
     * It takes effect at the next connectWithToken.
     */
    public void setServerHost(String host, int port, boolean secure) {
        this.host = host;
        this.port = port;
        this.secure = secure;
    }

    public void connectWithToken(String token) {
        // Check if same
        if(this.token != null && this.token.equals(token)) return;

        // Disconnect before creating
        this.disconnect();

        // Assign token
        this.token = token;
        if(this.token == null) return;
        // Create. Channel auth is the API's user.pusher.auth, called with this token.
        HttpAuthorizer authorizer = new HttpAuthorizer( String.format(Locale.US, "%s?method=user.pusher.auth&token=%s", ZalreZa.instance(null).apiURL(), this.token));
        PusherOptions options = new PusherOptions();
        options.setAuthorizer(authorizer);
        options.setHost(host).setWsPort(port).setWssPort(port).setUseTLS(secure);
        client = new Pusher(appKey, options);

        client.connect(new ConnectionEventListener() {
            @Override
            public void onConnectionStateChange(ConnectionStateChange change) {
                Log.v("PlaylistNode", "State changed from " + change.getPreviousState() + " to " + change.getCurrentState());
                // Example: CONNECTED to DISCONNECTING sends LOST_CONNECTION once; DISCONNECTING to
                // DISCONNECTED then sends nothing.
                boolean connected = (change.getCurrentState() == ConnectionState.CONNECTED);
                if(connected != VSPusher.this.connected) {
                    VSPusher.this.connected = connected;
                    sendEvent(connected ? Event.CONNECTED : Event.LOST_CONNECTION);
                }
            }

            @Override
            public void onError(String message, String code, Exception e) {
                Log.v("PlaylistNode", "There was a problem connecting! " + message);
            }
        });
    }

    /**
     * Clearing token lets a later connectWithToken with the same token connect again; connected is
     * reset without sending an event.
     */
    public void disconnect() {
        // Disconnect all channels
        for(VSPusherChannel channel : channels)
            channel.disconnect();
        channels.clear();

        // Disconnect pusher
        if(client != null) {
            client.disconnect();
            client = null;
        }

        // Mark as disconnected
        connected = false;
        token = null;
    }

    /**
     * Returns null with no client, with a name lacking the "private-" prefix, or when subscribing
     * throws.
     */
    public VSPusherChannel subscribeToChannel(String channelName) {
        // Sanity sheck client
        if(client == null) {
            return null;
        }
        // Sanity check channel name
        if(channelName == null || !channelName.startsWith("private-"))
            return null;
        // Subscribe
        try {
            PrivateChannel channel = client.subscribePrivate(channelName);
            VSPusherChannel vsChannel = new VSPusherChannel(this, channel);
            channels.add(vsChannel);
            return vsChannel;
        }catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Only channels with a delegate set are told.
     */
    void sendEvent(Event event) {
        for(VSPusherChannel channel : channels)
            if(channel.delegate != null)
                channel.delegate.pusherChannelEvent(channel, event);
    }

    public void unsubscribe(VSPusherChannel channel) {
        if(client != null)
            client.unsubscribe(channel.getName());
        // The channel is removed even when there is no client.
        channels.remove(channel);
    }

    /**
     * Off-line: the connection is closed but its channels are kept, and resume() connects again,
     * which subscribes them again.
     */
    public void pause() {
        if(client != null)
            client.disconnect();
    }

    public void resume() {
        if(client != null)
            client.connect();
    }

    boolean isConnected() {
        return this.connected;
    }
}

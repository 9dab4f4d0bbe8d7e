/*
 * Wraps one subscribed Pusher channel with a link back to its VSPusher and a delegate that
 * receives connection events. bind and unbind pass listeners to the channel, and unsubscribe goes
 * through the parent so the parent's list stays current.
 */
package com.zalreza.android.core.services;

import com.pusher.client.channel.Channel;
import com.pusher.client.channel.SubscriptionEventListener;

public class VSPusherChannel {

    public interface Delegate {
        void pusherChannelEvent(VSPusherChannel channel, VSPusher.Event event);
    }

    public Channel pc;
    public VSPusher parent;
    public Delegate delegate;

    public VSPusherChannel(VSPusher parent, Channel pc) {
        this.pc = pc;
        this.parent = parent;
    }

    public String getName() {
        return this.pc.getName();
    }

    public void unsubscribe() {
        parent.unsubscribe(this);
    }

    public void bind(String event, SubscriptionEventListener subscriptionEventListener) {
        this.pc.bind(event, subscriptionEventListener);
    }
    public void unbind(String event, SubscriptionEventListener subscriptionEventListener) {
        this.pc.unbind(event, subscriptionEventListener);
    }

    /**
     * Tells the delegate DISCONNECTED before unsubscribing, then removes this channel from the
     * parent's list.
     */
    void disconnect() {
        if (this.delegate != null)
            this.delegate.pusherChannelEvent(this, VSPusher.Event.DISCONNECTED);
        this.unsubscribe();
    }
}

/*
 * Passes downloader state changes on to a list. Whenever the downloader reports any state, the
 * stored node is handed to the delegate so the matching cell can be redrawn. The state value
 * itself is not used.
 */
package com.zalreza.android.app.components;

import com.zalreza.android.core.models.PlaylistNode;
import com.zalreza.android.core.services.DownLoader;

public class PlaylistNotifyListener implements DownLoader.Delegate
{
    public interface Delegate
    {
        void updateCellAtPos(PlaylistNode node);
    }

    public final PlaylistNode node;
    public final long uid;
    public final Delegate delegate;

    public PlaylistNotifyListener(long uid, PlaylistNode node, Delegate delegate)
    {
        this.uid = uid;
        this.delegate = delegate;
        this.node = node;
    }

    @Override
    public void downloaderStateChanged(DownLoader downloader, long state)
    {
        delegate.updateCellAtPos(node);
    }
}

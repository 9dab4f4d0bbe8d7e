/*
 * Turns a clip reference into the list of files to download and reports download progress.
 * updateFileList reports stored files at once, rebuilds them from a known uri, or asks
 * RFSVideoLink for a link. The link and HTTP callbacks and processPlaylistModel then fill files,
 * and each of these paths ends in finishedWithError, which notifies the delegate. A master
 * playlist causes a second fetch of the chosen variant. createData and readData store the clip as
 * JSON, and the download methods sum progress across the files' DLFile handles.
 */
package com.zalreza.android.core.models;

import android.util.Log;

import com.zalreza.android.core.ZalreZa;
import com.zalreza.android.core.services.Session;
import com.zalreza.android.core.services.rfs.RFSHttpGet;
import com.zalreza.android.core.services.rfs.RFSVideoLink;

import io.lindstrom.m3u8.model.MasterPlaylist;
import io.lindstrom.m3u8.model.MediaPlaylist;
import io.lindstrom.m3u8.model.MediaSegment;
import io.lindstrom.m3u8.model.Variant;
import io.lindstrom.m3u8.parser.MasterPlaylistParser;
import io.lindstrom.m3u8.parser.MediaPlaylistParser;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoClip
        implements RFSVideoLink.Delegate, RFSHttpGet.Delegate
{
    /**
     * Kept only while an update runs; setHLS passes it to the playlist request, and
     * cancelFileUpdate clears it.
     */
    private Session session;
    public long   uid;
    public URI    uri = null;
    private VideoFormat format;
    public final List<VideoFile> files = new ArrayList<VideoFile>();
    /**
     * Counts updates that got past the stored-files shortcut.
     */
    public int    attempts;
    /**
     * Set whenever files is rebuilt and cleared by readData, so it marks a list that differs from
     * the stored one.
     */
    public boolean changed;

    private Delegate delegate;
    private final RFSHttpGet     httpGet = new RFSHttpGet(null);
    private final RFSVideoLink   rfsLink = new RFSVideoLink(null);

    public VideoClip(long ref)
    {
        uid = ref;
    }

    public void updateFileList(Session s, Delegate d)
    {
        // Stops any request still running and drops its delegate before the new delegate is
        // stored.
        cancelFileUpdate();
        this.delegate = d;

        // we store files at creation time so we can just return here
        if (files.size() > 0) {
            // Error 0 with no playlist reports success using the files already held.
            finishedWithError(0, null);
            return;
        }

        this.session = s;
        this.attempts += 1;

        // A uri from setFormat or an earlier link is reused: M3U8 fetches the playlist again, and
        // anything else becomes one MP4 file.
        if (uri != null) {
            if (format == VideoFormat.M3U8) {
                setHLS(uri);
            } else {
                setMP4(uri, -1, true);
            }
            return;
        }

        // The reply arrives in rfsVideoLinkComplete or rfsVideoLinkFailed.
        rfsLink.request(s, uid, this);
    }

    public void cancelFileUpdate()
    {
        rfsLink.stop();
        delegate = null;
        session  = null;
        httpGet.stop();
    }

    // RFSVideoLink delegate ------------------------

    @Override
    public void rfsVideoLinkComplete(String link, String msg)
    {
        URI l = null;

        // A null or empty link leaves l null and fails below; a malformed link fails here. Both
        // report error 1.
        try {
            if (link != null && !link.isEmpty())
                l = new URI(link);
        } catch (Exception e) {
            // link is invalid
            finishedWithError(1, null);
            return;
        }

        // we should get a m3u8 or mp4
        Log.v("VideoClip", String.format(Locale.US, "link for %d is %s", uid, link));

        if (l == null) {
            // no link
            finishedWithError(1, null);
            return;
        }

        // getPath excludes the query, so ".../a.m3u8?t=1" is still treated as HLS.
        String path = l.getPath();
        if (path != null && path.endsWith(".m3u8")) {
            setHLS(l);
        } else {
            // XXX not sure about the size here
            setMP4(l, -1, true);
        }
    }

    /**
     * Called by VideoAngle.readClip. For m3u8 only the uri is stored and files is filled by a
     * later updateFileList. Any other format builds one MP4 entry without notifying anyone.
     */
    public void setFormat(String format, String src, long size)
    {
        cancelFileUpdate();
        files.clear();

        URI osrc = null;
        // A malformed source leaves osrc null.
        try {
            if (src != null && !src.isEmpty())
                osrc = new URI(src);
        } catch (Exception e) {
        }

        if (format != null && format.compareToIgnoreCase("m3u8") == 0) {
            this.format = VideoFormat.M3U8;
            uri = osrc;
        } else {
            setMP4(osrc, size, false);
        }
    }

    public void setMP4(URI uri, long size, boolean finish)
    {
        this.format = VideoFormat.MP4;

        // create a list with one file
        VideoFile dlf = new VideoFile();

        dlf.source = uri != null ? uri.toString() : null;
        // For uid 42 the local name is "42/42.mp4".
        dlf.name   = String.format(Locale.US, "%d/%d.mp4", uid, uid);
        // A known source records the size as -1 (unknown); the given size is kept only when there
        // is no uri.
        dlf.size   = uri != null ? -1 : size;
        dlf.uid    = uid;
        this.uri   = uri;

        files.clear();
        files.add(dlf);
        changed = true;

        // setFormat passes false because no request or delegate is involved.
        if (finish) {
            finishedWithError(0, null);
        }
    }

    public void setHLS(URI uri)
    {
        // grab m3u8 list
        if (uri == null) {
            // link is invalid
            finishedWithError(1, null);
            return;
        }

        Log.v("VideoClip", String.format(Locale.US, "dloader: sourcing m3u8 %s", uri));

        this.uri = uri;
        // The reply comes back through rfsHttpGetCompleted or rfsHttpGetFailed.
        httpGet.request(session, uri.toString(), this);
    }


    // RFSHttpGet delegate --------------------------

    @Override
    public void rfsHttpGetCompleted(String m3u8)
    {
        // this can be a master m3u8 list or the actual list
        // so we have to distinguish between the two types.
        try {
            // The text is parsed as a master playlist first. On success, setHLS fetches the chosen
            // variant, and that reply should then parse as a media playlist. If both parses fail,
            // the result is error 1.
            MasterPlaylist pl = new MasterPlaylistParser().readPlaylist(m3u8);
            setHLS(choosePlaylistURLFromMaster(pl));
            return;
        } catch (Exception e) {}

        try {
            MediaPlaylist pl = new MediaPlaylistParser().readPlaylist(m3u8);
            processPlaylistModel(pl);
            return;
        } catch (Exception e) {}

        // link is invalid
        finishedWithError(1, null);
    }

    @Override
    public void rfsHttpGetFailed(int error)
    {
        finishedWithError(error, null);
    }

    // we are here with the model of the HLS playlist so get the local/remote uri
    public void processPlaylistModel(MediaPlaylist pl)
    {
        this.format = VideoFormat.M3U8;
        changed     = true;
        files.clear();

        // Segment URIs are de-duplicated, so several byte ranges of one file give a single entry.
        Map<String, String> probedFiles = new HashMap<>();
        String localContainer = String.format(Locale.US, "%d", uid);

        for( MediaSegment s: pl.mediaSegments()) {

            try {
                // XXX TODO: cover for non uris/absolute paths (path == null)
                URI seg = new URI(s.uri());
                if (probedFiles.get(seg.toString()) == null) {
                    probedFiles.put(seg.toString(), s.uri());
                    // add one file per distinct segment
                    VideoFile f = new VideoFile();

                    // Resolved against the current uri, which after a master step is the variant
                    // playlist.
                    f.source = uri.resolve(seg).toString();
                    // Local names must stay under the clip folder, so a segment such as "../x.ts"
                    // stops the whole list.
                    if (!isContainedPath(s.uri())) {
                        throw new IllegalArgumentException("segment outside container");
                    }
                    // For uid 42 and segment "seg/1.ts" the local name is "42/seg/1.ts".
                    f.name = String.format(Locale.US, "%s/%s", localContainer, s.uri());
                    f.size = -1;

                    files.add(f);
                }
            } catch (Exception ex) {
                // bailout on error
                finishedWithError(1, null);
                return;
            }
        }

        finishedWithError(0, pl);
    }

    // true if the relative path never climbs above its starting folder
    private static boolean isContainedPath(String rel)
    {
        // Splits on both slash kinds and tracks depth. "a/../b" stays at 0 or above and passes,
        // while "a/../../b" drops to -1 and fails. An empty string passes.
        if (rel == null)
            return false;
        int depth = 0;
        for (String part : rel.split("[/\\\\]")) {
            if (part.equals("..")) {
                if (--depth < 0)
                    return false;
            } else if (!part.isEmpty() && !part.equals(".")) {
                depth++;
            }
        }
        return true;
    }

    // pick the variant whose height is closest to the target resolution
    private URI choosePlaylistURLFromMaster(MasterPlaylist pl)
    {
        // The target height is 1080 on a pad and 720 otherwise.
        final float targetRes = ZalreZa.instance(null).isPad ? 1080.f : 720.f;
        float bestDistance = targetRes;
        URI bestUri = null;

        for ( Variant v: pl.variants() ) {
            if (v.resolution().isPresent()) {
                float height = v.resolution().get().height();
                float distance = Math.abs(height - targetRes);
                // The first variant with a resolution is always taken, and later ones only if
                // strictly closer. With target 720 and heights 480 and 1080, the distances are 240
                // and 360, so 480 wins.
                if (bestUri == null || (distance < bestDistance)) {
                    try {
                        bestUri = new URI(v.uri());
                    } catch (Exception e) {
                    }
                    bestDistance = distance;
                }
            }
        }

        // The choice is resolved against the master playlist's uri.
        return bestUri != null ? uri.resolve(bestUri) : bestUri;
    }

    // RFSVideoLink delegate ------------------------

    @Override
    public void rfsVideoLinkFailed(int error, String msg)
    {
        finishedWithError(error, null);
    }

    // reports the result to the delegate once; error == 0 means success

    public void finishedWithError(int error, MediaPlaylist pl)
    {
        // The delegate is copied first because cancelFileUpdate clears the field.
        Delegate d = delegate;
        cancelFileUpdate();

        if (d != null)
        {
            // make sure we call 1 time
            this.delegate = null;
            d.videopClipGotFiles(this, error, pl);
        }
    }


    public interface Delegate {
        // error == 0 -> success
        void videopClipGotFiles(VideoClip t, int error, MediaPlaylist pl);
    }





    // archiver -----------------------

    public JSONObject createData()
    {
        // Any exception stops the filling and returns what was built so far. Each file entry is
        // written with the clip uid as its id.
        JSONObject j = new JSONObject();
        JSONArray  f = new JSONArray();

        try {
            j.put("id",     uid);
            j.put("format", format.name());
            // putOpt leaves out a null url, and readData reads a missing url back as null.
            j.putOpt("url", uri != null ? uri.toString() : null);

            for ( VideoFile dlf: files ) {
                JSONObject d = new JSONObject();
                if (dlf.name != null)
                    d.put("name", dlf.name);
                if (dlf.source != null)
                    d.put("source", dlf.source);
                d.put("id",   uid);
                d.put("size", dlf.size);
                f.put(d);
            }
            j.put("files", f);

        } catch (Exception e) {
            // just ignore the error
        }

        return j;
    }

    public boolean readData(JSONObject j)
    {
        files.clear();
        try {
            // getJSONArray throws rather than returning null when "files" is missing, so the catch
            // below returns false.
            JSONArray f = j.getJSONArray("files");
            if (f == null)
                return false;

            // getString and getLong throw on missing keys, which makes the whole read return
            // false. Only url and a file's source may be missing (an MP4 clip with no source URI).
            uid    = j.getLong("id");
            uri    = j.has("url") ? new URI(j.getString("url")) : null;
            format = VideoFormat.valueOf(j.getString("format"));

            int n = f.length();
            for (int i = 0; i < n; i++) {
                JSONObject d = f.getJSONObject(i);
                VideoFile dlf = new VideoFile();
                dlf.name = d.getString("name");
                dlf.source = d.optString("source", null);
                dlf.uid = d.getLong("id");
                dlf.size = d.getLong("size");
                // A file without a usable local name rejects the whole record and empties files.
                if (dlf.name == null || dlf.name.isEmpty()) {
                    files.clear();
                    return false;
                }
                files.add(dlf);
            }

        } catch (Exception e) {
            return false;
        }
        // Freshly read files match the stored record, so they are not marked as changed.
        changed = false;

        // Any known format is accepted; UNKNOWN is accepted only with a uri and at least one file.
        return format != VideoFormat.UNKNOWN || (uri != null && files.size() > 0);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // download stuff
    //

    public long bytesRemaining()
    {
        long nbytes = 0;

        // Returns -1 when there are no files or when any file lacks a download handle or reports
        // an unknown count. Otherwise it returns the sum.
        if (files.size() == 0)
            return -1;

        for (VideoFile f: files) {
            long b = f.dlfile != null ? f.dlfile.bytesRemaining() : -1;
            if (b < 0)
                return -1;
            nbytes += b;
        }

        return nbytes;
    }

    private long size()
    {
        // Only positive sizes count, so files with size -1 add nothing.
        long nbytes = 0;
        for( VideoFile f: files)
            if (f.size > 0)
                nbytes += f.size;
        return nbytes;
    }

    public float prcDownloaded()
    {
        long size  = size();
        long bytes = bytesRemaining();

        // Total 1000 with 250 remaining gives 0.75. If every size is unknown the total is 0 and
        // the result is 1.
        if (bytes == 0 || size == 0)
            return 1.f;

        if (bytes == size)
            return 0.f;

        return (float)((double)(size - bytes) / (double)size);
    }


    public boolean downloaded()
    {
        // True only when every file has a download handle reporting zero bytes left.
        return bytesRemaining() == 0;
    }

    public boolean locallyPlayable()
    {
        return format != VideoFormat.UNKNOWN  && downloaded();
    }

}

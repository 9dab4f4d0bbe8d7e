/*
 * Tracks one downloadable file of a DLEntity: where it comes from (a source asset or a uid), the
 * file name it is saved under, its expected size and how much is left to fetch. getSize and
 * startDownload each stop any earlier request, count an attempt and register a single delegate.
 * RFSFile and RFSVideoLink answer through the Delegate methods, which clear that delegate before
 * calling it, so each request reports once. The size comes from the stored value, from a size
 * query on the source, or from a video link lookup followed by a size query on the returned link.
 * createData and readData move the fields to and from JSON, and readData clears the changed flag
 * that the setters and size updates raise.
 */
package com.zalreza.android.core.services;

import com.zalreza.android.core.services.rfs.RFSFile;
import com.zalreza.android.core.services.rfs.RFSVideoLink;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;

import org.json.JSONObject;

public class DLFile implements RFSFile.Delegate, RFSVideoLink.Delegate {
    /**
     * Raised by every startDownload and getSize call and never reset here.
     */
    public int attempts;

    /**
     * Gets one dlFileGotSize per getSize: 0 on success, 1 when the reported size is negative, -1
     * when a completion or an empty link arrives instead of a size, or the error code of a failed
     * video link request.
     */
    interface SizeDelegate {
        void dlFileGotSize(DLFile file, int error);
    }
    /**
     * Gets dlFileBytesTransfered with each received chunk's byte count, then one dlFileComplete
     * carrying the RFSFile error.
     */
    interface DownloadDelegate {
        void dlFileBytesTransfered(DLFile file, long bytesTransfered);
        void dlFileComplete(DLFile file, int error);
    }

    public DLEntity ent;
    public String source;
    public String dest;
    public long size;
    /**
     * -1 means not yet measured; bytesRemaining() then fills it from the local file's length.
     */
    private long bytesRemaining;
    public boolean changed;
    private boolean error = false;
    private int clipIndex;
    private int fileIndex;
    private long uid;
    private SizeDelegate gsDelegate;
    private DownloadDelegate dlDelegate;
    public int clipIndex() {return clipIndex;}
    public int fileIndex() {return fileIndex;}
    public long uid() {return uid;}

    /**
     * Both request objects live as long as this file and are reused by every request; stop() halts
     * both.
     */
    private final RFSFile rfsFile = new RFSFile();
    private final RFSVideoLink rfsVideoLink = new RFSVideoLink(null);

    public DLFile(DLEntity ent, String source, String dest, long size) {
        // Assign
        this.ent = ent;
        // An empty source is stored as null so that requests take the session-and-uid path.
        this.source = source == null || source.isEmpty() ? null : source;
        this.dest = dest;
        this.size = size;
        this.bytesRemaining = -1;

        // Mark as changed
        this.changed = true;
        // -1 marks both indices as unset, which readData treats as invalid.
        this.clipIndex = this.fileIndex = -1;
        this.error = false;
    }

    public boolean error() {
        return error;
    }

    public void startDownload(DownloadDelegate delegate) {
        // Stop first
        this.stop();
        this.dlDelegate = delegate;

        // increment attempts
        attempts++;

        // Clear error
        error = false;

        // Start download
        String localPath = ent.videoFileURLForFilename(dest);
        rfsFile.wantUpdates(true);
        // With a source the file is fetched as an asset; otherwise it is fetched by session and
        // uid, with the expected size passed along.
        if(source != null)
            rfsFile.requestAsset(source, new File(localPath), this);
        else
            rfsFile.request(ent.session(),
                    uid, new File(localPath),
                    size, this);
    }
    /**
     * Clearing both delegates makes callbacks from a stopped request go nowhere: rfsFileComplete
     * returns early when neither is set.
     */
    public void stop() {
        rfsFile.stop();
        rfsVideoLink.stop();
        dlDelegate = null;
        gsDelegate = null;
    }
    public void cancel() {
        this.stop();
    }

    public void getSize(SizeDelegate delegate) {
        // Stop first
        this.stop();

        // increment attempts
        attempts++;

        // Request
        gsDelegate = delegate;

        // Size already known
        if(size >= 0) {
            // A known size is reported with code 0 straight away, inside this call, without any
            // request.
            handleGotSize(0);
            return;
        }

        // Ask endpoint
        if (source != null)
            rfsFile.requestSize(source, this);
        else
            rfsVideoLink.request(ent.session(),
                    uid, this);
    }

    // RFSFIle Delegate
    @Override
    public void rfsFileGotSize(RFSFile job, long size) {
        // changed is raised only when the size actually differs.
        if(this.size != size)
            changed = true;
        this.size = size;
        // A negative reported size counts as error 1.
        int err = size >= 0 ? 0 : 1;
        error = err != 0;
        handleGotSize(err);
    }
    private void handleGotSize(int error) {
        // Call delegate
        SizeDelegate delegate = gsDelegate;
        // Cleared before the call, so a delegate that starts a new getSize from inside the
        // callback keeps its new delegate instead of having it wiped.
        gsDelegate = null;
        if(delegate != null)
            delegate.dlFileGotSize(this, error);
    }
    @Override
    public void rfsFileComplete(RFSFile job, File localFilePath, int error)
    {
        // Pending size request
        if(gsDelegate != null)
        {
            // A completion that arrives while a size request is pending ends that request with -1.
            handleGotSize(-1);
            return;
        }
        if(dlDelegate == null)
            return;

        // Update size
        bytesRemaining = -1;
        bytesRemaining();

        // Send delegate
        DownloadDelegate dlDel = dlDelegate;
        dlDelegate = null;
        this.error = error != 0;
        if(dlDel != null)
            dlDel.dlFileComplete(this, error);
    }
    @Override
    public void rfsFileDataReceived(RFSFile job, File localFilePath, long bytesReceived)
    {
        // An unmeasured remainder (-1) is left for bytesRemaining() to read from disk.
        if(bytesRemaining >= 0) {
            // Example: 100 remaining and a 150-byte chunk give -50, which is clamped to 0.
            bytesRemaining -= bytesReceived;
            if(bytesRemaining < 0) bytesRemaining = 0;
        }
        if(dlDelegate != null)
            dlDelegate.dlFileBytesTransfered(this, bytesReceived);
    }

    /**
     * Size and indices are written even when they are -1; JSON errors are swallowed, so a partly
     * filled object can be returned.
     */
    public JSONObject createData() {
        JSONObject data = new JSONObject();
        try {
            data.putOpt("size", size);
            data.putOpt("clipIndex", clipIndex);
            data.putOpt("fileIndex", fileIndex);
            data.putOpt("id", uid);
            if(this.source != null) data.putOpt("source", source);
            if(dest != null) data.putOpt("dest", dest);
        }catch (Exception ignored){}
        return data;
    }
    public boolean readData(JSONObject data) {
        this.size = data.optLong("size", -1);
        this.clipIndex = data.optInt("clipIndex", -1);
        this.fileIndex = data.optInt("fileIndex", -1);
        this.dest = data.optString("dest", "");
        this.source = data.optString("source");
        if(this.source.isEmpty())
            this.source = null;
        // A missing id reads as 0, which passes the check below only when a source is present.
        this.uid = data.optLong("id", 0);
        this.changed = false;
        // Returns true only when dest is non-empty, both indices are non-negative, and either
        // source is present or id is positive.
        return !this.dest.isEmpty() && (this.source != null || this.uid > 0) && this.clipIndex >= 0 && this.fileIndex >= 0;
    }
    public long bytesRemaining() {
        // Cached path
        if(size < 0 || bytesRemaining >= 0)
            return bytesRemaining;

        // Check local file
        String local = ent.videoFileURLForFilename(dest);
        try {
            BasicFileAttributes attrs  = Files.readAttributes(Paths.get(local), BasicFileAttributes.class);
            // Example: size 1000 with a 400-byte file leaves 600; a 1200-byte file is clamped to
            // 0; a path that is not a regular file leaves the full 1000.
            bytesRemaining = size;
            if (attrs.isRegularFile()) {
                bytesRemaining -= attrs.size();
                if (bytesRemaining < 0) bytesRemaining = 0;
            }
        }catch (Exception ex)
        {
            // A missing or unreadable file counts the whole size as remaining.
            bytesRemaining = size;
        }

        // Return size
        return bytesRemaining;
    }

    /* fields */
    public void setClipIndex(int index)
    {
        // The setters raise changed only on a real change, so assigning the same value keeps the
        // flag as it was.
        if(clipIndex != index) {
            clipIndex = index;
            changed = true;
        }
    }
    public void setFileIndex(int index)
    {
        if(fileIndex != index) {
            fileIndex = index;
            changed = true;
        }
    }
    public void setUid(long uid)
    {
        if(this.uid != uid) {
            this.uid = uid;
            changed = true;
        }
    }
    public boolean downloaded()
    {
        // A cached remainder of -1 is not 0, so a file whose size is still unknown never counts as
        // downloaded.
        return !error && bytesRemaining() == 0;
    }

    // RFSVideoLink Delegate
    @Override
    public void rfsVideoLinkComplete(String videoLink, String msg) {
        // An empty or missing link ends the size request with -1.
        if(videoLink == null || videoLink.isEmpty()) {
            this.handleGotSize(-1);
            return;
        }

        // Get size
        rfsFile.requestSize(videoLink, this);
    }
    @Override
    public void rfsVideoLinkFailed(int error, String errorMessage) {
        // The link error code is passed unchanged to the size delegate.
        handleGotSize(error);
    }
}

/*
 * One file of a clip: local name, remote source, size and download handle.
 */
package com.zalreza.android.core.models;

import com.zalreza.android.core.services.DLFile;

public class VideoFile
{
    public String name;
    public String source;
    public long   size;
    public long   uid;
    public DLFile dlfile;
}

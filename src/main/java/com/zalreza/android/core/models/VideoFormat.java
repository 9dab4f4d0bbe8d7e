/*
 * Clip formats; VideoClip stores their names in JSON and parses them back.
 */
package com.zalreza.android.core.models;

public enum VideoFormat
{
    UNKNOWN,
    MP4,
    M3U8,
    NUM_FORMATS
}

/*
 * Record of an index that is -1 until set, with ghosted and playing flags.
 */
package com.zalreza.android.app.components;

public class TagIndex
{
    public int index = -1;
    public boolean ghosted = false;
    public boolean playing = false;

    public TagIndex() {}
}

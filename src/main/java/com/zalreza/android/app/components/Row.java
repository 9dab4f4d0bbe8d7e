/*
 * Mutable row record: an index that is -1 until set, the row's TagCell list, and ghosted and
 * playing flags.
 */
package com.zalreza.android.app.components;

import java.util.ArrayList;

public class Row
{
    public int index = -1;
    public final ArrayList<TagCell> cells = new ArrayList<>();
    public boolean ghosted = false;
    public boolean playing = false;

    public Row() {}
}

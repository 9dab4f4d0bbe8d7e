/*
 * An unbounded int count, starting at 0, that owners sharing one instance raise, lower and read.
 */
package com.zalreza.android.core.util;

/**
 * A count shared by several owners, starting at 0.
 */
public class Counter {
    private int count = 0;

    public void inc() {
        count++;
    }

    public void dec() {
        count--;
    }

    public int value() {
        return count;
    }
}

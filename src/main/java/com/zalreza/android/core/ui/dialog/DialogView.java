/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.zalreza.android.core.ui.dialog;

public class DialogView {
}

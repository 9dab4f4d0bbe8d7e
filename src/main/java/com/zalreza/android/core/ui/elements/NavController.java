/*
 * Declares navigation calls for a fragment stack (push, pop one, pop all), plus keyboard hiding
 * and network text.
 */
package com.zalreza.android.core.ui.elements;

import com.zalreza.android.app.fragments.ViewFragment;

public interface NavController {
    boolean popFragment();
    void popAllFragments();
    void pushFragment(ViewFragment viewFragment);
    void pushCompleted();
    void hideKeyboard();
    String getNetworkText();
}

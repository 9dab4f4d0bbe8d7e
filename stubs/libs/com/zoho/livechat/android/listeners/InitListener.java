/* Stand-in for a library that no registry serves (see README): only the members the app calls. */
package com.zoho.livechat.android.listeners;

/** Told how the live-chat widget's start went. */
public interface InitListener {
    void onInitSuccess();
    void onInitError(int errorCode, String errorMessage);
}

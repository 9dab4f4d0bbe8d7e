/* Stand-in for a library that no registry serves (see README): only the members the app calls. */
package com.zoho.salesiqembed;

import android.app.Application;

import com.zoho.commons.InitConfig;
import com.zoho.livechat.android.listeners.InitListener;

/** The live-chat widget is not rebuilt here: its start reports success, and the launcher's mode is kept. */
public class ZohoSalesIQ {
    public static void init(Application application, String appKey, String accessKey, InitConfig config, InitListener listener) {
        if (listener != null)
            listener.onInitSuccess();
    }

    public static class Launcher {
        public enum VisibilityMode { NEVER }

        public static VisibilityMode mode;

        public static void show(VisibilityMode visibilityMode) {
            mode = visibilityMode;
        }
    }
}

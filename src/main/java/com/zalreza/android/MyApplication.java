/*
 * Initialises the ZohoSalesIQ SDK when the application starts, and once that succeeds keeps its
 * launcher hidden; initialisation errors are ignored.
 */
package com.zalreza.android;

import android.app.Application;

import com.zoho.commons.InitConfig;
import com.zoho.livechat.android.listeners.InitListener;
import com.zoho.salesiqembed.ZohoSalesIQ;

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ZohoSalesIQ.init(this, "YOUR_SALESIQ_APP_KEY", "YOUR_SALESIQ_ACCESS_KEY", new InitConfig(), new InitListener() {
            @Override
            public void onInitSuccess() {
                // Runs only inside the success callback, so the launcher mode is set only after
                // the SDK is ready.
                ZohoSalesIQ.Launcher.show(ZohoSalesIQ.Launcher.VisibilityMode.NEVER);
            }
            @Override
            public void onInitError(int errorCode, String errorMessage) { }
        });
    }
}

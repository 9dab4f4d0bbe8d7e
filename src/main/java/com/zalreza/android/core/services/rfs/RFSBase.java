/*
 * Builds one Volley request per run, either a form POST to the app's API URL or a plain GET, and
 * turns the reply into subclass callbacks. A subclass calls prepRequest, then setMethod and
 * setMethodData, then run. run calls finalizeSetup, which writes method, percent-encoded JSON data
 * and, for a valid session, the user token into the POST body, then queues the request through the
 * session. Replies fill result, metaData, pusherChannel, message and error before
 * didFinishWithData or didFailWithError runs. The finalized flag marks the built request as
 * current, and every setter clears it so the next run rebuilds.
 */
package com.zalreza.android.core.services.rfs;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zalreza.android.BuildConfig;
import com.zalreza.android.core.ZalreZa;
import com.zalreza.android.core.services.Session;
import com.zalreza.android.core.util.Data;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RFSBase<T> {

    private final String LOG_TAG = "RFS";

    private Session session = null;
    private StringRequest request = null;
    private StringRequest rawRequest = null;

    public boolean showLog = false;


    private boolean finalized;
    private String requestBody;

    private String method;
    private JSONObject methodData;
    private String methodDataString;

    protected T delegate;
    /**
     * Outcome code: run resets it to 0, 1 means unreadable or mistyped data, 2 means the server
     * reply lacked success true, and 100 means a Volley transport error.
     */
    protected int error;
    protected String message;
    protected String serverError;
    protected JSONObject metaData;
    /**
     * Reply payload: a JSONObject, JSONArray or the String from Data.ReadString for API calls, or
     * the raw body text for a GET.
     */
    protected Object result;
    public String pusherChannel;


    /**
     * A null list registers nothing; otherwise this request is appended to the caller's list.
     */
    protected RFSBase(ArrayList<RFSBase<?>> masterList) {
        if (masterList != null) {
            masterList.add(this);
        }
    }

// public API

    protected void prepRequest(Session session, T delegate) {
        // stop runs first because it clears delegate, method and data; assigning the new delegate
        // before it would lose it.
        stop();
        this.delegate = delegate;
        this.session = session;
        this.finalized = false;
    }

    protected void setSession(Session session) {
        this.session = session;
        this.finalized = false;
    }

    protected void setMethodData(JSONObject jsonObject) {
        this.methodData = jsonObject;
    }

    /**
     * Creates the object on first use, so the keyed setters can add keys without a prior
     * setMethodData(JSONObject).
     */
    private void initData() {
        if (methodData == null) methodData = new JSONObject();
    }

    protected void setMethodData(String key, String value) {
        initData();
        try {
            methodData.put(key, value);
        } catch (Exception e) {
            logError("setMethodData exception: %s", e.toString());
        }
        finalized = false;
    }

    protected void setMethodData(String key, JSONObject value) {
        initData();
        try {
            methodData.put(key, value);
        } catch (Exception e) {
            logError("setMethodData exception: %s", e.toString());
        }
        finalized = false;
    }

    protected void setMethodData(String key, JSONArray value) {
        initData();
        try {
            methodData.put(key, value);
        } catch (Exception e) {
            logError("setMethodData exception: %s", e.toString());
        }
        finalized = false;
    }

    protected void setMethodData(String key, int value) {
        initData();
        try {
            methodData.put(key, value);
        } catch (Exception e) {
            logError("setMethodData exception: %s", e.toString());
        }
        finalized = false;
    }

    protected void setMethodData(String key, long value) {
        initData();
        try {
            methodData.put(key, value);
        } catch (Exception e) {
            logError("setMethodData exception: %s", e.toString());
        }
        finalized = false;
    }

    protected void setMethodData(String key, float value) {
        initData();
        // JSONObject.put rejects NaN and infinite numbers with a JSONException, which is logged
        // here and leaves the key unset.
        try {
            methodData.put(key, value);
        } catch (Exception e) {
            logError("setMethodData exception: %s", e.toString());
        }
        finalized = false;
    }

    protected void setMethodData(String key, boolean value) {
        initData();
        try {
            methodData.put(key, value);
        } catch (Exception e) {
            logError("setMethodData exception: %s", e.toString());
        }
        finalized = false;
    }

    protected void setMethod(String method) {
        this.method = method;
        this.finalized = false;
    }


// private functions

    private char toHex(int val) {
        // Maps 0 to 15 to an uppercase hex digit: 48 is the code of '0' and 10 + 55 = 65 is 'A',
        // so 12 gives 'C'.
        if (val < 10) return (char) (val + 48);

        return (char) (val + 55);
    }

    private String percentEncode(String s) throws UnsupportedEncodingException {
        ByteBuffer bbuf = StandardCharsets.UTF_8.encode(s);

        // the backing array may be padded with zero bytes, which trim() removes
        s = new String(bbuf.array(), StandardCharsets.ISO_8859_1);
        s = s.trim();

        String unescapedChars = "1234567890 []{}\":,-.";

        StringBuilder sbuf = new StringBuilder();
        // After the Latin-1 reinterpretation each char holds one UTF-8 byte from 0 to 255, so an
        // escaped char always yields two hex digits; 'é' is bytes 195 and 169, giving %C3%A9.
        for (char c : s.toCharArray()) {
            // Codes 65 to 90 and 97 to 122 are ASCII A to Z and a to z; these letters and the
            // characters in unescapedChars are copied unchanged.
            if ((c >= 65 && c <= 90) ||
                    (c >= 97 && c <= 122) ||
                    unescapedChars.indexOf(c) >= 0) {
                sbuf.append(c);
            } else {
                sbuf.append('%');
                sbuf.append(toHex(c / 16));
                sbuf.append(toHex(c % 16));
            }
        }
        return sbuf.toString();
    }

    private void finalizeSetup() {
        // Skips rebuilding when nothing changed since the last build, and also after
        // createRawRequest, which sets finalized itself so no POST is built alongside the GET.
        if (finalized) return;

        message = null;
        pusherChannel = null;
        metaData = null;

        // When methodData is null, methodDataString keeps its old value; stop clears both.
        if (methodData != null) methodDataString = methodData.toString();

        String post = "";

        // Example: method a.b, data {"x":1} and a valid session give
        // method=a.b&data={"x":1}&token= followed by the user's token, because braces, quotes,
        // colon, letters and digits all stay unescaped.
        if (method != null) {
            post = String.format(Locale.US, "method=%s", method);
        }
        if (methodDataString != null) {
            try {
                post = String.format(Locale.US, "%s&data=%s", post, percentEncode(methodDataString));
            } catch (Exception e) {
                logError("percentEncode exception: %s", e.toString());
            }
        }

        if (session.isValid())
            post = String.format(Locale.US, "%s&token=%s", post, session.user.token);

        requestBody = post;
        // Copied into an effectively final local so the anonymous request subclass can capture it
        // in getBody.
        String finalPost = post;

        request = new StringRequest(Request.Method.POST, ZalreZa.instance(null).apiURL(),
                response -> {
                    // A body that is not JSON is logged and handled as an empty object; that
                    // object has no success flag, so the request ends with error 2.
                    try {
                        JSONObject json = new JSONObject(response);
                        processResponse(json);
                    } catch (JSONException je) {
                        logError("processResponse exception: %s", je.toString());
                        processResponse(new JSONObject());
                    }
                },
                this::processError
        ) {
            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                return finalPost.getBytes(StandardCharsets.UTF_8);
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = super.getHeaders();

                // Volley's default headers are the immutable Collections.emptyMap, so a HashMap
                // replaces it before User-Agent is added.
                if (headers == null || headers.equals(Collections.emptyMap())) {
                    headers = new HashMap<>();
                }

                headers.put("User-Agent", "vs-ipad - android");

                return headers;
            }
        };

        // The backoff multiplier of 1.0 keeps the timeout at 5000 ms for the single retry.
        request.setRetryPolicy(new DefaultRetryPolicy(
                5000,   // timeout
                1,      // max retry
                1.0f));

        finalized = true;
    }


    /**
     * Prepares a GET with no body or token, for use after prepRequest and before run; setting
     * finalized keeps finalizeSetup from also building an API POST.
     */
    protected void createRawRequest(String url) {
        message = null;
        pusherChannel = null;
        metaData = null;

        rawRequest = new StringRequest(Request.Method.GET, url,
                this::processRawResponse,
                this::processRawError
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = super.getHeaders();

                if (headers == null || headers.equals(Collections.emptyMap())) {
                    headers = new HashMap<>();
                }

                headers.put("User-Agent", "vs-ipad - android");

                return headers;
            }
        };

        rawRequest.setRetryPolicy(new DefaultRetryPolicy(
                5000,   // timeout
                1,      // max retry
                1.0f));

        finalized = true;
    }

    /**
     * Cancels queued requests and clears method, data and delegate; subclasses read delegate, so a
     * late reply reaches no listener.
     */
    public void stop() {
        if (request != null) {
            request.cancel();
            request = null;
        }

        if (rawRequest != null) {
            rawRequest.cancel();
            rawRequest = null;
        }

        method = null;

        methodDataString = null;
        methodData = null;

        finalized = false;
        delegate = null;
    }

    protected void run() {
        // Clears the outcome fields before building, so callbacks see only this run's values.
        message = null;
        error = 0;
        result = null;

        finalizeSetup();

        // After createRawRequest only rawRequest is set, and after prepRequest alone finalizeSetup
        // sets only request, because stop nulled both.
        if (request != null) {
            if (BuildConfig.DEV_BUILD) {
                if (showLog)
                    logVerbose("Starting request: %s?%s", request.getUrl(), requestBody);
            }

            session.addRequest(request);
        }

        if (rawRequest != null) {
            if (BuildConfig.DEV_BUILD) {
                if (showLog)
                    logVerbose("Starting request: %s ...", rawRequest.getUrl());
            }

            session.addRequest(rawRequest);
        }
    }

    private void processResponse(JSONObject json) {
        if (json != null) {
            // A missing success field counts as failure.
            boolean success = json.optBoolean("success", false);

            result = json.optJSONObject("data");

            metaData = json.optJSONObject("meta");

            if (metaData != null) {
                pusherChannel = Data.ReadString(metaData, "pusherChannel");
                if (pusherChannel != null) pusherChannel = pusherChannel.trim();
                if (pusherChannel != null && pusherChannel.isEmpty()) pusherChannel = null;
            }

            // data is tried as an object, then as an array, then as a string; for example,
            // {"success":true,"data":[1,2]} leaves that JSONArray in result.
            if (result == null) {
                result = json.optJSONArray("data");

                if (result == null) {
                    result = Data.ReadString(json, "data");
                }
            }

            // optString gives an empty string, not null, when error is absent.
            serverError = json.optString("error");

            if (success) {
                if (BuildConfig.DEV_BUILD) {
                    if (showLog)
                        logVerbose("%s --> %s", method, json.toString());
                }

                try {
                    didFinishWithData();
                } catch (JSONException e) {
                    // Data a subclass cannot read fails with error 1.
                    e.printStackTrace();
                    error = 1;
                    didFailWithError();
                }
                return;
            }

            // The server answered but did not report success; message is still null from run, so
            // the subclass gets error 2 with no message.
            error = 2;
        } else {
            logError("%s returned a badly formatted response!", this.getClass().toString());
            error = 1;
            message = "Server response was invalid.";
        }

        if (!BuildConfig.STORE_BUILD) {
            logError("request : %s", request.getUrl());
            logError("response: %s", json != null ? json.toString() : "");
        }

        didFailWithError();
    }

    void processError(VolleyError error) {
        // Every Volley failure, whether a timeout, an HTTP error status or no connection, maps to
        // error 100 with Volley's message.
        message = error.getLocalizedMessage();
        this.error = 100;
        if (!BuildConfig.STORE_BUILD) {
            logError("%s --> %s - %s", request.getUrl(), result == null ? "<none>" : result.toString(), message);
        }
        didFailWithError();
    }

    private void processRawResponse(String response) {
        result = response;
        if (BuildConfig.DEV_BUILD) {
            if (showLog)
                logVerbose("%s --> %s", rawRequest.getUrl(), response);
        }

        try {
            didFinishWithData();
        } catch (JSONException e) {
            e.printStackTrace();
            error = 1;
            didFailWithError();
        }
    }

    void processRawError(VolleyError error) {
        message = error.getLocalizedMessage();
        this.error = 100;
        if (!BuildConfig.STORE_BUILD) {
            logError("%s --> %s - %s", rawRequest.getUrl(), result == null ? "<none>" : result.toString(), message);
        }

        didFailWithError();
    }

    /**
     * Hooks that run after a reply is handled; the base versions do nothing, and a JSONException
     * from the success hook becomes a failure-hook call with error 1.
     */
    protected void didFinishWithData() throws JSONException {

    }

    protected void didFailWithError() {

    }

// Request specific logging

    public void logError(String format, Object... args) {
        Log.e(LOG_TAG, String.format(Locale.US, format, args));
    }

    public void logVerbose(String format, Object... args) {
        Log.v(LOG_TAG, String.format(Locale.US, format, args));
    }

}

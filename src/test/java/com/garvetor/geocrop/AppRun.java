package com.garvetor.geocrop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The start: Robolectric plays the Android device that hosts the app.
 * {@code mvn test -Dtest=AppRun -Dcalls=FILE} starts MainActivity, then sends each line of FILE to the bridge
 * as the web layer does, and prints every message that the bridge sends back. Tests reuse its steps.
 * The two shadows below (named in robolectric.properties) do what a device's WebView does.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    /**
     * Upper bound for the bridge thread to take a message and for an answer to arrive; past it,
     * send() goes on and answer() returns null.
     */
    static final long BOUND_SECONDS = 20;

    /** Every script the bridge evaluated in the WebView, in order. */
    static final List<String> sent = new ArrayList<>();

    /** Records every script, where Robolectric keeps only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Calls super first so Robolectric's own last-script record still works; the static
            // list lets tests read every script without holding this shadow.
            super.evaluateJavascript(script, callback);
            sent.add(script);
        }
    }

    /** A device's ServiceWorkerController; Robolectric's getInstance() throws. */
    @Implements(ServiceWorkerController.class)
    public static class DeviceServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Settings come back null and the client is dropped; these stubs only let
            // getInstance() return.
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    MainActivity activity;
    Bridge bridge;
    private int callbackIds;
    private String pickerCall;

    /** Installs a WebView package, as a device has, and starts MainActivity. */
    public MainActivity start() {
        // The list is static and shared across tests, so it is cleared here; send() and pick()
        // search it from its size at the time of the call.
        sent.clear();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.0.0";
        // Set before the activity is built, so setup() already sees an installed WebView package.
        ShadowWebView.setCurrentWebViewPackage(webView);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = activity.getBridge();
        return activity;
    }

    /**
     * Sends one line of a calls file: a web-layer message, or {"pick": PATH or null} that answers the open file picker.
     * Returns the bridge's answer, or null where the call waits for a picker or listens for events.
     */
    public JSONObject send(String line) throws Exception {
        JSONObject message = new JSONObject(line);
        if (message.has("pick")) {
            return pick(message.isNull("pick") ? null : Uri.fromFile(new File(message.getString("pick"))));
        }
        // Lines without an id get "1", "2", … in call order; a given id is kept, so it must be
        // unique or answer() can match the wrong script.
        if (!message.has("callbackId")) message.put("callbackId", String.valueOf(++callbackIds));
        String callbackId = message.getString("callbackId");
        // Taken before posting, so an earlier answer with the same id is never returned.
        int from = sent.size();
        MessageHandler androidBridge = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        androidBridge.postMessage(message.toString());
        CountDownLatch done = new CountDownLatch(1);
        // The countdown is queued after the posted message, so by the time it runs the plugin
        // method has been started; a timeout is not reported.
        bridge.execute(done::countDown);
        done.await(BOUND_SECONDS, TimeUnit.SECONDS);
        // A saved call is one the plugin keeps open: a picker or a listener. It has no answer yet,
        // so null is returned.
        if (bridge.getSavedCall(callbackId) != null) {
            // Only a call that started an activity for a result is remembered for pick(); a later
            // picker call replaces it.
            if (shadowOf(activity).peekNextStartedActivityForResult() != null) pickerCall = callbackId;
            shadowOf(Looper.getMainLooper()).idle();
            return null;
        }
        return answer(callbackId, from);
    }

    /** Answers the open file picker as the system does: RESULT_OK with the file's URI, or cancelled where uri is null. */
    public JSONObject pick(Uri uri) throws Exception {
        // get, not peek, consumes the started intent, so each picker is answered once.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        int from = sent.size();
        shadowOf(activity).receiveResult(picker.intent, uri == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
            uri == null ? null : new Intent().setData(uri));
        return answer(pickerCall, from);
    }

    private static JSONObject message(String script) throws Exception {
        String prefix = "window.Capacitor.fromNative(";
        // Bridge answers arrive as window.Capacitor.fromNative(JSON); the prefix and the closing
        // ")" are stripped. Any other script is wrapped as {"script": …}.
        return script.startsWith(prefix)
            ? new JSONObject(script.substring(prefix.length(), script.length() - 1))
            : new JSONObject().put("script", script);
    }

    private JSONObject answer(String callbackId, int from) throws Exception {
        long deadline = System.currentTimeMillis() + BOUND_SECONDS * 1000;
        while (System.currentTimeMillis() < deadline) {
            // Idling the main looper runs the posted work that evaluates answer scripts; without
            // it, sent would never grow.
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = from; i < sent.size(); i++) {
                JSONObject message = message(sent.get(i));
                // Messages with save true belong to a call kept open, such as listener events, and
                // are not the final answer.
                if (callbackId.equals(message.optString("callbackId")) && !message.optBoolean("save")) return message;
            }
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void run() throws Exception {
        start();
        // Reads the bridge's private plugin map only to print the loaded names.
        Map<String, ?> plugins = ReflectionHelpers.getField(bridge, "plugins");
        System.out.println("MainActivity started; the bridge loaded " + plugins.keySet());
        String calls = System.getProperty("calls");
        if (calls == null) return;
        int printed = 0;
        try (BufferedReader lines = Files.newBufferedReader(Paths.get(calls))) {
            for (String line; (line = lines.readLine()) != null; ) {
                if (line.isBlank()) continue;
                System.out.println("> " + line);
                send(line);
                // printed carries over between lines, so every script, events included, is printed
                // once, right after the line that caused it.
                for (; printed < sent.size(); printed++) System.out.println(message(sent.get(printed)));
            }
        }
    }
}

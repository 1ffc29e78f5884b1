package com.ralriza.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.webkit.WebView;

import com.ralriza.stubs.FolderDocumentsProvider;
import com.ralriza.stubs.MediaStoreProvider;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts MainActivity under Robolectric with the stand-ins of stubs/ (an arm64 device, the folder
 * picker's documents provider, MediaStore, free storage) and does the page's part: it holds the TinyNative bridge
 * and records each event that emit hands to the page.
 */
final class Harness {
    final MainActivity activity;
    final WebView web;
    final MainActivity.Bridge bridge;
    final List<JSONObject> events = new ArrayList<>();
    private int taken;
    private String seen;

    Harness() {
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[]{"arm64-v8a"});
        FolderDocumentsProvider.register();
        MediaStoreProvider.register();
        activity = Robolectric.setupActivity(MainActivity.class);
        ShadowStatFs.registerStats(activity.getFilesDir(), 1 << 20, 1 << 19, 1 << 19);
        web = ReflectionHelpers.getField(activity, "web");
        bridge = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("TinyNative");
    }

    /** Runs what is due on the main thread, recording the events it evaluates in the page. */
    void pump() {
        record();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!looper.isIdle()) {
            looper.runOneTask();
            record();
        }
    }

    /** The next event of that name, waiting up to two minutes for it. */
    JSONObject await(String event) throws InterruptedException {
        long end = System.currentTimeMillis() + 120_000;
        while (System.currentTimeMillis() < end) {
            pump();
            for (int index = taken; index < events.size(); index++) {
                String name = events.get(index).optString("event");
                if (name.equals("error") && !event.equals("error")) throw new AssertionError(events.get(index).toString());
                if (event.equals(name)) {
                    taken = index + 1;
                    return events.get(index);
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + event + " event; seen " + events);
    }

    /** Answers the activity that MainActivity started for a result, as the user would. */
    Intent answer(int resultCode, Intent data) {
        ShadowActivity shadow = shadowOf(activity);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(request, resultCode, data);
        pump();
        return request;
    }

    static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    private void record() {
        String js = shadowOf(web).getLastEvaluatedJavascript();
        if (js == null || js == seen) return;
        seen = js;
        int start = js.indexOf("__tinyNativeEvent(\"");
        if (start < 0) return;
        try {
            String json = (String) new JSONTokener(js.substring(start + "__tinyNativeEvent(".length())).nextValue();
            events.add(new JSONObject(json));
        } catch (Exception error) {
            throw new AssertionError(js, error);
        }
    }
}

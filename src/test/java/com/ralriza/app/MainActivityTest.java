package com.ralriza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsThePageWithTheBridgeAndAsksItOnBack() {
        Harness app = new Harness();
        assertEquals("file:///android_asset/ralriza.html", shadowOf(app.web).getLastLoadedUrl());
        assertFalse(app.web.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(app.web.getSettings().getAllowUniversalAccessFromFileURLs());
        assertEquals("android", app.bridge.platform());
        assertTrue(app.bridge.isApp());
        app.activity.onBackPressed();
        assertTrue(shadowOf(app.web).getLastEvaluatedJavascript().contains("__tinyBack"));
        shadowOf(app.web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"1\"");
        assertFalse(app.activity.isFinishing());
        shadowOf(app.web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"0\"");
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void pageCallsEachBridgeMethodAndTakesEvents() throws Exception {
        Harness app = new Harness();
        String page;
        try (InputStream in = app.activity.getAssets().open("ralriza.html")) {
            page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        for (String name : new String[]{"terminalStatus", "terminalInstall", "terminalCancel", "terminalRemove",
                "terminalExec", "workspaceInfo", "pickWorkspace", "clearWorkspace", "fsList", "fsRead", "fsWrite",
                "fsDelete", "fsMkdir", "saveText", "copyText", "__tinyNativeEvent", "__tinyBack"}) {
            assertTrue(name, page.contains(name));
        }
    }
}

package com.ralriza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsThePageWithTheBridgeAndAsksItOnBack() {
        Harness app = new Harness();
        assertEquals("file:///android_asset/ralriza.html", shadowOf(app.web).getLastLoadedUrl());
        assertEquals("android", app.bridge.platform());
        assertTrue(app.bridge.isApp());
        app.activity.onBackPressed();
        assertTrue(shadowOf(app.web).getLastEvaluatedJavascript().contains("__tinyBack"));
        shadowOf(app.web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"1\"");
        assertFalse(app.activity.isFinishing());
        shadowOf(app.web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"0\"");
        assertTrue(app.activity.isFinishing());
    }
}

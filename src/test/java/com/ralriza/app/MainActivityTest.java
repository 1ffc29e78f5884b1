package com.ralriza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsThePageWithTheBridge() {
        Harness app = new Harness();
        assertEquals("file:///android_asset/ralriza.html", shadowOf(app.web).getLastLoadedUrl());
        assertEquals("android", app.bridge.platform());
        assertTrue(app.bridge.isApp());
    }
}

package com.ralriza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import com.ralriza.stubs.MediaStoreProvider;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    @Test
    public void savesMarkdownIntoDownloads() throws Exception {
        Harness app = new Harness();
        assertEquals("已保存到 Downloads/Tiny code/notes.md", saved(app, "notes", "# hi"));
        File folder = new File(MediaStoreProvider.folder(), "Download/Tiny code");
        assertEquals("# hi", new String(Files.readAllBytes(new File(folder, "notes.md").toPath()), "UTF-8"));
        assertEquals("已保存到 Downloads/Tiny code/ralriza.md", saved(app, "  ", "x"));
        assertEquals("已保存到 Downloads/Tiny code/a-b.md", saved(app, "a/b", "x"));
    }

    @Test
    public void copiesTextToTheClipboard() {
        Harness app = new Harness();
        app.bridge.copyText("echo 你好");
        app.pump();
        ClipboardManager clipboard = (ClipboardManager) app.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("echo 你好", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void handsPickedFilesToThePage() {
        Harness app = new Harness();
        Uri[][] picked = {null};
        assertTrue(shadowOf(app.web).getWebChromeClient().onShowFileChooser(app.web, value -> picked[0] = value, null));
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://files/1"));
        clip.addItem(new ClipData.Item(Uri.parse("content://files/2")));
        Intent result = new Intent();
        result.setClipData(clip);
        assertEquals(Intent.ACTION_CHOOSER, app.answer(Activity.RESULT_OK, result).getAction());
        assertEquals(Uri.parse("content://files/2"), picked[0][1]);
        shadowOf(app.web).getWebChromeClient().onShowFileChooser(app.web, value -> picked[0] = value, null);
        app.answer(Activity.RESULT_CANCELED, null);
        assertNull(picked[0]);
    }

    @Test
    public void opensWebLinksOutside() {
        Harness app = new Harness();
        WebViewClient client = shadowOf(app.web).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(app.web, request("https://alpinelinux.org")));
        Intent view = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://alpinelinux.org"), view.getData());
        assertFalse(client.shouldOverrideUrlLoading(app.web, request("file:///android_asset/ralriza.html")));
    }

    private static String saved(Harness app, String name, String text) throws InterruptedException {
        ShadowToast.reset();
        app.bridge.saveText(name, text);
        long end = System.currentTimeMillis() + 10_000;
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
            app.pump();
            Thread.sleep(20);
        }
        return ShadowToast.getTextOfLatestToast();
    }

    private static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(BridgeTest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }
}

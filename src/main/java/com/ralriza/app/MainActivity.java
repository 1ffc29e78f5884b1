/*
 * Hosts one full-screen WebView that loads a bundled HTML page and gives its scripts a Bridge
 * object for reaching the device. Page scripts call Bridge to copy text, save Markdown into
 * Downloads, and route terminal, workspace and file requests to the Terminal and Workspace objects
 * built in onCreate. Results return either as JSON strings handed back at once or as JSON events
 * pushed by emit into a global page function. The activity also forwards file-chooser and
 * folder-picker results and lets the page handle the back button first.
 */
package com.ralriza.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * These codes only need to differ from each other so that onActivityResult can tell the
     * folder-picker result from the file-chooser result.
     */
    private static final int REQ_FILES = 4101;
    private static final int REQ_TREE = 4102;
    private WebView web;
    private Terminal terminal;
    private Workspace workspace;
    /**
     * Holds the page's one pending file-input callback, from onShowFileChooser until
     * onActivityResult answers it.
     */
    private ValueCallback<Uri[]> fileCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same color is set on the bars, the layout and the WebView, so no other color shows
        // before the page paints.
        getWindow().setStatusBarColor(Color.parseColor("#0a0a0a"));
        getWindow().setNavigationBarColor(Color.parseColor("#0a0a0a"));
        FrameLayout layout = new FrameLayout(this);
        layout.setBackgroundColor(Color.parseColor("#0a0a0a"));
        web = new WebView(this);
        web.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        web.setBackgroundColor(Color.parseColor("#0a0a0a"));
        web.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setSupportZoom(false);
        s.setTextZoom(100);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        try { s.setSafeBrowsingEnabled(false); } catch(Throwable ignored) {}
        // Terminal reports through this listener, and each payload goes to the page via emit,
        // which accepts calls from any thread.
        terminal = new Terminal(this, payload -> emit(payload));
        workspace = new Workspace(this);
        // Bridge methods are called off the UI thread, which is why the ones that touch the
        // clipboard or start activities post to runOnUiThread.
        web.addJavascriptInterface(new Bridge(), "TinyNative");
        web.setWebViewClient(new WebViewClient(){
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r){
                Uri u=r==null?null:r.getUrl(); String scheme=u==null?null:u.getScheme();
                if("http".equals(scheme)||"https".equals(scheme)) { try{ startActivity(new Intent(Intent.ACTION_VIEW,u)); }catch(Throwable ignored){} return true; }
                return false;
            }
        });
        web.setWebChromeClient(new WebChromeClient(){
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> callback, FileChooserParams p){
                // An earlier chooser still waiting is answered with null first, so that file input
                // is not left hanging when this callback replaces it.
                if(fileCallback!=null){ try{ fileCallback.onReceiveValue(null);}catch(Throwable ignored){} }
                fileCallback=callback;
                Intent i=new Intent(Intent.ACTION_GET_CONTENT); i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("*/*"); i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true);
                // If the chooser cannot start, the callback is answered with null and cleared, so
                // no stale callback is left for onActivityResult.
                try { startActivityForResult(Intent.createChooser(i,"Select files"), REQ_FILES); return true; }
                catch(Throwable e){ fileCallback=null; try{callback.onReceiveValue(null);}catch(Throwable ignored){} return false; }
            }
        });
        layout.addView(web);
        setContentView(layout);
        web.loadUrl("file:///android_asset/ralriza.html");
    }

    private void emit(JSONObject payload) {
        if (payload == null) return;
        // The payload is encoded twice. toString gives JSON text, and JSONObject.quote wraps it as
        // a JavaScript string literal, so the page handler receives a string to parse. The &&
        // guard makes the call a no-op until the page defines the handler.
        final String js = "window.__tinyNativeEvent && window.__tinyNativeEvent(" + JSONObject.quote(payload.toString()) + ");";
        // evaluateJavascript must run on the UI thread, while emit can be reached from Terminal's
        // listener and other non-UI callers.
        runOnUiThread(() -> { try { if (web != null) web.evaluateJavascript(js, null); } catch (Throwable ignored) {} });
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_TREE) {
            // Because of &&, handleResult runs only on RESULT_OK, and an exception from it counts
            // as cancelled. Either way the page gets a picked or cancelled event carrying the
            // current workspace info.
            boolean ok = false; try { ok = resultCode == RESULT_OK && workspace.handleResult(data); } catch (Throwable ignored) {}
            try { JSONObject p = new JSONObject(); p.put("type", "workspace"); p.put("event", ok ? "picked" : "cancelled"); p.put("info", workspace.info()); emit(p); } catch (Throwable ignored) {}
            if (ok) toast("外部工作区已设置");
            return;
        }
        // A result that arrives with no callback pending is ignored.
        if (requestCode != REQ_FILES || fileCallback == null) return;
        Uri[] res = null;
        if (resultCode == RESULT_OK && data != null) {
            ClipData cd = data.getClipData();
            // A multiple selection arrives in ClipData, while a single pick may come only through
            // getData. For example, three chosen files give a three-element array. A cancel or
            // empty result leaves res null, which tells the WebView that no files were chosen.
            if (cd != null) { res = new Uri[cd.getItemCount()]; for (int i = 0; i < cd.getItemCount(); i++) res[i] = cd.getItemAt(i).getUri(); }
            else if (data.getData() != null) res = new Uri[]{data.getData()};
        }
        try { fileCallback.onReceiveValue(res); } catch (Throwable ignored) {}
        // Cleared after answering so the next chooser does not answer this callback a second time.
        fileCallback = null;
    }

    @Override public void onBackPressed() {
        try {
            // The page decides first: if its global back handler returns truthy, the script yields
            // '1' and the press is consumed. evaluateJavascript returns the result JSON-encoded,
            // so the string arrives as "\"1\"", and both forms are accepted. A missing handler
            // yields '0', and the default back action runs.
            web.evaluateJavascript("(window.__tinyBack && window.__tinyBack()) ? '1' : '0'", value -> {
                if("\"1\"".equals(value) || "1".equals(value)) return;
                super.onBackPressed();
            });
        } catch(Throwable e) { super.onBackPressed(); }
    }

    /**
     * Failures while tearing down the WebView are ignored so that super.onDestroy still runs.
     */
    @Override protected void onDestroy(){ try{ if(web!=null){ web.removeJavascriptInterface("TinyNative"); web.destroy(); } }catch(Throwable ignored){} super.onDestroy(); }
    private void toast(String s){ runOnUiThread(()->{try{Toast.makeText(this,s,Toast.LENGTH_SHORT).show();}catch(Throwable ignored){}}); }
    /**
     * Every error result has the shape {"ok":false,"error":msg}, and the status and fs bridge
     * methods return it to the page as a JSON string.
     */
    private JSONObject fail(String msg){ JSONObject o=new JSONObject(); try{o.put("ok",false); o.put("error",msg);}catch(Exception ignored){} return o; }

    public class Bridge {
        @JavascriptInterface public String platform(){ return "android"; }
        @JavascriptInterface public boolean isApp(){ return true; }
        @JavascriptInterface public void copyText(String s){ runOnUiThread(()->{try{ ClipboardManager cm=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE); cm.setPrimaryClip(ClipData.newPlainText("tiny code", s)); }catch(Throwable ignored){}}); }

        @JavascriptInterface public void saveText(String filename, String text) {
            // Writing happens on a new thread, so the bridge call returns at once. The outcome
            // reaches the user only as a toast and never as a return value.
            new Thread(() -> {
                String msg; try {
                    String name = sanitize(filename);
                    // From Android Q on, the file is inserted through MediaStore into a subfolder
                    // of the shared Downloads. Older versions write into a subfolder of the app's
                    // own external Downloads directory.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        ContentValues v = new ContentValues(); v.put(MediaStore.MediaColumns.DISPLAY_NAME, name); v.put(MediaStore.MediaColumns.MIME_TYPE, "text/markdown"); v.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Tiny code");
                        // A null insert or output stream is turned into an exception, so it ends
                        // up in the same failure toast as any other error.
                        Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v); if (uri == null) throw new RuntimeException("cannot create file");
                        try (OutputStream out = getContentResolver().openOutputStream(uri)) { if (out == null) throw new RuntimeException("cannot open file"); out.write(text.getBytes(StandardCharsets.UTF_8)); }
                        msg = "已保存到 Downloads/Tiny code/" + name;
                    } else {
                        File dir = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Tiny code"); if (!dir.exists() && !dir.mkdirs()) throw new RuntimeException("cannot create folder"); File out = new File(dir, name);
                        try (FileOutputStream os = new FileOutputStream(out)) { os.write(text.getBytes(StandardCharsets.UTF_8)); }
                        msg = "已保存到 " + out.getAbsolutePath();
                    }
                } catch (Throwable e) { msg = "保存失败：" + e.getMessage(); }
                // msg is copied into a final local so the lambda can capture it, and Toast is
                // shown on the UI thread.
                final String toastMsg = msg; runOnUiThread(() -> Toast.makeText(MainActivity.this, toastMsg, Toast.LENGTH_LONG).show());
            }).start();
        }

        /**
         * Status errors are caught and converted to the fail shape, so the page always gets JSON
         * back.
         */
        @JavascriptInterface public String terminalStatus(){ try{return terminal.status().toString();}catch(Throwable e){return fail(Terminal.messageOf(e,"终端状态读取失败")).toString();} }
        /**
         * These terminal calls pass their arguments through unchanged and return nothing. Unlike
         * the fs methods, they catch no exceptions.
         */
        @JavascriptInterface public void terminalInstall(String id, String token){ terminal.install(id, token); }
        @JavascriptInterface public void terminalCancel(){ terminal.cancel(); }
        @JavascriptInterface public void terminalRemove(){ terminal.remove(); }
        @JavascriptInterface public void terminalExec(String command, String cwd, String id){ terminal.exec(command, cwd, id); }

        @JavascriptInterface public String workspaceInfo(){ return workspace.info().toString(); }
        /**
         * pick starts an activity, so it is posted to the UI thread, and its result returns
         * through onActivityResult under REQ_TREE.
         */
        @JavascriptInterface public void pickWorkspace(){ runOnUiThread(() -> workspace.pick(MainActivity.this, REQ_TREE)); }
        /**
         * info is read after clear, so the cleared event carries the workspace state as it is once
         * cleared.
         */
        @JavascriptInterface public void clearWorkspace(){ workspace.clear(); try { JSONObject p = new JSONObject(); p.put("type", "workspace"); p.put("event", "cleared"); p.put("info", workspace.info()); emit(p); } catch (Throwable ignored) {} }

        /**
         * Each fs method dispatches on area. "terminal" and "workspace" go to their backends, and
         * any other value, including null, yields fail. Exceptions from either backend become fail
         * JSON, with a fallback message given to Terminal.messageOf.
         */
        @JavascriptInterface public String fsList(String area, String path){
            try { if("terminal".equals(area)) return terminal.list(path).toString(); if("workspace".equals(area)) return workspace.list(path).toString(); return fail("未知的工作区："+area).toString(); } catch(Throwable e){ return fail(Terminal.messageOf(e,"读取目录失败")).toString(); }
        }
        /**
         * max is passed to the chosen backend unchanged.
         */
        @JavascriptInterface public String fsRead(String area, String path, int max){
            try { if("terminal".equals(area)) return terminal.read(path,max).toString(); if("workspace".equals(area)) return workspace.read(path,max).toString(); return fail("未知的工作区："+area).toString(); } catch(Throwable e){ return fail(Terminal.messageOf(e,"读取文件失败")).toString(); }
        }
        @JavascriptInterface public String fsWrite(String area, String path, String content){
            try { if("terminal".equals(area)) return terminal.write(path,content).toString(); if("workspace".equals(area)) return workspace.write(path,content).toString(); return fail("未知的工作区："+area).toString(); } catch(Throwable e){ return fail(Terminal.messageOf(e,"写入文件失败")).toString(); }
        }
        @JavascriptInterface public String fsDelete(String area, String path){
            try { if("terminal".equals(area)) return terminal.delete(path).toString(); if("workspace".equals(area)) return workspace.delete(path).toString(); return fail("未知的工作区："+area).toString(); } catch(Throwable e){ return fail(Terminal.messageOf(e,"删除失败")).toString(); }
        }
        @JavascriptInterface public String fsMkdir(String area, String path){
            try { if("terminal".equals(area)) return terminal.mkdir(path).toString(); if("workspace".equals(area)) return workspace.mkdir(path).toString(); return fail("未知的工作区："+area).toString(); } catch(Throwable e){ return fail(Terminal.messageOf(e,"创建目录失败")).toString(); }
        }

        /**
         * Example: "  notes/a:b " is trimmed to "notes/a:b", its path and reserved characters
         * become "-" to give "notes-a-b", and ".md" is appended to give "notes-a-b.md". Null or
         * blank input becomes the default name. "///" becomes "---.md" rather than the default,
         * since replacement happens before the empty check. Names longer than 96 are cut to 93
         * characters plus ".md", exactly 96 in total.
         */
        private String sanitize(String n){ if(n==null)n=""; n=n.trim().replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]","-"); if(n.isEmpty())n="ralriza.md"; if(!n.toLowerCase().endsWith(".md"))n+=".md"; if(n.length()>96)n=n.substring(0,93)+".md"; return n; }
    }
}

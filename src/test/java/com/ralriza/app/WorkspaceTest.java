/*
 * Robolectric tests of the workspace bridge: picked answers the folder-tree request with a tree
 * URI over a temporary folder. Each test then calls the bridge's fs methods with the workspace
 * scope and checks both the returned JSON and the files on disk. Bridge events such as picked,
 * cleared and cancelled are awaited by name and carry an info object.
 */
package com.ralriza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.ralriza.stubs.FolderDocumentsProvider;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorkspaceTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Fails unless the bridge launched ACTION_OPEN_DOCUMENT_TREE and the picked event reports a
     * set workspace named after the folder.
     */
    private Harness picked(File folder) throws Exception {
        Harness app = new Harness();
        app.bridge.pickWorkspace();
        Intent request = app.answer(Activity.RESULT_OK, new Intent().setData(FolderDocumentsProvider.treeOf(folder)));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.getAction());
        JSONObject picked = app.await("picked").getJSONObject("info");
        assertTrue(picked.getBoolean("set"));
        assertEquals(folder.getName(), picked.getString("name"));
        return app;
    }

    @Test
    public void picksShowsAndClearsTheFolder() throws Exception {
        Harness app = picked(temp.getRoot());
        assertEquals(FolderDocumentsProvider.treeOf(temp.getRoot()).toString(), Harness.json(app.bridge.workspaceInfo()).getString("uri"));
        app.bridge.clearWorkspace();
        assertFalse(app.await("cleared").getJSONObject("info").getBoolean("set"));
        // With no workspace set, even listing the root fails.
        assertFalse(Harness.json(app.bridge.fsList("workspace", "")).getBoolean("ok"));
        app.bridge.pickWorkspace();
        // A cancelled pick, answered with no data, still ends in a cancelled event.
        app.answer(Activity.RESULT_CANCELED, null);
        assertFalse(app.await("cancelled").getJSONObject("info").getBoolean("set"));
    }

    @Test
    public void managesFilesInTheFolder() throws Exception {
        File folder = temp.getRoot();
        Harness app = picked(folder);
        // Size counts UTF-8 bytes: two CJK characters at three bytes each give 6, and the missing
        // docs folder is created by the write.
        assertEquals(6, Harness.json(app.bridge.fsWrite("workspace", "docs/a.md", "你好")).getLong("size"));
        assertEquals("你好", new String(Files.readAllBytes(new File(folder, "docs/a.md").toPath()), "UTF-8"));
        assertTrue(Harness.json(app.bridge.fsWrite("workspace", "docs/a.md", "hi")).getBoolean("ok"));
        // A leading slash is accepted, and reading back hi shows that the second write replaced
        // the content.
        assertEquals("hi", Harness.json(app.bridge.fsRead("workspace", "/docs/a.md", 1000)).getString("text"));
        assertTrue(Harness.json(app.bridge.fsMkdir("workspace", "docs/sub")).getBoolean("ok"));
        JSONArray entries = Harness.json(app.bridge.fsList("workspace", "docs")).getJSONArray("entries");
        // Entries carry workspace-relative paths, with the folder listed before the file here.
        assertEquals("docs/sub", entries.getJSONObject(0).getString("path"));
        assertEquals("docs/a.md", entries.getJSONObject(1).getString("path"));
        assertEquals(2, entries.getJSONObject(1).getLong("size"));
        assertTrue(Harness.json(app.bridge.fsDelete("workspace", "docs")).getBoolean("ok"));
        assertFalse(new File(folder, "docs").exists());
    }

    @Test
    public void refusesTheRootFoldersAndBinaryFiles() throws Exception {
        File folder = temp.getRoot();
        Files.write(new File(folder, "bin.dat").toPath(), new byte[]{1, 0, 2});
        Harness app = picked(folder);
        // The empty path names the workspace root, which delete refuses and read rejects as not a
        // file.
        assertTrue(Harness.json(app.bridge.fsDelete("workspace", "")).getString("error").contains("拒绝删除工作区根目录"));
        assertTrue(Harness.json(app.bridge.fsRead("workspace", "", 1000)).getString("error").contains("不是文件"));
        // The bytes 1, 0, 2 are refused as binary rather than returned as text.
        assertTrue(Harness.json(app.bridge.fsRead("workspace", "bin.dat", 1000)).getString("error").contains("二进制文件"));
        assertTrue(Harness.json(app.bridge.fsList("workspace", "nope")).getString("error").contains("不是目录"));
        assertTrue(Harness.json(app.bridge.fsDelete("workspace", "nope")).getString("error").contains("文件不存在"));
    }
}

package com.ralriza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TerminalTest {
    private static Process mirror;
    private static String site;

    /** The mirror stand-in of stubs/ on a free loopback port. */
    @BeforeClass
    public static void startMirror() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
        mirror = new ProcessBuilder("bash", "stubs/alpine-mirror", String.valueOf(port)).inheritIO().start();
        site = "http://127.0.0.1:" + port + "/";
        for (int tries = 0; ; tries++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) { return; }
            catch (IOException notYet) { if (tries > 300) throw notYet; Thread.sleep(100); }
        }
    }

    @AfterClass
    public static void stopMirror() throws Exception {
        mirror.destroy();
        mirror.waitFor();
    }

    private static final String TARBALL = "alpine/v3.20/releases/aarch64/alpine-minirootfs-3.20.10-aarch64.tar.gz";

    private static Harness installed() throws Exception {
        Harness app = new Harness();
        app.bridge.terminalInstall("mirror", site + TARBALL);
        assertEquals(site + TARBALL, app.await("start").getString("message"));
        assertEquals("download", app.await("progress").getString("phase"));
        assertTrue(app.await("installed").getJSONObject("status").getBoolean("installed"));
        settle(app);
        return app;
    }

    /** Terminal clears its installing flag only after its last event: waits up to five seconds for it. */
    private static void settle(Harness app) throws Exception {
        for (int tries = 0; tries < 500 && Harness.json(app.bridge.terminalStatus()).getBoolean("installing"); tries++) Thread.sleep(10);
    }

    @Test
    public void installsTheContainer() throws Exception {
        Harness app = installed();
        JSONObject status = Harness.json(app.bridge.terminalStatus());
        assertTrue(status.getBoolean("installed"));
        assertFalse(status.getBoolean("installing"));
        assertEquals("mirror", status.getString("source"));
    }

    @Test
    public void runsCommandsThroughProot() throws Exception {
        Harness app = installed();
        app.bridge.terminalExec("echo hi; pwd; ls /bin/sh", "/home/tiny", "7");
        JSONObject exec = app.await("exec");
        assertEquals("7", exec.getString("requestId"));
        JSONObject result = exec.getJSONObject("result");
        assertEquals(result.toString(), 0, result.getInt("code"));
        assertEquals("hi\n/home/tiny\n/bin/sh\n", result.getString("output"));
        assertEquals("proot", result.getString("shell"));
    }

    @Test
    public void managesFilesInTheContainer() throws Exception {
        Harness app = installed();
        JSONObject written = Harness.json(app.bridge.fsWrite("terminal", "home/tiny/notes/a.txt", "你好"));
        assertEquals(6, written.getLong("size"));
        assertTrue(Harness.json(app.bridge.fsMkdir("terminal", "home/tiny/b")).getBoolean("ok"));
        JSONArray entries = Harness.json(app.bridge.fsList("terminal", "/home/tiny")).getJSONArray("entries");
        assertEquals(2, entries.length());
        assertEquals("home/tiny/b", entries.getJSONObject(0).getString("path"));
        assertTrue(entries.getJSONObject(1).getBoolean("dir"));
        assertEquals("你好", Harness.json(app.bridge.fsRead("terminal", "home/tiny/notes/a.txt", 1000)).getString("text"));
        assertTrue(Harness.json(app.bridge.fsDelete("terminal", "home/tiny/notes")).getBoolean("ok"));
        assertFalse(Harness.json(app.bridge.fsRead("terminal", "home/tiny/notes/a.txt", 1000)).getBoolean("ok"));
        // bin/sh links to /bin/busybox, which on the host lies outside the container
        assertTrue(Harness.json(app.bridge.fsRead("terminal", "bin/sh", 1000)).getString("error").contains("路径超出容器目录"));
        assertTrue(Harness.json(app.bridge.fsDelete("terminal", "/")).getString("error").contains("拒绝删除容器根目录"));
    }

    @Test
    public void removesTheContainer() throws Exception {
        Harness app = installed();
        app.bridge.terminalRemove();
        assertFalse(app.await("removed").getJSONObject("status").getBoolean("installed"));
        assertFalse(Harness.json(app.bridge.fsList("terminal", "")).getBoolean("ok"));
    }

    private static String installError(Harness app, String url) throws Exception {
        app.bridge.terminalInstall("mirror", url);
        String message = app.await("error").getString("message");
        settle(app);
        return message;
    }

    @Test
    public void refusesWhatCannotBeInstalledOrRun() throws Exception {
        Harness app = new Harness();
        app.bridge.terminalExec("echo hi", "", "1");
        assertTrue(app.await("exec").getJSONObject("result").getString("error").contains("终端尚未安装"));
        assertTrue(installError(app, "ftp://127.0.0.1/x.tar.gz").contains("下载地址无效"));
        assertTrue(installError(app, site).contains("下载内容不完整")); // a folder listing, far under 512 KiB
        assertTrue(installError(app, site + "missing.tar.gz").contains("HTTP 404"));
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[]{"x86_64"});
        assertTrue(installError(app, site + TARBALL).contains("不是 arm64"));
        assertFalse(Harness.json(app.bridge.terminalStatus()).getBoolean("installed"));
    }

    /** A tar header block of the given name, size and type. */
    private static byte[] block(String name, int size, char type) {
        byte[] block = new byte[512];
        System.arraycopy(name.getBytes(StandardCharsets.US_ASCII), 0, block, 0, name.length());
        System.arraycopy("0000644".getBytes(StandardCharsets.US_ASCII), 0, block, 100, 7);
        System.arraycopy(String.format("%011o", size).getBytes(StandardCharsets.US_ASCII), 0, block, 124, 11);
        block[156] = (byte) type;
        return block;
    }

    @Test
    public void unpacksPaxNamesInUtf8() throws Exception {
        byte[] body = " path=目录/文件.txt\n".getBytes(StandardCharsets.UTF_8);
        byte[] pax = ((body.length + 2) + new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream tar = new ByteArrayOutputStream();
        tar.write(block("pax", pax.length, 'x'));
        tar.write(Arrays.copyOf(pax, 512));
        tar.write(block("fallback", 2, '0'));
        tar.write(Arrays.copyOf("hi".getBytes(StandardCharsets.UTF_8), 512));
        File dir = Files.createTempDirectory("pax").toFile();
        File tarGz = new File(dir, "a.tar.gz");
        try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(tarGz))) { tar.writeTo(out); }
        TarGz.extract(tarGz, new File(dir, "out"));
        assertEquals("hi", new String(Files.readAllBytes(new File(dir, "out/目录/文件.txt").toPath()), StandardCharsets.UTF_8));
    }
}

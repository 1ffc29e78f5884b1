/*
 * Installs an Alpine rootfs under the app's files directory and runs shell commands inside it.
 * install downloads a tarball on a background thread, extracts it into a staging directory, and
 * swaps it into place while holding the object's lock. It then bootstraps a few directories and
 * resolv.conf and finally writes a JSON marker; that marker, together with bin/, is what
 * installed() checks. exec runs a command through a PRoot binary copied from assets, falls back to
 * the host /system/bin/sh if PRoot cannot be launched, and reports the result to the Host as a
 * "terminal" event. The file methods (list, read, write, delete, mkdir) map guest-relative paths
 * onto the rootfs through normalize and resolve and return JSON carrying ok or error. Install
 * progress and cancellation are shared through volatile flags that cancel and remove read or set.
 */
package com.ralriza.app;

import android.content.Context;
import android.os.Build;
import android.os.StatFs;
import android.system.ErrnoException;
import android.system.Os;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 内置 Linux 容器（Alpine）。
 *
 * 下载并解压 Alpine rootfs，通过 PRoot 在容器内运行 shell 命令，
 * 并提供容器内文件的浏览、读写与删除。
 */
final class Terminal {

    /**
     * Receives every event this class produces; each payload built here has type "terminal" plus
     * an event name such as start, progress, error, installed, removed or exec.
     */
    interface Host { void emit(JSONObject event); }

    // Alpine Linux 3.20
    private static final String VERSION = "3.20.10";
    /**
     * VERSION, ARCH and DISTRO are reported by status() and copied into the marker; once
     * installed, status() prefers the marker's version.
     */
    private static final String ARCH = "aarch64";
    private static final String DISTRO = "Alpine Linux";
    // 容器内标记文件，记录安装信息
    private static final String MARKER = ".ralriza-container.json";
    // 下载文件最大 120MB
    private static final long MAX_DOWNLOAD = 120L * 1024L * 1024L;

    /**
     * The application context, so a long-lived Terminal does not hold on to the caller's context.
     */
    private final Context ctx;
    private final Host host;

    /**
     * Label recorded in the marker as "source"; install substitutes "tuna" when given null.
     */
    private volatile String activeSource = "tuna";

    /**
     * True from the moment install accepts a request until its worker's finally block; a second
     * install call while set is rejected with an error event.
     */
    private volatile boolean installing;
    /**
     * Polled between download chunks, right after the download, and once more under the lock
     * before the old rootfs is deleted; it is not checked during extraction.
     */
    private volatile boolean cancelRequested;
    /**
     * Cached result of muslReady; null means not yet probed, and both install and remove reset it
     * so the next call probes again.
     */
    private volatile Boolean muslProbe;

    Terminal(Context context, Host host) {
        this.ctx = context.getApplicationContext();
        this.host = host;
    }

    // ── 路径 ─────────────────────────────────────────────────────────────────

    File rootFile() {
        // The staging directory alpine.tmp is created next to this one, in the same parent, so the
        // final renameTo moves a directory within one filesystem.
        return new File(ctx.getFilesDir(), "terminal/alpine");
    }

    private File markerFile() {
        return new File(rootFile(), MARKER);
    }

    boolean installed() {
        // Both conditions are needed: the marker is written only after extraction, rename and
        // bootstrap succeed, so a half-finished install still reports not installed.
        return markerFile().isFile() && new File(rootFile(), "bin").isDirectory();
    }

    // ── 状态与安装信息 ────────────────────────────────────────────────────────

    JSONObject status() {
        // Always returns a JSON object; any exception is folded into ok=false plus an error
        // message rather than thrown.
        JSONObject result = new JSONObject();
        try {
            result.put("ok", true);
            result.put("installed", installed());
            result.put("distro", DISTRO);
            result.put("version", VERSION);
            result.put("arch", ARCH);
            result.put("root", rootFile().getAbsolutePath());
            result.put("installing", installing);
            if (installed()) {
                // readMarker yields an empty object on any failure, so the optString/optLong
                // defaults below then apply.
                JSONObject marker = readMarker();
                result.put("source", marker.optString("source", ""));
                result.put("installedAt", marker.optLong("installedAt", 0L));
                result.put("version", marker.optString("version", VERSION));
            }
        } catch (Exception error) {
            putError(result, error);
        }
        return result;
    }

    private JSONObject readMarker() {
        try {
            // The read is capped at 64 KiB. A missing marker has length 0, which gives an empty
            // string; JSONObject rejects that, and the catch returns an empty object.
            byte[] data = new byte[(int) Math.min(markerFile().length(), 64 * 1024L)];
            try (InputStream stream = new FileInputStream(markerFile())) {
                int total = 0;
                int read;
                // Loops because a single read may return fewer bytes than requested; it stops when
                // the buffer is full or at EOF.
                while (total < data.length && (read = stream.read(data, total, data.length - total)) >= 0) {
                    total += read;
                }
            }
            return new JSONObject(new String(data, StandardCharsets.UTF_8).trim());
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    // ── 下载并安装 Alpine rootfs ─────────────────────────────────────────────

    void install(String source, String downloadUrl) {
        // Returns immediately; every outcome, success or failure, arrives later through Host
        // events.
        if (installing) {
            emit("error", "正在安装，请稍候。");
            return;
        }
        String url = downloadUrl == null ? "" : downloadUrl.trim();
        // Only http and https URLs are accepted; a null URL becomes "" and is rejected here with
        // an error event.
        if (!url.startsWith("https://") && !url.startsWith("http://")) {
            emit("error", "下载地址无效：" + url);
            return;
        }
        installing = true;
        cancelRequested = false;
        activeSource = source == null ? "tuna" : source;
        // Fixed cache path for the tarball; the finally block deletes it whether the install
        // succeeds or fails.
        File tarball = new File(ctx.getCacheDir(), "alpine-minirootfs.tar.gz");
        Thread worker = new Thread(() -> {
            File staging = new File(rootFile().getParentFile(), "alpine.tmp");
            try {
                // prootSupported accepts the device if any listed ABI mentions arm64, not only the
                // primary one.
                if (!prootSupported()) throw new IOException("当前设备不是 arm64，内置 Alpine 终端不可用");
                // Runs before the download, so a failure copying the PRoot assets aborts before
                // any network traffic.
                ensureProot();
                emit("start", url);

                // 下载 tarball
                if (tarball.exists() && !tarball.delete())
                    throw new IOException("无法清理旧的下载缓存");
                download(url, tarball);
                if (cancelRequested) throw new IOException("已取消下载");

                // 验证 tarball 完整性（非空、合理大小）
                long tarballSize = tarball.length();
                // 512 × 1024 = 524,288 bytes; anything smaller is treated as a truncated or wrong
                // download and fails the install.
                if (tarballSize < 512 * 1024)
                    throw new IOException("下载内容不完整（" + tarballSize + " 字节）");

                // 解压到暂存目录
                emit("progress", "extract", tarballSize, tarballSize);
                // Clears leftovers from an earlier failed run before extracting.
                TarGz.deleteTree(staging);
                // mkdirs returns false when the directory already exists, so isDirectory is
                // checked as a second chance.
                if (!staging.mkdirs() && !staging.isDirectory())
                    throw new IOException("无法创建解压目录");
                TarGz.extract(tarball, staging);
                // Uses the same monitor as remove() and ensureProot(), so a remove cannot run in
                // the middle of the delete, rename and marker steps.
                synchronized (Terminal.this) {
                    if (cancelRequested) throw new IOException("已取消下载");

                    // 替换正式安装目录
                    File finalRoot = rootFile();
                    // The old rootfs is deleted first because renameTo needs the destination to be
                    // absent.
                    TarGz.deleteTree(finalRoot);
                    File parent = finalRoot.getParentFile();
                    if (parent != null && !parent.exists()) parent.mkdirs();
                    if (!staging.renameTo(finalRoot))
                        throw new IOException("无法移动到终端目录");

                    // 首次启动初始化（目录、resolv.conf）
                    bootstrap(finalRoot);
                    // The rootfs just changed, so any cached loader probe result is stale.
                    muslProbe = null;

                    // 写标记文件
                    JSONObject marker = new JSONObject();
                    marker.put("distro", DISTRO);
                    marker.put("version", VERSION);
                    marker.put("arch", ARCH);
                    marker.put("source", activeSource);
                    marker.put("url", url);
                    marker.put("installedAt", System.currentTimeMillis());
                    // Written last so installed() turns true only after everything above has
                    // succeeded.
                    writeText(markerFile(), marker.toString());
                }

                JSONObject done = new JSONObject();
                done.put("type", "terminal");
                done.put("event", "installed");
                // status() is called from the worker thread and already sees installed() as true
                // at this point.
                done.put("status", status());
                host.emit(done);
            } catch (Throwable error) {
                // Catches Throwable so that errors as well as exceptions remove the staging tree
                // and produce an error event.
                TarGz.deleteTree(staging);
                emit("error", messageOf(error, "安装失败"));
            } finally {
                tarball.delete(); // 清理缓存
                // Reset after the tarball cleanup; a new install is accepted only once this runs.
                installing = false;
            }
        }, "ralriza-container-install");
        worker.start();
    }

    /**
     * Only sets a flag that the worker polls; it is a no-op when nothing is installing.
     */
    void cancel() {
        if (!installing) return;
        cancelRequested = true;
    }

    /**
     * Flags cancellation and deletes the rootfs at once. Because it is synchronized, it cannot
     * overlap install's locked swap step; the removed event then carries a fresh status().
     */
    synchronized void remove() {
        if (installing) cancel();
        muslProbe = null;
        TarGz.deleteTree(rootFile());
        try {
            JSONObject event = new JSONObject();
            event.put("type", "terminal");
            event.put("event", "removed");
            event.put("status", status());
            host.emit(event);
        } catch (Exception ignored) {
        }
    }

    // ── 下载 ─────────────────────────────────────────────────────────────────

    private void download(String url, File out) throws IOException {
        HttpURLConnection connection = null;
        // 手动跟随重定向
        String current = url;
        // At most 8 hops. On a redirect, connection is reset to null, so if all 8 responses are
        // redirects the loop exits with null and the "cannot connect" error below is thrown.
        for (int redirect = 0; redirect < 8; redirect++) {
            URL location = new URL(current);
            connection = (HttpURLConnection) location.openConnection();
            // Redirects are followed by hand so that hops between http and https, which
            // HttpURLConnection does not follow on its own, still work.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(60000);
            connection.setRequestProperty("User-Agent", "RalriZa/2.0 (Android; " + Build.SUPPORTED_ABIS[0] + ")");
            connection.setRequestProperty("Accept", "*/*");
            // Asks for an unencoded body so the bytes written to disk are the tarball itself and
            // match Content-Length.
            connection.setRequestProperty("Accept-Encoding", "identity"); // 禁止 gzip
            int code = connection.getResponseCode();
            if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                String next = connection.getHeaderField("Location");
                connection.disconnect();
                connection = null;
                if (next == null) throw new IOException("HTTP " + code + " 但没有跳转地址");
                // Resolves a relative Location header against the URL that returned it.
                current = new URL(location, next).toString();
                continue;
            }
            // Any status other than 200, including 206, fails the download.
            if (code != 200) { connection.disconnect(); throw new IOException("HTTP " + code); }
            break;
        }
        if (connection == null) throw new IOException("无法连接下载服务器");

        try {
            // -1 when the server sends no length; the size and space checks are then skipped and
            // only the running cap in the loop applies.
            long total = connection.getContentLengthLong();
            if (total > MAX_DOWNLOAD) throw new IOException("文件过大");

            // 空间预检（留 30MB buffer）
            if (total > 0) {
                // Requires the declared size plus 30 MiB to be free in the files directory; for
                // example, an 8 MB tarball needs about 38 MB free. A StatFs
                // IllegalArgumentException skips the check.
                try {
                    StatFs stat = new StatFs(ctx.getFilesDir().getAbsolutePath());
                    if (stat.getAvailableBytes() < total + 30L * 1024L * 1024L)
                        throw new IOException("手机存储空间不足，请清理后重试");
                } catch (IllegalArgumentException ignored) {
                }
            }

            byte[] buffer = new byte[65536];
            long loaded = 0;
            long lastReport = 0L;
            try (InputStream input = new BufferedInputStream(connection.getInputStream(), 65536);
                 OutputStream output = new BufferedOutputStream(new FileOutputStream(out), 65536)) {
                int read;
                // read returns -1 at EOF; a zero-length read also ends the loop.
                while ((read = input.read(buffer)) > 0) {
                    if (cancelRequested) throw new IOException("已取消下载");
                    output.write(buffer, 0, read);
                    loaded += read;
                    if (loaded > MAX_DOWNLOAD) throw new IOException("下载超过大小限制");
                    long now = System.currentTimeMillis();
                    // Throttles progress events to roughly one every 220 ms, plus a final one once
                    // loaded reaches the declared total.
                    if (now - lastReport > 220 || (total > 0 && loaded >= total)) {
                        lastReport = now;
                        emit("progress", "download", loaded, total);
                    }
                }
            }
        } finally {
            // Runs on success and on every failure inside the try, including cancellation.
            connection.disconnect();
        }
    }

    /**
     * Ensures the home, root and tmp directories and the dev and proc mount points that PRoot
     * binds over exist.
     */
    private void bootstrap(File root) throws IOException {
        ensureDir(new File(root, "home/tiny"));
        ensureDir(new File(root, "root"));
        ensureDir(new File(root, "tmp"));
        ensureDir(new File(root, "dev"));
        ensureDir(new File(root, "proc"));

        // DNS 配置（国内 DNS）
        writeText(new File(root, "etc/resolv.conf"),
                "nameserver 223.5.5.5\nnameserver 119.29.29.29\n");
    }

    private void ensureDir(File directory) throws IOException {
        // The trailing isDirectory check covers the case where mkdirs fails because the directory
        // appeared in the meantime.
        if (directory.isDirectory() || directory.mkdirs() || directory.isDirectory()) return;
        throw new IOException("无法创建目录 " + directory.getName());
    }

    // ── 在容器中执行命令（约 60 秒） ──────────────────────────────────────────

    void exec(String command, String cwd, String requestId) {
        // Each call gets its own thread; requestId is copied into both the event and the result so
        // the caller can match replies to requests.
        Thread worker = new Thread(() -> {
            JSONObject result = runCommand(command, cwd);
            try {
                result.put("requestId", requestId);
                JSONObject event = new JSONObject();
                event.put("type", "terminal");
                event.put("event", "exec");
                event.put("requestId", requestId);
                event.put("result", result);
                host.emit(event);
            } catch (Exception ignored) {
            }
        }, "ralriza-terminal-exec");
        worker.start();
    }

    /**
     * Never throws; every failure, including a Throwable from process handling, becomes ok=false
     * with an error message.
     */
    private JSONObject runCommand(String command, String cwd) {
        long started = System.currentTimeMillis();
        JSONObject result = new JSONObject();
        try {
            result.put("ok", true);
            if (!installed()) {
                result.put("ok", false);
                result.put("error", "终端尚未安装。先下载 Alpine Linux。");
                return result;
            }
            if (!prootSupported()) {
                result.put("ok", false);
                result.put("error", "当前设备不是 arm64，内置 Alpine 终端不可用。");
                return result;
            }
            // A blank command still validates the working directory and returns code 0 with empty
            // output.
            if (command == null || command.trim().isEmpty()) {
                result.put("code", 0);
                result.put("output", "");
                result.put("cwd", guestCwd(cwd));
                return result;
            }
            File root = rootFile();
            String guestCwd = guestCwd(cwd);
            File proot = ensureProot();

            // 构建 proot 命令：chroot + 干净环境 + 绑定宿主目录
            List<String> argv = new ArrayList<>();
            argv.add(proot.getAbsolutePath());

            // PRoot 选项
            argv.add("--link2symlink");
            // --link2symlink emulates hard links with symlinks, and --kill-on-exit ends remaining
            // guest processes when the command exits.
            argv.add("--kill-on-exit");
            argv.add("--ashmem-memfd");

            // Root fs
            argv.add("-0");
            argv.add("-r");
            argv.add(root.getAbsolutePath());
            argv.add("-w");
            argv.add(guestCwd);

            // 绑定宿主目录
            argv.add("-b");
            argv.add("/dev");
            argv.add("-b");
            argv.add("/proc");
            argv.add("-b");
            argv.add("/sys");
            argv.add("-b");
            argv.add("/dev/urandom:/dev/random");

            // 通过 env 在 guest 内设置干净的环境变量
            argv.add("/usr/bin/env");
            argv.add("-i");
            argv.add("HOME=/root");
            argv.add("PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin");
            argv.add("TERM=xterm-256color");
            argv.add("LANG=C.UTF-8");
            argv.add("PWD=" + guestCwd);
            argv.add("/bin/sh");
            argv.add("-c");
            argv.add(command);

            ProcessBuilder builder = new ProcessBuilder(argv);
            builder.directory(root);
            builder.redirectErrorStream(true);

            // PRoot 环境变量
            builder.environment().put("LD_LIBRARY_PATH", prootDir().getAbsolutePath());
            builder.environment().put("PROOT_LOADER", new File(prootDir(), "loader").getAbsolutePath());
            builder.environment().put("PROOT_TMP_DIR", new File(prootDir(), "tmp").getAbsolutePath());
            builder.environment().put("PROOT_L2S_DIR", new File(prootDir(), "tmp").getAbsolutePath());
            builder.environment().put("HOME", new File(root, "root").getAbsolutePath());
            builder.environment().put("TMPDIR", new File(root, "tmp").getAbsolutePath());
            builder.environment().put("TERM", "xterm-256color");

            Process process;
            String shellName = "proot";
            try {
                // Only a failure to launch the proot binary reaches the fallback; a proot that
                // starts but cannot run the guest returns its own exit code with shell "proot".
                process = builder.start();
            } catch (IOException prootError) {
                // PRoot 不可用时回退到 Android 宿主 sh（受限模式）
                ProcessBuilder fallback = new ProcessBuilder("/system/bin/sh", "-c", command);
                fallback.directory(hostDirForGuest(guestCwd));
                fallback.redirectErrorStream(true);
                fallback.environment().put("PATH", "/system/bin:/system/xbin");
                fallback.environment().put("HOME", new File(root, "home/tiny").getAbsolutePath());
                fallback.environment().put("TMPDIR", new File(root, "tmp").getAbsolutePath());
                fallback.environment().put("TERM", "xterm-256color");
                process = fallback.start();
                shellName = "android";
            }

            final Process running = process;
            ByteArrayOutputStream captured = new ByteArrayOutputStream();
            // Output is drained on a separate thread so a chatty process cannot block on a full
            // pipe while waitFor is waiting; at most 64,000 bytes are kept.
            Thread reader = new Thread(() -> drain(running.getInputStream(), captured, 64_000),
                    "ralriza-terminal-reader");
            reader.setDaemon(true);
            reader.start();
            // Allows 60 s, then destroy with a 2 s grace period, then destroyForcibly.
            boolean completed = process.waitFor(60, TimeUnit.SECONDS);
            if (!completed) {
                process.destroy();
                if (!process.waitFor(2, TimeUnit.SECONDS)) process.destroyForcibly();
            }
            // Bounded join, so a reader stuck on a pipe held open by a leftover child cannot hang
            // the call; the reader is a daemon thread.
            reader.join(1200L);
            // A timeout reports 124, the same code the coreutils timeout command uses.
            int code = completed ? process.exitValue() : 124;
            String output = captured.toString("UTF-8");
            if (output.length() > 64_000) output = output.substring(0, 64_000) + "\n…(输出已截断)";
            result.put("code", code);
            result.put("output", output);
            result.put("shell", shellName);
            result.put("cwd", guestCwd);
            result.put("durationMs", System.currentTimeMillis() - started);
            if (!completed) result.put("timeout", true);
        } catch (Throwable error) {
            try {
                result.put("ok", false);
                result.put("error", messageOf(error, "命令执行失败"));
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * Keeps reading after cap is reached and discards the excess, so the child never stalls on a
     * full pipe; with 100,000 bytes of output, the first 64,000 are kept.
     */
    private static void drain(InputStream in, ByteArrayOutputStream out, int cap) {
        byte[] buffer = new byte[8192];
        int kept = 0;
        int read;
        try {
            while ((read = in.read(buffer)) > 0) {
                if (kept < cap) {
                    int take = Math.min(read, cap - kept);
                    out.write(buffer, 0, take);
                    kept += take;
                }
            }
        } catch (IOException ignored) {
        }
    }

    // ── 文件管理 ─────────────────────────────────────────────────────────────

    private File resolveDir(String relative) throws IOException {
        // Leading slashes are stripped. A candidate whose canonical path leaves the root (for
        // example "../../etc"), or that is not a directory, falls back to home/tiny, which is
        // created if missing.
        File root = rootFile().getCanonicalFile();
        String rel = relative == null ? "" : relative.trim();
        while (rel.startsWith("/")) rel = rel.substring(1);
        File candidate;
        if (rel.isEmpty()) {
            candidate = new File(root, "home/tiny");
        } else {
            candidate = new File(root, rel);
            String canon = candidate.getCanonicalPath();
            // The root-plus-separator test keeps a sibling such as "alpine2" from passing as
            // inside "alpine".
            if (!canon.equals(root.getPath()) && !canon.startsWith(root.getPath() + File.separator))
                candidate = new File(root, "home/tiny");
        }
        if (!candidate.isDirectory()) {
            candidate = new File(root, "home/tiny");
            if (!candidate.isDirectory()) candidate.mkdirs();
        }
        return candidate;
    }

    /**
     * Converts a host file back to a guest-style absolute path; the root gives "/", and anything
     * outside the root or failing canonicalisation gives "/home/tiny".
     */
    private String relOf(File file) {
        try {
            String base = rootFile().getCanonicalPath();
            String abs = file.getCanonicalPath();
            if (abs.equals(base)) return "/";
            if (abs.startsWith(base + File.separator))
                return "/" + abs.substring(base.length() + 1);
        } catch (IOException ignored) {
        }
        return "/home/tiny";
    }

    // ── PRoot 引擎 ──────────────────────────────────────────────────────────

    private File prootDir() {
        return new File(ctx.getFilesDir(), "proot");
    }

    /**
     * Returns false if the ABI list is null or no entry contains "arm64".
     */
    private boolean prootSupported() {
        if (Build.SUPPORTED_ABIS == null) return false;
        for (String abi : Build.SUPPORTED_ABIS) {
            if (abi != null && abi.contains("arm64")) return true;
        }
        return false;
    }

    /**
     * Synchronized so concurrent exec and install calls do not copy the same asset at once. A
     * missing file has length 0, so every file is copied on first use; a file above its size
     * threshold is never refreshed.
     */
    private synchronized File ensureProot() throws IOException {
        File dir = prootDir();
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory())
            throw new IOException("无法创建 PRoot 目录");
        File binary = new File(dir, "proot");
        File loader = new File(dir, "loader");
        File libTalloc = new File(dir, "libtalloc.so.2");
        File libShmem = new File(dir, "libandroid-shmem.so");
        // 只有文件不存在或大小过小（损坏/缺失）时才从 assets 复制
        if (binary.length() < 100_000) copyAsset("proot/proot", binary);
        if (loader.length() < 10_000) copyAsset("proot/loader", loader);
        if (libTalloc.length() < 10_000) copyAsset("proot/libtalloc.so.2", libTalloc);
        if (libShmem.length() < 5_000) copyAsset("proot/libandroid-shmem.so", libShmem);
        try {
            // Mode 0700 makes the binary and loader executable for the app only; if chmod fails,
            // setExecutable is the fallback.
            Os.chmod(binary.getAbsolutePath(), 0700);
            Os.chmod(loader.getAbsolutePath(), 0700);
        } catch (ErrnoException chmodError) {
            if (!binary.setExecutable(true, false) || !loader.setExecutable(true, false))
                throw new IOException("无法设置 PRoot 可执行权限");
        }
        // Used as both PROOT_TMP_DIR and PROOT_L2S_DIR by runCommand.
        File tmp = new File(dir, "tmp");
        if (!tmp.isDirectory() && !tmp.mkdirs() && !tmp.isDirectory())
            throw new IOException("无法创建 PRoot 临时目录");
        return binary;
    }

    /**
     * Overwrites target with the full asset contents.
     */
    private void copyAsset(String assetPath, File target) throws IOException {
        // 确保父目录存在
        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
            throw new IOException("无法创建目录");
        try (InputStream input = ctx.getAssets().open(assetPath);
             OutputStream output = new BufferedOutputStream(new FileOutputStream(target), 65536)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) > 0) output.write(buffer, 0, read);
        }
    }

    /**
     * Null or blank gives /home/tiny, and a relative path is made absolute. normalize drops "..",
     * so "/../etc" becomes "etc"; "usr//bin/." becomes "/usr/bin" if that directory exists, and a
     * missing directory falls back to /home/tiny, which is created if needed.
     */
    private String guestCwd(String requested) throws IOException {
        String cwd = requested == null || requested.trim().isEmpty() ? "/home/tiny" : requested.trim();
        if (!cwd.startsWith("/")) cwd = "/" + cwd;
        String normalized = normalize(cwd);
        File hostCwd = normalized.isEmpty() ? rootFile() : new File(rootFile(), normalized);
        if (!hostCwd.isDirectory()) {
            hostCwd = new File(rootFile(), "home/tiny");
            if (!hostCwd.isDirectory()) hostCwd.mkdirs();
            normalized = "home/tiny";
        }
        return normalized.isEmpty() ? "/" : "/" + normalized;
    }

    /**
     * Does not normalize the path itself; runCommand passes the already-normalized output of
     * guestCwd.
     */
    private File hostDirForGuest(String guestCwd) {
        String g = guestCwd == null ? "" : guestCwd;
        while (g.startsWith("/")) g = g.substring(1);
        File d = g.isEmpty() ? rootFile() : new File(rootFile(), g);
        return d.isDirectory() ? d : new File(rootFile(), "home/tiny");
    }

    /**
     * Picks the loader by primary ABI, falls back to the aarch64 loader, and if neither exists
     * returns the primary path anyway, so a caller's isFile check fails.
     */
    private File loaderFile() {
        // 按主 ABI 选择 musl loader，找不到时回退到 aarch64 的 loader
        String abi = Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
        String loader = abi.contains("arm64") ? "ld-musl-aarch64.so.1"
                : abi.contains("x86_64") ? "ld-musl-x86_64.so.1"
                : "ld-musl-armhf.so.1";
        File f = new File(rootFile(), "lib/" + loader);
        if (f.isFile()) return f;
        f = new File(rootFile(), "lib/ld-musl-aarch64.so.1");
        return f.isFile() ? f : new File(rootFile(), "lib/" + loader);
    }

    private File busybox() {
        File bb = new File(rootFile(), "bin/busybox");
        if (bb.isFile()) return bb;
        return new File(rootFile(), "usr/bin/busybox");
    }

    /**
     * Host-side absolute paths to the rootfs library directories, colon-joined for LD_LIBRARY_PATH
     * when the loader runs directly on the host.
     */
    private String libraryPath() {
        File root = rootFile();
        return new File(root, "lib").getAbsolutePath()
                + ":" + new File(root, "usr/lib").getAbsolutePath()
                + ":" + new File(root, "usr/local/lib").getAbsolutePath();
    }

    /**
     * Search order is .tinybin wrappers first, then the rootfs bin directories, then Android's own
     * system directories.
     */
    private String pathEnv() {
        File root = rootFile();
        StringBuilder p = new StringBuilder();
        // 最高优先：.tinybin（applet wrappers）
        p.append(new File(root, ".tinybin").getAbsolutePath());
        // 然后是标准 rootfs 目录
        for (String d : new String[]{"usr/local/sbin", "usr/local/bin", "usr/sbin", "usr/bin", "sbin", "bin"}) {
            p.append(':').append(new File(root, d).getAbsolutePath());
        }
        // 安卓宿主目录
        p.append(":/system/bin:/system/xbin");
        return p.toString();
    }

    /**
     * 探测容器内的 musl loader 能否直接运行 BusyBox，结果缓存在 muslProbe 中。
     */
    private boolean muslReady() {
        // Runs the rootfs loader directly on the host, without PRoot, and treats the loader as
        // ready only if the process exits within 8 s and prints the marker text. Exceptions cache
        // false too, so a failure is not retried until muslProbe is reset.
        Boolean cached = muslProbe;
        if (cached != null) return cached;
        boolean ok = false;
        try {
            File loader = loaderFile();
            File busybox = busybox();
            if (loader.isFile() && busybox.isFile()) {
                ProcessBuilder builder = new ProcessBuilder(
                        loader.getAbsolutePath(), busybox.getAbsolutePath(), "echo", "tiny-musl-ok");
                builder.redirectErrorStream(true);
                builder.environment().put("LD_LIBRARY_PATH", libraryPath());
                Process process = builder.start();
                // readAll returns only when the stream closes, so by the time waitFor runs the
                // process has usually already exited.
                String output = readAll(process.getInputStream(), 4096, 8000);
                ok = process.waitFor(8, TimeUnit.SECONDS) && output.contains("tiny-musl-ok");
                if (!ok) { process.destroy(); process.waitFor(1, TimeUnit.SECONDS); }
            }
        } catch (Throwable ignored) {
            ok = false;
        }
        muslProbe = ok;
        return ok;
    }

    /**
     * Like drain: reads to EOF, keeps at most cap bytes, and decodes them as UTF-8, returning ""
     * if decoding fails.
     */
    private static String readAll(InputStream in, int cap, int timeoutMs) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int kept = 0;
        int read;
        try {
            while ((read = in.read(buffer)) > 0) {
                if (kept < cap) {
                    int take = Math.min(read, cap - kept);
                    out.write(buffer, 0, take);
                    kept += take;
                }
            }
        } catch (IOException ignored) {
        }
        try {
            return out.toString("UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 生成 Termux 风格 wrapper。只生成名字安全且目标文件真的存在的 applet。
     */
    private void generateWrappers(File binaryDir) {
        File loader = loaderFile();
        File busybox = busybox();
        File tinybin = new File(binaryDir, ".tinybin");
        if (!tinybin.isDirectory() && !tinybin.mkdirs()) return;
        // .tinybin is created before this check, so it can exist even when no wrappers are
        // written.
        if (!loader.isFile() || !busybox.isFile()) return;

        Set<String> applets = new HashSet<>();
        List<String> listed = busyboxList(loader, busybox);
        // An empty --list result falls back to this fixed set of common applets.
        if (listed.isEmpty()) {
            applets.addAll(Arrays.asList(
                    "sh ash env ls cat cp mv rm mkdir rmdir touch ln chmod chown grep sed awk find xargs sort uniq head tail cut tr wc tee diff patch tar gzip gunzip zcat bzip2 xz wget vi less more ps kill sleep date echo printf id whoami pwd df du uname which test expr seq md5sum sha256sum base64 dirname basename realpath readlink stat mktemp".split("\\s+")));
        } else {
            applets.addAll(listed);
        }
        applets.add("busybox");
        applets.add("apk");

        String libPath = libraryPath();
        for (String name : applets) {
            if (!isSafeName(name)) continue;
            File target = name.equals("apk") ? new File(binaryDir, "sbin/apk") : busybox;
            // apk is looked for in sbin and then usr/sbin; if neither exists, no apk wrapper is
            // written.
            if (name.equals("apk") && !target.isFile()) target = new File(binaryDir, "usr/sbin/apk");
            if (!target.isFile()) continue;
            // busybox and apk wrappers pass arguments straight through; any other name is passed
            // as the applet name before "$@".
            String argv0 = name.equals("busybox") || name.equals("apk") ? "" : " " + name;
            // The #!/system/bin/sh line makes Android's shell, not the guest's, run the wrapper.
            String script = "#!/system/bin/sh\n"
                    + "export LD_LIBRARY_PATH='" + shellQuote(libPath) + "'\n"
                    + "exec '" + shellQuote(loader.getAbsolutePath()) + "' '"
                    + shellQuote(target.getAbsolutePath()) + "'" + argv0 + " \"$@\"\n";
            File file = new File(tinybin, name);
            try {
                writeText(file, script);
                // The setExecutable result is ignored, and a write failure just skips that applet.
                file.setExecutable(true, false);
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Returns an empty list on a nonzero exit, a timeout or any exception, which triggers the
     * fixed fallback list.
     */
    private List<String> busyboxList(File loader, File busybox) {
        List<String> result = new ArrayList<>();
        try {
            ProcessBuilder builder = new ProcessBuilder(loader.getAbsolutePath(), busybox.getAbsolutePath(), "--list");
            builder.redirectErrorStream(true);
            builder.environment().put("LD_LIBRARY_PATH", libraryPath());
            Process process = builder.start();
            String output = readAll(process.getInputStream(), 20_000, 10000);
            if (process.waitFor(10, TimeUnit.SECONDS) && process.exitValue() == 0) {
                for (String line : output.split("\\r?\\n")) {
                    String name = line.trim();
                    if (!name.isEmpty()) result.add(name);
                }
            } else {
                process.destroy();
            }
        } catch (Throwable ignored) {
        }
        return result;
    }

    /**
     * Accepts 1 to 40 characters drawn from letters, digits and _ - . [ ] (brackets admit the "["
     * and "[[" applets) and rejects "." and ".."; isLetterOrDigit also admits non-ASCII letters.
     */
    private static boolean isSafeName(String name) {
        if (name == null || name.isEmpty() || name.length() > 40) return false;
        for (int index = 0; index < name.length(); index++) {
            char value = name.charAt(index);
            if (!(Character.isLetterOrDigit(value) || value == '_' || value == '-' || value == '.'
                    || value == '[' || value == ']')) return false;
        }
        return !name.equals(".") && !name.equals("..");
    }

    /**
     * Only escapes single quotes, as ' → '\''; the caller must supply the surrounding quotes. Null
     * yields "".
     */
    private static String shellQuote(String value) {
        if (value == null) return "";
        return value.replace("'", "'\\''");
    }

    /**
     * Sorts directories first, then by name ignoring case; each entry's path is built from the
     * caller's relative string with joinPath. A null listFiles result gives an empty list.
     */
    JSONObject list(String relative) {
        JSONObject result = new JSONObject();
        try {
            if (!installed()) return notInstalled(result);
            // resolve throws if the canonical path leaves the rootfs, and the catch below turns
            // that into ok=false.
            File dir = resolve(relative);
            if (!dir.isDirectory()) return fail(result, "不是目录：" + relative);
            File[] children = dir.listFiles();
            List<File> files = new ArrayList<>(Arrays.asList(children == null ? new File[0] : children));
            Collections.sort(files, (a, b) -> {
                if (a.isDirectory() != b.isDirectory()) return a.isDirectory() ? -1 : 1;
                return a.getName().compareToIgnoreCase(b.getName());
            });
            JSONArray entries = new JSONArray();
            for (File file : files) {
                JSONObject item = new JSONObject();
                item.put("name", file.getName());
                item.put("path", joinPath(relative, file.getName()));
                item.put("dir", file.isDirectory());
                item.put("size", file.isDirectory() ? 0L : file.length());
                item.put("modified", file.lastModified());
                entries.put(item);
            }
            result.put("ok", true);
            result.put("scope", "terminal");
            result.put("path", normalize(relative));
            result.put("entries", entries);
        } catch (Throwable error) {
            return fail(result, messageOf(error, "无法读取目录"));
        }
        return result;
    }

    /**
     * Passes file.length() as the size, so readText can report truncation without reading the
     * whole file.
     */
    JSONObject read(String relative, int maxChars) {
        JSONObject result = new JSONObject();
        try {
            if (!installed()) return notInstalled(result);
            File file = resolve(relative);
            if (!file.isFile()) return fail(result, "不是文件：" + relative);
            result.put("scope", "terminal");
            result.put("path", normalize(relative));
            try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
                return readText(input, file.length(), maxChars, result);
            }
        } catch (Throwable error) {
            return fail(result, messageOf(error, "无法读取文件"));
        }
    }

    /** 按文本读取（容器与外部工作区共用）：超长截断，含 NUL 字节的按二进制拒绝。 */
    static JSONObject readText(InputStream input, long size, int maxChars, JSONObject result) throws Exception {
        // Clamps the character limit to 500..400000, so maxChars 0 becomes 500. A UTF-8 character
        // takes at most 4 bytes, so sampling 4 × limit + 8 bytes covers limit characters; maxChars
        // 1000 reads min(size, 4008) bytes.
        int limit = Math.max(500, Math.min(400000, maxChars));
        int sample = (int) Math.min(size, limit * 4L + 8L);
        byte[] data = new byte[sample];
        int total = 0;
        int read;
        while (total < data.length && (read = input.read(data, total, data.length - total)) >= 0)
            total += read;
        for (int index = 0; index < total; index++) {
            // A single NUL anywhere in the sample makes the whole file count as binary.
            if (data[index] == 0) return fail(result, "二进制文件，无法按文本读取");
        }
        String text = new String(data, 0, total, StandardCharsets.UTF_8);
        // Truncated when bytes beyond the sample remain or the decoded text is longer than limit.
        boolean truncated = size > total || text.length() > limit;
        if (text.length() > limit) text = text.substring(0, limit);
        result.put("ok", true);
        result.put("text", text);
        result.put("size", size);
        result.put("truncated", truncated);
        return result;
    }

    /**
     * Replaces the whole file content and creates any missing parent directories.
     */
    JSONObject write(String relative, String text) {
        JSONObject result = new JSONObject();
        try {
            if (!installed()) return notInstalled(result);
            String path = normalize(relative);
            // normalize turns "/", "." or ".." into "", which would mean the rootfs itself, so an
            // empty result is refused.
            if (path.isEmpty()) return fail(result, "缺少文件路径");
            File file = resolve(path);
            File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs())
                return fail(result, "无法创建目录");
            try (OutputStream output = new BufferedOutputStream(new FileOutputStream(file))) {
                output.write(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
            }
            result.put("ok", true);
            result.put("scope", "terminal");
            result.put("path", path);
            result.put("size", file.length());
        } catch (Throwable error) {
            return fail(result, messageOf(error, "无法写入文件"));
        }
        return result;
    }

    /**
     * "../.." normalizes to "" and is refused, as the root would be; anything else that exists is
     * removed recursively by deleteTree.
     */
    JSONObject delete(String relative) {
        JSONObject result = new JSONObject();
        try {
            if (!installed()) return notInstalled(result);
            String path = normalize(relative);
            if (path.isEmpty()) return fail(result, "拒绝删除容器根目录");
            File target = resolve(path);
            if (!target.exists()) return fail(result, "文件不存在：" + path);
            TarGz.deleteTree(target);
            result.put("ok", true);
            result.put("scope", "terminal");
            result.put("path", path);
        } catch (Throwable error) {
            return fail(result, messageOf(error, "无法删除"));
        }
        return result;
    }

    JSONObject mkdir(String relative) {
        JSONObject result = new JSONObject();
        try {
            if (!installed()) return notInstalled(result);
            String path = normalize(relative);
            if (path.isEmpty()) return fail(result, "缺少目录路径");
            File directory = resolve(path);
            // Succeeds when the directory already exists.
            if (!directory.isDirectory() && !directory.mkdirs()) return fail(result, "无法创建目录");
            result.put("ok", true);
            result.put("scope", "terminal");
            result.put("path", path);
        } catch (Throwable error) {
            return fail(result, messageOf(error, "无法创建目录"));
        }
        return result;
    }

    /**
     * normalize already removes "..", but the canonical check is still needed because a symlink
     * inside the rootfs can point outside it.
     */
    private File resolve(String relative) throws IOException {
        File root = rootFile().getCanonicalFile();
        String path = normalize(relative);
        File target = new File(root, path);
        String canonical = target.getCanonicalPath();
        if (!canonical.equals(root.getPath()) && !canonical.startsWith(root.getPath() + File.separator))
            throw new IOException("路径超出容器目录");
        return target;
    }

    /**
     * Converts backslashes to slashes, drops empty and "." segments, and lets ".." pop a segment;
     * surplus ".." at the top are discarded, so "a/./b/../../../c" becomes "c". The result has no
     * leading or trailing slash.
     */
    static String normalize(String relative) {
        if (relative == null) return "";
        String value = relative.trim().replace('\\', '/');
        while (value.startsWith("/")) value = value.substring(1);
        List<String> parts = new ArrayList<>();
        for (String part : value.split("/")) {
            if (part.isEmpty() || part.equals(".")) continue;
            if (part.equals("..")) {
                if (!parts.isEmpty()) parts.remove(parts.size() - 1);
            } else {
                parts.add(part);
            }
        }
        return String.join("/", parts);
    }

    /**
     * An empty or root parent yields the bare name.
     */
    static String joinPath(String parent, String name) {
        String base = normalize(parent);
        return base.isEmpty() ? name : base + "/" + name;
    }

    // ── 工具方法 ─────────────────────────────────────────────────────────────

    private void emit(String event, String value) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("type", "terminal");
            payload.put("event", event);
            if (event.equals("progress")) payload.put("phase", value);
            else payload.put("message", value);
            host.emit(payload);
        } catch (Exception ignored) {
        }
    }

    private void emit(String event, String phase, long loaded, long total) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("type", "terminal");
            payload.put("event", event);
            payload.put("phase", phase);
            payload.put("downloaded", loaded);
            payload.put("total", total);
            // Rounds and caps at 100, and gives 0 when total is unknown; 5,000,000 of 8,000,000
            // gives 62.5, which rounds to 63.
            payload.put("percent", total > 0 ? Math.min(100, Math.round(loaded * 100.0 / total)) : 0L);
            host.emit(payload);
        } catch (Exception ignored) {
        }
    }

    /**
     * Mutates and returns the same object so callers can write return fail(result, …) directly.
     */
    static JSONObject fail(JSONObject result, String message) {
        try {
            result.put("ok", false);
            result.put("error", message);
        } catch (Exception ignored) {
        }
        return result;
    }

    private static JSONObject notInstalled(JSONObject result) {
        return fail(result, "终端尚未安装。先在右下角的终端面板下载 Alpine Linux。");
    }

    private static void putError(JSONObject result, Throwable error) {
        try {
            result.put("ok", false);
            result.put("error", messageOf(error, "操作失败"));
        } catch (Exception ignored) {
        }
    }

    /**
     * Joins the fallback and the message with a full-width colon; an empty message is replaced by
     * the exception's simple class name.
     */
    static String messageOf(Throwable error, String fallback) {
        if (error == null) return fallback;
        String message = error.getMessage();
        if (message == null || message.trim().isEmpty()) message = error.getClass().getSimpleName();
        return fallback + "：" + message;
    }

    /**
     * Creates missing parents and truncates any existing file before writing the UTF-8 bytes.
     */
    private static void writeText(File file, String text) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
            throw new IOException("无法创建目录");
        try (OutputStream output = new BufferedOutputStream(new FileOutputStream(file))) {
            output.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}

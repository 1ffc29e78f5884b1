/*
 * Unpacks a gzip-compressed tar archive into a directory by reading 512-byte headers in sequence
 * from one GZIP stream, writing regular files, directories, symlinks and hardlink copies and
 * skipping all other entry types. Every branch must consume exactly the entry's size plus the
 * padding to the next 512-byte boundary before the next header is read, or the stream loses
 * alignment. GNU long-name and PAX records are held in pending variables and applied only to the
 * entry that follows them. Helpers for tree deletion, listing executables, ELF detection and line
 * reading reuse the same stream utilities.
 */
package com.ralriza.app;

import android.system.Os;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Dependency-free .tar.gz extractor (GZIPInputStream + 512-byte raw ustar headers).
 * Every extracted file path is canonicalized and forced to stay under the destination
 * directory, so a hostile archive cannot escape the directory (Zip-Slip hardening).
 */
final class TarGz {

    private TarGz() {
    }

    /**
     * Creates destDir if it is missing, then reads the archive once. The loop stops at the first
     * all-zero block, or when fewer than 512 header bytes remain, so a truncated final header ends
     * extraction without an error.
     */
    static void extract(File tarGz, File destDir) throws IOException {
        if (!destDir.exists() && !destDir.mkdirs()) {
            throw new IOException("cannot create " + destDir);
        }
        // Computed once so that safeResolve can compare every entry's canonical path against it by
        // prefix.
        String destPath = destDir.getCanonicalPath();
        try (InputStream fis = new BufferedInputStream(new FileInputStream(tarGz), 65536);
             GZIPInputStream gis = new GZIPInputStream(fis, 65536)) {
            byte[] header = new byte[512];
            // These three carry metadata from an 'L' or 'x' record to the single next entry and
            // are cleared after it, whatever that entry's type.
            String pendingName = null;
            String pendingPaxName = null;
            String pendingLink = null;
            while (true) {
                if (!readFully(gis, header, 512)) {
                    break;
                }
                if (isZero(header)) {
                    break; // end-of-archive marker
                }
                String name = readString(header, 0, 100);
                String prefix = readString(header, 345, 155);
                String magic = readString(header, 257, 6);
                // Size and mode may be octal text or base-256; a size field "00000001750" reads as
                // 1000 bytes, and skipPadding then discards 24 more to reach 1024.
                long size = readNumber(header, 124, 12);
                int mode = (int) readNumber(header, 100, 8);
                int type = header[156] & 0xff;
                String linkname = readString(header, 157, 100);
                boolean ustar = magic.startsWith("ustar");
                // The prefix is joined only when the magic says ustar, so prefix "usr/lib" with
                // name "a.so" gives "usr/lib/a.so".
                String path = (ustar && prefix.length() > 0) ? prefix + "/" + name : name;

                // 'g' and 'K' records are read, but their contents are dropped; only 'L' and 'x'
                // set pending values.
                if (type == 'L' || type == 'x' || type == 'g' || type == 'K') {
                    // GNU long-name / PAX extended header: apply and skip
                    if (size > 0 && size < (1 << 22)) {
                        // Records must be under 4 MiB (1 << 22 bytes) to be buffered and applied.
                        // Empty or larger records are skipped unread.
                        byte[] meta = readData(gis, size);
                        if (type == 'L') {
                            // A GNU long name is NUL-terminated inside its payload, so the NULs
                            // are removed.
                            pendingName = new String(meta, StandardCharsets.UTF_8).replace("\0", "");
                        } else if (type == 'x') {
                            String[] kv = parsePax(new String(meta, StandardCharsets.ISO_8859_1));
                            if (kv[0] != null) pendingPaxName = kv[0];
                            if (kv[1] != null) pendingLink = kv[1];
                        }
                    } else {
                        skipFully(gis, size);
                    }
                    // Both paths skip padding so that the stream stays aligned on the next header.
                    skipPadding(gis, size);
                    continue;
                }

                // a PAX path takes precedence over a GNU long name, which takes precedence over the header name
                String entryName = pendingPaxName != null ? pendingPaxName
                        : (pendingName != null ? pendingName : path);
                String entryLink = pendingLink != null ? pendingLink : linkname;
                pendingName = null;
                pendingPaxName = null;
                pendingLink = null;

                // An empty name still has its payload consumed, so that alignment holds.
                if (entryName == null || entryName.length() == 0) {
                    skipFully(gis, size);
                    skipPadding(gis, size);
                    continue;
                }

                // Backslashes become separators, and leading slashes are removed, so "/etc/x" is
                // placed under destDir as "etc/x".
                String norm = entryName.replace('\\', '/');
                while (norm.startsWith("/")) {
                    norm = norm.substring(1);
                }
                // A null result means the name was empty, held a NUL, or escaped destDir. For
                // example, "a/../../x" canonicalizes outside destPath, and its payload is
                // discarded.
                File outFile = safeResolve(destDir, destPath, norm);
                if (outFile == null) {
                    // path traversal attempt: skip payload
                    skipFully(gis, size);
                    skipPadding(gis, size);
                    continue;
                }

                if (type == '5') {
                    outFile.mkdirs();
                } else if (type == '2') {
                    // symlink
                    outFile.getParentFile().mkdirs();
                    // Whatever already exists at this path is removed first, because symlink
                    // creation fails on an existing path.
                    delete(outFile);
                    try {
                        // Any failure, including ErrnoException from Os.symlink, leaves no link,
                        // and extraction continues.
                        Os.symlink(entryLink, outFile.getAbsolutePath());
                    } catch (Throwable ignored) {
                        // symlink unsupported: skip
                    }
                } else if (type == '1') {
                    // hardlink: copy the referenced file if present
                    File target = safeResolve(destDir, destPath, entryLink);
                    // A hardlink becomes an independent copy, made only when its target was
                    // already extracted as a regular file under destDir and the link path is still
                    // free.
                    if (target != null && target.isFile() && !outFile.exists()) {
                        outFile.getParentFile().mkdirs();
                        copyFile(target, outFile);
                    }
                } else if (type == '0' || type == 0 || type == '7') {
                    // Types '0', NUL (older tar) and '7' are all written as plain files.
                    outFile.getParentFile().mkdirs();
                    try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outFile), 65536)) {
                        // copyRange throws if the archive ends early; the finally block still
                        // tries to skip the padding.
                        copyRange(gis, bos, size);
                    } finally {
                        skipPadding(gis, size);
                    }
                    // Any execute bit, such as 0100 for the owner only, makes the file executable
                    // for all users; no other mode bits are applied.
                    if ((mode & 0111) != 0) {
                        outFile.setExecutable(true, false);
                    }
                    // The padding was already skipped in the finally block, so falling through
                    // would skip it a second time and misalign the stream.
                    continue;
                } else {
                    // other types (char/block dev, fifo): skip
                    skipFully(gis, size);
                }
                // A shared padding skip for directories, symlinks, hardlinks and skipped types.
                skipPadding(gis, size);
            }
        }
    }

    /** Resolve a relative entry path under destDir, rejecting traversal escapes. */
    private static File safeResolve(File destDir, String canonicalDest, String relative) {
        // Removing leading "./" turns "./bin/tool" into "bin/tool". A bare "./" becomes empty and
        // is rejected below.
        String rel = relative.trim();
        while (rel.startsWith("./")) {
            rel = rel.substring(2);
        }
        if (rel.length() == 0 || rel.contains("\0")) {
            return null;
        }
        File out = new File(destDir, rel);
        try {
            String canon = out.getCanonicalPath();
            // Appending the separator stops a sibling such as "/data/out2" from passing as being
            // inside "/data/out". Canonicalization follows existing symlinks, so a path that runs
            // through an extracted link resolving outside destDir is also rejected.
            if (!canon.equals(canonicalDest)
                    && !canon.startsWith(canonicalDest + File.separator)) {
                return null;
            }
            // Returns the uncanonicalized File, built on destDir as the caller passed it.
            return out;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Removes f recursively without descending through a symlinked directory, and swallows every
     * error, so a failed removal leaves the path in place.
     */
    private static void delete(File f) {
        try {
            if (f.isDirectory() && !isSymlink(f)) {
                File[] kids = f.listFiles();
                if (kids != null) {
                    for (File k : kids) {
                        delete(k);
                    }
                }
            }
            f.delete();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Canonicalizes only the parent, then compares the fully resolved path with the absolute path.
     * The two differ when the last component resolves somewhere else.
     */
    private static boolean isSymlink(File f) {
        try {
            File parent = f.getParentFile();
            if (parent == null) return false;
            File canon = parent.getCanonicalFile();
            File resolved = new File(canon, f.getName()).getCanonicalFile();
            return !resolved.equals(f.getAbsoluteFile());
        } catch (IOException e) {
            return false;
        }
    }

    private static void copyFile(File src, File dst) throws IOException {
        try (InputStream in = new BufferedInputStream(new FileInputStream(src));
             BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(dst))) {
            byte[] buf = new byte[65536];
            int r;
            // The loop ends when read returns 0 or -1.
            while ((r = in.read(buf)) > 0) {
                out.write(buf, 0, r);
            }
        }
    }

    /**
     * Writes exactly size bytes from the current stream position. read may return fewer bytes than
     * asked for, so remaining drops by the actual count.
     */
    private static void copyRange(InputStream in, BufferedOutputStream out, long size) throws IOException {
        byte[] buf = new byte[65536];
        long remaining = size;
        while (remaining > 0) {
            int want = (int) Math.min(buf.length, remaining);
            int r = in.read(buf, 0, want);
            if (r < 0) {
                throw new IOException("unexpected end of tar archive");
            }
            out.write(buf, 0, r);
            remaining -= r;
        }
    }

    private static byte[] readData(InputStream in, long size) throws IOException {
        // This cap keeps the int cast below valid and bounds the buffer at 4 MiB.
        if (size > (1 << 22)) {
            throw new IOException("tar entry too large");
        }
        byte[] data = new byte[(int) size];
        if (!readFully(in, data, data.length)) {
            throw new IOException("unexpected end of tar archive");
        }
        return data;
    }

    /**
     * Returns false on end of stream before len bytes, so callers can tell a clean end from a full
     * read. Any partial bytes stay in buf.
     */
    private static boolean readFully(InputStream in, byte[] buf, int len) throws IOException {
        int off = 0;
        while (off < len) {
            int r = in.read(buf, off, len - off);
            if (r < 0) {
                return false;
            }
            off += r;
        }
        return true;
    }

    /**
     * Reads and discards instead of calling skip. It stops quietly at end of stream, so a
     * truncated payload is not reported here.
     */
    private static void skipFully(InputStream in, long n) throws IOException {
        byte[] scratch = new byte[8192];
        long remaining = n;
        while (remaining > 0) {
            int r = in.read(scratch, 0, (int) Math.min(scratch.length, remaining));
            if (r < 0) {
                break;
            }
            remaining -= r;
        }
    }

    private static void skipPadding(InputStream in, long size) throws IOException {
        // Size 1000 gives pad 24, and sizes 0 and 1024 give 0.
        long pad = (512 - (size % 512)) % 512;
        if (pad > 0) {
            skipFully(in, pad);
        }
    }

    private static boolean isZero(byte[] block) {
        for (byte b : block) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stops at the first NUL or at the field's end, so a name that fills all 100 bytes with no
     * terminator is still read whole.
     */
    private static String readString(byte[] block, int off, int len) {
        int end = off;
        int max = off + len;
        while (end < max && block[end] != 0) {
            end++;
        }
        return new String(block, off, end - off, StandardCharsets.UTF_8);
    }

    private static long readNumber(byte[] block, int off, int len) {
        if (len <= 0) {
            return 0;
        }
        // GNU base-256 extension for large values
        if ((block[off] & 0x80) != 0) {
            // With the high bit set, the field is big-endian binary with that bit masked off.
            // Bytes 0x80 … 0x01 0x00 give 256.
            long val = block[off] & 0x7f;
            for (int i = 1; i < len; i++) {
                val = (val << 8) | (block[off + i] & 0xff);
            }
            return val;
        }
        // Octal text: leading spaces are skipped, and parsing ends at a NUL, at a space after
        // digits, or at any non-octal character. " 0644 " gives 420.
        long val = 0;
        boolean started = false;
        for (int i = off; i < off + len; i++) {
            int c = block[i] & 0xff;
            if (c == 0) {
                break;
            }
            if (c == ' ') {
                if (started) break;
                continue;
            }
            if (c < '0' || c > '7') {
                break;
            }
            started = true;
            val = val * 8 + (c - '0');
        }
        return val;
    }

    /** Minimal PAX parser: extract the "path" and "linkpath" records. */
    private static String[] parsePax(String data) {
        // The data holds one char per byte (ISO-8859-1), so len, which counts the whole record in
        // bytes, indexes it; values are then decoded as UTF-8.
        // Each record has the form "<len> <key>=<value>\n", where len counts the whole record. "16
        // path=abc/def\n" yields path "abc/def". Later records overwrite earlier ones, and a
        // malformed length stops parsing.
        String path = null;
        String link = null;
        int i = 0;
        while (i < data.length()) {
            int sp = data.indexOf(' ', i);
            if (sp < 0) break;
            int recLen;
            try {
                recLen = Integer.parseInt(data.substring(i, sp).trim());
            } catch (NumberFormatException e) {
                break;
            }
            if (recLen <= 0 || i + recLen > data.length()) break;
            // The end index leaves out the record's trailing newline.
            String rec = data.substring(sp + 1, i + recLen - 1);
            int eq = rec.indexOf('=');
            if (eq > 0) {
                String key = rec.substring(0, eq);
                String val = new String(rec.substring(eq + 1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                if ("path".equals(key)) {
                    path = val;
                } else if ("linkpath".equals(key)) {
                    link = val;
                }
            }
            i += recLen;
        }
        return new String[]{path, link};
    }

    /** Recursively delete a directory tree. */
    static void deleteTree(File f) {
        // A null or missing path does nothing. Symlinked directories are removed as links rather
        // than descended into.
        if (f == null || !f.exists()) {
            return;
        }
        if (f.isDirectory() && !isSymlink(f)) {
            File[] kids = f.listFiles();
            if (kids != null) {
                for (File k : kids) {
                    deleteTree(k);
                }
            }
        }
        f.delete();
    }

    static List<String> listExecutables(File dir, List<String> out, int depth) {
        // Called with depth 0, this checks files in dir and in two levels of subdirectories:
        // dir/a/b/f is listed, but dir/a/b/c/f is not. isDirectory follows links, so linked
        // directories are searched too.
        if (dir == null || !dir.isDirectory() || depth > 2) {
            return out;
        }
        File[] kids = dir.listFiles();
        if (kids == null) return out;
        for (File k : kids) {
            if (k.isDirectory()) {
                listExecutables(k, out, depth + 1);
            } else if (k.canExecute()) {
                // Paths are added to the caller's list, and that same list is returned.
                out.add(k.getAbsolutePath());
            }
        }
        return out;
    }

    /** Quick ELF magic check (\x7fELF). */
    static boolean isElf(File f) {
        try (InputStream in = new BufferedInputStream(new FileInputStream(f))) {
            byte[] magic = new byte[4];
            // Files shorter than four bytes, or unreadable ones, count as not ELF.
            if (!readFully(in, magic, 4)) return false;
            return (magic[0] & 0xff) == 0x7f && magic[1] == 'E' && magic[2] == 'L' && magic[3] == 'F';
        } catch (IOException e) {
            return false;
        }
    }

    /** Read a text file as lines, one byte per char. */
    static List<String> readLines(File f) {
        List<String> lines = new ArrayList<>();
        try (InputStream in = new BufferedInputStream(new FileInputStream(f))) {
            byte[] buf = new byte[8192];
            StringBuilder sb = new StringBuilder();
            int r;
            while ((r = in.read(buf)) > 0) {
                for (int i = 0; i < r; i++) {
                    // Each byte maps to one char from 0 to 255, so multibyte UTF-8 sequences are
                    // not decoded.
                    char c = (char) (buf[i] & 0xff);
                    if (c == '\n') {
                        lines.add(sb.toString());
                        sb.setLength(0);
                    } else if (c != '\r') {
                        sb.append(c);
                    }
                }
            }
            // A last line without a newline is kept. A trailing newline does not add an empty
            // final line, and on IOException the lines read so far are returned.
            if (sb.length() > 0) {
                lines.add(sb.toString());
            }
        } catch (IOException e) {
            // return what we have
        }
        return lines;
    }
}

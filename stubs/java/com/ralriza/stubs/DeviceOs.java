/*
 * Stand-in for the device's file system calls that Robolectric leaves empty: chmod and symlink of
 * android.system.Os (libcore.io.Linux), done on this machine's files. Registered in
 * src/test/resources/robolectric.properties.
 */
package com.ralriza.stubs;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class DeviceOs extends ShadowLinux {

    @Implementation
    protected void chmod(String path, int mode) throws ErrnoException {
        Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
        PosixFilePermission[] bits = PosixFilePermission.values(); // OWNER_READ … OTHERS_EXECUTE, 0400 … 0001
        for (int index = 0; index < bits.length; index++) {
            if ((mode & (0400 >> index)) != 0) permissions.add(bits[index]);
        }
        try {
            Files.setPosixFilePermissions(Paths.get(path), permissions);
        } catch (IOException e) {
            // Any failure reports EACCES here, a missing path included, where the real chmod gives
            // the matching errno such as ENOENT.
            throw new ErrnoException("chmod", OsConstants.EACCES);
        }
    }

    @Implementation
    protected void symlink(String target, String link) throws ErrnoException {
        try {
            Files.createSymbolicLink(Paths.get(link), Paths.get(target));
        } catch (IOException e) {
            // Likewise, every failure reports EEXIST.
            throw new ErrnoException("symlink", OsConstants.EEXIST);
        }
    }
}

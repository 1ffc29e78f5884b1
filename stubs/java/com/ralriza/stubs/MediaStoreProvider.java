/*
 * Stand-in for Android's media provider (authority "media"): insert creates the file
 * RELATIVE_PATH/DISPLAY_NAME under a folder of this machine (system property media.dir, by default
 * the device's external storage) and openFile opens it.
 */
package com.ralriza.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

import org.robolectric.Robolectric;

public class MediaStoreProvider extends ContentProvider {

    public static void register() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    public static File folder() {
        String dir = System.getProperty("media.dir");
        return dir != null ? new File(dir) : Environment.getExternalStorageDirectory();
    }

    @Override public boolean onCreate() { return true; }

    @Override public Uri insert(Uri uri, ContentValues values) {
        String path = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) + "/" + values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        File file = new File(folder(), path);
        if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs()) return null;
        // The returned URI ends in the relative path, not in a numeric row id as the real media
        // provider's does, and no file exists until openFile opens it for writing.
        return uri.buildUpon().appendPath(path).build();
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(folder(), uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}

/*
 * Stand-in for Android's documents UI and external storage provider: a DocumentsProvider over the
 * local folders of this machine, where a document id is the file's absolute path. Written from
 * Workspace's calls only (children, one document, open, create, delete).
 */
package com.ralriza.stubs;

import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.robolectric.Robolectric;

public class FolderDocumentsProvider extends DocumentsProvider {
    public static final String AUTHORITY = "com.ralriza.stubs.documents";

    /** Registers the provider in Robolectric, as a documents provider must be declared. */
    public static void register() {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info);
    }

    /** The tree URI that the picker hands back for a folder. */
    public static Uri treeOf(File folder) {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder.getAbsolutePath());
    }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor queryRoots(String[] projection) {
        // Lists no roots at all, where the device's external storage provider reports its storage
        // volumes.
        return new MatrixCursor(new String[]{Root.COLUMN_ROOT_ID});
    }

    @Override public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection);
        add(cursor, existing(documentId));
        return cursor;
    }

    @Override public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder) throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection);
        File[] children = existing(parentId).listFiles();
        if (children != null) for (File child : children) add(cursor, child);
        return cursor;
    }

    @Override public boolean isChildDocument(String parentId, String documentId) {
        return documentId.startsWith(parentId + "/");
    }

    @Override public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
        return ParcelFileDescriptor.open(existing(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public String createDocument(String parentId, String mimeType, String displayName) throws FileNotFoundException {
        File file = new File(existing(parentId), displayName);
        try {
            // An existing name makes this fail, whereas the external storage provider picks a free
            // name by adding a number.
            if (Document.MIME_TYPE_DIR.equals(mimeType) ? !file.mkdir() : !file.createNewFile())
                throw new FileNotFoundException("cannot create " + file);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return file.getAbsolutePath();
    }

    @Override public void deleteDocument(String documentId) throws FileNotFoundException {
        if (!delete(existing(documentId))) throw new FileNotFoundException("cannot delete " + documentId);
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        return file.delete();
    }

    private static File existing(String documentId) throws FileNotFoundException {
        File file = new File(documentId);
        if (!file.exists()) throw new FileNotFoundException(documentId);
        return file;
    }

    private static void add(MatrixCursor cursor, File file) {
        MatrixCursor.RowBuilder row = cursor.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, file.getAbsolutePath());
        row.add(Document.COLUMN_DISPLAY_NAME, file.getName());
        // Every file is typed application/octet-stream here, while the real provider derives the
        // type from the file extension.
        row.add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
        row.add(Document.COLUMN_SIZE, file.length());
        row.add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
    }
}

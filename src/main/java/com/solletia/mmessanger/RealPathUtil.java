package com.solletia.mmessanger;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns the Uri a picker returns into a file path the app can read with plain file APIs.
 * <p>
 * file: Uris give their path; document and media Uris are looked up in the MediaStore (the DATA
 * column) where it still has one; any other content Uri (cloud documents, downloads without a
 * path, scoped storage) is copied into the app's cache directory under its display name, and the
 * copy's path is returned.
 */
public class RealPathUtil {

    private static final String TAG = "RealPathUtil";

    private static final String CACHE_DIR = "picked";

    private static final String AUTHORITY_EXTERNAL_STORAGE = "com.android.externalstorage.documents";
    private static final String AUTHORITY_DOWNLOADS = "com.android.providers.downloads.documents";
    private static final String AUTHORITY_MEDIA = "com.android.providers.media.documents";
    private static final String AUTHORITY_GOOGLE_DOCS = "com.google.android.apps.docs.storage";
    private static final String AUTHORITY_GOOGLE_DOCS_LEGACY = "com.google.android.apps.docs.storage.legacy";

    private RealPathUtil() {
    }

    /**
     * A readable file path for the Uri, or null when the Uri can neither be resolved nor read.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {
            return null;
        }

        String path = null;
        try {
            if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context, uri)) {
                path = getDocumentPath(context, uri);
            } else {
                path = getDataColumn(context, uri, null, null);
            }
        } catch (RuntimeException e) {
            // a provider that refuses the query, a malformed document id
            Log.w(TAG, "lookup failed for " + uri + ": " + e.getMessage());
        }
        if (path != null && new File(path).canRead()) {
            return path;
        }
        return copyToCache(context, uri);
    }

    /** The MIME type the provider reports, or the one the file extension implies; may be null. */
    public static String getMimeType(Uri uri, Context context) {
        if (uri == null) {
            return null;
        }
        String mimeType = null;
        if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
            mimeType = context.getContentResolver().getType(uri);
        }
        if (mimeType == null) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            if (TextUtils.isEmpty(extension) && uri.getPath() != null) {
                String path = uri.getPath();
                int dot = path.lastIndexOf('.');
                extension = dot >= 0 ? path.substring(dot + 1) : null;
            }
            if (!TextUtils.isEmpty(extension)) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
            }
        }
        return mimeType;
    }

    /** A Google Drive / Docs document: it has no local file and must be read as a stream. */
    public static boolean isGoogleDocsUri(Uri uri) {
        String authority = uri == null ? null : uri.getAuthority();
        return authority != null
                && (authority.startsWith(AUTHORITY_GOOGLE_DOCS) || authority.equals(AUTHORITY_GOOGLE_DOCS_LEGACY));
    }

    private static boolean isExternalStorageDocument(Uri uri) {
        return AUTHORITY_EXTERNAL_STORAGE.equals(uri.getAuthority());
    }

    private static boolean isDownloadsDocument(Uri uri) {
        return AUTHORITY_DOWNLOADS.equals(uri.getAuthority());
    }

    private static boolean isMediaDocument(Uri uri) {
        return AUTHORITY_MEDIA.equals(uri.getAuthority());
    }

    /** Paths of the system document providers (API 19+); null where there is no file path. */
    @SuppressLint("NewApi")
    private static String getDocumentPath(Context context, Uri uri) {
        String docId = DocumentsContract.getDocumentId(uri);
        if (isExternalStorageDocument(uri)) {
            // "primary:DCIM/x.jpg"
            String[] split = docId.split(":", 2);
            if (split.length == 2 && "primary".equalsIgnoreCase(split[0])) {
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            }
            return null;
        }
        if (isDownloadsDocument(uri)) {
            if (docId.startsWith("raw:")) {
                return docId.substring(4);
            }
            try {
                long id = Long.parseLong(docId);
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), id);
                return getDataColumn(context, contentUri, null, null);
            } catch (SecurityException | IllegalArgumentException e) {
                return null;
            }
        }
        if (isMediaDocument(uri)) {
            // "image:1234"
            String[] split = docId.split(":", 2);
            if (split.length != 2) {
                return null;
            }
            Uri contentUri;
            switch (split[0]) {
                case "image":
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    break;
                case "video":
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    break;
                case "audio":
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    break;
                default:
                    contentUri = MediaStore.Files.getContentUri("external");
                    break;
            }
            return getDataColumn(context, contentUri, MediaStore.MediaColumns._ID + "=?", new String[]{split[1]});
        }
        return null;
    }

    /** The DATA column of the first row the query gives, or null. */
    @SuppressWarnings("deprecation")
    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String column = MediaStore.MediaColumns.DATA;
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "no DATA column for " + uri + ": " + e.getMessage());
        }
        return null;
    }

    /** The display name the provider gives, or null. */
    private static String getDisplayName(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "no display name for " + uri + ": " + e.getMessage());
        }
        return null;
    }

    /**
     * Copies the content into cacheDir/picked/, keeping the display name (and so the extension)
     * where the provider gives one.
     */
    private static String copyToCache(Context context, Uri uri) {
        String name = getDisplayName(context, uri);
        if (TextUtils.isEmpty(name)) {
            name = uri.getLastPathSegment();
        }
        if (TextUtils.isEmpty(name)) {
            name = "picked";
        }
        // no directory parts from the provider
        name = name.replaceAll("[/\\\\:]", "_");
        if (name.indexOf('.') < 0) {
            String mimeType = getMimeType(uri, context);
            String extension = mimeType == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            if (!TextUtils.isEmpty(extension)) {
                name = name + "." + extension;
            }
        }

        File dir = new File(context.getCacheDir(), CACHE_DIR);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.e(TAG, "cannot create " + dir);
            return null;
        }
        File target = new File(dir, name);
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return null;
            }
            try (OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            Log.d(TAG, "copied " + uri + " to " + target);
            return target.getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "copy of " + uri + " failed: " + e.getMessage());
            if (target.exists() && !target.delete()) {
                Log.w(TAG, "could not delete " + target);
            }
            return null;
        }
    }
}

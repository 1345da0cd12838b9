/*
 * Exposes cached image files by the last segment of the URI, resolved under an images cache
 * directory. openFile maps the mode string to ParcelFileDescriptor flags and returns a descriptor,
 * with a fallback to a second cache root. query reports the name, size or bytes of the file in a
 * one-row MatrixCursor, and getType derives the MIME type from the extension. Both lookups strip
 * the extension and reject keys whose canonical path escapes the directory. insert, delete and
 * update do nothing and return null or zero.
 */
package com.sellelix.snapemoji;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.sellelix.snapemoji.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves cached image files to other apps.
 */
public class MyContentProvider extends ContentProvider {

    private static final Uri IMAGES_URI = Uri.parse("content://com.sellelix.snapemoji.MyContentProvider/images");
    /**
     * Columns used when a query passes no projection, and for the empty cursor when a path cannot
     * be resolved.
     */
    private static final String[] PROJECTION = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};


    /**
     * Maps the standard mode strings to descriptor flags. "w" and "wt" both truncate, "wa"
     * appends, and every write mode creates a missing file. Any other string, null included,
     * throws IllegalArgumentException.
     */
    private static int parseOpenMode(String mode) {
        if ("r".equals(mode)) {
            return ParcelFileDescriptor.MODE_READ_ONLY;
        }
        if ("w".equals(mode) || "wt".equals(mode)) {
            return ParcelFileDescriptor.MODE_WRITE_ONLY |
                    ParcelFileDescriptor.MODE_TRUNCATE |
                    ParcelFileDescriptor.MODE_CREATE;
        }
        if ("wa".equals(mode)) {
            return ParcelFileDescriptor.MODE_WRITE_ONLY |
                    ParcelFileDescriptor.MODE_APPEND |
                    ParcelFileDescriptor.MODE_CREATE;
        }
        if ("rw".equals(mode)) {
            return ParcelFileDescriptor.MODE_READ_WRITE |
                    ParcelFileDescriptor.MODE_CREATE;
        }
        if ("rwt".equals(mode)) {
            return ParcelFileDescriptor.MODE_READ_WRITE |
                    ParcelFileDescriptor.MODE_CREATE |
                    ParcelFileDescriptor.MODE_TRUNCATE;
        }
        throw new IllegalArgumentException("Invalid mode: " + mode);
    }

    @Override
    public boolean onCreate() {
        // Does no setup; returning true reports the provider as loaded.
        return true;
    }

    /**
     * Strips the extension, if any, from the last path segment and resolves it under
     * cacheDir/images, as openFile does. Returns null when there is no segment or when the result
     * falls outside that directory.
     */
    private String getCachePath(Uri uri) {
        String uriString = uri.getLastPathSegment();
        if (uriString == null) {
            return null;
        }
        // For example, "abc.gif" becomes "abc", giving cacheDir/images/abc. A segment with no dot
        // is used as is.
        String attachKey = uriString.lastIndexOf('.') < 0 ? uriString : FileUtils.stripExtension(uriString);
        String dir = getContext().getCacheDir().getPath() + "/images/";
        String path = dir + attachKey;
        if (!isInDirectory(dir, new File(path))) {
            return null;
        }
        return path;
    }

    private static boolean isInDirectory(String dir, File file) {
        try {
            // Canonical paths resolve ".." and symlinks before the comparison.
            String base = new File(dir).getCanonicalPath();
            String target = file.getCanonicalPath();
            // Requiring the separator after the base rejects the directory itself and any sibling
            // sharing its prefix, so /cache/images2/x fails against /cache/images. A path that
            // cannot be resolved counts as outside.
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The extension is stripped from the key, and the file is looked up in cacheDir/images first,
     * then in the cache root's images directory. Throws FileNotFoundException if opening fails
     * with an IOException. An unknown mode throws.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String key = uri.getLastPathSegment();
        if (key == null) {
            throw new FileNotFoundException();
        }

        key = FileUtils.stripExtension(key);
        File file;
        String path = getContext().getCacheDir().getPath() + "/images/";
        file = new File(path, key);
        if (!isInDirectory(path, file)) {
            throw new FileNotFoundException();
        }
        // The fallback path gets its own containment check and existence check; a failure in
        // either reports a missing file.
        if (!file.exists()) {
            // fall back to the cache root directory
            path = FileUtils.getCacheRoot(getContext()) + "/images/";
            file = new File(path, key);
            if (!isInDirectory(path, file) || !file.exists()) {
                throw new FileNotFoundException();
            }
        }

        ParcelFileDescriptor pfd = null;
        try {
            pfd = ParcelFileDescriptor.open(file, parseOpenMode(mode));
        } catch (IOException e) {
            e.printStackTrace();
            // Converted because openFile may only throw FileNotFoundException; the original
            // message is kept.
            throw new FileNotFoundException(e.getMessage());
        }

        return pfd;
    }


    private static String[] copyStrings(String[] original, int newLength) {
        // Keeps the first newLength entries, so newLength must not exceed the length of the
        // original array.
        String[] copy = new String[newLength];
        System.arraycopy(original, 0, copy, 0, newLength);
        return copy;
    }

    private static Object[] copyObjects(Object[] original, int newLength) {
        Object[] copy = new Object[newLength];
        System.arraycopy(original, 0, copy, 0, newLength);
        return copy;
    }

    /**
     * Returns one row, or none when the URI names no file in the images directory. Only
     * DISPLAY_NAME, SIZE and DATA are answered, and DATA
     * carries the file's bytes. Unknown columns are dropped, and the requested order is kept.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String cachePath = getCachePath(uri);
        if (cachePath == null) {
            // With no resolvable path, an empty cursor with the default columns is returned.
            return new MatrixCursor(PROJECTION, 0);
        }
        File imageFile = new File(cachePath);

        if (null == projection) {
            projection = PROJECTION;
        }

        String[] prefilterProjection = new String[projection.length];
        Object[] prefilterRow = new Object[projection.length];
        // Counts the columns that were recognised. The arrays are sized for the full projection
        // and trimmed to this count afterwards; for example, [SIZE, "foo", DISPLAY_NAME] yields
        // the two columns SIZE and DISPLAY_NAME.
        int beingWritten = 0;
        for (String column : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                prefilterProjection[beingWritten] = OpenableColumns.DISPLAY_NAME;
                prefilterRow[beingWritten++] = imageFile.getName();
            } else if (OpenableColumns.SIZE.equals(column)) {
                prefilterProjection[beingWritten] = OpenableColumns.SIZE;
                prefilterRow[beingWritten++] = imageFile.length();
            } else if (MediaStore.MediaColumns.DATA.equals(column)) {
                prefilterProjection[beingWritten] = MediaStore.MediaColumns.DATA;
                // Loads the file's bytes into memory for the cursor cell.
                prefilterRow[beingWritten++] = FileUtils.readBytes(imageFile.getAbsolutePath(), 0, -1);
            }
        }

        final String[] filteredProjection = copyStrings(prefilterProjection, beingWritten);
        final Object[] row = copyObjects(prefilterRow, beingWritten);
        final int numRows = 1;
        // A single row holding the values in the requested column order.
        MatrixCursor result = new MatrixCursor(filteredProjection, numRows);
        result.addRow(row);
        return result;
    }

    @Override
    public String getType(Uri uri) {
        String lastPathSegment = uri.getLastPathSegment();
        // A null or empty segment gives an empty string; otherwise the MIME type comes from
        // FileUtils, based on the segment's extension.
        return (lastPathSegment != null && lastPathSegment.length() >= 1) ?
                FileUtils.getMimeType(FileUtils.getFileExtension(lastPathSegment)) : "";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserting is not supported; it always returns null.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Nothing is ever deleted, so zero rows are reported.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Nothing is ever updated, so zero rows are reported.
        return 0;
    }
}

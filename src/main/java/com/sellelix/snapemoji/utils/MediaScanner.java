/*
 * Adds a file, or every file under a directory, to the system media scanner through a
 * MediaScannerConnection. scan records the target and connects. Once connected, ScannerClient
 * walks the tree and counts each file it submits in pendingScans. Each completion callback
 * decrements that count and disconnects when it reaches zero. The outer fields are shared with the
 * inner client, which reads them only when the connection reports in.
 */
package com.sellelix.snapemoji.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import java.io.File;

public class MediaScanner {
    private static final String TAG = MediaScanner.class.getSimpleName();

    private MediaScannerConnection scanner = null;
    private ScannerClient client = null;

    private File pendingFile = null;
    private String mimeType = null;
    /**
     * Number of files submitted to the scanner whose completion has not yet been reported.
     */
    private int pendingScans = 0;

    public MediaScanner(Context context) {
        if(client == null) {
            client = new ScannerClient();
        }

        if(scanner == null) {
            scanner = new MediaScannerConnection(context, client);
        }
    }

    public void scan(File targetFile, String mimeType) {
        pendingFile = targetFile;
        this.mimeType = mimeType;

        scanner.connect();
    }

    class ScannerClient implements MediaScannerConnection.MediaScannerConnectionClient {

        @Override
        public void onMediaScannerConnected() {
            if(pendingFile != null) {
                scanRecursively(pendingFile, mimeType);
            }
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            // The connection closes once every file queued by scanRecursively is done.
            if (--pendingScans <= 0) {
                scanner.disconnect();
            }
        }

        private void scanRecursively(File targetFile, String mimeType) {
            Log.e(TAG, "scan " + targetFile.getAbsolutePath());

            if(targetFile.isFile()) {
                pendingScans++;
                // With a null MIME type, the scanner infers the type from the file extension.
                MediaScanner.this.scanner.scanFile(targetFile.getAbsolutePath(), null);
            } else {
                // listFiles returns null for non-directories and unreadable paths, and those are
                // skipped.
                if(targetFile.listFiles() != null) {
                    for(File f : targetFile.listFiles()) {
                        scanRecursively(f, mimeType);
                    }
                }
            }
        }
    }
}

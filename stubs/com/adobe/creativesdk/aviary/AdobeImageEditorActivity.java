// Stand-in for the Adobe Creative SDK's image editor screen (the editor can't be had here): it
// applies no edit, saves the image as is to a new file and answers RESULT_OK with that file's Uri
// in the "extra-output-uri" extra, as the editor does when the user saves without changes.
package com.adobe.creativesdk.aviary;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AdobeImageEditorActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri input = getIntent().getData();
        File output = new File(getCacheDir(), "adobe-edit-" + System.currentTimeMillis() + "-" + input.getLastPathSegment());
        try {
            InputStream in = getContentResolver().openInputStream(input);
            OutputStream out = new FileOutputStream(output);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
            Log.i("AdobeImageEditor", "saved " + input + " as " + output);
            setResult(RESULT_OK, new Intent().putExtra("extra-output-uri", Uri.fromFile(output)));
        } catch (IOException e) {
            Log.e("AdobeImageEditor", "cannot read " + input, e);
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}

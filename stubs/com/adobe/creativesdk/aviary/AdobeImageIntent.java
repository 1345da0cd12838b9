// Stand-in for the Adobe Creative SDK's AdobeImageIntent (the Adobe image editor can't be had
// here): builds the intent that starts the editor stand-in, AdobeImageEditorActivity.
package com.adobe.creativesdk.aviary;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class AdobeImageIntent {

    public static class Builder {
        private final Context context;
        private Uri data;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The image to edit.
         */
        public Builder setData(Uri data) {
            this.data = data;
            return this;
        }

        public Intent build() {
            return new Intent(context, AdobeImageEditorActivity.class).setData(data);
        }
    }
}

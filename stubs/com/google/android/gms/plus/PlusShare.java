/*
 * Stand-in for the Google+ share builder of Google Play services: not the real library (the
 * Google+ API has been removed). It only builds the SEND intent for the Google+ app.
 */
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class PlusShare {

    /**
     * Package of the Google+ app that the share intent is addressed to.
     */
    public static final String PLUS_PACKAGE = "com.google.android.apps.plus";

    public static class Builder {

        private final Context context;
        private Uri stream;
        private String type;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setType(String mimeType) {
            this.type = mimeType;
            return this;
        }

        /**
         * Shares one stream: this stand-in keeps only the latest one added.
         */
        public Builder addStream(Uri streamUri) {
            stream = streamUri;
            return this;
        }

        /**
         * @return a SEND intent for the Google+ app
         */
        public Intent getIntent() {
            Intent intent = new Intent(Intent.ACTION_SEND);
            if (stream != null) {
                intent.putExtra(Intent.EXTRA_STREAM, stream);
            }
            intent.setPackage(PLUS_PACKAGE);
            intent.setType(type != null ? type : (stream == null ? "text/plain" : "*/*"));
            return intent;
        }
    }
}

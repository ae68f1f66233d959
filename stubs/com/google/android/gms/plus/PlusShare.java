/*
 * Stand-in for the Google+ share builder of Google Play services: not the real library (the
 * Google+ API has been removed). It only builds the SEND intent for the Google+ app.
 */
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

public class PlusShare {

    /**
     * Package of the Google+ app that the share intent is addressed to.
     */
    public static final String PLUS_PACKAGE = "com.google.android.apps.plus";

    public static class Builder {

        private final Context context;
        private final ArrayList<Uri> streams = new ArrayList<>();
        private String type;
        private CharSequence text;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setType(String mimeType) {
            this.type = mimeType;
            return this;
        }

        public Builder setText(CharSequence text) {
            this.text = text;
            return this;
        }

        /**
         * Shares one stream, replacing any added before.
         */
        public Builder setStream(Uri streamUri) {
            streams.clear();
            streams.add(streamUri);
            return this;
        }

        public Builder addStream(Uri streamUri) {
            streams.add(streamUri);
            return this;
        }

        /**
         * @return a SEND intent for the Google+ app; SEND_MULTIPLE when more than one stream
         * was added
         */
        public Intent getIntent() {
            Intent intent;
            if (streams.size() > 1) {
                intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(streams));
            } else {
                intent = new Intent(Intent.ACTION_SEND);
                if (!streams.isEmpty()) {
                    intent.putExtra(Intent.EXTRA_STREAM, streams.get(0));
                }
            }
            intent.setPackage(PLUS_PACKAGE);
            intent.setType(type != null ? type : (streams.isEmpty() ? "text/plain" : "*/*"));
            if (text != null) {
                intent.putExtra(Intent.EXTRA_TEXT, text);
            }
            return intent;
        }
    }
}

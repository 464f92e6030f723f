package com.facebook.widget;

import android.app.Activity;

/**
 * Stand-in for the Facebook share dialog. present() hands the text to nothing and returns a call
 * that is already done.
 */
public class FacebookDialog {

    private final String name;
    private final String link;

    private FacebookDialog(String name, String link) {
        this.name = name;
        this.link = link;
    }

    /**
     * Opens nothing here, unlike the Facebook SDK, which starts the share activity; the returned
     * call is already done.
     */
    public PendingCall present() {
        return new PendingCall(name, link);
    }

    /** A presented dialog call: what was shared, and whether it is done. */
    public static class PendingCall {

        public final String name;
        public final String link;
        public final boolean done = true;

        PendingCall(String name, String link) {
            this.name = name;
            this.link = link;
        }
    }

    /** Builds a dialog that shares a link with a name. */
    public static class ShareDialogBuilder {

        private String name;
        private String link;

        public ShareDialogBuilder(Activity activity) {
        }

        public ShareDialogBuilder setName(String name) {
            this.name = name;
            return this;
        }

        public ShareDialogBuilder setLink(String link) {
            this.link = link;
            return this;
        }

        public FacebookDialog build() {
            return new FacebookDialog(name, link);
        }
    }
}

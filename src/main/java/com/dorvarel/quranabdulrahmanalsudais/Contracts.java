/*
 * Builds the content URIs of the feed provider's channel and entry tables from one shared
 * authority string. The classes only hold constants and cannot be instantiated.
 */
package com.dorvarel.quranabdulrahmanalsudais;

import android.net.Uri;

/**
 * The URIs of RSSFeedProvider's tables.
 */
public final class Contracts {
    public static final String AUTHORITY = "com.dorvarel.quranabdulrahmanalsudais.provider.RSSFeed";

    private Contracts() {
    }

    public static final class ChannelContract {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");

        private ChannelContract() {
        }
    }

    public static final class EntryContract {
        /**
         * DefaultItemBindingUtils appends an entry's _id to this URI to open that entry's
         * thumbnail file.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/entries");

        private EntryContract() {
        }
    }
}

/*
 * Fills one list row from the cursor's current position. The text columns go straight into
 * TextViews, while pubdate is parsed by Timestamps and reformatted for the locale. The thumbnail
 * is decoded from whatever stream the content resolver opens for the entry's URI. The image view
 * is hidden whenever no bitmap results, so a recycled row never keeps the previous entry's
 * picture.
 */
package com.dorvarel.quranabdulrahmanalsudais;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;

/**
 * Binds an entry row: title, date, summary and, when images are shown, the thumbnail saved for the
 * entry. Holds no activity, so one instance serves every screen.
 */
public class DefaultItemBindingUtils implements ItemBindingUtils {
    @Override
    public void bindEntry(View row, Cursor entry, boolean showImages) {
        ((TextView) row.findViewById(R.id.rss_item_title)).setText(column(entry, "title"));
        ((TextView) row.findViewById(R.id.rss_item_date)).setText(formatDate(column(entry, "pubdate")));
        ((TextView) row.findViewById(R.id.rss_item_summary)).setText(column(entry, "summary"));
        ImageView thumb = row.findViewById(R.id.rss_item_thumb);
        // With showImages false no file is opened at all; the null bitmap then clears the view and
        // hides it.
        Bitmap bitmap = showImages ? readThumbnail(row.getContext(), entry) : null;
        thumb.setImageBitmap(bitmap);
        thumb.setVisibility(bitmap != null ? View.VISIBLE : View.GONE);
    }

    /** A stored date as the user's locale shows it; empty when it cannot be read. */
    static String formatDate(String stored) {
        Date date = Timestamps.parse(stored);
        // A formatter is created on every call, so the current default locale applies and no
        // DateFormat instance is shared between calls.
        return date == null ? "" : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
    }

    private static String column(Cursor cursor, String name) {
        // Throws IllegalArgumentException when the column is absent, so the query must project
        // title, pubdate, summary, _data and _id.
        return cursor.getString(cursor.getColumnIndexOrThrow(name));
    }

    /** The entry's saved thumbnail, read through RSSFeedProvider.openFile; null when there is none. */
    private static Bitmap readThumbnail(Context context, Cursor entry) {
        // An empty or null _data column means nothing was saved, so the resolver is not queried.
        if (TextUtils.isEmpty(column(entry, "_data"))) {
            return null;
        }
        Uri uri = ContentUris.withAppendedId(Contracts.EntryContract.CONTENT_URI,
                entry.getLong(entry.getColumnIndexOrThrow("_id")));
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            // decodeStream yields null for bytes it cannot decode, which hides the thumbnail just
            // like a missing file.
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            // not downloaded (yet)
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
    }
}

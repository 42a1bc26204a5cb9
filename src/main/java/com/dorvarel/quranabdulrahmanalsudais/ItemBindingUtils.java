package com.dorvarel.quranabdulrahmanalsudais;

import android.database.Cursor;
import android.view.View;

/**
 * Binds one stored feed entry (a row of RSSFeedProvider's entries) to a list row.
 */
public interface ItemBindingUtils {
    /** Shows the entry at the cursor's current position in the row; showImages adds its thumbnail. */
    void bindEntry(View row, Cursor entry, boolean showImages);
}

/*
 * Stores RSS channels and their entries in a local SQLite database and serves them through content
 * URIs routed by a static UriMatcher. Inserts avoid duplicates: a channel is found by title or
 * link, and an entry by guid and title, then by title, thumb and optional pubdate. A found entry
 * is rewritten only when compared fields differ, and observers are told of some changes only. The
 * nested DatabaseHelper creates the schema at version 4 and upgrades older versions column by
 * column. It also records the external cache directory for thumbnail paths and trims oversized
 * channels each time it is built.
 */
package com.dorvarel.quranabdulrahmanalsudais;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RSSFeedProvider extends SQLiteContentProvider {

	// UriMatcher stuff
	private static final int CHANNELS = 1;
	/**
	 * Code 7 (channels/#/icon) has no constant, so it always reaches each switch's default.
	 */
	private static final int CHANNEL_ID = 2;
	private static final int ENTRIES = 3;
	private static final int ENTRIES_ID = 4;
	/**
	 * Matches entrieslist/#, where path segment 1 is a channel id; only query and getType accept
	 * it, while update, delete and insert throw on it.
	 */
	private static final int ENTRIES_CHANNEL_ID = 5;
	private static final UriMatcher uriMatcher;
	/**
	 * Identity column maps used by the list queries; entryProjection includes _data and
	 * has_been_read, channelProjection the four channel columns.
	 */
	private static HashMap<String, String> channelProjection;
	private static HashMap<String, String> entryProjection;

	private DatabaseHelper dbHelper;
	/**
	 * Directory for thumbnail file names, set from the external cache directory whenever a
	 * DatabaseHelper is built; when null, inserted entries get an empty _data.
	 */
	private static File thumbDir;

	/**
	 * Returns the _id of the channel whose title or link matches exactly, or null. Reading
	 * column 0 works because onCreate declares _id first.
	 */
	private static Long findChannelId(final SQLiteDatabase db, final String title, final String link)
	{
		Cursor cursor = null;
		try {
			// There is no ORDER BY, so when title matches one row and link another, which id comes
			// back is not fixed.
			cursor = db.rawQuery("SELECT * FROM rssfeed_channel WHERE title=? OR link=?",

			new String[] { title, link });

			if (cursor.moveToFirst())
				return cursor.getLong(0);
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Looks up an existing entry of the channel by guid, narrowed by title when one is given, and
	 * returns every column as a string keyed by column name (with _id from column 0), or null when
	 * no row matches.
	 */
	private static Map<String, String> findEntryByGuid(final SQLiteDatabase db, final long channelId, final String guid,
			final String title)
	{
		Cursor cursor = null;
		try {
			// insertInternal defaults guid to an empty string, so entries without a guid always
			// skip this lookup and go on to findEntryByTitleAndThumb.
			if (guid == null || guid.length() <= 0)
				return null;

			final ArrayList<String> whereArgs = new ArrayList<String>();
			whereArgs.add(guid);
			whereArgs.add(Long.toString(channelId));
			String query = "SELECT * FROM rssfeed_entry WHERE guid=? AND channel_id=?";

			if (title != null) {
				whereArgs.add(title);
				query += " AND title=?";
			}

			cursor = db.rawQuery(query, whereArgs.toArray(new String[whereArgs.size()]));
			if (cursor.moveToFirst()) {
				final long entryId = cursor.getLong(0);

				HashMap<String, String> map = new HashMap<String, String>();
				map.put("_id", Long.toString(entryId));
				map.put("updated",
						cursor.getString(cursor.getColumnIndexOrThrow("updated")));

				// fill remaining map
				int nCol = cursor.getColumnCount();
				// Starts at 1 because column 0 is _id; getString returns numeric columns as text,
				// so a stored false in has_been_read comes back as "0".
				for (int i = 1; i < nCol; i++)
					map.put(cursor.getColumnName(i), cursor.getString(i));

				return map;
			}

			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * With pubDate null, only title, channel and thumb must be equal, so two items titled "News"
	 * with empty thumbs in channel 3 resolve to the same stored row. Returns the same column map
	 * as findEntryByGuid.
	 */
	private static Map<String, String> findEntryByTitleAndThumb(final SQLiteDatabase db, final long channelId,
			final String title, final String pubDate, final String thumb)
	{
		Cursor cursor = null;
		try {
			final ArrayList<String> whereArgs = new ArrayList<String>();
			whereArgs.add(title);
			whereArgs.add(Long.toString(channelId));
			whereArgs.add(thumb);
			String query = "SELECT * FROM rssfeed_entry WHERE title=? AND channel_id=? AND thumb=?";

			if (pubDate != null) {
				whereArgs.add(pubDate);
				query += " AND pubdate=?";
			}
			cursor = db.rawQuery(query, whereArgs.toArray(new String[whereArgs.size()]));
			if (cursor.moveToFirst()) {
				final long entryId = cursor.getLong(0);

				HashMap<String, String> map = new HashMap<String, String>();
				map.put("_id", Long.toString(entryId));
				map.put("updated",
						cursor.getString(cursor.getColumnIndexOrThrow("updated")));

				// fill remaining map
				int nCol = cursor.getColumnCount();
				for (int i = 1; i < nCol; i++)
					map.put(cursor.getColumnName(i), cursor.getString(i));

				return map;
			}

			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Returns true when any listed key differs between the stored string map and the new values. A
	 * key that is missing or null on one side only counts as changed, and one missing on both
	 * sides counts as equal. Values are compared with equals, so a stored "5" and a new Long 5
	 * differ. Every key is checked, with no early exit.
	 */
	private static boolean hasChangedFields(final Map<String, String> map, final ContentValues values,
			final List<String> fields)
	{
		boolean hasChanged = false;
		for (final String key : fields) {
			final Object value1 = map.get(key);
			final Object value2 = values.get(key);

			if (value1 != null && value2 != null)
				hasChanged |= !value1.equals(value2);
			else
				hasChanged |= (value1 != value2);
		}
		return hasChanged;
	}

	/**
	 * Updates rows of either table. For an id URI the where becomes _id plus the caller's where in
	 * parentheses, so entries/5 with "has_been_read=0" gives "_id=5 AND (has_been_read=0)";
	 * whereArgs pass through unchanged.
	 */
	@Override
	public final int updateInternal(final Uri url, final ContentValues initialValues, final String where,
			final String[] whereArgs)
	{
		final SQLiteDatabase db = openHelper.getWritableDatabase();

		String finalWhere = where;
		final String table;

		switch (uriMatcher.match(url)) {
		case CHANNEL_ID:
			finalWhere = "_id=" + url.getPathSegments().get(1)
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
		// The id cases have no break and fall into the list case, which only picks the table.
		case CHANNELS:
			table = "rssfeed_channel";
			break;
		case ENTRIES_ID:
			finalWhere = "_id=" + url.getPathSegments().get(1)
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
		case ENTRIES:
			table = "rssfeed_entry";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + url);
		}

		// notifyChange runs with the request URI even when no row was updated.
		final int count = db.update(table, initialValues, finalWhere, whereArgs);
		notifyChange(url);
		return count;
	}

	@Override
	public final int deleteInternal(final Uri uri, final String where, final String[] whereArgs)
	{
		final SQLiteDatabase db = openHelper.getWritableDatabase();
		String finalWhere = where;
		final String table;
		// Builds the where and falls through the same way as updateInternal, then deletes the rows
		// and notifies the request URI.
		switch (uriMatcher.match(uri)) {
		case CHANNEL_ID:
			finalWhere = "_id=" + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
		case CHANNELS:
			table = "rssfeed_channel";
			break;
		case ENTRIES_ID:
			finalWhere = "_id=" + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
		case ENTRIES:
			table = "rssfeed_entry";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		final int count = db.delete(table, finalWhere, whereArgs);
		notifyChange(uri);
		return count;
	}

	@Override
	public final SQLiteOpenHelper getDatabaseHelper(final Context context)
	{
		// Built once per provider instance; constructing it also sets thumbDir and trims entries,
		// so the first call already opens the database.
		if (dbHelper == null)
			dbHelper = new DatabaseHelper(context);

		return dbHelper;
	}

	@Override
	public final Uri insertInternal(final Uri uri, final ContentValues values)
	{
		boolean isParsedTime;

		// 1 check if channel exists, if not insert it
		// 2 for an entry
		// 2.1 look the entry up by guid and title
		// 2.2 if not found, look it up by title, thumb and (if the date was parsed) pubdate
		// 2.3 if no match insert it, else update the record when it has changed

		ContentValues map;

		if (values != null) {
			// Works on a copy, so removing has_date and adding defaults leave the caller's values
			// as they were.
			map = new ContentValues(values);
		} else {
			map = new ContentValues();
		}

		// has_date is a flag, not a column: missing counts as true, and it is removed before any
		// insert or update. A value of false makes the title-and-thumb lookup ignore pubdate.
		final String HAS_DATE_KEY = "has_date";
		Boolean hasDateValue = (Boolean) map.getAsBoolean(HAS_DATE_KEY);
		if (hasDateValue == null)
			hasDateValue = true;
		isParsedTime = hasDateValue.booleanValue();
		if (map.containsKey(HAS_DATE_KEY)) {
			map.remove(HAS_DATE_KEY);
		}

		final int matchUri = uriMatcher.match(uri);
		final SQLiteDatabase db = openHelper.getWritableDatabase();
		switch (matchUri) {
		case CHANNELS: {
			// Missing channel fields get defaults: the system "untitled" string for title, and an
			// empty link and last_update. Since findChannelId matches on link, a second channel
			// with an empty link resolves to the first one stored with an empty link, whatever its
			// title.
			if (!map.containsKey("title")) {
				Resources r = Resources.getSystem();
				map.put("title",
						r.getString(android.R.string.untitled));
			}
			if (!map.containsKey("link")) {
				map.put("link", "");
			}

			if (!map.containsKey("last_update")) {
				map.put("last_update", "");
			}

			Long channelId = findChannelId(db, (String) map.get("title"),
			(String) map.get("link"));

			// SQLiteDatabase.insert returns -1 on failure, which becomes an exception; a new
			// channel is announced at its own id URI.
			if (channelId == null) {
				long rowId = db.insert("rssfeed_channel", "title", map);
				if (rowId < 0)
					throw new IllegalStateException("could not insert content values: " + map);

				Uri url = ContentUris.withAppendedId(Contracts.ChannelContract.CONTENT_URI, rowId);
				assert (url != null);

				notifyChange(url);
				return url;
			} else {
				// An existing channel is returned as is: none of the passed values are written and
				// nothing is notified.
				return ContentUris.withAppendedId(Contracts.ChannelContract.CONTENT_URI, channelId);
			}

		}

		case ENTRIES: {

			// AUTOINCREMENT never assigns id 0, so such entries match no stored channel.
			if (!map.containsKey("channel_id")) {
				map.put("channel_id", 0);
			}

			if (!map.containsKey("title")) {
				Resources r = Resources.getSystem();
				map.put("title",
						r.getString(android.R.string.untitled));
			}

			if (!map.containsKey("description")) {
				map.put("description", "");
			}

			if (!map.containsKey("summary")) {
				map.put("summary", "");
			}

			if (!map.containsKey("content")) {
				map.put("content", "");
			}

			if (!map.containsKey("link")) {
				map.put("link", "");
			}

			if (!map.containsKey("pubdate")) {
				map.put("pubdate", Timestamps.now());
			}

			if (!map.containsKey("updated")) {
				map.put("updated", "");
			}

			if (!map.containsKey("thumb")) {
				map.put("thumb", "");
			}

			// A refresh that carries no read flag keeps the stored one; a new entry starts unread.
			final boolean hasReadFlag = map.containsKey("has_been_read");
			if (!hasReadFlag) {
				map.put("has_been_read", false);
			}

			// Read after the updated default is set, so a missing updated counts as no date.
			boolean hasUpdatedDate = !map.get("updated").equals("");

			if (!map.containsKey("media_link")) {
				map.put("media_link", "");
			}

			if (!map.containsKey("guid")) {
				map.put("guid", "");
			}

			// last_update is refreshed when missing or empty. It is only in the second field list,
			// so on its own it rewrites the row without reaching notifyChange(url).
			if (!map.containsKey("last_update") || map.get("last_update").equals("")) {
				map.put("last_update", Timestamps.now());
			}

			Long channelId = map.getAsLong("channel_id");
			String title = (String) map.get("title");
			String guid = (String) map.get("guid");
			String thumbPath = (String) map.get("thumb");
			Map<String, String> record = findEntryByGuid(db, channelId, guid, title);
			Long entryId = null;

			if (record == null) {
				String pubDate = null;
				// With has_date false, pubdate (which may be only the default stamp) is left out
				// of the match.
				if (isParsedTime)
					pubDate = (String) map.get("pubdate");
				record = findEntryByTitleAndThumb(db, channelId, title, pubDate, thumbPath);
			}

			if (record == null) {
				try {
					// For a new entry the row is inserted first because the thumbnail file name
					// needs its row id, and _data is written by a second update. For example,
					// rowId 42 with a thumb and a cache directory gives thumbDir/thumb_42.bmp;
					// only the path is stored here and no file is written.
					long rowId = db.insert("rssfeed_entry", "title", map);
					if (rowId < 0)
						throw new IllegalStateException("could not insert content values: " + map);

					Uri url = ContentUris.withAppendedId(Contracts.EntryContract.CONTENT_URI, rowId);

					if (thumbPath == null || thumbPath.equals("") || thumbDir == null) {
						map.put("_data", "");
					} else {
						if (!thumbDir.exists()) {
							thumbDir.mkdirs();
						}

						File thumbFile = new File(thumbDir, "thumb_" + rowId + ".bmp");
						map.put("_data", thumbFile.getPath());
					}

					db.update("rssfeed_entry", map, "_id=?", new String[] { String.valueOf(rowId) });
					if (url != null)
						notifyChange(url);
					return url;
				} catch (Exception ex) {
					throw new IllegalStateException(ex.getMessage(), ex);
				}
			} else {
				if (!hasReadFlag)
					map.remove("has_been_read");
				// A found record always holds _id, so entryId is set on this branch.
				final String foundId = record.get("_id");
				if (foundId != null)
					entryId = Long.parseLong(foundId);

				// An entry carrying an updated value always rewrites the row. notifyChange(url) runs only
				// when the stored updated was null or differs.
				if (hasUpdatedDate && entryId != null) {
					String oldUpdated = record.get("updated");
					String newUpdated = (String) map.get("updated");

					Uri url = ContentUris.withAppendedId(Contracts.EntryContract.CONTENT_URI, entryId);
					db.update("rssfeed_entry", map, "_id=?", new String[] { String.valueOf(entryId) });
					if (url != null) {

						if ((oldUpdated != null && !oldUpdated.equals(newUpdated)) || (oldUpdated == null)) {
							notifyChange(url);
						}
					}

					return url;
				}

				// Only changes in this first list reach notifyChange(url). The second list causes a silent
				// rewrite.
				final boolean changed = hasChangedFields(record, map,
						Arrays.asList(new String[] { "title", "pubdate",
								"updated", "thumb",
								"media_link" }));
				if (changed || hasChangedFields(record, map,
						Arrays.asList(new String[] { "description", "summary",
								"content", "link",
								"author", "last_update" }))) {
					Uri url = ContentUris.withAppendedId(Contracts.EntryContract.CONTENT_URI, entryId);
					db.update("rssfeed_entry", map, "_id=?", new String[] { String.valueOf(entryId) });
					assert (url != null);

					// only changes to the listed fields are announced
					if (changed)
						notifyChange(url);

					return url;
				}
			}
			// Reached when a found entry has no updated value and no compared field differs: its
			// URI is returned without writing or notifying.
			return ContentUris.withAppendedId(Contracts.EntryContract.CONTENT_URI, entryId);
		}

		default:
			// Only the channels and entries list URIs accept inserts.
			throw new IllegalArgumentException("Unknown URI " + uri);

		}
	}

	@Override
	public String getType(Uri uri)
	{
		switch (uriMatcher.match(uri)) {
		case CHANNELS:
			return "vnd.android.cursor.dir/vnd.andromo.rssfeed.channel";
		case CHANNEL_ID:
			return "vnd.android.cursor.item/vnd.andromo.rssfeed.channel";
		case ENTRIES:
			return "vnd.android.cursor.dir/vnd.andromo.rssfeed.entry";
		case ENTRIES_ID:
			return "vnd.android.cursor.item/vnd.andromo.rssfeed.entry";
		// entrieslist/# returns the same dir type as entries, since both yield entry rows.
		case ENTRIES_CHANNEL_ID:
			return "vnd.android.cursor.dir/vnd.andromo.rssfeed.entry";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Only entries/# is served; openFileHelper opens the file named by that row's _data column
		// in the requested mode.
		if (uriMatcher.match(uri) != ENTRIES_ID) {
			throw new IllegalArgumentException("openFile only supported for entry id");
		}
		try {
			return openFileHelper(uri, mode);
		} catch (FileNotFoundException ex) {
			// A missing file is reported by a new FileNotFoundException without the original
			// message.
			throw new FileNotFoundException();
		}
	}

	/**
	 * Id lookups set no projection map, so any projection passes unmapped. List queries are
	 * limited to the mapped columns. Entry lists (entries, entrieslist/#) sort by pubdate DESC unless
	 * a sort order is given; the channel list has no default order.
	 */
	@Override
	public Cursor query(Uri url, String[] projectionIn, String selection, String[] selectionArgs, String sortOrder) {
		final String defaultSort;
		final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		switch (uriMatcher.match(url)) {
		case CHANNELS:
			qb.setTables("rssfeed_channel");
			qb.setProjectionMap(channelProjection);
			defaultSort = null;
			break;
		case CHANNEL_ID:
			qb.setTables("rssfeed_channel");
			// The # pattern matches digits only, so segment 1 here is numeric.
			qb.appendWhere("_id=" + url.getPathSegments().get(1));
			defaultSort = null;
			break;
		case ENTRIES:
			qb.setTables("rssfeed_entry");
			qb.setProjectionMap(entryProjection);
			defaultSort = "pubdate DESC";
			break;
		case ENTRIES_ID:
			qb.setTables("rssfeed_entry");
			qb.appendWhere("_id=" + url.getPathSegments().get(1));
			defaultSort = null;
			break;
		case ENTRIES_CHANNEL_ID:
			qb.setTables("rssfeed_entry");
			// Here segment 1 is a channel id, not an entry id.
			qb.appendWhere("channel_id=" + url.getPathSegments().get(1));
			qb.setProjectionMap(entryProjection);
			defaultSort = "pubdate DESC";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + url);
		}

		// If no sort order is specified use the default
		final String orderBy = TextUtils.isEmpty(sortOrder) ? defaultSort : sortOrder;
		final Cursor c = qb.query(openHelper.getReadableDatabase(), projectionIn, selection, selectionArgs, null, null,
				orderBy);
		c.setNotificationUri(getContext().getContentResolver(), url);
		return c;
	}

	static {
		// Any other path yields NO_MATCH (-1), which every switch here sends to its default.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.dorvarel.quranabdulrahmanalsudais.provider.RSSFeed", "channels", CHANNELS);
		uriMatcher.addURI("com.dorvarel.quranabdulrahmanalsudais.provider.RSSFeed", "channels/#", CHANNEL_ID);
		uriMatcher.addURI("com.dorvarel.quranabdulrahmanalsudais.provider.RSSFeed", "channels/#/icon", 7);
		uriMatcher.addURI("com.dorvarel.quranabdulrahmanalsudais.provider.RSSFeed", "entries", ENTRIES);
		uriMatcher.addURI("com.dorvarel.quranabdulrahmanalsudais.provider.RSSFeed", "entries/#", ENTRIES_ID);
		uriMatcher.addURI("com.dorvarel.quranabdulrahmanalsudais.provider.RSSFeed", "entrieslist/#", ENTRIES_CHANNEL_ID);
		channelProjection = new HashMap<String, String>();
		channelProjection.put("_id", "_id");
		channelProjection.put("title", "title");
		channelProjection.put("last_update", "last_update");
		channelProjection.put("link", "link");
		entryProjection = new HashMap<String, String>();
		entryProjection.put("_id", "_id");
		entryProjection.put("channel_id", "channel_id");
		entryProjection.put("title", "title");
		entryProjection.put("description", "description");
		entryProjection.put("summary", "summary");
		entryProjection.put("content", "content");
		entryProjection.put("guid", "guid");
		entryProjection.put("link", "link");
		entryProjection.put("pubdate", "pubdate");
		entryProjection.put("updated", "updated");
		entryProjection.put("author", "author");
		entryProjection.put("thumb", "thumb");
		entryProjection.put("has_been_read", "has_been_read");
		entryProjection.put("last_update", "last_update");
		entryProjection.put("media_link", "media_link");
		entryProjection.put("_data", "_data");
	}

	/**
	 * Opens rssfeed.db at schema version 4; the constructor runs trimEntries, so building it
	 * opens, creates or upgrades the database right away.
	 */
	static final class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context)
		{
			super(context, "rssfeed.db", null, 4);
			// getExternalCacheDir can return null when external storage is unavailable; thumbDir
			// is then null and thumbnail paths are skipped.
			RSSFeedProvider.thumbDir = context.getExternalCacheDir();

			trimEntries();
		}

		/**
		 * For each channel with more than 200 entries, deletes all but its 100 newest by pubdate,
		 * first removing their _data files. For example, 250 entries keep 100 and drop 150, while
		 * 200 entries are left alone. pubdate sorts as text, so newest means greatest string.
		 */
		private void trimEntries()
		{
			final SQLiteDatabase db = getWritableDatabase();

			Cursor channels = null, entries = null;
			try {
				channels = db.rawQuery("SELECT * FROM rssfeed_channel", null);
				if (channels == null || !channels.moveToFirst())
					return;

				do {
					final long channelId = channels.getLong(0);
					final SQLiteStatement entryCountQuery = db
							.compileStatement("SELECT COUNT(*) FROM rssfeed_entry WHERE channel_id=" + channelId);
					final long entryCount = entryCountQuery.simpleQueryForLong();
					entryCountQuery.close();
					if (entryCount > 200) {
						// The previous channel's cursor is closed before the variable is reused;
						// the last one is closed in finally.
						if (entries != null)
							entries.close();

						// LIMIT -1 OFFSET 100 sets no limit but skips the 100 newest, selecting
						// the rest.
						entries = db.rawQuery("SELECT * FROM rssfeed_entry WHERE _id in( "
								+ "SELECT _id FROM rssfeed_entry WHERE channel_id=" + channelId
								+ " ORDER BY pubdate DESC LIMIT -1 OFFSET 100)", null);

						if (entries.moveToFirst()) {
							do {
								int index = entries.getColumnIndex("_data");
								// Rows with a null _data, or without that column, are skipped.
								if (index != -1 && !entries.isNull(index)) {
									String path = entries.getString(index);
									File f = new File(path);
									if (f.exists()) {
										f.delete();
									}
								}
							} while (entries.moveToNext());
						}

						// Runs after the file loop, while the rows still hold their _data paths,
						// and uses the same subquery as above.
						db.execSQL("DELETE FROM rssfeed_entry WHERE _id in( " + "SELECT _id FROM rssfeed_entry WHERE channel_id="
								+ channelId + " ORDER BY pubdate DESC LIMIT -1 OFFSET 100)");
					}
				} while (channels.moveToNext());
			} finally {
				if (channels != null)
					channels.close();

				if (entries != null)
					entries.close();
			}
		}

		/**
		 * Deletes each entry listed in thumbDir; used only when onUpgrade rebuilds the tables.
		 */
		private static void deleteThumbs()
		{
			if (RSSFeedProvider.thumbDir != null && RSSFeedProvider.thumbDir.isDirectory()) {
				String[] children = RSSFeedProvider.thumbDir.list();
				for (int i = 0; i < children.length; i++) {
					(new File(RSSFeedProvider.thumbDir, children[i])).delete();
				}
			}
		}

		@Override
		public final void onCreate(final SQLiteDatabase db)
		{
			// title and link are each UNIQUE alone, and findChannelId matches either, so a channel
			// sharing just one of them is found rather than inserted again.
			db.execSQL("CREATE TABLE rssfeed_channel (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "title TEXT UNIQUE,"
					+ "link TEXT UNIQUE,"
					+ "last_update TEXT"
					+ ");");
			// _id comes first, which findEntryByGuid, findEntryByTitleAndThumb and trimEntries
			// read as column 0. channel_id has no foreign key, so entries are not removed along
			// with their channel.
			db.execSQL("CREATE TABLE rssfeed_entry (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "channel_id INTEGER,"
					+ "title TEXT,"
					+ "description TEXT,"
					+ "summary TEXT,"
					+ "content TEXT,"
					+ "link TEXT,"
					+ "pubdate TEXT,"
					+ "updated TEXT,"
					+ "author TEXT,"
					+ "thumb TEXT,"
					+ "has_been_read boolean,"
					+ "media_link TEXT,"
					+ "guid TEXT,"
					+ "last_update TEXT,"
					+ "_data TEXT" + ");");
		}

		@Override
		public final void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
		{
			assert newVersion == 4;

			// Versions 1 to 3 fall through, each step adding the columns that later versions
			// introduced; from version 2, for example, guid and then last_update are added. A
			// failing ALTER is ignored, so a column that already exists does not stop the chain.
			if (newVersion == 4 && oldVersion <= 4 && oldVersion > 0) {
				switch (oldVersion) {
				case 1:
					try {
						db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN media_link TEXT");
					} catch (final SQLException ex) {
						// it's already there
					}
				case 2:
					try {
						db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN guid TEXT");
					} catch (final SQLException ex) {
						// it's already there
					}
				case 3:
					try {
						db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN last_update TEXT");
					} catch (final SQLException ex) {
						// it's already there
					}
					return;
				case 4:
					return;
				}
			}

			// Any other version pair drops both tables, deletes every file in thumbDir and
			// recreates the schema.
			db.execSQL("DROP TABLE IF EXISTS rssfeed_channel");
			db.execSQL("DROP TABLE IF EXISTS rssfeed_entry");
			deleteThumbs();
			onCreate(db);
		}
	}
}

/*
 * Stores feed channels and their video entries in an SQLite database of two tables and serves them
 * through content URIs that uriMatcher turns into match codes. Each of query, insert, update and
 * delete switches on that code; single-row URIs take the numeric id from the second path segment
 * and add it to the where clause. Insert merges instead of duplicating: a channel is looked up by
 * link, an entry by video id within its channel, and a known entry is rewritten only when compared
 * columns differ. Writes notify the ContentResolver, and query sets the cursor's notification URI
 * so observers reload. The database helper, built in onCreate, trims large channels each time the
 * provider starts.
 */
package com.mivorio.dev137436.app248515;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class YouTubeFeedProvider extends ContentProvider {

    /**
     * Column names shared by both tables: the channel table uses _id, title, link and last_update,
     * and the entry table uses every other name plus _id, title and last_update.
     */
    public static final class FeedColumns {
        public static final String ID = "_id";
        public static final String CHANNEL_ID = "channel_id";
        public static final String TITLE = "title";
        public static final String LINK = "link";
        public static final String VIDEO_ID = "video_id";
        public static final String DESCRIPTION = "description";
        public static final String PUBLISHED_DATE = "pubdate";
        public static final String THUMB = "thumb";
        public static final String HAS_BEEN_READ = "has_been_read";
        public static final String LAST_UPDATE = "last_update";
    }

    private static final String DATABASE_NAME = "youtubefeed.db";
    /**
     * onUpgrade rebuilds only when the stored version lies outside 1..DATABASE_VERSION, so raising
     * this to 2 leaves a version 1 database as it is, because oldVersion 1 lies inside 1..2.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Codes returned by uriMatcher.match; a code that an operation's switch does not list ends in
     * IllegalArgumentException. For example, only openFile's switch can be reached by MATCH_ICON,
     * and it still throws, and only query and getType accept MATCH_ENTRIES_LIST.
     */
    private static final int MATCH_CHANNELS = 1;
    private static final int MATCH_CHANNEL = 2;
    private static final int MATCH_ENTRIES = 3;
    private static final int MATCH_ENTRY = 4;
    private static final int MATCH_ENTRIES_LIST = 5;
    private static final int MATCH_ICON = 7;

    private static final UriMatcher uriMatcher;

    static {
        // "#" matches only a numeric segment, so channels/12 gives MATCH_CHANNEL while
        // channels/abc gives NO_MATCH and falls to each switch's default; entrieslist/5 selects
        // the entries whose channel_id is 5.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.mivorio.dev137436.app248515.provider.YouTubeFeed", "channels", MATCH_CHANNELS);
        uriMatcher.addURI("com.mivorio.dev137436.app248515.provider.YouTubeFeed", "channels/#", MATCH_CHANNEL);
        uriMatcher.addURI("com.mivorio.dev137436.app248515.provider.YouTubeFeed", "channels/#/icon", MATCH_ICON);
        uriMatcher.addURI("com.mivorio.dev137436.app248515.provider.YouTubeFeed", "entries", MATCH_ENTRIES);
        uriMatcher.addURI("com.mivorio.dev137436.app248515.provider.YouTubeFeed", "entries/#", MATCH_ENTRY);
        uriMatcher.addURI("com.mivorio.dev137436.app248515.provider.YouTubeFeed", "entrieslist/#", MATCH_ENTRIES_LIST);
    }

    /**
     * Used by SQLiteQueryBuilder for the channels directory URI: only these four names may appear
     * in a projection, and a null projection selects all four.
     */
    private static HashMap<String, String> channelProjectionMap;

    static {
        channelProjectionMap = new HashMap<String, String>();
        channelProjectionMap.put(FeedColumns.ID, FeedColumns.ID);
        channelProjectionMap.put(FeedColumns.TITLE, FeedColumns.TITLE);
        channelProjectionMap.put(FeedColumns.LAST_UPDATE, FeedColumns.LAST_UPDATE);
        channelProjectionMap.put(FeedColumns.LINK, FeedColumns.LINK);
    }

    /**
     * Projection map for the entries and entrieslist URIs, covering all nine entry columns;
     * single-row URIs set no map, so they pass any requested column through.
     */
    private static HashMap<String, String> entryProjectionMap;

    static {
        entryProjectionMap = new HashMap<String, String>();
        entryProjectionMap.put(FeedColumns.ID, FeedColumns.ID);
        entryProjectionMap.put(FeedColumns.CHANNEL_ID, FeedColumns.CHANNEL_ID);
        entryProjectionMap.put(FeedColumns.TITLE, FeedColumns.TITLE);
        entryProjectionMap.put(FeedColumns.VIDEO_ID, FeedColumns.VIDEO_ID);
        entryProjectionMap.put(FeedColumns.DESCRIPTION, FeedColumns.DESCRIPTION);
        entryProjectionMap.put(FeedColumns.PUBLISHED_DATE, FeedColumns.PUBLISHED_DATE);
        entryProjectionMap.put(FeedColumns.THUMB, FeedColumns.THUMB);
        entryProjectionMap.put(FeedColumns.HAS_BEEN_READ, FeedColumns.HAS_BEEN_READ);
        entryProjectionMap.put(FeedColumns.LAST_UPDATE, FeedColumns.LAST_UPDATE);
    }

    /**
     * Opens youtubefeed.db at DATABASE_VERSION and keeps a context for clearing the Picasso cache
     * when tables are rebuilt.
     */
    private static final class FeedDatabaseHelper extends SQLiteOpenHelper {

        Context context;

        FeedDatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            // getWritableDatabase inside trimOldEntries runs onCreate on first launch, so the
            // channel table exists before it is queried.
            trimOldEntries(context);
            this.context = context;
        }

        // Channels with more than 200 entries are cut down to their 100 newest ones.
        private void trimOldEntries(Context context) {
            Cursor cChannelsList = null;
            Cursor cEntries = null;

            SQLiteDatabase db = getWritableDatabase();
            cChannelsList = db.rawQuery("SELECT * FROM youtubefeed_channel", null);
            if (cChannelsList != null) {
                if (cChannelsList.moveToFirst()) {
                    do {
                        // Column 0 of SELECT * is _id, the first column in the channel DDL.
                        long channelId = cChannelsList.getLong(0);
                        SQLiteStatement stmt = db.compileStatement("SELECT COUNT(*) FROM youtubefeed_entry WHERE channel_id="+channelId);
                        long count = stmt.simpleQueryForLong();
                        stmt.close();
                        if (count > 200L)
                        {
                            // LIMIT -1 means no limit in SQLite, so OFFSET 100 skips the 100 rows
                            // with the highest pubdate (compared as text) and keeps the rest: 250
                            // entries select 150.
                            cEntries = db.rawQuery("SELECT * FROM youtubefeed_entry WHERE _id in("+
                                    " SELECT _id FROM youtubefeed_entry WHERE channel_id="+channelId+" ORDER BY pubdate DESC"+
                                    " LIMIT -1 OFFSET 100)", null);
                            // Thumbnails of the rows about to go are dropped from Picasso's cache
                            // first, because once the rows are deleted their thumb URLs can no
                            // longer be read.
                            if (cEntries.moveToFirst())
                            {
                                do {
                                    int idx =cEntries.getColumnIndex("thumb");
                                    if (idx != -1)
                                        Picasso.with(context).invalidate(cEntries.getString(idx));
                                } while (cEntries.moveToNext());
                            }
                            cEntries.close();

                            // Same subquery as the select above, so exactly the rows whose
                            // thumbnails were invalidated are deleted.
                            db.execSQL("DELETE FROM youtubefeed_entry WHERE _id in("+
                                    " SELECT _id FROM youtubefeed_entry WHERE channel_id="+channelId+" ORDER BY pubdate DESC"+
                                    " LIMIT -1 OFFSET 100)");
                        }
                    } while (cChannelsList.moveToNext());
                }
            }
            if (cChannelsList != null)
                cChannelsList.close();
            if (cEntries != null)
                cEntries.close();
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            // Title and link are each UNIQUE on their own. insert() reuses the channel with the same
            // link; a new channel that shares only its title with another fails to insert, and
            // insert() then throws.
            String channelDdl = "CREATE TABLE " + Tables.CHANNEL + " (" + FeedColumns.ID
                    + " INTEGER PRIMARY KEY AUTOINCREMENT, " + FeedColumns.TITLE
                    + " TEXT UNIQUE," + FeedColumns.LINK + " TEXT UNIQUE,"
                    + FeedColumns.LAST_UPDATE + " TEXT"
                    + ");";
            db.execSQL(channelDdl);

            // The entry table has no UNIQUE constraint or foreign key; one row per video id and
            // channel is kept only by insert through findEntry, and deleting a channel leaves its
            // entries.
            String entryDdl = "CREATE TABLE " + Tables.ENTRY + " (" + FeedColumns.ID
                    + " INTEGER PRIMARY KEY AUTOINCREMENT, " + FeedColumns.CHANNEL_ID
                    + " INTEGER," + FeedColumns.TITLE + " TEXT,"
                    + FeedColumns.VIDEO_ID + " TEXT," + FeedColumns.DESCRIPTION + " TEXT,"
                    + FeedColumns.PUBLISHED_DATE + " TEXT," + FeedColumns.THUMB + " TEXT,"
                    + FeedColumns.HAS_BEEN_READ + " boolean," + FeedColumns.LAST_UPDATE + " TEXT"
                    + ");";
            db.execSQL(entryDdl);
        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion,
                                    int newVersion) {
            assert newVersion == DATABASE_VERSION;

            if ((newVersion != DATABASE_VERSION)
                    || (oldVersion <= 0) || (oldVersion > DATABASE_VERSION)) {
                // Both tables are dropped and the Picasso cache cleared, so every stored channel,
                // entry and cached thumbnail is lost before onCreate builds empty tables.
                db.execSQL("DROP TABLE IF EXISTS " + Tables.CHANNEL);
                db.execSQL("DROP TABLE IF EXISTS " + Tables.ENTRY);
                PicassoTools.clearCache(Picasso.with(context));
                onCreate(db);
            }
        }
    }

    /**
     * Returns the _id of the channel with this link, or null if none matches. The title may have
     * changed since the channel was added.
     */
    private static Long findChannelId(SQLiteDatabase db, String title,
                                      String link) {
        Long channelId = null;

        Cursor c = null;
        try {
            c = db.rawQuery("SELECT * FROM " + Tables.CHANNEL
                    + " WHERE " + FeedColumns.LINK + "=?", new String[]{link});
            if (c.moveToFirst()) {
                // Only the first row is used; link is UNIQUE, so at most one row matches.
                channelId = c.getLong(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return channelId;
    }

    /**
     * Returns the matching entry row as column name to string, or null when videoId is null or
     * empty or no row matches. Because insert fills a missing video id with "", such entries never
     * match and always become new rows.
     */
    private static Map<String, String> findEntry(SQLiteDatabase db,
                                                 long channelId, String videoId) {
        if (videoId == null || videoId.length() <= 0) {
            return null;
        }
        Map<String, String> resultSet = null;
        Cursor c = null;
        try {
            List<String> values = new ArrayList<String>();
            values.add(videoId);
            // The channel id is bound as text; the INTEGER affinity of channel_id converts it, so
            // "5" compares equal to a stored 5.
            values.add(Long.toString(channelId));
            c = db.rawQuery("SELECT * FROM " + Tables.ENTRY
                            + " WHERE " + FeedColumns.VIDEO_ID + "=? AND "
                            + FeedColumns.CHANNEL_ID + "=?",
                    values.toArray(new String[values.size()]));
            if (c.moveToFirst()) {
                Long entryId = c.getLong(0);

                resultSet = new HashMap<String, String>();
                resultSet.put(FeedColumns.ID, Long.toString(entryId));

                // Starts at 1 because _id was stored above. getString turns every value into text,
                // so has_been_read comes back as "0" or "1" and numbers become strings.
                for (int i = 1; i < c.getColumnCount(); i++) {
                    resultSet.put(c.getColumnName(i), c.getString(i));
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return resultSet;
    }

    /**
     * True when any listed column differs: two non-null values are compared with equals, so the
     * String "5" from findEntry and a Long 5 count as different; one null and one non-null also
     * differ; both null do not. Example: old title "A" and new title "A", old thumb "x" and new
     * thumb "y" gives true.
     */
    private static boolean hasChangedColumns(Map<String, String> oldValues,
                                             ContentValues newValues, List<String> columns) {
        boolean result = false;

        for (String column : columns) {
            Object oldVal = oldValues.get(column);
            Object newVal = newValues.get(column);

            if ((oldVal != null) && (newVal != null)) {
                if (!oldVal.equals(newVal)) {
                    result = true;
                }
            } else if (oldVal != newVal) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Created in onCreate; every operation gets its database through it.
     */
    private FeedDatabaseHelper dbHelper;

    /**
     * Directory URIs pass the caller's where through. Item URIs add the id and wrap the caller's
     * where in parentheses, so entries/7 with "has_been_read=1" becomes "_id=7 AND
     * (has_been_read=1)" and an OR inside it cannot widen the match.
     */
    @Override
    public int delete(Uri url, String where, String[] whereArgs) {
        int count = 0;
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        switch (uriMatcher.match(url)) {
            case MATCH_CHANNELS:
                count = db.delete(Tables.CHANNEL, where, whereArgs);
                break;

            case MATCH_CHANNEL:
                // Path segments of channels/12 are ["channels", "12"]; index 1 is the id matched
                // by "#".
                String channelId = url.getPathSegments().get(1);
                count = db.delete(Tables.CHANNEL,
                        FeedColumns.ID
                                + "="
                                + channelId
                                + (!TextUtils.isEmpty(where) ? " AND ("
                                + where + ')' : ""), whereArgs);
                break;

            case MATCH_ENTRIES:
                count = db.delete(Tables.ENTRY, where, whereArgs);
                break;

            case MATCH_ENTRY:
                String entryId = url.getPathSegments().get(1);
                count = db.delete(Tables.ENTRY,
                        FeedColumns.ID
                                + "="
                                + entryId
                                + (!TextUtils.isEmpty(where) ? " AND ("
                                + where + ')' : ""), whereArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + url);
        }

        Context ctx = getContext();
        // Sent after every matched delete, even when count is 0.
        ctx.getContentResolver().notifyChange(url, null);

        return count;
    }

    @Override
    public String getType(Uri url) {
        String type = null;

        switch (uriMatcher.match(url)) {
            case MATCH_CHANNELS:
                type = "vnd.android.cursor.dir/vnd.mivorio.youtubefeed.channel";
                break;

            case MATCH_CHANNEL:
                type = "vnd.android.cursor.item/vnd.mivorio.youtubefeed.channel";
                break;

            case MATCH_ENTRIES:
                type = "vnd.android.cursor.dir/vnd.mivorio.youtubefeed.entry";
                break;

            case MATCH_ENTRIES_LIST:
                type = "vnd.android.cursor.dir/vnd.mivorio.youtubefeed.entry";
                break;

            case MATCH_ENTRY:
                type = "vnd.android.cursor.item/vnd.mivorio.youtubefeed.entry";
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + url);
        }

        return type;
    }

    @Override
    public Uri insert(Uri url, ContentValues initialValues) {
        boolean shouldNotifyChange = false;

        ContentValues values;
        if (initialValues != null) {
            // Defaults are added to a copy, leaving the caller's ContentValues as given;
            // initialValues is still read below to learn whether the caller supplied
            // has_been_read.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        int matchId = uriMatcher.match(url);

        Uri resultUrl = null;

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        switch (matchId) {
            case MATCH_CHANNELS:
                if (!values.containsKey(FeedColumns.TITLE)) {
                    // Default title is the platform's localized "untitled" string.
                    values.put(
                            FeedColumns.TITLE,
                            Resources.getSystem().getString(
                                    android.R.string.untitled));
                }
                if (!values.containsKey(FeedColumns.LINK)) {
                    values.put(FeedColumns.LINK, "");
                }
                if (!values.containsKey(FeedColumns.LAST_UPDATE)) {
                    values.put(FeedColumns.LAST_UPDATE, "");
                }

                // A channel with the same link is reused: its URI is returned and no change is
                // notified, so repeated inserts are idempotent.
                Long channelId = findChannelId(db,
                        (String) values.get(FeedColumns.TITLE),
                        (String) values.get(FeedColumns.LINK));
                if (channelId == null) {
                    long rowId = db.insert(Tables.CHANNEL, FeedColumns.TITLE,
                            values);
                    // SQLiteDatabase.insert returns -1 instead of throwing when a constraint such
                    // as the UNIQUE title fails; that is turned into an exception here.
                    if (rowId < 0) {
                        throw new IllegalStateException(
                                "could not insert content values: " + values);
                    }
                    resultUrl = ContentUris.withAppendedId(
                            FeedUris.ChannelUris.CONTENT_URI, rowId);
                    assert resultUrl != null;
                    shouldNotifyChange = true;
                } else {
                    resultUrl = ContentUris.withAppendedId(
                            FeedUris.ChannelUris.CONTENT_URI, channelId);
                }
                break;

            case MATCH_ENTRIES:
                if (!values.containsKey(FeedColumns.CHANNEL_ID)) {
                    // An entry without a channel id is filed under channel 0. The value must be
                    // put as a long, since it is cast to Long below.
                    values.put(FeedColumns.CHANNEL_ID, 0L);
                }
                if (!values.containsKey(FeedColumns.TITLE)) {
                    values.put(
                            FeedColumns.TITLE,
                            Resources.getSystem().getString(
                                    android.R.string.untitled));
                }
                if (!values.containsKey(FeedColumns.VIDEO_ID)) {
                    values.put(FeedColumns.VIDEO_ID, "");
                }
                if (!values.containsKey(FeedColumns.DESCRIPTION)) {
                    values.put(FeedColumns.DESCRIPTION, "");
                }
                if (!values.containsKey(FeedColumns.PUBLISHED_DATE)) {
                    values.put(FeedColumns.PUBLISHED_DATE, DateUtils.now());
                }
                if (!values.containsKey(FeedColumns.THUMB)) {
                    values.put(FeedColumns.THUMB, "");
                }
                if (!values.containsKey(FeedColumns.HAS_BEEN_READ)) {
                    values.put(FeedColumns.HAS_BEEN_READ, false);
                }
                // Stamping last_update on each call means a re-sent known entry normally differs
                // in last_update and gets its row rewritten, which gives it a fresh timestamp.
                if ((!values.containsKey(FeedColumns.LAST_UPDATE)) || (values.get(FeedColumns.LAST_UPDATE).equals(""))) {
                    values.put(FeedColumns.LAST_UPDATE, DateUtils.now());
                }

                Long entryChannelId = (Long) values.get(FeedColumns.CHANNEL_ID);
                String videoId = (String) values.get(FeedColumns.VIDEO_ID);
                Map<String, String> oldEntry = findEntry(db, entryChannelId,
                        videoId);
                Long entryId = null;
                if (oldEntry == null) {
                    try {
                        // The IllegalStateException below is caught by this same try, so a failed
                        // entry insert returns null rather than throwing, unlike the channel case.
                        long rowId = db.insert(Tables.ENTRY,
                                FeedColumns.TITLE, values);
                        if (rowId < 0) {
                            throw new IllegalStateException(
                                    "could not insert content values: " + values);
                        }
                        resultUrl = ContentUris.withAppendedId(
                                FeedUris.EntryUris.CONTENT_URI, rowId);
                        db.update(Tables.ENTRY, values, "_id=?",
                                new String[]{String.valueOf(rowId)});
                        assert resultUrl != null;
                        shouldNotifyChange = true;
                        // Leaves the switch; the notification below then uses the new row's URI.
                        break;
                    } catch (Exception ex) {
                        ex.getMessage();
                        // No row: null tells the caller the insert failed.
                        return null;
                    }

                } else {
                    // findEntry always stores the id, so sEntryId is set whenever oldEntry is not
                    // null.
                    String sEntryId = oldEntry.get(FeedColumns.ID);
                    if (sEntryId != null) {
                        entryId = Long.parseLong(sEntryId);
                    }
                    // The read flag is the user's: a value that the caller did not give stays.
                    if (initialValues == null || !initialValues.containsKey(FeedColumns.HAS_BEEN_READ)) {
                        values.remove(FeedColumns.HAS_BEEN_READ);
                    }

                    // Changes to title, video id, pubdate or thumb write the row and notify
                    // observers. Changes to description or last_update alone write the row without
                    // notifying. The whole value set is written, including defaults filled in
                    // above, but for has_been_read.
                    boolean changesWarrantUpdate = hasChangedColumns(oldEntry,
                            values, Arrays.asList(FeedColumns.TITLE,
                                    FeedColumns.VIDEO_ID,
                                    FeedColumns.PUBLISHED_DATE,
                                    FeedColumns.THUMB));
                    if (changesWarrantUpdate
                            || hasChangedColumns(oldEntry, values,
                            Arrays.asList(FeedColumns.DESCRIPTION,
                                    FeedColumns.LAST_UPDATE))) {
                        resultUrl = ContentUris.withAppendedId(
                                FeedUris.EntryUris.CONTENT_URI, entryId);
                        db.update(Tables.ENTRY, values, "_id=?",
                                new String[]{String.valueOf(entryId)});
                        assert resultUrl != null;
                        if (changesWarrantUpdate) {
                            shouldNotifyChange = true;
                        }
                        break;
                    }
                }
                // Reached when no compared column changed: the existing entry's URI is returned
                // with nothing written and no notification.
                resultUrl = ContentUris.withAppendedId(
                        FeedUris.EntryUris.CONTENT_URI, entryId);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + url);
        }

        if (shouldNotifyChange) {
            Context ctx = getContext();
            // Notifies on the URI of the row inserted or changed, not on the URI passed in.
            ctx.getContentResolver().notifyChange(resultUrl, null);
        }

        return resultUrl;
    }

    @Override
    public boolean onCreate() {
        // Constructing the helper opens the database and trims old entries, so this work runs when
        // the provider starts.
        dbHelper = new FeedDatabaseHelper(getContext());
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only single-entry URIs reach openFileHelper; every other URI, including channels/#/icon,
        // gets IllegalArgumentException instead of FileNotFoundException.
        switch (uriMatcher.match(uri)) {
            case MATCH_ENTRY:
                try {
                    return openFileHelper(uri, mode);
                } catch (FileNotFoundException ex) {
                    throw new FileNotFoundException();
                }
        }
        throw new IllegalArgumentException(
                "openFile only supported for entry id");
    }

    @Override
    public Cursor query(Uri url, String[] projectionIn, String selection,
                              String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String defaultOrderBy = null;

        switch (uriMatcher.match(url)) {
            case MATCH_CHANNELS:
                qb.setTables(Tables.CHANNEL);
                qb.setProjectionMap(channelProjectionMap);
                break;

            case MATCH_CHANNEL:
                qb.setTables(Tables.CHANNEL);
                // Single-channel queries set no projection map and no default order.
                qb.appendWhere("_id=" + url.getPathSegments().get(1));
                break;

            case MATCH_ENTRIES:
                qb.setTables(Tables.ENTRY);
                qb.setProjectionMap(entryProjectionMap);
                // Entry lists default to highest pubdate first; a non-empty sortOrder from the
                // caller replaces this.
                defaultOrderBy = FeedColumns.PUBLISHED_DATE + " DESC";
                break;

            case MATCH_ENTRIES_LIST:
                qb.setTables(Tables.ENTRY);
                // SQLiteQueryBuilder joins this with the caller's selection by AND, so
                // entrieslist/5 with "has_been_read=0" returns the unread entries of channel 5.
                qb.appendWhere(FeedColumns.CHANNEL_ID + '='
                        + url.getPathSegments().get(1));
                qb.setProjectionMap(entryProjectionMap);
                defaultOrderBy = FeedColumns.PUBLISHED_DATE + " DESC";
                break;

            case MATCH_ENTRY:
                qb.setTables(Tables.ENTRY);
                qb.appendWhere("_id=" + url.getPathSegments().get(1));
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + url);
        }

        String orderBy;
        if (TextUtils.isEmpty(sortOrder)) {
            // Channel lists have no default, so without a sortOrder their row order is SQLite's
            // choice.
            orderBy = defaultOrderBy;
        } else {
            orderBy = sortOrder;
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor c = qb.query(db, projectionIn, selection, selectionArgs, null,
                null, orderBy);

        Context ctx = getContext();
        // Ties the cursor to the query URI so a notifyChange from update or delete on that URI
        // makes observers requery.
        c.setNotificationUri(ctx.getContentResolver(), url);
        return c;
    }

    /**
     * Scopes writes like delete: the item id is ANDed with the caller's where in parentheses.
     * entrieslist and icon URIs are not handled, and a notification is sent even when no row
     * changed.
     */
    @Override
    public int update(Uri url, ContentValues values, String where,
                            String[] whereArgs) {
        int count = 0;
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        switch (uriMatcher.match(url)) {
            case MATCH_CHANNELS:
                count = db.update(Tables.CHANNEL, values, where, whereArgs);
                break;

            case MATCH_CHANNEL:
                String channelId = url.getPathSegments().get(1);
                count = db.update(Tables.CHANNEL, values,
                        FeedColumns.ID
                                + '='
                                + channelId
                                + (!TextUtils.isEmpty(where) ? " AND ("
                                + where + ')' : ""), whereArgs);
                break;

            case MATCH_ENTRIES:
                count = db.update(Tables.ENTRY, values, where, whereArgs);
                break;

            case MATCH_ENTRY:
                String entryId = url.getPathSegments().get(1);
                count = db.update(Tables.ENTRY, values,
                        FeedColumns.ID
                                + '='
                                + entryId
                                + (!TextUtils.isEmpty(where) ? " AND ("
                                + where + ')' : ""), whereArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + url);
        }

        Context ctx = getContext();
        ctx.getContentResolver().notifyChange(url, null);
        return count;
    }

    /**
     * Table names used by the DDL and the provider's SQL; trimOldEntries spells both names out as
     * literals, so renaming here means editing those queries too.
     */
    public static final class Tables {
        public static final String CHANNEL = "youtubefeed_channel";
        public static final String ENTRY = "youtubefeed_entry";
    }
}

/*
 * Stores messages and chat rows in a local SQLite database and serves them through the
 * ContentProvider query, getType, insert, delete and update calls. The static UriMatcher turns
 * each URI into one of four codes, covering the whole table or a single row of either table. Each
 * method switches on that code and rejects anything else with an exception. DatabaseHelper creates
 * or migrates the schema when a method first asks for a readable or writable database. Inserts,
 * deletes and updates notify the content resolver, and query cursors watch their URI, so open
 * cursors learn of changes.
 */
package com.dalbevio.provider;

import android.content.ContentProvider;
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
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

/**
 * Content provider over dalbevio.db, holding the messages and chat tables. Item URIs carry _id,
 * except in chat updates, which match guid.
 */
public class MessageProvider extends ContentProvider
{
	
    /**
     * Tag for the warning logged by onUpgrade.
     */
    private static final String TAG = "MessageProvider";

    /**
     * File name handed to SQLiteOpenHelper, which keeps the database in the app's own databases
     * directory.
     */
    private static final String DATABASE_NAME = "dalbevio.db";
    /**
     * Raising this runs onUpgrade, which changes the schema for each step crossed: 1 to 2 and 3 to 4.
     */
    private static final int DATABASE_VERSION = 4;
    /**
     * Table names used by the query, insert, delete and update paths; they must match the names in
     * the CREATE TABLE statements.
     */
    private static final String TABLE_NAME = "messages";
    private static final String TABLE_CHAT = "chat";
    
    /**
     * Maps each column a caller may name in a projection to itself; with a null projection the
     * query builder selects exactly these, so message queries never return html, flag or guid, and
     * SQLiteQueryBuilder rejects a requested column that is not in the map.
     */
    private static HashMap<String, String> sNotesProjectionMap;
    private static HashMap<String, String> sChatProjectionMap;
    static {
        sNotesProjectionMap = new HashMap<String, String>();
        sNotesProjectionMap.put(Message.MessageModel._ID, Message.MessageModel._ID); 
        sNotesProjectionMap.put(Message.MessageModel.TITLE, Message.MessageModel.TITLE);
        sNotesProjectionMap.put(Message.MessageModel.CONTENT, Message.MessageModel.CONTENT);
        sNotesProjectionMap.put(Message.MessageModel.CREATE_TIME, Message.MessageModel.CREATE_TIME);
        sNotesProjectionMap.put(Message.MessageModel.IS_READ, Message.MessageModel.IS_READ);
        sNotesProjectionMap.put(Message.MessageModel.SENDER_ID, Message.MessageModel.SENDER_ID);
        sNotesProjectionMap.put(Message.MessageModel.RECEIPT, Message.MessageModel.RECEIPT);
        sNotesProjectionMap.put(Message.MessageModel.SENDER, Message.MessageModel.SENDER);
        sNotesProjectionMap.put(Message.MessageModel.RECEIPT_ID, Message.MessageModel.RECEIPT_ID);
    }
    static {
        // Unlike the message map, this one lists every column of the chat table, so a null
        // projection returns all eleven.
        sChatProjectionMap = new HashMap<String, String>();
        sChatProjectionMap.put(Chat.ChatModel._ID, Chat.ChatModel._ID);
        sChatProjectionMap.put(Chat.ChatModel.CONTENT, Chat.ChatModel.CONTENT);
        sChatProjectionMap.put(Chat.ChatModel.CREATE_TIME, Chat.ChatModel.CREATE_TIME);
        sChatProjectionMap.put(Chat.ChatModel.IS_READ, Chat.ChatModel.IS_READ);
        sChatProjectionMap.put(Chat.ChatModel.SENDER_ID, Chat.ChatModel.SENDER_ID);
        sChatProjectionMap.put(Chat.ChatModel.RECEIPT, Chat.ChatModel.RECEIPT);
        sChatProjectionMap.put(Chat.ChatModel.SENDER, Chat.ChatModel.SENDER);
        sChatProjectionMap.put(Chat.ChatModel.RECEIPT_ID, Chat.ChatModel.RECEIPT_ID);
        sChatProjectionMap.put(Chat.ChatModel.PIC_PATH, Chat.ChatModel.PIC_PATH);
        sChatProjectionMap.put(Chat.ChatModel.PIC_GUID, Chat.ChatModel.PIC_GUID);
        sChatProjectionMap.put(Chat.ChatModel.GUID, Chat.ChatModel.GUID);
    }

    /**
     * Codes returned by sUriMatcher; 1 and 3 are whole tables, 2 and 4 single rows.
     */
    private static final int MESSAGES = 1;
    private static final int MESSAGE_ID = 2;
    private static final int CHAT = 3;
    private static final int CHAT_ID = 4;

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // The # wildcard only matches a numeric segment, so the id that item cases read with
        // getPathSegments().get(1) is always digits.
        sUriMatcher.addURI("com.dalbevio.provider.DalbeVio", "messages", MESSAGES);
        sUriMatcher.addURI("com.dalbevio.provider.DalbeVio", "messages/#", MESSAGE_ID);
        sUriMatcher.addURI("com.dalbevio.provider.DalbeVio", "chat", CHAT);
        sUriMatcher.addURI("com.dalbevio.provider.DalbeVio", "chat/#", CHAT_ID);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            // Passing DATABASE_VERSION makes the helper call onCreate for a new file and onUpgrade
            // when the stored version is lower.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
        @Override
        public void onCreate(SQLiteDatabase db) {
            // A fresh install gets both tables at the current schema, including chat's picture
            // columns, so it never goes through onUpgrade.
            db.execSQL("CREATE TABLE messages ("
                    + Message.MessageModel._ID + " INTEGER PRIMARY KEY,"
                    + Message.MessageModel.TITLE + " TEXT,"
                    + Message.MessageModel.CONTENT + " TEXT,"
                    + Message.MessageModel.CREATE_TIME + " INTEGER,"
                    + Message.MessageModel.IS_READ + " INTEGER,"
                    + Message.MessageModel.HTML + " INTEGER,"
                    + Message.MessageModel.FLAG + " INTEGER,"
                    + Message.MessageModel.RECEIPT_ID + " INTEGER,"
                    + Message.MessageModel.SENDER_ID + " INTEGER,"
                    + Message.MessageModel.SENDER + " TEXT,"
                    + Message.MessageModel.RECEIPT + " TEXT,"
                    + Message.MessageModel.GUID + " INTEGER" + ");");
            
            db.execSQL("CREATE TABLE chat ("
                    + Chat.ChatModel._ID + " INTEGER PRIMARY KEY,"
                    + Chat.ChatModel.CONTENT + " TEXT,"
                    + Chat.ChatModel.CREATE_TIME + " INTEGER,"
                    + Chat.ChatModel.IS_READ + " INTEGER,"
                    + Chat.ChatModel.RECEIPT_ID + " INTEGER,"
                    + Chat.ChatModel.SENDER_ID + " INTEGER,"
                    + Chat.ChatModel.SENDER + " TEXT,"
                    + Chat.ChatModel.RECEIPT + " TEXT,"
                    + Chat.ChatModel.PIC_PATH + " TEXT,"
                    + Chat.ChatModel.PIC_GUID + " INTEGER,"
                    + Chat.ChatModel.GUID + " INTEGER" + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            // Each step crossed changes the schema, so 1 to 4 runs the 1 to 2 step, whose chat table
            // already has the picture columns, and 2 or 3 to 4 runs the 3 to 4 step.
            if (oldVersion < 2) {
                db.execSQL("CREATE TABLE chat ("
                        + Chat.ChatModel._ID + " INTEGER PRIMARY KEY,"
                        + Chat.ChatModel.CONTENT + " TEXT,"
                        + Chat.ChatModel.CREATE_TIME + " INTEGER,"
                        + Chat.ChatModel.IS_READ + " INTEGER,"
                        + Chat.ChatModel.RECEIPT_ID + " INTEGER,"
                        + Chat.ChatModel.SENDER_ID + " INTEGER,"
                        + Chat.ChatModel.SENDER + " TEXT,"
                        + Chat.ChatModel.RECEIPT + " TEXT,"
                        + Chat.ChatModel.PIC_PATH + " TEXT,"
                        + Chat.ChatModel.PIC_GUID + " INTEGER,"
                        + Chat.ChatModel.GUID + " INTEGER" + ");");
            }
            if (oldVersion >= 2 && oldVersion < 4) {
                // Brings a version-2 or -3 chat table up to the onCreate schema by adding the two
                // picture columns.
                db.execSQL("ALTER TABLE chat ADD " + Chat.ChatModel.PIC_PATH + " TEXT;");
                db.execSQL("ALTER TABLE chat ADD " + Chat.ChatModel.PIC_GUID + " INTEGER;");
            }

        }
    }

    private DatabaseHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database file is opened on the first query or write.
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (sUriMatcher.match(uri)) {
        case MESSAGES:
            qb.setTables(TABLE_NAME);
            qb.setProjectionMap(sNotesProjectionMap);
            break;

        case MESSAGE_ID:
            qb.setTables(TABLE_NAME);
            qb.setProjectionMap(sNotesProjectionMap);
            // The builder ANDs this row filter with any selection the caller passes.
            qb.appendWhere(Message.MessageModel._ID + "=" + uri.getPathSegments().get(1));
            break;
            
        case CHAT:
            qb.setTables(TABLE_CHAT);
            qb.setProjectionMap(sChatProjectionMap);
            break;
            
        case CHAT_ID:
            qb.setTables(TABLE_CHAT);
            qb.setProjectionMap(sChatProjectionMap);
            // Queries and deletes on a chat item URI match _id, while update matches guid.
            qb.appendWhere(Chat.ChatModel._ID + "=" + uri.getPathSegments().get(1));
            break;
            
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // If no sort order is specified use the default
        String orderBy;
        // Default order: messages newest _id first; the chat constant embeds a limit, so the
        // clause becomes "ORDER BY _id limit 200", giving at most 200 rows in ascending _id order.
        if (TextUtils.isEmpty(sortOrder)) {
            switch(sUriMatcher.match(uri))
            {
            case MESSAGES:  case MESSAGE_ID:
                orderBy = Message.MessageModel.DEFAULT_SORT_ORDER;
                break;
            case CHAT:  case CHAT_ID:
                orderBy = Chat.ChatModel.DEFAULT_SORT_ORDER;
                break;
            default:
                orderBy = "_id DESC";
                break;
            }
        } else {
            orderBy = sortOrder;
        }

        // Get the database and run the query
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        // No grouping or having; the builder merges table, projection map, appended id filter,
        // selection and order into one SELECT.
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);

        // Tell the cursor what uri to watch, so it knows when its source data changes
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
         // Collection URIs get the directory MIME type and item URIs the item type, both declared
         // in Message and Chat.
         String res = null;
         switch (sUriMatcher.match(uri)) {
         case MESSAGES:
             res = Message.MessageModel.CONTENT_TYPE;
             break;
         case MESSAGE_ID:
             res = Message.MessageModel.CONTENT_ITEM_TYPE;
             break;
         case CHAT:
             res = Chat.ChatModel.CONTENT_TYPE;
             break;
         case CHAT_ID:
             res = Chat.ChatModel.CONTENT_ITEM_TYPE;
             break;
         default:
             throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return res;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        Uri ret = null;
        // Only the two collection URIs accept inserts; an item or unknown URI leaves ret null and
        // ends in the SQLException below.
        if (sUriMatcher.match(uri) == MESSAGES) {
            ContentValues values;
            // Copies the caller's values so the defaults added below do not alter the caller's
            // object.
            if (initialValues != null)  values = new ContentValues(initialValues);
            else  values = new ContentValues();
    
            // Make sure that the fields are all set
            Long now = Long.valueOf(System.currentTimeMillis());
            // Missing fields get defaults: create time now in milliseconds, flag 0, is_read 1, the
            // system's untitled string as title and empty content; e.g. inserting only content and
            // sender still stores all five.
            if ( values.containsKey(Message.MessageModel.CREATE_TIME) == false ) {
                values.put(Message.MessageModel.CREATE_TIME, now);
            }
    
            if ( values.containsKey(Message.MessageModel.FLAG) == false ) {
                values.put(Message.MessageModel.FLAG, 0);
            }
            
            if ( values.containsKey(Message.MessageModel.IS_READ) == false ) {
                values.put(Message.MessageModel.IS_READ, 1);
            }
            if ( values.containsKey(Message.MessageModel.TITLE) == false ) {
                Resources r = Resources.getSystem();
                values.put(Message.MessageModel.TITLE, r.getString(android.R.string.untitled));
            }
            if ( values.containsKey(Message.MessageModel.CONTENT) == false ) {
                values.put(Message.MessageModel.CONTENT, "");
            }
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            // Content is the null-column hack, so an empty ContentValues still inserts a row;
            // insert returns -1 on failure, and only a positive id builds the result URI.
            long rowId = db.insert(TABLE_NAME, Message.MessageModel.CONTENT, values);
            if (rowId > 0) {
                ret = ContentUris.withAppendedId(Message.MessageModel.CONTENT_URI, rowId);
                // Notifies on the new row's URI, so observers of the collection URI only hear it
                // if they watch descendants too.
                getContext().getContentResolver().notifyChange(ret, null);
            }
        }
        else if (sUriMatcher.match(uri) == CHAT) {
            ContentValues values;
            if (initialValues != null)  values = new ContentValues(initialValues);
            else  values = new ContentValues();
    
            // Make sure that the fields are all set
            Long now = Long.valueOf(System.currentTimeMillis());
            // Chat rows only get create_time and content defaults; is_read, guid and the picture
            // columns stay null unless supplied.
            if ( values.containsKey(Chat.ChatModel.CREATE_TIME) == false ) {
                values.put(Chat.ChatModel.CREATE_TIME, now);
            }
            if ( values.containsKey(Chat.ChatModel.CONTENT) == false ) {
                values.put(Chat.ChatModel.CONTENT, "");
            }
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            long rowId = db.insert(TABLE_CHAT, Chat.ChatModel.CONTENT, values);
            if (rowId > 0) {
                ret = ContentUris.withAppendedId(Chat.ChatModel.CONTENT_URI, rowId);
                getContext().getContentResolver().notifyChange(ret, null);
            }
        }
         
        if (ret == null) {
            throw new SQLException("Failed to insert row into " + uri);
        }
        return ret;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        switch (sUriMatcher.match(uri)) {
        case MESSAGES:
            count = db.delete(TABLE_NAME, where, whereArgs);
            break;

        case MESSAGE_ID:
            String noteId = uri.getPathSegments().get(1);
            // The id filter is joined with any caller condition in parentheses, e.g. messages/7
            // with where "is_read=0" deletes by "_id=7 AND (is_read=0)".
            count = db.delete(TABLE_NAME, Message.MessageModel._ID + "="
                    + noteId
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            break;
            
        case CHAT:
            // A null or empty where deletes every chat row.
            count = db.delete(TABLE_CHAT, where, whereArgs);
            break;
            
        case CHAT_ID:
            String id = uri.getPathSegments().get(1);
            count = db.delete(TABLE_CHAT, Chat.ChatModel._ID + "="
                    + id
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            break;
            
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Notifies on the URI given, even when nothing was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs  ) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        System.out.println(" == here1 ===" + sUriMatcher.match(uri));
        int count;
        switch (sUriMatcher.match(uri)) {
        case MESSAGES:
            // As with delete, a null where here updates every message row.
            count = db.update(TABLE_NAME, values, where, whereArgs);
            break;
        
        case MESSAGE_ID:
            String noteId = uri.getPathSegments().get(1);
            count = db.update(TABLE_NAME, values, Message.MessageModel._ID + "="
                    + noteId
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            break;
            
        case CHAT:
            // An empty or null where becomes "", which SQLiteDatabase treats as no WHERE clause,
            // so every chat row is updated.
            count = db.update(TABLE_CHAT, values, !TextUtils.isEmpty(where) ? where : "", whereArgs);
            System.out.println(" == here2? ===");
            break;
            
        // chat rows are addressed by their server guid here
        case CHAT_ID:
            String id = uri.getPathSegments().get(1);
            // Example: chat/12345 with no where updates the rows whose guid is 12345, while query
            // and delete on the same URI match _id 12345.
            count = db.update(TABLE_CHAT, values, Chat.ChatModel.GUID + "="
                    + id
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            break;
            
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Notifies on the given URI even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

}

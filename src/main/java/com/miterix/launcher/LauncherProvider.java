/*
 * Stores launcher layout in a SQLite database with two tables, one for workspace items and one for
 * hotseat items, and exposes them as a content provider. Each call maps its URI through a static
 * UriMatcher to a table code, runs the operation on the helper's writable database and notifies
 * observers of that URI. Queries accept a table URI or a table URI ending in a numeric row id,
 * while insert, update and delete act only on table URIs. onCreate only builds the helper, so the
 * database file is opened or created on the first call that needs it.
 */
package com.miterix.launcher;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class LauncherProvider extends ContentProvider {
    /**
     * Match codes returned by the UriMatcher. A URI that matches none of them yields
     * UriMatcher.NO_MATCH, which is -1.
     */
    private static final int HOTSEAT = 30;
    private static final int HOTSEAT_ID = 40;
    private static final int WORKSPACE = 10;
    private static final int WORKSPACE_ID = 20;
    private CellDatabaseHelper database;
    static final String AUTHORITY = "com.miterix.launcher.cellcontent";
    public static final Uri WORKSPACE_URI = Uri.parse("content://" + AUTHORITY + "/workspace");
    public static final String WORKSPACE_TYPE = "vnd.android.cursor.dir/workspace";
    public static final String WORKSPACE_ITEM_TYPE = "vnd.android.cursor.item/workspace";
    public static final String WORKSPACE_PATH = "workspace";
    public static final String WORKSPACE_OBJECTS = "workspace_objects";
    /**
     * Both tables use _object_id as their autoincrement primary key, so the workspace and hotseat
     * id constants hold the same column name.
     */
    public static final String WORKSPACE_OBJECT_ID = "_object_id";
    public static final String WORKSPACE_OBJECT_PARENT_ID = "_object_parent_id";
    public static final String WORKSPACE_OBJECT_WORKSPACE = "object_workspace";
    public static final String WORKSPACE_OBJECT_WIDGET_ID = "object_widget_id";
    public static final String WORKSPACE_OBJECT_LABEL = "object_label";
    public static final String WORKSPACE_OBJECT_TYPE = "object_type";
    public static final String WORKSPACE_OBJECT_PACKAGENAME = "object_packagename";
    public static final String WORKSPACE_OBJECT_LOCATION_X = "object_location_x";
    public static final String WORKSPACE_OBJECT_LOCATION_Y = "object_location_y";
    public static final String WORKSPACE_OBJECT_CELLSPAN_X = "object_cellspan_x";
    public static final String WORKSPACE_OBJECT_CELLSPAN_Y = "object_cellspan_y";
    public static final String WORKSPACE_OBJECT_NAME = "object_name";
    public static final String WORKSPACE_OBJECT_MIMETYPE = "object_mimetype";
    public static final String WORKSPACE_OBJECT_ACTION = "object_action";
    public static final String WORKSPACE_OBJECT_DATASTRING = "object_datastring";
    public static final String WORKSPACE_OBJECT_ICON = "object_icon";
    public static final String WORKSPACE_OBJECT_BUNDLE = "object_bundle";
    public static final Uri HOTSEAT_URI = Uri.parse("content://" + AUTHORITY + "/hotseat");
    public static final String HOTSEAT_TYPE = "vnd.android.cursor.dir/hotseat";
    public static final String HOTSEAT_ITEM_TYPE = "vnd.android.cursor.item/hotseat";
    public static final String HOTSEAT_PATH = "hotseat";
    public static final String HOTSEAT_OBJECTS = "hotseat_objects";
    public static final String HOTSEAT_OBJECT_ID = "_object_id";
    public static final String HOTSEAT_OBJECT_POSITION = "_object_position";
    public static final String HOTSEAT_OBJECT_NAME = "_object_name";
    public static final String HOTSEAT_OBJECT_PACKAGE = "_object_package";
    private static final UriMatcher mURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        mURIMatcher.addURI(AUTHORITY, WORKSPACE_PATH, WORKSPACE);
        // The # wildcard matches only a numeric segment, so the id that query appends to its WHERE
        // clause is always digits.
        mURIMatcher.addURI(AUTHORITY, WORKSPACE_PATH + "/#", WORKSPACE_ID);
        mURIMatcher.addURI(AUTHORITY, HOTSEAT_PATH, HOTSEAT);
        mURIMatcher.addURI(AUTHORITY, HOTSEAT_PATH + "/#", HOTSEAT_ID);
    }

    private class CellDatabaseHelper extends SQLiteOpenHelper {
        /**
         * Unset positions, spans, parent and widget ids default to -1. Only the item type, the
         * workspace column and the hotseat name are required.
         */
        private static final String DATABASE_CREATE_HOTSEAT_OBJECTS = "create table hotseat_objects(_object_id integer primary key autoincrement, _object_position int not null default -1, _object_name varchar(255) not null, _object_package varchar(255) );";
        private static final String DATABASE_CREATE_WORKSPACE_OBJECTS = "create table workspace_objects(_object_id integer primary key autoincrement, _object_parent_id int not null default -1, object_type varchar(100) not null, object_label varchar(100), object_packagename varchar(255), object_widget_id int not null default -1, object_workspace int(1) not null, object_location_x int(4) not null default -1, object_location_y int(4) not null default -1, object_cellspan_x int(2) not null default -1, object_cellspan_y int(2) not null default -1, object_name varchar(255), object_mimetype varchar(255), object_action varchar(255), object_datastring varchar(255), object_icon blob, object_bundle blob);";
        private static final String DATABASE_NAME = "phoenix.db";
        /**
         * Opening a database stored with a lower version makes SQLiteOpenHelper call onUpgrade
         * with the stored version and this one.
         */
        private static final int DATABASE_VERSION = 15;

        public CellDatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            database.execSQL(DATABASE_CREATE_WORKSPACE_OBJECTS);
            database.execSQL(DATABASE_CREATE_HOTSEAT_OBJECTS);
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            // A version 13 database lacks the hotseat table and six workspace columns, so both are
            // added. This reaches the current schema in one pass and keeps existing rows.
            if (oldVersion == 13) {
                database.execSQL(DATABASE_CREATE_HOTSEAT_OBJECTS);
                String sql = "alter table workspace_objects add object_name varchar(255)";
                database.execSQL(sql);
                sql = "alter table workspace_objects add object_mimetype varchar(255)";
                database.execSQL(sql);
                sql = "alter table workspace_objects add object_action varchar(255)";
                database.execSQL(sql);
                sql = "alter table workspace_objects add object_datastring varchar(255)";
                database.execSQL(sql);
                sql = "alter table workspace_objects add object_icon blob";
                database.execSQL(sql);
                sql = "alter table workspace_objects add object_bundle blob";
                database.execSQL(sql);
            } else if (oldVersion == 14) {
                String sql = "alter table workspace_objects add object_name varchar(255)";
                database.execSQL(sql);
                sql = "alter table workspace_objects add object_mimetype varchar(255)";
                database.execSQL(sql);
                sql = "alter table workspace_objects add object_action varchar(255)";
                database.execSQL(sql);
                sql = "alter table workspace_objects add object_datastring varchar(255)";
                database.execSQL(sql);
                sql = "alter table workspace_objects add object_icon blob";
                database.execSQL(sql);
                database.execSQL("alter table workspace_objects add object_bundle blob");
            } else {
                database.execSQL("DROP TABLE IF EXISTS workspace_objects");
                database.execSQL("DROP TABLE IF EXISTS hotseat_objects");
                onCreate(database);
            }
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int uriType = mURIMatcher.match(uri);
        SQLiteDatabase sqlDB = this.database.getWritableDatabase();
        int rowsDeleted = 0;
        // Only the two table URIs delete rows. A row-id URI or an unknown URI deletes nothing and
        // returns 0, yet observers are still notified.
        switch (uriType) {
            case WORKSPACE:
                rowsDeleted = sqlDB.delete(WORKSPACE_OBJECTS, selection, selectionArgs);
                break;
            case HOTSEAT:
                rowsDeleted = sqlDB.delete(HOTSEAT_OBJECTS, selection, selectionArgs);
                break;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id;
        int uriType = mURIMatcher.match(uri);
        SQLiteDatabase sqlDB = this.database.getWritableDatabase();
        switch (uriType) {
            case WORKSPACE:
                // SQLiteDatabase.insert returns -1 on failure, and that -1 is then appended to the
                // returned URI.
                id = sqlDB.insert(WORKSPACE_OBJECTS, null, values);
                break;
            case HOTSEAT:
                id = sqlDB.insert(HOTSEAT_OBJECTS, null, values);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Observers of the exact insert, update or delete URI are notified.
        getContext().getContentResolver().notifyChange(uri, null);
        if (uriType == WORKSPACE) {
            // The returned URI is the row's own id URI.
            return ContentUris.withAppendedId(WORKSPACE_URI, id);
        }
        return ContentUris.withAppendedId(HOTSEAT_URI, id);
    }

    @Override
    public boolean onCreate() {
        this.database = new CellDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        int uriType = mURIMatcher.match(uri);
        switch (uriType) {
            case WORKSPACE:
                queryBuilder.setTables(WORKSPACE_OBJECTS);
                break;
            case WORKSPACE_ID:
                queryBuilder.setTables(WORKSPACE_OBJECTS);
                // SQLiteQueryBuilder combines this id clause with any caller selection using AND.
                queryBuilder.appendWhere("_object_id=" + uri.getLastPathSegment());
                break;
            case HOTSEAT:
                queryBuilder.setTables(HOTSEAT_OBJECTS);
                break;
            case HOTSEAT_ID:
                queryBuilder.setTables(HOTSEAT_OBJECTS);
                queryBuilder.appendWhere("_object_id=" + uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Getting the writable database opens or creates the file and runs onCreate or onUpgrade
        // when needed, so a query can be the call that builds the schema.
        SQLiteDatabase database = this.database.getWritableDatabase();
        Cursor cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
        // Registering the query URI on the cursor lets later notifyChange calls for that URI from
        // insert, update or delete reach the cursor's observers.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int uriType = mURIMatcher.match(uri);
        SQLiteDatabase sqlDB = this.database.getWritableDatabase();
        int rowsUpdated = 0;
        // As in delete, only table URIs update rows. Changing a single row therefore takes a
        // selection on _object_id against WORKSPACE_URI or HOTSEAT_URI.
        switch (uriType) {
            case WORKSPACE:
                rowsUpdated = sqlDB.update(WORKSPACE_OBJECTS, values, selection, selectionArgs);
                break;
            case HOTSEAT:
                rowsUpdated = sqlDB.update(HOTSEAT_OBJECTS, values, selection, selectionArgs);
                break;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdated;
    }
}

/*
 * Checks LauncherProvider through the app's ContentResolver rather than its database. The first
 * test covers inserting into the workspace and hotseat tables, reading one row through its id URI,
 * updating and deleting rows, and refusing an unknown path. The other two tests write an
 * old-schema file named phoenix.db by hand and label it with an older version. The next provider
 * access must then upgrade it, keeping the rows for versions 13 and 14 and starting empty for any
 * other version. The loop test calls reset() between passes, so each pass starts from a freshly
 * written old file.
 */
package com.miterix.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The provider's rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class LauncherProviderTest {
    /**
     * Schema of workspace_objects at version 13: it has no object_action or object_icon column, so
     * the upgrade test's shortcut insert succeeds only if the upgrade adds them.
     */
    private static final String VERSION_13 = "create table workspace_objects(_object_id integer"
            + " primary key autoincrement, _object_parent_id int not null default -1,"
            + " object_type varchar(100) not null, object_label varchar(100),"
            + " object_packagename varchar(255), object_widget_id int not null default -1,"
            + " object_workspace int(1) not null, object_location_x int(4) not null default -1,"
            + " object_location_y int(4) not null default -1,"
            + " object_cellspan_x int(2) not null default -1,"
            + " object_cellspan_y int(2) not null default -1)";
    /**
     * Table added at version 14; oldDatabase writes it only for 14, so after upgrading a version
     * 13 file the provider must create the hotseat table itself.
     */
    private static final String HOTSEAT = "create table hotseat_objects(_object_id integer"
            + " primary key autoincrement, _object_position int not null default -1,"
            + " _object_name varchar(255) not null, _object_package varchar(255))";

    @Test
    public void tablesAndIdUrisServeRowsAndUnknownUrisAreRefused() {
        // Every call below goes through the resolver, so the provider's URI matching decides each
        // result.
        ContentResolver resolver = Home.context().getContentResolver();
        Uri mail = Home.placeApp("com.example.mail", 0, 1, 2);
        // Arguments after the URI are column name and value pairs.
        Uri hotseat = Home.insert(LauncherProvider.HOTSEAT_URI, "_object_position", 2,
                "_object_name", "Main", "_object_package", "com.example.mail");
        // The provider returns row URIs of the form table path then id, so getLastPathSegment
        // gives the row id used below.
        assertEquals("workspace", mail.getPathSegments().get(0));
        assertEquals("hotseat", hotseat.getPathSegments().get(0));

        // An id URI with no selection must return exactly that one row.
        Cursor one = resolver.query(mail, null, null, null, null);
        assertEquals(1, one.getCount());
        one.close();
        one = resolver.query(hotseat, null, null, null, null);
        assertEquals(1, one.getCount());
        one.close();

        ContentValues moved = new ContentValues();
        moved.put("object_location_x", 3);
        // On the table URI the selection alone picks the row, so one row changes.
        assertEquals(1, resolver.update(LauncherProvider.WORKSPACE_URI, moved, "_object_id=?",
                new String[] {mail.getLastPathSegment()}));
        // The expected count is 0: an id URI with no selection updates nothing, so updates must
        // name their rows in the selection.
        assertEquals(0, resolver.update(Uri.withAppendedPath(LauncherProvider.WORKSPACE_URI,
                mail.getLastPathSegment()), moved, null, null));
        // A null selection deletes every hotseat row, and there is exactly one.
        assertEquals(1, resolver.delete(LauncherProvider.HOTSEAT_URI, null, null));

        Uri unknown = Uri.parse("content://" + LauncherProvider.AUTHORITY + "/pages");
        // Delete on an unmatched path returns 0 instead of throwing, unlike query and insert
        // below.
        assertEquals(0, resolver.delete(unknown, null, null));
        try {
            // Reaching fail means the query returned instead of throwing IllegalArgumentException.
            resolver.query(unknown, null, null, null, null);
            fail("query of an unknown uri");
        } catch (IllegalArgumentException expected) {
        }
        try {
            resolver.insert(unknown, new ContentValues());
            fail("insert into an unknown uri");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void databasesOfVersion13And14AreUpgradedKeepingTheirRows() {
        for (int version : new int[] {13, 14}) {
            // The file is written before the provider opens it, so the next provider call finds
            // version 13 or 14 and must upgrade.
            SQLiteDatabase old = oldDatabase(version);
            old.execSQL("insert into workspace_objects(object_type, object_packagename,"
                    + " object_workspace) values ('application', 'com.example.mail', 1)");
            old.close();

            // Writes two columns that the version 13 schema lacks, which checks that they were
            // added.
            Uri shortcut = Home.insert(LauncherProvider.WORKSPACE_URI, "object_type", "shortcut",
                    "object_workspace", 1, "object_action", "android.intent.action.VIEW",
                    "object_icon", new byte[] {1});
            Home.insert(LauncherProvider.HOTSEAT_URI, "_object_position", 1, "_object_name",
                    "Main", "_object_package", "com.example.mail");

            // Two rows means the application row written before the upgrade survived next to the
            // shortcut.
            assertEquals(2, Home.rows(LauncherProvider.WORKSPACE_URI, null).size());
            assertEquals("android.intent.action.VIEW", Home.rows(LauncherProvider.WORKSPACE_URI,
                    "_object_id=?", shortcut.getLastPathSegment()).get(0)
                    .getAsString("object_action"));
            assertEquals(1, Home.rows(LauncherProvider.HOTSEAT_URI, null).size());
            // Deletes the upgraded file so the version 14 pass starts again from an old one.
            reset();
        }
    }

    @Test
    public void databaseOfAnyOtherOldVersionIsMadeAgain() {
        // Same schema as version 13, but labelled 12, a version the provider does not upgrade.
        SQLiteDatabase old = oldDatabase(12);
        old.execSQL("insert into workspace_objects(object_type, object_workspace)"
                + " values ('application', 1)");
        old.close();

        // Zero rows: the application row written into the old file is gone.
        assertEquals(0, Home.rows(LauncherProvider.WORKSPACE_URI, null).size());
        // No _object_package is given, which the recreated hotseat table must allow.
        Home.insert(LauncherProvider.HOTSEAT_URI, "_object_position", 1, "_object_name", "Main");
        assertEquals(1, Home.rows(LauncherProvider.HOTSEAT_URI, null).size());
    }

    /** The launcher's database as an older version left it. */
    private static SQLiteDatabase oldDatabase(int version) {
        // Uses the same file name that reset() deletes, the provider's database.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
                Home.context().getDatabasePath("phoenix.db"), null);
        db.execSQL(VERSION_13);
        if (version == 14) {
            db.execSQL(HOTSEAT);
        }
        // Only this stored version tells 12 from 13, since their schemas are identical.
        db.setVersion(version);
        // Returned open so the caller can add rows; the caller closes it before the provider reads
        // the file.
        return db;
    }

    /** A new provider instance over a deleted database, as after a new install. */
    private static void reset() {
        Home.context().deleteDatabase("phoenix.db");
        org.robolectric.Robolectric.setupContentProvider(LauncherProvider.class,
                LauncherProvider.AUTHORITY);
    }
}

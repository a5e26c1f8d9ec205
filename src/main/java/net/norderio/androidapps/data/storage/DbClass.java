/*
 * Defines the SQLite schema of the database "ltmAppDB" at version 5. On first open, onCreate
 * builds five tables: filters, categories, post types, medals and saved searches. On upgrade from
 * version 4 or earlier, only the filters table is added. The public table-name constants are the
 * names DbHelper uses in all its queries and writes, so both classes must agree on them.
 */
package net.norderio.androidapps.data.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import net.norderio.androidapps.utils.RC;

/**
 * SQLite database class
 */
public class DbClass extends SQLiteOpenHelper {

    /**
     * These names are used in both the CREATE statements here and every DbHelper query; renaming
     * one changes only tables created afterwards, since onUpgrade renames nothing.
     */
    public static final String CATEGORIES_TABLE = "categories";
    public static final String POST_TYPES_TABLE = "posttypes";
    public static final String MEDALS_TABLE = "medals";
    public static final String SEARCHES_TABLE = "searches";
    public static final String FILTERS_TABLE = "filters";

    public DbClass(Context context) {
        // Passing 5 as the version means a device holding version 4 or lower gets onUpgrade with
        // that old number instead of onCreate.
        super(context, "ltmAppDB", null, 5);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The composite key (filter, value) lets one filter name own many rows: DbHelper stores a
        // header row with a negative value plus one row per option value. The same name with the
        // same value cannot appear twice.
        db.execSQL("CREATE TABLE " + FILTERS_TABLE + " (" +
                "`filter` VARCHAR(255) NOT NULL," +
                "`value` INTEGER," +
                "`description` VARCHAR(255)," +
                "`image` VARCHAR(255)," +
                "PRIMARY KEY(filter, value)" +
                ");");

        db.execSQL("CREATE TABLE " + CATEGORIES_TABLE + " (" +
                "`id` INTEGER PRIMARY KEY," +
                "`name` VARCHAR(255)," +
                "`image` VARCHAR(255)" +
                ");");

        db.execSQL("CREATE TABLE " + POST_TYPES_TABLE + " (" +
                "`id` INTEGER PRIMARY KEY," +
                "`name` VARCHAR(255)," +
                "`template` INTEGER," +
                "`can_publish` INTEGER," +
                "`icon` VARCHAR(255)," +
                "`share_text` VARCHAR(255)" +
                ");");

        db.execSQL("CREATE TABLE " + MEDALS_TABLE + " (" +
                "`id` INTEGER PRIMARY KEY," +
                "`name` VARCHAR(255)," +
                "`description` VARCHAR(255)," +
                "`image` VARCHAR(255)" +
                ");");

        // The column names match Android's search suggestion columns (_id, suggest_text_1,
        // suggest_intent_data), so the SELECT * cursor from DbHelper.searchSuggestions can be
        // handed on as suggestions.
        db.execSQL("CREATE TABLE " + SEARCHES_TABLE + " (" +
                "`_id` INTEGER PRIMARY KEY AUTOINCREMENT," +
                "`suggest_text_1` VARCHAR(255)," +
                "`suggest_intent_data` VARCHAR(255)" +
                ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the filters table is added on upgrade; the other tables are left as they are.
        RC.log(Log.INFO, "SQLite onUpgrade " + oldVersion + " " + newVersion);

        // Version 4 and earlier had no filters table
        if(oldVersion <= 4)
        {
            // This statement must stay identical to the filters table in onCreate, or upgraded and
            // fresh installs end up with different schemas.
            db.execSQL("CREATE TABLE " + FILTERS_TABLE + " (" +
                    "`filter` VARCHAR(255) NOT NULL," +
                    "`value` INTEGER," +
                    "`description` VARCHAR(255)," +
                    "`image` VARCHAR(255)," +
                    "PRIMARY KEY(filter, value)" +
                    ");");
        }
    }

    /**
     * The empty override replaces SQLiteOpenHelper's default, which throws on a version decrease,
     * so opening with a lower version leaves the existing tables as they are.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}

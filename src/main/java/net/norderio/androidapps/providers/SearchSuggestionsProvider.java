/*
 * Answers the search view's suggestion queries by handing the typed text to
 * DbHelper.searchSuggestions and returning that cursor unchanged; every write method does nothing.
 */
package net.norderio.androidapps.providers;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import net.norderio.androidapps.data.storage.DbHelper;

/**
 * Search suggestions for the authority of xml/searchable.xml: the saved searches that contain the
 * typed text, newest first. Its searchSuggestSelection makes the search view pass the typed text as
 * the first selection argument. Read only.
 */
public class SearchSuggestionsProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // Nothing is opened here; true tells the system the provider loaded, and each query
        // reaches the database through DbHelper.
        return true;
    }

    /**
     * The cursor goes to the search view's suggestions adapter, which closes it.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The uri, projection, selection and sort order are ignored; only the first selection
        // argument is used.
        return DbHelper.searchSuggestions(selectionArgs[0], getContext());
    }

    @Override
    public String getType(Uri uri) {
        return SearchManager.SUGGEST_MIME_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes are not supported: insert returns no uri, and delete and update report zero rows.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

/*
 * Stores and reads downloaded categories, post types, medals, filters and saved search terms
 * through one shared static SQLiteDatabase. Every method takes the same lock, reopens the
 * connection through DbClass when it is null, closed or read-only, does its work, and then closes
 * it again, except searchSuggestions, which hands back an open cursor. Save methods replace a
 * table's whole contents and refill the matching in-memory SparseArray cache. List reads rebuild
 * objects from rows and also fill that cache, and single-item reads check the cache before
 * querying. Filters are flattened into one table as a header row per filter followed by its option
 * rows.
 */
package net.norderio.androidapps.data.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.definition.Category;
import net.norderio.androidapps.definition.Filter;
import net.norderio.androidapps.definition.FilterOption;
import net.norderio.androidapps.definition.Medal;
import net.norderio.androidapps.definition.Picture;
import net.norderio.androidapps.definition.PostType;
import net.norderio.androidapps.utils.FlavourUtils;

/**
 * SQLite database helper
 */
public class DbHelper {

    /**
     * The shared connection is closed at the end of nearly every call, so each call goes through
     * the reopen check that precedes its first use.
     */
    private static SQLiteDatabase database;

    /**
     * Guards the shared connection and all three caches; every read and write of them happens
     * inside a synchronized block on this object.
     */
    private static final Object lock = new Object();

    /**
     * These caches are keyed by entity id. SparseArray.get gives null both for absent keys and for
     * keys stored with null, so a cached miss still leads to a fresh query.
     */
    private static final SparseArray<Category> categoriesCache = new SparseArray<>();
    private static final SparseArray<PostType> postTypesCache = new SparseArray<>();
    private static final SparseArray<Medal> medalsCache = new SparseArray<>();

    /**
     * After this, the next readCategory, readPostType or readMedal call queries the database for
     * each id again.
     */
    public static void clearCaches() {
        synchronized (lock) {
            categoriesCache.clear();
            postTypesCache.clear();
            medalsCache.clear();
        }
    }

    /**
     * Saves the categories into table
     */
    public static void saveCategories(ArrayList<Category> list) {
        // A null or empty list returns at once, leaving both the table and the cache as they were.
        if (list != null && list.size() != 0) {
            synchronized (lock) {
                // The cache is cleared before the refill so that ids missing from the new list are
                // no longer served from memory.
                categoriesCache.clear();
                if (database == null || !database.isOpen() || database.isReadOnly())
                    database = new DbClass(AppApplication.getContext()).getWritableDatabase();
                // Deleting every row first makes the save a full replacement rather than a merge.
                database.delete(DbClass.CATEGORIES_TABLE, null, null);
                for (Category category : list) {
                    ContentValues cv = new ContentValues();
                    cv.put("id", category.getId());
                    cv.put("name", category.getName());
                    // Each category must have a non-null image; only its cache URL string is
                    // stored, and reads rebuild a Picture from it.
                    cv.put("image", category.getImage().getCacheUrl());
                    database.insert(DbClass.CATEGORIES_TABLE, null, cv);
                    categoriesCache.put(category.getId(), category);
                }
                database.close();
            }
        }
    }

    /**
     * Reads categories from database
     *
     * @return ArrayList Categories
     */
    public static ArrayList<Category> readCategories(Context c) {
        ArrayList<Category> list = new ArrayList<>();

        synchronized (lock) {
            if (database == null || !database.isOpen() || database.isReadOnly())
                database = new DbClass(c).getWritableDatabase();
            // No order is requested, so rows come back in SQLite's default order; an empty table
            // yields an empty list.
            Cursor cursor = database.query(false, DbClass.CATEGORIES_TABLE, new String[]{"id", "name", "image"}, null, null, null, null, null, null);
            while (cursor.moveToNext()) {
                Category category = new Category();
                category.setId(cursor.getInt(0));
                category.setName(cursor.getString(1));
                category.setImage(new Picture(cursor.getString(2)));
                list.add(category);
                // Filling the cache here lets later readCategory calls for these ids skip the
                // query.
                categoriesCache.put(category.getId(), category);
            }
            cursor.close();
            database.close();
        }

        return list;
    }

    /**
     * Reads a category from database
     *
     * @param csId Category ID
     * @return Category
     */
    public static Category readCategory(Context c, int csId) {
        Category category;

        // The cache lookup has its own short lock. Two threads missing the same id may both query,
        // and the later cache put wins with an equal result.
        synchronized (lock) {
            category = categoriesCache.get(csId);
        }
        if (category == null) {
            synchronized (lock) {
                if (database == null || !database.isOpen() || database.isReadOnly())
                    database = new DbClass(c).getWritableDatabase();
                // The id is the primary key, so at most one row matches and the "name" ordering
                // has no effect on the result.
                Cursor cursor = database.query(false, DbClass.CATEGORIES_TABLE, new String[]{"id", "name", "image"}, "id=?", new String[]{Integer.toString(csId)}, null, null, "name", null);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        category = new Category();
                        category.setId(cursor.getInt(0));
                        category.setName(cursor.getString(1));
                        category.setImage(new Picture(cursor.getString(2)));
                    } else
                        category = null;
                    cursor.close();
                } else
                    category = null;
                database.close();
                // A null result is also put into the cache, but that entry still reads as a miss
                // on the next call.
                categoriesCache.put(csId, category);
            }
        }
        return category;
    }

    /**
     * Saves post types into table
     */
    public static void savePostTypes(ArrayList<PostType> list) {
        if (list != null && list.size() != 0) {
            synchronized (lock) {
                postTypesCache.clear();
                if (database == null || !database.isOpen() || database.isReadOnly())
                    database = new DbClass(AppApplication.getContext()).getWritableDatabase();
                database.delete(DbClass.POST_TYPES_TABLE, null, null);
                for (PostType postType : list) {
                    ContentValues cv = new ContentValues();
                    cv.put("id", postType.getId());
                    cv.put("name", postType.getName());
                    cv.put("template", postType.getTemplate());
                    // The boolean is stored as 1 or 0; readers turn it back into a boolean with a
                    // non-zero test.
                    cv.put("can_publish", postType.canPublish() ? 1 : 0);
                    // A post type with a null icon cannot be saved, because its cache URL is read
                    // unconditionally.
                    cv.put("icon", postType.getIcon().getCacheUrl());
                    cv.put("share_text", postType.getShareText());
                    database.insert(DbClass.POST_TYPES_TABLE, null, cv);
                    postTypesCache.put(postType.getId(), postType);
                }
                database.close();
            }
        }
    }

    /**
     * Reads PostTypes from database
     *
     * @return ArrayList PostTypes
     */
    public static ArrayList<PostType> readPostTypes(Context c, boolean acceptsPublish) {
        ArrayList<PostType> list = new ArrayList<>();

        synchronized (lock) {
            if (database == null || !database.isOpen() || database.isReadOnly())
                database = new DbClass(c).getWritableDatabase();
            Cursor cursor = database.query(false, DbClass.POST_TYPES_TABLE, new String[]{"id", "name", "template", "can_publish", "icon", "share_text"}, null, null, null, null, null, null);
            while (cursor.moveToNext()) {
                int template = cursor.getInt(2);
                // acceptsPublish picks which FlavourUtils check a row's template must pass. For
                // example, a template that is available but not available for publish is returned
                // when acceptsPublish is false and skipped when it is true. Skipped rows are
                // neither returned nor cached.
                if ((acceptsPublish && FlavourUtils.isTemplateAvailableForPublish(template)) ||
                        (!acceptsPublish && FlavourUtils.isTemplateAvailable(template))) {
                    PostType postType = new PostType();
                    postType.setId(cursor.getInt(0));
                    postType.setName(cursor.getString(1));
                    postType.setTemplate(template);
                    postType.setCanPublish(cursor.getInt(3) != 0);
                    postType.setIcon(new Picture(cursor.getString(4)));
                    postType.setShareText(cursor.getString(5));
                    list.add(postType);
                    // The cache gets only post types that passed the template check. readPostType,
                    // though, queries by id without that check, so it can still return a skipped
                    // type.
                    postTypesCache.put(postType.getId(), postType);
                }
            }
            cursor.close();
            database.close();
        }

        return list;
    }

    /**
     * Reads a PostType from database
     *
     * @return PostType
     */
    public static PostType readPostType(Context c, int ptId) {
        PostType postType;

        synchronized (lock) {
            postType = postTypesCache.get(ptId);
        }
        if (postType == null) {
            synchronized (lock) {
                if (database == null || !database.isOpen() || database.isReadOnly())
                    database = new DbClass(c).getWritableDatabase();
                // Unlike readPostTypes, this lookup applies no template check.
                Cursor cursor = database.query(false, DbClass.POST_TYPES_TABLE, new String[]{"id", "name", "template", "can_publish", "icon", "share_text"}, "id=?", new String[]{Integer.toString(ptId)}, null, null, null, null);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        postType = new PostType();
                        postType.setId(cursor.getInt(0));
                        postType.setName(cursor.getString(1));
                        postType.setTemplate(cursor.getInt(2));
                        postType.setCanPublish(cursor.getInt(3) != 0);
                        postType.setIcon(new Picture(cursor.getString(4)));
                        postType.setShareText(cursor.getString(5));
                    } else
                        postType = null;
                    cursor.close();
                } else
                    postType = null;

                database.close();
                postTypesCache.put(ptId, postType);
            }
        }
        return postType;
    }

    /**
     * Saves medals into table
     */
    public static void saveMedals(ArrayList<Medal> list) {
        if (list != null && list.size() != 0) {
            synchronized (lock) {
                medalsCache.clear();
                if (database == null || !database.isOpen() || database.isReadOnly())
                    database = new DbClass(AppApplication.getContext()).getWritableDatabase();
                database.delete(DbClass.MEDALS_TABLE, null, null);
                for (Medal medal : list) {
                    ContentValues cv = new ContentValues();
                    cv.put("id", medal.getId());
                    cv.put("name", medal.getName());
                    cv.put("description", medal.getDescription());
                    cv.put("image", medal.getImage().getCacheUrl());
                    database.insert(DbClass.MEDALS_TABLE, null, cv);
                    medalsCache.put(medal.getId(), medal);
                }
                database.close();
            }
        }
    }

    /**
     * Reads Medals from database
     *
     * @return ArrayList Medals
     */
    public static ArrayList<Medal> readMedals(Context c) {
        ArrayList<Medal> list = new ArrayList<>();

        synchronized (lock) {
            if (database == null || !database.isOpen() || database.isReadOnly())
                database = new DbClass(c).getWritableDatabase();
            Cursor cursor = database.query(false, DbClass.MEDALS_TABLE, new String[]{"id", "name", "description", "image"}, null, null, null, null, null, null);
            while (cursor.moveToNext()) {
                Medal medal = new Medal();
                medal.setId(cursor.getInt(0));
                medal.setName(cursor.getString(1));
                medal.setDescription(cursor.getString(2));
                medal.setImage(new Picture(cursor.getString(3)));
                list.add(medal);
                medalsCache.put(medal.getId(), medal);
            }
            cursor.close();
            database.close();
        }

        return list;
    }

    /**
     * Reads a Medal from database
     *
     * @return Medal
     */
    public static Medal readMedal(Context c, int medId) {
        Medal medal;

        synchronized (lock) {
            medal = medalsCache.get(medId);
        }
        if (medal == null) {
            synchronized (lock) {
                if (database == null || !database.isOpen() || database.isReadOnly())
                    database = new DbClass(c).getWritableDatabase();
                Cursor cursor = database.query(false, DbClass.MEDALS_TABLE, new String[]{"id", "name", "description", "image"}, "id=?", new String[]{Integer.toString(medId)}, null, null, null, null);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        medal = new Medal();
                        medal.setId(cursor.getInt(0));
                        medal.setName(cursor.getString(1));
                        medal.setDescription(cursor.getString(2));
                        medal.setImage(new Picture(cursor.getString(3)));
                    } else
                        medal = null;
                    cursor.close();
                } else
                    medal = null;

                database.close();
                // As with the other single reads, a missing medal caches null, which does not stop
                // the next lookup from querying again.
                medalsCache.put(medId, medal);
            }
        }
        return medal;
    }

    /**
     * Saves a search word into the searches table
     */
    public static void saveSearch(String search, Context c) {
        synchronized (lock) {
            if (database == null || !database.isOpen() || database.isReadOnly())
                database = new DbClass(c).getWritableDatabase();

            // The search text is matched exactly, so repeated searches are stored once. A
            // different spelling or case is stored as a new row.
            Cursor cursor = database.query(false, DbClass.SEARCHES_TABLE, new String[]{"_id"}, "suggest_text_1=?", new String[]{search}, null, null, null, null);
            if (cursor == null || cursor.getCount() == 0) {
                ContentValues cv = new ContentValues();
                cv.put("suggest_text_1", search);
                // Both columns hold the same text: one is shown as the suggestion, the other is
                // what it sends on.
                cv.put("suggest_intent_data", search);
                database.insert(DbClass.SEARCHES_TABLE, null, cv);
            }
            // The cursor is closed before the database so that no open cursor is left on a closed
            // connection.
            if (cursor != null) cursor.close();
            database.close();
        }
    }

    /**
     * Returns a cursor over saved searches containing the query, newest first
     */
    public static Cursor searchSuggestions(String query, Context c) {
        synchronized (lock) {
            if (database == null || !database.isOpen() || database.isReadOnly())
                database = new DbClass(c).getWritableDatabase();
            // The database is not closed here because the returned cursor still reads from it; the
            // caller must close the cursor. The LIKE pattern wraps the query in % so any saved
            // search containing it matches, and % or _ typed by the user act as wildcards.
            // Ordering by the autoincrement _id descending puts the most recently added searches
            // first.
            return database.rawQuery("SELECT * FROM " + DbClass.SEARCHES_TABLE + " WHERE suggest_text_1 like ? ORDER BY _id DESC", new String[]{"%" + query + "%"});
        }
    }

    /**
     * Saves filters into table
     */
    public static void saveFilters(ArrayList<Filter> list) {
        // Filters have no cache, so unlike the other saves this one only rewrites the table.
        if (list != null && list.size() != 0) {
            synchronized (lock) {
                if (database == null || !database.isOpen() || database.isReadOnly())
                    database = new DbClass(AppApplication.getContext()).getWritableDatabase();
                database.delete(DbClass.FILTERS_TABLE, null, null);
                // Filter header rows: -1 marks the default (first) filter, -2 the others
                boolean firstFilter = true;
                for (Filter filter : list) {
                    ContentValues cv = new ContentValues();
                    cv.put("filter", filter.getName());
                    cv.put("description", filter.getDescription());
                    if (firstFilter) {
                        firstFilter = false;
                        cv.put("value", -1);
                    } else {
                        cv.put("value", -2);
                    }
                    database.insert(DbClass.FILTERS_TABLE, null, cv);
                    // getOptions() must not return null; a filter with no options still gets its
                    // header row.
                    for (FilterOption option : filter.getOptions()) {
                        cv = new ContentValues();
                        cv.put("filter", filter.getName());
                        cv.put("value", option.getValue());
                        cv.put("description", option.getDescription());
                        // The image column stays NULL for options without a picture, and
                        // readFilters then leaves the option's image unset.
                        if (option.getImage() != null)
                            cv.put("image", option.getImage().getCacheUrl());
                        database.insert(DbClass.FILTERS_TABLE, null, cv);
                    }
                }
                database.close();
            }
        }
    }

    /**
     * Reads Filters from database
     *
     * @return ArrayList Filters
     */
    public static ArrayList<Filter> readFilters(Context c) {
        ArrayList<Filter> list = new ArrayList<>();

        synchronized (lock) {
            if (database == null || !database.isOpen() || database.isReadOnly())
                database = new DbClass(c).getWritableDatabase();
            // Sorting by name and then value puts each filter's header (-1 or -2) before its
            // options (0 and up). The returned list is therefore in name order rather than saved
            // order, and the default is known only from the -1 value. For example, saving "size"
            // first and then "color" reads back as [color (not default), size (default)].
            Cursor cursor = database.query(false, DbClass.FILTERS_TABLE, new String[]{"filter", "value", "description", "image"}, null, null, null, null, "filter, value ASC", null);
            Filter currentFilter = null;
            while (cursor.moveToNext()) {
                // A negative value starts a new Filter, and each later option row is added to the
                // most recent header, which the ORDER BY places first for its name.
                if (cursor.getInt(1) < 0) {
                    currentFilter = new Filter();
                    currentFilter.setName(cursor.getString(0));
                    // Only -1 marks the default; -2 headers come back with the default flag false.
                    currentFilter.setDefault(cursor.getInt(1) == -1);
                    currentFilter.setDescription(cursor.getString(2));
                    list.add(currentFilter);
                } else {
                    FilterOption filterOption = new FilterOption();
                    filterOption.setValue(cursor.getInt(1));
                    filterOption.setDescription(cursor.getString(2));
                    if (cursor.getString(3) != null)
                        filterOption.setImage(new Picture(cursor.getString(3)));
                    currentFilter.getOptions().add(filterOption);
                }
            }
            cursor.close();
            database.close();
        }

        return list;
    }
}

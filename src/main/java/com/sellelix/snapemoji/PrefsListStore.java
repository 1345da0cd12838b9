/*
 * Persists string lists as JSON in named SharedPreferences files using Gson. addToList loads a
 * list, moves or appends the new item to its end, and saves the result back. loadList returns null
 * when the key is absent, so callers must handle that. Writes use apply, which updates the
 * in-memory preferences at once and writes to disk in the background.
 */
package com.sellelix.snapemoji;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PrefsListStore {

    public static void saveList(Context context, String store, String key, List<String> dataList) {

        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        prefs = context.getSharedPreferences(store, Context.MODE_PRIVATE);
        editor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(dataList);
        editor.putString(key, json);
        editor.apply();
    }

    public static ArrayList<String> loadList(Context context, String store, String key) {

        SharedPreferences prefs;
        List<String> arrayList = null;
        String defValue = null;

        prefs = context.getSharedPreferences(store, Context.MODE_PRIVATE);

        if (prefs.contains(key)) {
            String json = prefs.getString(key, defValue);
            Gson gson = new Gson();
            String[] favoriteItems = gson.fromJson(json, String[].class);
            // Arrays.asList gives a fixed-size view, so it is copied into a new ArrayList that
            // addToList can add to and remove from.
            arrayList = Arrays.asList(favoriteItems);
            arrayList = new ArrayList<>(arrayList);
        }

        return (ArrayList<String>) arrayList;

    }

    public static void addToList(Context context, String store, String key, String newItem) {

        List<String> list = loadList(context, store, key);
        if (list==null) {
            list = new ArrayList<>();
        }
        // A stored list of 4 or more items is dropped, and every key in the whole store file is
        // cleared, not just this key. The new item then starts a fresh list of one.
        if (list.size()>3) {
            // flush the stored list when it exceeds 3 items
            list.clear();
            clearPrefs(context, store);
        }
        // Removing an existing copy first keeps entries unique and moves a repeated item to the
        // end. For example, [a, b] plus a gives [b, a].
        if (list.contains(newItem)) {
            list.remove(newItem);
        }
        list.add(newItem);
        saveList(context, store, key, list);
    }

    public static void clearPrefs(Context context, String store) {

        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        prefs = context.getSharedPreferences(store, Context.MODE_PRIVATE);
        editor = prefs.edit();
        editor.clear();
        editor.apply();

    }
}

/*
 * Stand-in for com.snappydb.DB of SnappyDB (a key-value store over LevelDB in native code for
 * Android only): the members the app calls. SnappyDB.Builder opens the file-backed
 * implementation.
 */
package com.snappydb;

public interface DB {
    void put(String key, String value) throws SnappydbException;

    /**
     * Throws a SnappydbException whose message contains "NotFound" when the key is absent.
     */
    String get(String key) throws SnappydbException;

    void del(String key) throws SnappydbException;

    /**
     * The keys starting with prefix, in ascending order, skipping the first offset of them and
     * returning at most limit.
     */
    String[] findKeys(String prefix, int offset, int limit) throws SnappydbException;

    void close() throws SnappydbException;
}

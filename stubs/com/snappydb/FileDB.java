/*
 * Part of the SnappyDB stand-in: the DB that SnappyDB.Builder opens. The entries live in a sorted
 * map; the file is a log of puts and deletes, appended to on each change and replayed (and
 * rewritten without the superseded records) when the database is opened.
 */
package com.snappydb;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps every entry in memory in a TreeMap and stores each change as a record in one append-only
 * file: an op byte, then the key and (for a put) the value, each as an int length followed by
 * UTF-8 bytes. Opening replays the records and drops a truncated last record. Each put and del
 * writes and flushes its record before changing the map, so a failed write leaves the map
 * unchanged.
 */
class FileDB implements DB {
    private static final int PUT = 1;
    private static final int DEL = 0;

    private final TreeMap<String, String> entries = new TreeMap<>();
    private final DataOutputStream log;

    FileDB(File file) throws SnappydbException {
        try {
            if (file.exists()) {
                DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
                try {
                    while (true) {
                        int op = in.read();
                        if (op < 0) {
                            break;
                        }
                        String key = readString(in);
                        if (op == PUT) {
                            entries.put(key, readString(in));
                        } else {
                            entries.remove(key);
                        }
                    }
                } catch (EOFException partialLastRecord) {
                    // a write cut short: the entries read so far stand
                } finally {
                    in.close();
                }
            }
            File compacted = new File(file.getPath() + ".tmp");
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(compacted)));
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                writeRecord(out, PUT, entry.getKey(), entry.getValue());
            }
            out.close();
            if (!compacted.renameTo(file)) {
                throw new IOException("Cannot replace " + file);
            }
            log = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file, true)));
        } catch (IOException e) {
            throw new SnappydbException("Failed to open database " + file, e);
        }
    }

    @Override
    public synchronized void put(String key, String value) throws SnappydbException {
        append(PUT, key, value);
        entries.put(key, value);
    }

    @Override
    public synchronized String get(String key) throws SnappydbException {
        String value = entries.get(key);
        if (value == null) {
            throw new SnappydbException("Failed to get a String: NotFound: " + key);
        }
        return value;
    }

    @Override
    public synchronized void del(String key) throws SnappydbException {
        append(DEL, key, null);
        entries.remove(key);
    }

    @Override
    public synchronized String[] findKeys(String prefix, int offset, int limit) throws SnappydbException {
        List<String> keys = new ArrayList<>();
        int skipped = 0;
        for (String key : entries.tailMap(prefix, true).keySet()) {
            if (!key.startsWith(prefix) || keys.size() >= limit) {
                break;
            }
            if (skipped < offset) {
                skipped++;
            } else {
                keys.add(key);
            }
        }
        return keys.toArray(new String[keys.size()]);
    }

    @Override
    public synchronized void close() throws SnappydbException {
        try {
            log.close();
        } catch (IOException e) {
            throw new SnappydbException("Failed to close database", e);
        }
    }

    private void append(int op, String key, String value) throws SnappydbException {
        try {
            writeRecord(log, op, key, value);
            log.flush();
        } catch (IOException e) {
            throw new SnappydbException("Failed to write " + key, e);
        }
    }

    private static void writeRecord(DataOutputStream out, int op, String key, String value) throws IOException {
        out.write(op);
        writeString(out, key);
        if (op == PUT) {
            writeString(out, value);
        }
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static String readString(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}

/*
 * Stand-in for com.sromku.simple.storage.Storage of android-simple-storage: directories and UTF-8
 * text files under one root directory. Reading or writing a file that fails throws a
 * RuntimeException.
 */
package com.sromku.simple.storage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class Storage {
    private final File root;

    Storage(File root) {
        this.root = root;
    }

    public boolean isDirectoryExists(String name) {
        return new File(root, name).isDirectory();
    }

    public boolean createDirectory(String name) {
        return new File(root, name).mkdirs();
    }

    public boolean isFileExist(String directoryName, String fileName) {
        return new File(new File(root, directoryName), fileName).isFile();
    }

    public String readTextFile(String directoryName, String fileName) {
        try {
            byte[] bytes = Files.readAllBytes(new File(new File(root, directoryName), fileName).toPath());
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException("Failed to read " + directoryName + "/" + fileName, e);
        }
    }

    public boolean deleteFile(String directoryName, String fileName) {
        return new File(new File(root, directoryName), fileName).delete();
    }

    /**
     * Writes content to the file, replacing any earlier content.
     */
    public boolean createFile(String directoryName, String fileName, String content) {
        try {
            Files.write(new File(new File(root, directoryName), fileName).toPath(), content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            throw new RuntimeException("Failed to write " + directoryName + "/" + fileName, e);
        }
    }
}

/*
 * Maps each helper onto java.nio with UTF-8 text; copy replaces an existing target and delete
 * ignores a missing file.
 */
package com.ai.ipu.basic.file;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the maker's basic library (no registry serves it): the file helpers this project
 * calls, over java.nio.
 */
public class FileUtil {

    public static boolean checkFile(String filePath) {
        return Files.exists(Paths.get(filePath));
    }

    public static void copyFile(String sourcePath, String targetPath) throws IOException {
        Files.copy(Paths.get(sourcePath), Paths.get(targetPath), StandardCopyOption.REPLACE_EXISTING);
    }

    public static void deleteFile(String filePath) throws IOException {
        Files.deleteIfExists(Paths.get(filePath));
    }

    public static void writeFile(String content, String filePath) throws IOException {
        Files.write(Paths.get(filePath), content.getBytes(StandardCharsets.UTF_8));
    }

    public static String readFile(String filePath) throws IOException {
        return new String(Files.readAllBytes(Paths.get(filePath)), StandardCharsets.UTF_8);
    }
}

package ru.selreria.odgassist.controller;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

/**
 * Keeps a text in a column of limited length: a text longer than the limit is written to a file of its
 * own under {@link #TEXT_DIRECTORY} and the column holds the file's path instead.
 */
public class StringHelper {

    public static final String TEXT_DIRECTORY = "/srv/assist/texts";

    private final int maxLength;
    private String value;

    public StringHelper(String value, int maxLength) {
        this.value = value;
        this.maxLength = maxLength;
    }

    /**
     * Stores the text in a file when it is longer than the limit; {@link #getValue()} then gives the file
     * path.
     */
    public void proceed() throws IOException {
        // Length counts chars. A short or null value stays as it is, and a second call does
        // nothing because the path is short.
        if (value == null || value.length() <= maxLength) {
            return;
        }
        Path directory = Paths.get(TEXT_DIRECTORY);
        Files.createDirectories(directory);
        // The path is 54 chars long: 17 for the directory, a slash, 32 hex digits and ".txt".
        // readText finds the file again only when the limit is at least 54.
        Path file = directory.resolve(UUID.randomUUID().toString().replace("-", "") + ".txt");
        Files.write(file, value.getBytes(StandardCharsets.UTF_8));
        value = file.toString();
    }

    /**
     * The text: the content of the file the value points to, else the value itself.
     */
    public String readText() throws IOException {
        if (value == null) {
            return null;
        }
        if (value.length() <= maxLength && value.startsWith("/")) {
            File file = new File(value);
            if (TEXT_DIRECTORY.equals(file.getParent()) && file.isFile()) {
                return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            }
        }
        return value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}

// Stand-in for the MiviVia SDK: a JSON file under the user home (kept in memory until saved).
package io.miviVia.fileSystem;

import io.miviVia.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class SecureFile {
    private final File file;
    private JSONObject json;

    /** Reads the file when it exists; a missing or unreadable file is empty. */
    public SecureFile(File file) {
        this.file = file;
        JSONObject read = new JSONObject();
        if (file.isFile()) {
            try {
                String text = Files.readString(file.toPath(), StandardCharsets.UTF_8);
                if (!text.isBlank()) {
                    read = new JSONObject(text);
                }
            } catch (IOException | RuntimeException ignored) {
                // treated as empty
            }
        }
        json = read;
    }

    public synchronized boolean isEmpty() {
        return json.isEmpty();
    }

    public synchronized JSONObject getJSONObject() {
        return json;
    }

    /** Replaces the content in memory; save or close writes it. */
    public synchronized void putJSON(JSONObject json) {
        this.json = json == null ? new JSONObject() : json;
    }

    public synchronized void save() {
        try {
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null) {
                Files.createDirectories(parent.toPath());
            }
            File temp = new File(parent, file.getName() + ".tmp");
            Files.writeString(temp.toPath(), json.toString(2), StandardCharsets.UTF_8);
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException ex) {
            throw new UncheckedIOException("Can not write " + file, ex);
        }
    }

    public void close() {
        save();
    }

    public synchronized boolean delete() {
        json = new JSONObject();
        return file.delete();
    }
}

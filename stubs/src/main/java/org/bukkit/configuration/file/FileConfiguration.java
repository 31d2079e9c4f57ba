// Stand-in for the Bukkit API: a YAML config, read by dotted paths.
package org.bukkit.configuration.file;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class FileConfiguration {

    private final Object root;

    private FileConfiguration(Object root) {
        this.root = root;
    }

    /** Reads the file; a missing file, or one that does not parse, is an empty config. */
    public static FileConfiguration load(Path file) {
        if (!Files.exists(file)) return new FileConfiguration(null);
        try (Reader reader = Files.newBufferedReader(file)) {
            return new FileConfiguration(new Yaml().load(reader));
        } catch (IOException e) {
            // A read error throws here, unlike Bukkit's YamlConfiguration.loadConfiguration, which
            // logs it and returns an empty config.
            throw new UncheckedIOException(e);
        } catch (YAMLException e) {
            System.err.println("Cannot load " + file + ": " + e.getMessage());
            return new FileConfiguration(null);
        }
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof Map ? def : value.toString();
    }

    private Object get(String path) {
        Object value = root;
        for (String key : path.split("\\.")) {
            value = value instanceof Map<?, ?> map ? map.get(key) : null;
        }
        return value;
    }
}

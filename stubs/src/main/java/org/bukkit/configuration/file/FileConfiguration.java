// Stand-in for the Paper API: only the members that LoginSystem calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** Values in nested maps, reached by dotted paths. Getters given a default ignore setDefaults. */
public abstract class FileConfiguration {
    public static final class Options {
        private boolean copyDefaults;

        public Options copyDefaults(boolean value) {
            copyDefaults = value;
            return this;
        }
    }

    protected Map<String, Object> root = new LinkedHashMap<>();
    private final Options options = new Options();
    private FileConfiguration defaults;

    /**
     * Looks only in this configuration's own values and gives null for a missing path, ignoring
     * setDefaults; Bukkit's get(path) falls back to the defaults there.
     */
    public Object get(String path) {
        Object node = root;
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> section)) return null;
            node = section.get(key);
        }
        return node;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number number ? number.doubleValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    /** A null value removes the key. */
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> section = root;
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(section.get(keys[i]) instanceof Map)) section.put(keys[i], new LinkedHashMap<String, Object>());
            section = (Map<String, Object>) section.get(keys[i]);
        }
        if (value == null) section.remove(keys[keys.length - 1]);
        else section.put(keys[keys.length - 1], value);
    }

    public void setDefaults(FileConfiguration defaults) { this.defaults = defaults; }

    public Options options() { return options; }

    /** With copyDefaults, keys that only the defaults hold are written too; own values win. */
    public void save(File file) throws IOException {
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setSplitLines(false);
        Map<String, Object> values = options.copyDefaults && defaults != null ? merge(defaults.root, root) : root;
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), new Yaml(dumper).dump(values), StandardCharsets.UTF_8);
    }

    private static Map<String, Object> merge(Map<?, ?> defaults, Map<?, ?> values) {
        Map<String, Object> merged = new LinkedHashMap<>();
        defaults.forEach((key, value) -> merged.put(String.valueOf(key), value));
        values.forEach((key, value) -> merged.put(String.valueOf(key),
                merged.get(String.valueOf(key)) instanceof Map<?, ?> def && value instanceof Map<?, ?> own
                        ? merge(def, own) : value));
        return merged;
    }
}

// Stand-in for the Paper host: a YAML settings file read and written with SnakeYAML, addressed by dotted paths.
package org.bukkit.configuration.file;

import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration {
    private final Map<String, Object> root = new LinkedHashMap<>();
    /** The comment lines above each top-level key, written back above it on save. */
    private final Map<String, String> comments = new LinkedHashMap<>();
    private final Options options = new Options();

    public static final class Options {
        private int width = 80;

        public Options width(int value) {
            width = value;
            return this;
        }
    }

    public Options options() {
        return options;
    }

    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringBuilder text = new StringBuilder();
        char[] chunk = new char[4096];
        for (int read; (read = reader.read(chunk)) != -1; ) {
            text.append(chunk, 0, read);
        }
        loadFromString(text.toString());
    }

    public void loadFromString(String text) throws InvalidConfigurationException {
        Object loaded;
        try {
            loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(text);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        if (loaded != null && !(loaded instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        root.clear();
        if (loaded != null) {
            root.putAll(section((Map<?, ?>) loaded));
        }
        // Only the # lines directly above a top-level key are kept, stored under the text before
        // that key's colon. Comments on nested keys and any comments after the last key are
        // dropped, whereas Bukkit's own YamlConfiguration keeps comments on nested keys as well.
        comments.clear();
        StringBuilder above = new StringBuilder();
        for (String line : text.split("\n")) {
            if (line.startsWith("#")) {
                above.append(line).append('\n');
            } else if (!line.isBlank() && !Character.isWhitespace(line.charAt(0))) {
                comments.put(line.substring(0, Math.max(0, line.indexOf(':'))), above.toString());
                above.setLength(0);
            }
        }
    }

    private static Map<String, Object> section(Map<?, ?> map) {
        Map<String, Object> copy = new LinkedHashMap<>();
        map.forEach((key, value) -> copy.put(String.valueOf(key), value instanceof Map<?, ?> inner ? section(inner) : value));
        return copy;
    }

    public Object get(String path) {
        return get(path, null);
    }

    /** The value at the path, or def when the path is absent. */
    public Object get(String path, Object def) {
        Object current = root;
        for (String part : path.split("\\.")) {
            if (!(current instanceof Map<?, ?> map) || !map.containsKey(part)) {
                return def;
            }
            current = map.get(part);
        }
        return current;
    }

    public boolean isSet(String path) {
        return get(path, this) != this;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof Map;
    }

    /** Every path in file order; with deep, nested paths follow their section. */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        collect(root, "", deep, keys);
        return keys;
    }

    private static void collect(Map<?, ?> map, String prefix, boolean deep, Set<String> keys) {
        map.forEach((key, value) -> {
            keys.add(prefix + key);
            if (deep && value instanceof Map<?, ?> inner) {
                collect(inner, prefix + key + ".", true, keys);
            }
        });
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> map = root;
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(map.get(parts[i]) instanceof Map)) {
                map.put(parts[i], new LinkedHashMap<String, Object>());
            }
            map = (Map<String, Object>) map.get(parts[i]);
        }
        if (value == null) {
            map.remove(parts[parts.length - 1]);
        } else {
            map.put(parts[parts.length - 1], value);
        }
    }

    public String saveToString() {
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setIndent(2);
        dump.setWidth(options.width);
        StringBuilder text = new StringBuilder();
        // A stored comment is written back only above a dumped line whose text before its colon
        // matches a top-level key, so nested keys come out without comments, unlike in Bukkit.
        for (String line : root.isEmpty() ? new String[0] : new Yaml(dump).dump(root).split("\n")) {
            text.append(comments.getOrDefault(line.substring(0, Math.max(0, line.indexOf(':'))), "")).append(line).append('\n');
        }
        return text.toString();
    }
}

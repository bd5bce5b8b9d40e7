/*
 * Loads config.yml and messages.yml into one checked record, reading each operator file over the
 * bundled copy so that a missing key takes the bundled value. load uses the files in the plugin
 * folder and creates them from the bundled copies when absent; defaults uses the bundled copies
 * alone. from does the type and range checks and builds Messages, throwing
 * InvalidConfigurationException that names the file and key.
 */
package io.github.obteren.locatortrust;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/** Every operator setting, loaded and checked. */
record Settings(int trustLimit, boolean preserveVanillaHiding, boolean updateChecker, Messages messages) {

    private static final String CONFIG = "config.yml";
    private static final String MESSAGES = "messages.yml";

    /** Reads the settings files, creating each at the plugin folder's root the first time. */
    static Settings load(Path folder, Function<String, InputStream> bundled) throws IOException, InvalidConfigurationException {
        // Arguments are evaluated left to right, so config.yml is created and parsed before
        // messages.yml.
        return from(
            configured(folder, CONFIG, bundled), read(bundled, CONFIG),
            configured(folder, MESSAGES, bundled), read(bundled, MESSAGES));
    }

    /** The plugin's own defaults. */
    static Settings defaults(Function<String, InputStream> bundled) throws IOException, InvalidConfigurationException {
        YamlConfiguration config = read(bundled, CONFIG);
        YamlConfiguration messages = read(bundled, MESSAGES);
        // Each bundled file serves as both the settings and their defaults.
        return from(config, config, messages, messages);
    }

    private static Settings from(
        YamlConfiguration config,
        YamlConfiguration configDefaults,
        YamlConfiguration messages,
        YamlConfiguration messageDefaults
    ) throws InvalidConfigurationException {
        /*
         * Each value falls back to the bundled default and is checked for the right type here,
         * so a bad value fails with the key it belongs to.
         */
        Object limit = setting(config, configDefaults, "trust-limit");
        // && binds tighter than ||, so this fails when the value is not an Integer, or is below 1
        // and not -1: 0, -2 and 2.5 are all rejected.
        if (!(limit instanceof Integer number) || number < 1 && number != TrustService.UNLIMITED) {
            throw new InvalidConfigurationException(CONFIG + ": trust-limit must be a whole number above 0, or -1 for no limit");
        }

        return new Settings(
            number,
            flag(config, configDefaults, "preserve-vanilla-hiding"),
            flag(config, configDefaults, "update-checker"),
            new Messages(messages, messageDefaults));
    }

    private static boolean flag(
        YamlConfiguration config,
        YamlConfiguration defaults,
        String key
    ) throws InvalidConfigurationException {
        Object value = setting(config, defaults, key);
        // Only a YAML boolean passes; a quoted "true" is a String and fails.
        if (value instanceof Boolean flag) {
            return flag;
        }
        throw new InvalidConfigurationException(CONFIG + ": " + key + " must be true or false");
    }

    private static Object setting(YamlConfiguration config, YamlConfiguration defaults, String key) {
        // The two-argument get returns the default only when the key is absent from config.
        return config.get(key, defaults.get(key));
    }

    private static YamlConfiguration configured(
        Path folder,
        String name,
        Function<String, InputStream> bundled
    ) throws IOException, InvalidConfigurationException {
        Path file = folder.resolve(name);
        if (Files.notExists(file)) {
            // Creates the folder as well, so the first load works in an empty directory; the
            // bundled copy is written byte for byte.
            Files.createDirectories(folder);
            try (InputStream original = bundled.apply(name)) {
                Files.copy(original, file);
            }
        }

        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.loadFromString(Files.readString(file));
            /*
             * The bundled defaults are not copied into this file. They are read beneath the
             * operator's settings, so the file stays exactly what its owner wrote.
             */
            return yaml;
        } catch (InvalidConfigurationException error) {
            // Rethrown with the file name so the error says which file failed.
            throw new InvalidConfigurationException(name + " is not valid YAML", error);
        }
    }

    /** Reads a file bundled with the plugin. */
    static YamlConfiguration read(Function<String, InputStream> bundled, String name) throws IOException, InvalidConfigurationException {
        YamlConfiguration yaml = new YamlConfiguration();
        // Bundled files are decoded as UTF-8 whatever the platform's default charset.
        try (InputStreamReader reader = new InputStreamReader(bundled.apply(name), StandardCharsets.UTF_8)) {
            yaml.load(reader);
            return yaml;
        }
    }
}

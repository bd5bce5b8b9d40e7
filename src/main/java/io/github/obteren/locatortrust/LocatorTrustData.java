/*
 * Moves data from a sibling folder named LocatorTrust into the given folder, converting its
 * settings files on the way. moveTo picks the folder to use: the given one when there is no old
 * folder or when both exist, otherwise the old folder, which is restyled and then moved. restyle
 * rewrites one file against the bundled layout, keeping only the values the operator changed from
 * the old defaults. Failures are logged and leave files and folders in place instead of stopping
 * the caller.
 */
package io.github.obteren.locatortrust;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.Function;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Moves the data left under the old name into this plugin's folder.
 */
final class LocatorTrustData {

    /**
     * Resolved as a sibling of the new folder, so both share one parent directory.
     */
    static final String OLD_NAME = "LocatorTrust";

    private static final Logger LOGGER = LoggerFactory.getLogger("LocatorBar Reimagined");

    private LocatorTrustData() {
        // Not meant to be constructed.
    }

    /**
     * Restyles the old folder's settings files and moves the folder to this one. If this folder
     * already exists it is used as it is. If the move fails, the old folder is used where it is.
     */
    static Path moveTo(Path folder, Function<String, InputStream> bundled) {
        Path old = folder.resolveSibling(OLD_NAME);
        if (Files.notExists(old)) {
            return folder;
        }
        // When both folders exist nothing is moved or merged; the old one stays for the operator
        // to remove.
        if (Files.exists(folder)) {
            LOGGER.warn("Using {}, not the older {}. Delete the one you do not need.", folder, old);
            return folder;
        }
        // Restyled inside the old folder before the move, so the new layout is in place even if
        // the move fails. config.yml is compared with the bundled config.yml, messages.yml with
        // the bundled locatortrust-messages.yml.
        restyle(old, "config.yml", "config.yml", bundled);
        restyle(old, "messages.yml", "locatortrust-messages.yml", bundled);
        try {
            // ATOMIC_MOVE throws an IOException instead of falling back to copying when the move
            // cannot be done in one step, for example across file stores.
            Files.move(old, folder, StandardCopyOption.ATOMIC_MOVE);
            LOGGER.info("Moved LocatorTrust's data from {} to {}", old, folder);
            return folder;
        } catch (IOException error) {
            LOGGER.warn("Could not move {} to {}, so it is used where it is", old, folder, error);
            // The caller is given the path that still holds the data.
            return old;
        }
    }

    /**
     * Applies the new layout to one settings file, keeping the original beside it as
     * {@code .old}. Values that differ from the old defaults are carried over; when there are
     * none, the bundled file is laid down fresh instead. Whatever cannot be read or written is
     * left as it was.
     */
    private static void restyle(Path folder, String name, String oldDefaults, Function<String, InputStream> bundled) {
        Path file = folder.resolve(name);
        if (Files.notExists(file)) {
            return;
        }
        try {
            YamlConfiguration configured = new YamlConfiguration();
            configured.loadFromString(Files.readString(file));
            YamlConfiguration defaults = Settings.read(bundled, oldDefaults);
            YamlConfiguration restyled = Settings.read(bundled, name);
            // Unlimited width keeps long values from being folded across lines when saved.
            restyled.options().width(Integer.MAX_VALUE);

            boolean changed = false;
            // getKeys(true) walks every nested path; sections are skipped so that only leaf values
            // are compared. A value equal to its old default is dropped, letting the new default
            // stand.
            for (String key : configured.getKeys(true)) {
                Object value = configured.get(key);
                if (!configured.isConfigurationSection(key) && !value.equals(defaults.get(key))) {
                    restyled.set(key, value);
                    changed = true;
                }
            }
            // The .old copy is made only once, so later runs never overwrite the first backup.
            Path original = folder.resolve(name + ".old");
            if (Files.notExists(original)) {
                Files.copy(file, original);
            }
            // With nothing carried over, the bundled file is copied as it is instead of being
            // serialised from the loaded YAML.
            if (changed) {
                Files.writeString(file, restyled.saveToString());
            } else {
                try (InputStream fresh = bundled.apply(name)) {
                    Files.copy(fresh, file, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException | InvalidConfigurationException error) {
            // Any read, parse or write error is logged with the file and migration goes on.
            LOGGER.warn("Left {} as it was: {}", file, error.getMessage());
        }
    }
}

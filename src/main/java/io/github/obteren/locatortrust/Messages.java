/*
 * Loads every message template at construction, using the bundled messages.yml as the list of
 * required keys and the fallback for each. Each template must be a string MiniMessage can parse,
 * or construction fails naming the key. get renders a template with the caller's placeholders plus
 * a prefix tag built from the prefix template; plain strips the formatting from that result.
 */
package io.github.obteren.locatortrust;

import java.util.HashMap;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.ParsingException;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The player-facing wording, read from {@code messages.yml} and rendered as MiniMessage.
 */
final class Messages {

    /**
     * Keyed by full dotted path such as add.done; holds leaf strings only, never sections.
     */
    private final Map<String, String> templates = new HashMap<>();

    Messages(YamlConfiguration configured, YamlConfiguration bundled) throws InvalidConfigurationException {
        // Only keys from the bundled file are read, so extra keys in the operator's file are
        // ignored.
        for (String key : bundled.getKeys(true)) {
            if (bundled.isConfigurationSection(key)) {
                // A bundled section replaced by a plain value in the operator's file is rejected
                // here, since each of its leaves would otherwise quietly fall back.
                if (configured.isSet(key) && !configured.isConfigurationSection(key)) {
                    throw new InvalidConfigurationException("messages.yml: " + key + " must be a section");
                }
                continue;
            }

            // Takes the bundled value when the operator has not set the key.
            Object value = configured.get(key, bundled.get(key));
            if (!(value instanceof String template)) {
                throw new InvalidConfigurationException("messages.yml: " + key + " must be text");
            }
            try {
                // Parsed here so that a ParsingException names its key at load time; the parsed
                // result is not kept.
                MiniMessage.miniMessage().deserialize(template);
            } catch (ParsingException error) {
                throw new InvalidConfigurationException("messages.yml: " + key + " is not valid MiniMessage", error);
            }
            templates.put(key, template);
        }
    }

    /** Renders one message with the given placeholders and the prefix. */
    Component get(String key, TagResolver... placeholders) {
        String template = templates.get(key);
        if (template == null) {
            throw new IllegalArgumentException("No message called " + key);
        }
        // The prefix is rendered first and inserted as a component, so <prefix> in any template
        // shows the configured prefix with its own formatting.
        Component prefix = MiniMessage.miniMessage().deserialize(templates.get("prefix"));
        return MiniMessage
            .miniMessage()
            .deserialize(template, TagResolver.resolver(placeholders), Placeholder.component("prefix", prefix));
    }

    /** One message as uncoloured text. */
    String plain(String key) {
        return PlainTextComponentSerializer.plainText().serialize(get(key));
    }

    /** A placeholder whose value is inserted as plain text, never parsed as MiniMessage. */
    static TagResolver value(String name, Object value) {
        // unparsed stops a name containing < or > from being read as tags; String.valueOf turns
        // null into text.
        return Placeholder.unparsed(name, String.valueOf(value));
    }
}

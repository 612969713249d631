/*
 * Builds chat components from MiniMessage strings stored under messages.* in the config,
 * optionally substituting placeholders first. get puts the messages.prefix text in front, while
 * getRaw and title parse the text without it. A missing key yields an empty string, so get then
 * shows the prefix alone.
 */
package com.dralerix.loginsystem.util;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.configuration.file.FileConfiguration;

public final class Messages {
    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    private final FileConfiguration config;

    public Messages(FileConfiguration config) {
        this.config = config;
    }

    public Component get(String key) {
        return parse(config.getString("messages." + key, ""));
    }

    public Component getRaw(String key, Object... replacements) {
        String value = config.getString("messages." + key, "");
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            value = value.replace(String.valueOf(replacements[i]), String.valueOf(replacements[i + 1]));
        }
        return parseRaw(value);
    }

    public Component get(String key, Object... replacements) {
        String value = config.getString("messages." + key, "");
        // Arguments are taken as placeholder/value pairs, so "{player}", "Alex" replaces every
        // {player}. A trailing unpaired argument is ignored, and values are inserted before
        // MiniMessage parsing.
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            value = value.replace(String.valueOf(replacements[i]), String.valueOf(replacements[i + 1]));
        }
        return parse(value);
    }

    public Component title(String key) {
        // Only these two keys have built-in defaults, and titles never get the prefix.
        String fallback = switch (key) {
            case "auth-lobby-title" -> "<gold><bold>LOGIN SYSTEM</bold></gold>";
            case "auth-lobby-subtitle" -> "<yellow>Autentícate para continuar</yellow>";
            default -> "";
        };
        return parseRaw(config.getString("messages." + key, fallback));
    }

    private Component parse(String value) {
        String prefix = config.getString("messages.prefix", "");
        return miniMessage.deserialize(prefix + value);
    }

    private Component parseRaw(String value) {
        return miniMessage.deserialize(value);
    }
}

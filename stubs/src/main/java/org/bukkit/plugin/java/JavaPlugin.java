// Stand-in for the Paper host: the base class of a plug-in's main class, set up by the stand-in server.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.jar.JarFile;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginMeta meta;
    private File dataFolder;
    private JarFile jar;
    private Logger logger;
    private final LifecycleEventManager lifecycle = new LifecycleEventManager(this);
    private boolean enabled;

    /** Called by the stand-in server right after it makes the main class. */
    public final void init(Server server, PluginMeta meta, File dataFolder, JarFile jar) {
        this.server = server;
        this.meta = meta;
        this.dataFolder = dataFolder;
        this.jar = jar;
        this.logger = LoggerFactory.getLogger(meta.getName());
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final String getName() {
        return meta.getName();
    }

    @Override
    public final Logger getSLF4JLogger() {
        return logger;
    }

    public final Server getServer() {
        return server;
    }

    public final PluginMeta getPluginMeta() {
        return meta;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    public final LifecycleEventManager getLifecycleManager() {
        return lifecycle;
    }

    /** A file from the plug-in's jar, or null when the jar has none of that name. */
    public final InputStream getResource(String name) {
        var entry = jar.getEntry(name);
        try {
            return entry == null ? null : jar.getInputStream(entry);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

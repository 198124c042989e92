/*
 * Velocity plugin entry point that, when the proxy initializes, reads the language setting, builds
 * the language manager, loads the config, registers the connection listener and then the reload
 * command. The language manager must exist before the config is built, because the config falls
 * back to a language message when no custom kick message is set. The config and language manager
 * live in fields that reload() replaces. The listener and the command hold this plugin object
 * rather than those objects, so they reach the current config and language through the getters.
 */
package com.example.multilimit;

import com.example.multilimit.command.ReloadCommand;
import com.example.multilimit.config.PluginConfig;
import com.example.multilimit.lang.LanguageManager;
import com.example.multilimit.listener.ConnectionListener;
import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

import java.nio.file.Path;

import org.slf4j.Logger;

@Plugin(
    id = "velocitymultilimit",
    name = "VelocityMultiAccountLimit",
    version = "1.0.0",
    description = "限制玩家同时进入多个账号 | Multi-account connection limiter for Velocity",
    url = "https://plugins.example/VelocityMultiAccountLimit",
    authors = {"ExampleTeam", "ExampleAuthor"}
)
public class VelocityMultiLimit {

    private final ProxyServer server;
    private final Logger logger;
    private final Path dataDirectory;

    // Replaced by reload(), so other code should fetch these through the getters on each use
    // instead of keeping its own reference.
    private PluginConfig config;
    private LanguageManager languageManager;
    private ConnectionListener connectionListener;

    @Inject
    public VelocityMultiLimit(ProxyServer server, Logger logger, @DataDirectory Path dataDirectory) {
        this.server = server;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
    }

    @Subscribe
    public void onProxyInitialize(ProxyInitializeEvent event) {
        // 1. 先读取语言设置，初始化语言管理器
        String language = PluginConfig.loadLanguageFromConfig(dataDirectory);
        // The raw config value is passed through, and LanguageManager maps it to zh_CN or en_US.
        this.languageManager = new LanguageManager(language, logger, dataDirectory);

        // 2. 加载配置
        this.config = new PluginConfig(dataDirectory, languageManager, logger);

        // 3. 注册监听器
        this.connectionListener = new ConnectionListener(this);
        // The plugin instance is the owner of the registration, and the listener gets the plugin
        // itself so it reads config through the getters.
        server.getEventManager().register(this, connectionListener);

        // 4. 注册热重载命令
        registerReloadCommand();

        logger.info("==============================================");
        logger.info("  VelocityMultiAccountLimit 已加载 / Loaded");
        logger.info("  " + languageManager.getMessage("plugin.loaded"));
        // -1 is the unlimited value; it is also the fallback when the setting is missing or not a
        // number.
        if (config.getMaxConnectionsPerIP() == -1) {
            logger.info("  每个IP限制 / Per-IP limit: " + languageManager.getMessage("config.unlimited"));
        } else {
            logger.info("  每个IP最多 / Max per IP: {}", config.getMaxConnectionsPerIP());
        }
        logger.info("  语言 / Language: {}", language);
        logger.info("  命令 / Command: /vmultireload (热重载配置)");
        logger.info("==============================================");
    }

    private void registerReloadCommand() {
        CommandManager cm = server.getCommandManager();

        // Registers /vmultireload with the alias /vmlreload, tied to this plugin.
        CommandMeta meta = cm.metaBuilder("vmultireload")
                .aliases("vmlreload")
                .plugin(this)
                .build();

        cm.register(meta, new ReloadCommand(this));
        logger.info("已注册热重载命令 / Registered reload command: /vmultireload");
    }

    // Rebuilds the language manager only when the configured name differs from the current one.
    // The current name is always the normalized zh_CN or en_US, so a value such as en_us or fr
    // never matches and a new manager is built on every reload. The config is always rebuilt after
    // the language, so a default kick message comes from the new language.
    public void reload() {
        String newLanguage = PluginConfig.loadLanguageFromConfig(dataDirectory);
        if (!newLanguage.equals(languageManager.getCurrentLanguage())) {
            this.languageManager = new LanguageManager(newLanguage, logger, dataDirectory);
            logger.info("语言已切换为 / Language switched to: {}", newLanguage);
        }
        this.config = new PluginConfig(dataDirectory, languageManager, logger);

        logger.info("==============================================");
        logger.info("  配置已热重载 / Config hot-reloaded!");
        // Unlike startup, -1 is logged as the plain number here.
        logger.info("  每个IP最多 / Max per IP: {}", config.getMaxConnectionsPerIP());
        logger.info("  语言 / Language: {}", languageManager.getCurrentLanguage());
        logger.info("==============================================");
    }

    // Getters
    public ProxyServer getServer() { return server; }
    public Logger getLogger() { return logger; }
    public Path getDataDirectory() { return dataDirectory; }
    public PluginConfig getPluginConfig() { return config; }
    public LanguageManager getLanguageManager() { return languageManager; }
    public ConnectionListener getConnectionListener() { return connectionListener; }
}

/*
 * Loads config.properties from the plugin data directory, writing a default file first if none
 * exists, and keeps the language, the per-IP limit and the kick message. The constructor needs a
 * LanguageManager only for the fallback kick message. The static loadLanguageFromConfig reads just
 * the language key without creating anything, so it can run before any LanguageManager exists.
 * Read and parse failures are logged and replaced by defaults, so construction always produces
 * usable values.
 */
package com.example.multilimit.config;

import com.example.multilimit.lang.LanguageManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.slf4j.Logger;

public class PluginConfig {

    /**
     * -1 means unlimited; it is used when the key is missing or does not parse.
     */
    private int maxConnectionsPerIP;
    /**
     * Either the custom text from the file with & turned into §, or the language's kick-message
     * entry.
     */
    private String kickMessage;
    private String language;

    public PluginConfig(Path dataDirectory, LanguageManager lang, Logger logger) {
        load(dataDirectory, lang, logger);
    }

    private void load(Path dataDirectory, LanguageManager lang, Logger logger) {
        Path configFile = dataDirectory.resolve("config.properties");

        // The default file is written first so the read below finds it.
        if (Files.notExists(configFile)) {
            saveDefaultConfig(configFile, logger);
        }

        // If the read fails, props stays empty, so the defaults apply: zh_CN, -1 and the language
        // kick message.
        Properties props = new Properties();
        // A UTF-8 reader is used because Properties.load with an InputStream assumes ISO-8859-1,
        // which would garble Chinese text.
        try (BufferedReader reader = Files.newBufferedReader(configFile, StandardCharsets.UTF_8)) {
            props.load(reader);
        } catch (IOException e) {
            logger.error("无法加载配置文件 / Failed to load config file", e);
        }

        this.language = props.getProperty("language", "zh_CN");

        String maxStr = props.getProperty("max-connections-per-ip", "-1");
        try {
            // Properties keeps trailing spaces in a value, so "3 " fails to parse here and falls
            // back to -1.
            this.maxConnectionsPerIP = Integer.parseInt(maxStr);
        } catch (NumberFormatException e) {
            logger.warn("max-connections-per-ip 配置无效 / Invalid config value: {}", maxStr);
            this.maxConnectionsPerIP = -1;
        }

        String customKick = props.getProperty("kick-message", "");
        // An empty or whitespace-only value uses the language default. Every & is replaced,
        // including literal ones, so &cFull becomes §cFull. A \n escape in the file has already
        // become a real newline in Properties.load.
        if (!customKick.isBlank()) {
            this.kickMessage = customKick.replace('&', '§');
        } else {
            this.kickMessage = lang.getMessage("kick-message");
        }

        // Logs only the first 30 characters and always appends "...", even when the message is
        // shorter.
        logger.info("配置加载完成 / Config loaded - Language: {}, MaxPerIP: {}, KickMsg: {}",
                language, maxConnectionsPerIP, kickMessage.substring(0, Math.min(30, kickMessage.length())) + "...");
    }

    /**
     * 从配置文件读取语言设置（供外部调用）
     */
    public static String loadLanguageFromConfig(Path dataDirectory) {
        // Returns zh_CN when the file is missing, unreadable or lacks the key. It never creates
        // the file, and the value is returned without normalization.
        Path configFile = dataDirectory.resolve("config.properties");
        if (Files.exists(configFile)) {
            Properties props = new Properties();
            try (BufferedReader reader = Files.newBufferedReader(configFile, StandardCharsets.UTF_8)) {
                props.load(reader);
                return props.getProperty("language", "zh_CN");
            } catch (IOException ignored) {}
        }
        return "zh_CN";
    }

    /**
     * A bundled config.properties is preferred, and the inline text is written only when no
     * resource exists. Failures are just logged, so load() then hits a read error and uses its
     * defaults.
     */
    private void saveDefaultConfig(Path configFile, Logger logger) {
        try {
            Files.createDirectories(configFile.getParent());

            InputStream in = getClass().getClassLoader().getResourceAsStream("config.properties");
            if (in != null) {
                // try (in) makes sure the resource stream is closed after copying.
                try (in) {
                    Files.copy(in, configFile);
                }
                logger.info("已创建默认配置文件 / Default config created: {}", configFile);
            } else {
                // The \\ in the text block writes a literal backslash-n into the file, so the
                // example shows the escape to type. This default sets the limit to 3, while a
                // missing key means -1.
                String defaultContent = """
                # ============================================
                # VelocityMultiAccountLimit 配置文件 | Config File
                # ============================================

                # 语言设置 | Language setting
                # 可选 / Options: zh_CN, en_US
                language=zh_CN

                # 每个IP最大允许的连接数 (-1 = 不限制) | Max connections per IP (-1 = unlimited)
                max-connections-per-ip=3

                # 自定义踢出消息 (留空则使用默认消息) | Custom kick message (leave empty for default)
                # 支持 & 颜色代码 | Supports & color codes
                # 使用 \\n 换行 | Use \\n for new line
                # 示例 / Example:
                # kick-message=&cYou have &l%d &r&caccounts online from your IP!\\n&eLimit: &6%d
                kick-message=
                """;
                Files.writeString(configFile, defaultContent, StandardCharsets.UTF_8);
                logger.info("已创建默认配置文件 / Default config created: {}", configFile);
            }
        } catch (IOException e) {
            logger.error("无法创建默认配置文件 / Failed to create default config", e);
        }
    }

    public int getMaxConnectionsPerIP() { return maxConnectionsPerIP; }
    public String getKickMessage() { return kickMessage; }
    public String getLanguage() { return language; }
}

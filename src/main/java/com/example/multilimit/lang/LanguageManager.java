/*
 * Loads the messages for zh_CN or en_US from a small YAML-style file in the lang folder of the
 * data directory, copying the bundled file there first if it is absent. Lines are parsed into one
 * flat key-to-text map. getMessage returns a visible !key! placeholder for unknown keys, and the
 * varargs overload formats with MessageFormat. An existing local file is never overwritten, so
 * user edits survive restarts and reloads.
 */
package com.example.multilimit.lang;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class LanguageManager {

    /**
     * Flat map with no nesting: an indented key is stored under its own name without any parent
     * prefix.
     */
    private Map<String, String> messages;
    private String currentLanguage;
    private final Logger logger;

    public LanguageManager(String language, Logger logger, Path dataDirectory) {
        this.logger = logger;
        this.currentLanguage = language;
        loadLanguage(language, dataDirectory);
    }

    private void loadLanguage(String language, Path dataDirectory) {
        String langFile;
        // Only zh_CN in any letter case selects Chinese, and every other value, null included,
        // selects English.
        if ("zh_CN".equalsIgnoreCase(language)) {
            langFile = "zh_cn.yml";
            currentLanguage = "zh_CN";
        } else {
            langFile = "en_us.yml";
            currentLanguage = "en_US";
        }

        // 创建 lang 目录
        Path langDir = dataDirectory.resolve("lang");
        try {
            // A failure here is only logged; the copy and read below then fail too, leaving an
            // empty map.
            Files.createDirectories(langDir);
        } catch (IOException e) {
            logger.error("无法创建语言目录 / Cannot create lang directory: {}", langDir, e);
        }

        // 如果本地文件不存在，从 jar 资源中复制
        Path langFilePath = langDir.resolve(langFile);
        if (Files.notExists(langFilePath)) {
            saveDefaultLangFile(langFile, langFilePath);
        }

        // 加载本地 yml 文件
        messages = loadYamlFile(langFilePath);
        logger.info("已加载语言 / Language loaded: {} ({})", currentLanguage, langFilePath);
    }

    /**
     * 从 jar 资源中复制默认语言文件到数据目录
     */
    private void saveDefaultLangFile(String fileName, Path targetPath) {
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("lang/" + fileName)) {
            if (in != null) {
                Files.copy(in, targetPath);
                logger.info("已创建默认语言文件 / Default language file created: {}", targetPath);
            } else {
                logger.warn("默认语言文件不存在于 jar 中 / Default lang file not found in jar: lang/{}", fileName);
            }
        } catch (IOException e) {
            logger.error("无法创建默认语言文件 / Cannot create default lang file", e);
        }
    }

    /**
     * Parses simple key-value lines: plugin.loaded: "Loaded!" gives the key plugin.loaded with the
     * value Loaded!, and a bare section: gives the key section with an empty value. A line such as
     * a:b, with no space after the colon, is skipped.
     */
    private Map<String, String> loadYamlFile(Path file) {
        Map<String, String> map = new HashMap<>();
        try {
            List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
            for (String line : lines) {
                line = line.trim();
                // Trimming first makes indentation irrelevant and lets indented comments be
                // skipped.
                if (line.isEmpty() || line.startsWith("#")) continue;

                int colonIdx = line.indexOf(": ");
                if (colonIdx == -1) {
                    if (line.endsWith(":") && !line.startsWith(":")) {
                        String key = line.substring(0, line.length() - 1).trim();
                        map.put(key, "");
                    }
                    continue;
                }

                String key = line.substring(0, colonIdx).trim();
                String value = line.substring(colonIdx + 2).trim();

                // Only one pair of matching outer quotes is stripped, and inner quotes are not
                // unescaped.
                if ((value.startsWith("\"") && value.endsWith("\"")) ||
                    (value.startsWith("'") && value.endsWith("'"))) {
                    value = value.substring(1, value.length() - 1);
                }

                // A backslash-n typed in the file becomes a real line break.
                value = value.replace("\\n", "\n");
                // If a key appears twice, the later line wins.
                map.put(key, value);
            }
        } catch (IOException e) {
            logger.error("无法读取语言文件 / Cannot read language file: {}", file, e);
        }
        return map;
    }

    public String getMessage(String key) {
        String msg = messages.get(key);
        if (msg == null) {
            logger.warn("缺少语言键 / Missing language key: {} (语言: {})", key, currentLanguage);
            // The placeholder keeps missing text visible in game instead of throwing.
            return "!" + key + "!";
        }
        return msg;
    }

    public String getMessage(String key, Object... args) {
        String pattern = getMessage(key);
        // A pattern starting with ! is returned unformatted, which covers the missing-key
        // placeholder and also any real message that starts with !.
        if (args.length > 0 && !pattern.startsWith("!")) {
            // MessageFormat fills {0}, {1} and so on; for example "Max {0}" with 3 gives "Max 3".
            // A single quote is an escape character there, so literal apostrophes must be doubled.
            return MessageFormat.format(pattern, args);
        }
        return pattern;
    }

    /**
     * Always the normalized zh_CN or en_US, which reload() compares against the raw config value.
     */
    public String getCurrentLanguage() {
        return currentLanguage;
    }
}

/*
 * Handles the /vmultireload command by calling the plugin's reload(), then telling the sender and
 * the log whether it worked. Players need the reload permission, while the console and any other
 * non-player source may always run it.
 */
package com.example.multilimit.command;

import com.example.multilimit.VelocityMultiLimit;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.Player;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class ReloadCommand implements SimpleCommand {

    private static final String PERMISSION = "velocitymultilimit.reload";
    private final VelocityMultiLimit plugin;
    /**
     * Parses the § colour codes in the feedback strings into coloured text components.
     */
    private final LegacyComponentSerializer serializer = LegacyComponentSerializer.legacySection();

    public ReloadCommand(VelocityMultiLimit plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean hasPermission(Invocation invocation) {
        CommandSource source = invocation.source();
        // Any source that is not a player skips the permission check.
        if (!(source instanceof Player)) {
            return true;
        }
        return source.hasPermission(PERMISSION);
    }

    @Override
    public void execute(Invocation invocation) {
        CommandSource source = invocation.source();

        try {
            plugin.reload();
            source.sendMessage(serializer.deserialize("§a[VelocityMultiLimit] §e配置已重载！ / Config reloaded!"));
            // Players are logged by username, and every other source is logged as CONSOLE.
            String name = source instanceof Player p ? p.getUsername() : "CONSOLE";
            plugin.getLogger().info("配置已由 {} 热重载 / Config hot-reloaded by {}", name, name);
        } catch (Exception e) {
            source.sendMessage(serializer.deserialize("§c[VelocityMultiLimit] §c重载失败！请查看控制台日志 / Reload failed! Check console log."));
            plugin.getLogger().error("重载配置时出错 / Error reloading config", e);
        }
    }
}

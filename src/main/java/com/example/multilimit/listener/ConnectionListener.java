package com.example.multilimit.listener;

import com.example.multilimit.VelocityMultiLimit;
import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.proxy.Player;

import java.net.InetSocketAddress;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * @功能概述: Velocity 连接事件监听器，处理玩家登录和断开事件
 * @核心功能:
 *   1. 监听 LoginEvent，在登录前检查 IP 连接数限制
 *   2. 监听 DisconnectEvent，更新 IP 计数
 *   3. 使用线程安全的数据结构管理 IP 连接计数
 * @注意事项: 使用 ConcurrentHashMap 确保多线程环境下的数据一致性
 */
public class ConnectionListener {

    private final VelocityMultiLimit plugin;

    /** IP -> 当前连接数的映射（线程安全） */
    private final ConcurrentHashMap<String, Integer> ipCounts = new ConcurrentHashMap<>();

    /** 玩家连接 -> IP 的映射（同名的两个连接各占一条） */
    private final ConcurrentHashMap<Player, String> playerIps = new ConcurrentHashMap<>();

    /** 用于同步操作的锁对象 */
    private final Object ipLock = new Object();

    /**
     * @param plugin VelocityMultiLimit 插件实例
     */
    public ConnectionListener(VelocityMultiLimit plugin) {
        this.plugin = plugin;
    }

    /**
     * @功能: 监听玩家登录事件，检查 IP 连接数限制
     * @参数: event - 登录事件对象，包含玩家和连接信息
     * @返回: void
     * @逻辑: 先检查是否开启限制，然后获取玩家 IP，检查当前连接数是否超出限制
     *
     * @param event 登录事件
     */
    @Subscribe
    public void onLogin(LoginEvent event) {
        // 检查是否开启了 IP 限制
        int maxConnections = plugin.getPluginConfig().getMaxConnectionsPerIP();
        // Any other value is a hard cap checked with ">=". With a cap of 3, a fourth login from an
        // IP already holding 3 is denied. A cap of 0 or below -1 denies every login.
        boolean isUnlimited = (maxConnections == -1);

        // 如果是完全无限制模式，直接返回（不记录 IP 计数）
        if (isUnlimited) {
            // A value of -1 means no limit. Such logins are never recorded in playerIps, so their
            // later disconnect finds no IP and decrements nothing.
            return;
        }

        // 获取玩家真实 IP
        String ip = getRealIp(event.getPlayer().getRemoteAddress());
        String playerName = event.getPlayer().getUsername();

        // 获取踢出消息（超出连接数限制时使用）
        String kickReason = plugin.getPluginConfig().getKickMessage();

        // 同步块，保证多线程下 IP 计数的原子性
        synchronized (ipLock) {
            // 获取当前 IP 的连接数
            int currentCount = ipCounts.getOrDefault(ip, 0);

            // 判断是否超出限制
            if (currentCount >= maxConnections) {
                // 达到上限，拒绝登录

                // 发送彩色错误提示到控制台（保留彩色格式）
                sendColoredMessage(msg("login.blocked") + ": ",
                        NamedTextColor.RED,
                        Component.text(playerName).color(NamedTextColor.YELLOW),
                        Component.text(" (IP: " + ip + ")").color(NamedTextColor.GRAY),
                        Component.newline(),
                        Component.text("  └─ " + msg("login.reason.limit", currentCount, maxConnections)).color(NamedTextColor.RED));

                // 使用配置的踢出消息拒绝登录
                // 第一个 %d 填当前连接数，第二个填上限
                kickReason = kickReason.replaceFirst("%d", String.valueOf(currentCount))
                        .replaceFirst("%d", String.valueOf(maxConnections));
                event.setResult(ResultedEvent.ComponentResult.denied(
                        LegacyComponentSerializer.legacySection().deserialize(kickReason)));
                return;
            }

            // 未达到上限，放行并增加计数
            ipCounts.put(ip, currentCount + 1);
            // The IP is stored only on an allowed login, so denied logins are never decremented
            // later. Disconnect then decrements exactly the key that was incremented here.
            playerIps.put(event.getPlayer(), ip);

            // 获取语言文件消息并格式化
            // 发送彩色放行提示到控制台
            sendColoredMessage(msg("login.allowed") + ": ",
                    NamedTextColor.GREEN,
                    Component.text(playerName).color(NamedTextColor.YELLOW),
                    Component.text(" (IP: " + ip + ")").color(NamedTextColor.GRAY),
                    Component.text(" - " + msg("login.current.online", currentCount + 1)).color(NamedTextColor.GREEN));
        }
    }

    /**
     * @功能: 监听玩家断开事件，更新 IP 计数
     * @参数: event - 断开事件对象
     * @返回: void
     * @逻辑: 减少已记录玩家的 IP 连接计数，并根据断开原因决定是否输出日志
     *
     * @param event 断开事件
     */
    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        String playerName = event.getPlayer().getUsername();

        // 从记录中移除玩家并获取其 IP
        String ip = playerIps.remove(event.getPlayer());

        // The remove above is atomic on ConcurrentHashMap. Only one disconnect per recorded login
        // gets a non-null IP, so each slot is released at most once.
        if (ip != null) {
            synchronized (ipLock) {
                // 减少 IP 计数
                decrementIpCount(ip);
            }

            // 获取断开原因类型
            DisconnectEvent.LoginStatus status = event.getLoginStatus();

            // 只对正常游戏过程中的主动下线输出日志
            if (status == DisconnectEvent.LoginStatus.SUCCESSFUL_LOGIN) {
                // Only players who completed login get a console line. Other disconnect statuses
                // still free their slot but stay silent.
                sendColoredMessage(msg("disconnect.voluntary") + ": ", NamedTextColor.RED,
                        Component.text(playerName).color(NamedTextColor.YELLOW),
                        Component.text(" (IP: " + ip + ")").color(NamedTextColor.GRAY));
            }

            // 其他情况：静默处理，不输出控制台日志
        }
    }

    /**
     * @功能: 发送带彩色的消息到控制台
     * @参数: prefix - 前缀文本
     * @参数: prefixColor - 前缀颜色
     * @参数: parts - 消息各部分（可以带不同颜色）
     * @返回: void
     */
    private void sendColoredMessage(String prefix, NamedTextColor prefixColor, Component... parts) {
        // The prefix takes prefixColor, while each part keeps its own color and is appended in the
        // given order.
        Component message = Component.text(prefix).color(prefixColor);

        for (Component part : parts) {
            message = message.append(part);
        }

        // 发送给控制台
        plugin.getServer().getConsoleCommandSource().sendMessage(
                Component.text("[VelocityMultiLimit] ").color(NamedTextColor.DARK_GRAY)
                        .append(message));
    }

    /**
     * @功能: 获取语言文件消息（便捷方法）
     * @参数: key - 消息键
     * @返回: String - 消息文本
     */
    private String msg(String key) {
        return plugin.getLanguageManager().getMessage(key);
    }

    /**
     * @功能: 获取带参数的语言文件消息（便捷方法）
     * @参数: key - 消息键
     * @参数: args - 格式化参数
     * @返回: String - 格式化后的消息文本
     */
    private String msg(String key, Object... args) {
        return plugin.getLanguageManager().getMessage(key, args);
    }

    /**
     * @功能: 安全地减少 IP 计数，确保不会出现负数
     * @参数: ip - 要减少计数的 IP 地址
     * @返回: void
     * @逻辑: 使用 computeIfPresent 保证原子性操作，防止并发问题导致的负数计数
     *
     * @param ip IP 地址
     */
    private void decrementIpCount(String ip) {
        // At zero the entry is dropped rather than kept. For example, a count of 1 disappears,
        // getIpCount then reports 0, and getTrackedIpCount counts only IPs with live connections.
        ipCounts.computeIfPresent(ip, (key, count) -> {
            int newCount = count - 1;
            // 如果计数归零或小于零（异常情况），移除该 IP 的记录
            if (newCount <= 0) {
                return null; // 返回 null 表示移除该条目
            }
            return newCount;
        });
    }

    /**
     * @功能: 从 InetSocketAddress 中提取纯 IP 地址字符串（不带端口号）
     * @参数: address - 玩家的远程地址对象
     * @返回: String - 纯 IP 地址（如 "127.0.0.1"）
     * @逻辑: InetSocketAddress.getAddress() 返回的是 InetAddress 对象，
     *        调用 getHostAddress() 可获取纯 IP 字符串，不含端口
     *
     * @param address 远程地址
     * @return IP 地址字符串
     */
    private String getRealIp(InetSocketAddress address) {
        // getAddress() 返回 InetAddress 对象
        // getHostAddress() 返回纯 IP 字符串，不含端口号
        String ip = address.getAddress().getHostAddress();

        // IPv6 地址处理：确保去除可能的 IPv6 前缀
        // 例如 "::ffff:127.0.0.1" -> "127.0.0.1"
        if (ip != null && ip.startsWith("::ffff:")) {
            ip = ip.substring(7);
        }

        return ip;
    }

    /**
     * @功能: 获取指定 IP 的当前连接数（用于调试或状态查询）
     * @参数: ip - 要查询的 IP 地址
     * @返回: int - 该 IP 当前的连接数
     *
     * @param ip IP 地址
     * @return 当前连接数
     */
    public int getIpCount(String ip) {
        // An IP with no entry, including one removed at zero, reports 0.
        return ipCounts.getOrDefault(ip, 0);
    }

    /**
     * @功能: 获取当前追踪的 IP 地址总数（用于调试或状态查询）
     * @返回: int - 当前有多少个独立的 IP 地址
     *
     * @return 追踪的 IP 地址数量
     */
    public int getTrackedIpCount() {
        return ipCounts.size();
    }

    /**
     * @功能: 获取当前追踪的玩家总数（用于调试或状态查询）
     * @返回: int - 当前有多少个玩家的 IP 记录
     *
     * @return 追踪的玩家数量
     */
    public int getTrackedPlayerCount() {
        return playerIps.size();
    }
}

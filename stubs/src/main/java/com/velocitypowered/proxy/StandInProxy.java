// Stand-in for the Velocity proxy, not Velocity itself: it loads one plug-in the way Velocity does
// (Guice, @Subscribe listeners, ProxyInitializeEvent), then plays the proxy's part for it: logins,
// disconnects and commands read as lines from standard input, and a console that prints as text.
package com.velocitypowered.proxy;

import com.google.inject.Guice;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandInProxy implements ProxyServer, EventManager, CommandManager {

    private final PrintStream out;
    private final List<Object> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, SimpleCommand> commands = new HashMap<>();
    private final Map<String, Player> online = new HashMap<>();
    private final CommandSource console = new CommandSource() {
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            out.println(plain(message));
        }
    };
    private int nextPort = 50000;

    /** Console and player messages are printed to out. */
    public StandInProxy(PrintStream out) {
        this.out = out;
    }

    /** Usage: StandInProxy <plug-in main class>; the data folder is plugins/<id>. */
    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        System.setOut(out);
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        System.setProperty("org.slf4j.simpleLogger.showThreadName", "false");
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "info");
        StandInProxy proxy = new StandInProxy(out);
        proxy.load(Class.forName(args[0]), Path.of("plugins"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            proxy.handle(line.trim());
        }
    }

    /** Builds the plug-in through Guice, registers it as a listener and fires ProxyInitializeEvent. */
    public Object load(Class<?> mainClass, Path pluginsDir) {
        Plugin info = mainClass.getAnnotation(Plugin.class);
        Path dataDirectory = pluginsDir.resolve(info.id());
        Logger logger = LoggerFactory.getLogger(info.name());
        // Only ProxyServer, the Logger and the @DataDirectory Path can be injected here; Velocity
        // also binds the plug-in's description, container and other managers.
        Object plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(Logger.class).toInstance(logger);
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(dataDirectory);
        }).getInstance(mainClass);
        register(plugin, plugin);
        fire(new ProxyInitializeEvent());
        return plugin;
    }

    /** Calls every @Subscribe method of every listener whose parameter takes this event. */
    public <E> E fire(E event) {
        // Subscribers run at once on the calling thread, in the order getMethods gives; Velocity
        // fires events asynchronously and orders handlers by their PostOrder.
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("监听器出错 / Listener failed: " + method, e);
                    }
                }
            }
        }
        return event;
    }

    /**
     * A player connects from ip with only these permissions; a denied login is turned away, and so
     * is an allowed one under a name that is still online, as Velocity does by default.
     */
    public LoginEvent login(String name, String ip, String... permissions) {
        Player player = new StandInPlayer(name, new InetSocketAddress(ip, nextPort++), Set.copyOf(Arrays.asList(permissions)));
        LoginEvent event = fire(new LoginEvent(player));
        event.getResult().getReasonComponent().ifPresentOrElse(
                reason -> out.println(name + " 已断开连接 / was disconnected: " + plain(reason)),
                () -> {
                    if (online.putIfAbsent(name, player) != null) {
                        out.println(name + " 已在线，新连接被断开 / is already connected, the new connection was closed");
                        fire(new DisconnectEvent(player, DisconnectEvent.LoginStatus.CONFLICTING_LOGIN));
                    }
                });
        return event;
    }

    /** An online player leaves. */
    public void disconnect(String name, DisconnectEvent.LoginStatus status) {
        fire(new DisconnectEvent(online(name), status));
        online.remove(name);
    }

    /** Runs a typed command line for the source; false when the command is unknown or refused. */
    public boolean execute(CommandSource source, String line) {
        String alias = line.split("\\s+")[0].toLowerCase(Locale.ROOT);
        SimpleCommand command = commands.get(alias);
        // The invocation carries only the source, so the words after the alias are dropped;
        // Velocity also passes the alias and the arguments.
        SimpleCommand.Invocation invocation = () -> source;
        if (command == null) {
            source.sendMessage(Component.text("未知命令 / Unknown command: " + alias));
            return false;
        }
        if (!command.hasPermission(invocation)) {
            source.sendMessage(Component.text("没有权限 / No permission: " + alias));
            return false;
        }
        command.execute(invocation);
        return true;
    }

    private void handle(String line) {
        String[] words = line.split("\\s+");
        try {
            switch (words[0]) {
                case "" -> { }
                case "login" -> login(words[1], words[2], Arrays.copyOfRange(words, 3, words.length));
                case "disconnect" -> disconnect(words[1], DisconnectEvent.LoginStatus.SUCCESSFUL_LOGIN);
                case "as" -> execute(online(words[1]), line.split("\\s+", 3)[2]);
                default -> execute(console, line);
            }
        } catch (RuntimeException e) {
            out.println("出错 / Error: " + e);
        }
    }

    private Player online(String name) {
        Player player = online.get(name);
        if (player == null) {
            throw new IllegalArgumentException("不在线 / Not online: " + name);
        }
        return player;
    }

    private static String plain(Component message) {
        return PlainTextComponentSerializer.plainText().serialize(message);
    }

    @Override
    public void register(Object plugin, Object listener) {
        // The plug-in argument is ignored, so any object is accepted; Velocity rejects an object
        // that is not a loaded plug-in.
        listeners.add(listener);
    }

    @Override
    public CommandMeta.Builder metaBuilder(String alias) {
        List<String> aliases = new ArrayList<>(List.of(alias));
        return new CommandMeta.Builder() {
            @Override
            public CommandMeta.Builder aliases(String... more) {
                aliases.addAll(List.of(more));
                return this;
            }

            @Override
            public CommandMeta.Builder plugin(Object plugin) {
                // The plug-in is dropped here, while Velocity keeps it in the built command meta.
                return this;
            }

            @Override
            public CommandMeta build() {
                return () -> List.copyOf(aliases);
            }
        };
    }

    @Override
    public void register(CommandMeta meta, SimpleCommand command) {
        meta.getAliases().forEach(alias -> commands.put(alias.toLowerCase(Locale.ROOT), command));
    }

    @Override
    public EventManager getEventManager() {
        return this;
    }

    @Override
    public CommandManager getCommandManager() {
        return this;
    }

    @Override
    public CommandSource getConsoleCommandSource() {
        return console;
    }

    /** A connected player with the permissions it was given and no others. */
    private final class StandInPlayer implements Player {
        private final String name;
        private final InetSocketAddress address;
        private final Set<String> permissions;

        StandInPlayer(String name, InetSocketAddress address, Set<String> permissions) {
            this.name = name;
            this.address = address;
            this.permissions = permissions;
        }

        @Override
        public String getUsername() {
            return name;
        }

        @Override
        public InetSocketAddress getRemoteAddress() {
            return address;
        }

        @Override
        public boolean hasPermission(String permission) {
            return permissions.contains(permission);
        }

        @Override
        public void sendMessage(Component message) {
            out.println(name + " <- " + plain(message));
        }
    }
}

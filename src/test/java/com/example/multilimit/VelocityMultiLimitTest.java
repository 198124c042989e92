/*
 * Drives the whole plug-in through StandInProxy: each test gets a fresh proxy, a console captured
 * in a byte buffer and an empty temporary plugins folder, then loads the plug-in with start() and
 * feeds it logins, disconnects and command lines. Results are read from the reason on each
 * LoginEvent, counters on the listener and text in the console. Files are written before start()
 * or before a reload command, since those are the points where the plug-in reads them.
 */
package com.example.multilimit;

import static com.velocitypowered.api.event.connection.DisconnectEvent.LoginStatus.CANCELLED_BY_PROXY;
import static com.velocitypowered.api.event.connection.DisconnectEvent.LoginStatus.SUCCESSFUL_LOGIN;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.multilimit.config.PluginConfig;
import com.example.multilimit.lang.LanguageManager;
import com.example.multilimit.listener.ConnectionListener;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.proxy.StandInProxy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plug-in as the stand-in proxy loads it: built by Guice, events fired, commands run.
 */
class VelocityMultiLimitTest {

    /**
     * The default language's denial text, expected when no config file exists before start(); the
     * newline is part of the reason and is compared too.
     */
    private static final String ZH_KICK = "你的IP在线账号数已达上限！\n请先退出其他账号再进入。";

    @TempDir
    Path plugins;

    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private final StandInProxy proxy = new StandInProxy(new PrintStream(console, true, UTF_8));

    private VelocityMultiLimit start() {
        return (VelocityMultiLimit) proxy.load(VelocityMultiLimit.class, plugins);
    }

    private Path data(String file) {
        // StandInProxy puts the data folder at plugins/<@Plugin id>, so this path holds only while
        // the plug-in's id is velocitymultilimit.
        return plugins.resolve("velocitymultilimit").resolve(file);
    }

    private void write(String file, String text) throws IOException {
        Files.createDirectories(data(file).getParent());
        Files.writeString(data(file), text);
    }

    private boolean consoleRuns(String command) {
        // True only when the command exists and passes its permission check; the console's
        // hasPermission is always true.
        return proxy.execute(proxy.getConsoleCommandSource(), command);
    }

    /** The plain text of a denied login's reason, or null when the login was allowed. */
    private static String reason(LoginEvent event) {
        // An allowed result has no reason component, so the Optional is empty and null comes back.
        return event.getResult().getReasonComponent().map(PlainTextComponentSerializer.plainText()::serialize).orElse(null);
    }

    // ---- one test a job ----

    @Test
    void startCreatesFilesAndRegistersListenerAndCommand() {
        VelocityMultiLimit plugin = start();
        assertTrue(Files.exists(data("config.properties")));
        assertTrue(Files.exists(data("lang/zh_cn.yml")));
        proxy.login("Alice", "10.0.0.1");
        assertEquals(1, plugin.getConnectionListener().getIpCount("10.0.0.1"));
        assertTrue(consoleRuns("vmultireload"));
        assertTrue(consoleRuns("vmlreload"));
    }

    @Test
    void fourthLoginFromOneIpIsDenied() {
        start();
        for (String name : new String[] {"A", "B", "C"}) {
            assertNull(reason(proxy.login(name, "10.0.0.1")));
        }
        // Three logins pass and the fourth from the same address is denied, so the limit in force
        // with no config file is 3.
        assertEquals(ZH_KICK, reason(proxy.login("D", "10.0.0.1")));
        assertNull(reason(proxy.login("E", "10.0.0.2")));
    }

    @Test
    void disconnectFreesItsSlot() {
        ConnectionListener listener = start().getConnectionListener();
        for (String name : new String[] {"A", "B", "C"}) {
            proxy.login(name, "10.0.0.1");
        }
        proxy.disconnect("B", SUCCESSFUL_LOGIN);
        assertEquals(2, listener.getIpCount("10.0.0.1"));
        assertEquals(2, listener.getTrackedPlayerCount());
        // A SUCCESSFUL_LOGIN disconnect is logged in the default language with the name and
        // address.
        assertTrue(console.toString(UTF_8).contains("玩家下线: B (IP: 10.0.0.1)"));
        assertNull(reason(proxy.login("D", "10.0.0.1")));
        assertEquals(3, listener.getIpCount("10.0.0.1"));
        assertEquals(1, listener.getTrackedIpCount());
    }

    @Test
    void reloadPutsNewLimitAndLanguageInForce() throws IOException {
        VelocityMultiLimit plugin = start();
        LoginEvent alice = proxy.login("Alice", "10.0.0.1");
        write("config.properties", "language=en_US\nmax-connections-per-ip=1\n");
        PluginConfig before = plugin.getPluginConfig();
        // Alice was logged in with no permissions, so the command is refused before it runs and
        // the config stays the same instance.
        assertFalse(proxy.execute(alice.getPlayer(), "vmultireload"));
        assertSame(before, plugin.getPluginConfig());

        assertTrue(consoleRuns("vmultireload"));
        assertEquals("Too many accounts are online from your IP!\nLog out of another account first.",
                reason(proxy.login("Bob", "10.0.0.1")));
        LoginEvent op = proxy.login("Op", "10.0.0.2", "velocitymultilimit.reload");
        assertTrue(proxy.execute(op.getPlayer(), "vmlreload"));
    }

    // ---- the rules the jobs rest on ----

    @Test
    void missingOrNonNumericLimitMeansUnlimitedAndUncounted() throws IOException {
        write("config.properties", "max-connections-per-ip=many\n");
        VelocityMultiLimit plugin = start();
        // An unparsable limit is read as -1, meaning no limit, and then nobody is tracked.
        assertEquals(-1, plugin.getPluginConfig().getMaxConnectionsPerIP());
        for (int i = 0; i < 5; i++) {
            assertNull(reason(proxy.login("P" + i, "10.0.0.1")));
        }
        assertEquals(0, plugin.getConnectionListener().getTrackedPlayerCount());

        write("config.properties", "language=zh_CN\n");
        consoleRuns("vmultireload");
        // A file with no limit key also gives -1 after a reload.
        assertEquals(-1, plugin.getPluginConfig().getMaxConnectionsPerIP());
    }

    @Test
    void customKickMessageTakesColourCodesAndNumbers() throws IOException {
        // The two %d are filled with the current count and the limit, both 1 once A is in; & codes
        // come out as section-sign colour codes.
        write("config.properties", "max-connections-per-ip=1\nkick-message=&cYou have %d, limit &6%d\n");
        start();
        proxy.login("A", "10.0.0.1");
        LoginEvent denied = proxy.login("B", "10.0.0.1");
        assertEquals("§cYou have 1, limit §61",
                LegacyComponentSerializer.legacySection().serialize(denied.getResult().getReasonComponent().get()));
    }

    @Test
    void languageChoiceAndFileRules() throws IOException {
        // This file is read as written, not replaced: the # line is skipped, the double quotes are
        // stripped, and the backslash-n inside single quotes becomes a real newline.
        write("lang/en_us.yml", "# note: skipped\nquoted: \"a: b\"\nlines: 'one\\ntwo'\n");
        // A language with no file falls back to en_US.
        write("config.properties", "language=fr_FR\n");
        VelocityMultiLimit plugin = start();
        LanguageManager lang = plugin.getLanguageManager();
        assertEquals("en_US", lang.getCurrentLanguage());
        assertEquals("a: b", lang.getMessage("quoted"));
        assertEquals("one\ntwo", lang.getMessage("lines"));
        // A key that is absent, including the skipped comment line, comes back between exclamation
        // marks, with any arguments ignored.
        assertEquals("!# note!", lang.getMessage("# note"));
        assertEquals("!nope!", lang.getMessage("nope", 1));

        // The language code is matched without regard to case and stored in its canonical form.
        write("config.properties", "language=ZH_cn\n");
        consoleRuns("vmultireload");
        assertEquals("zh_CN", plugin.getLanguageManager().getCurrentLanguage());
        assertEquals("该IP当前在线 3 个账号，上限为 3", plugin.getLanguageManager().getMessage("login.reason.limit", 3, 3));
    }

    @Test
    void listenerCountsMappedAddressesRelogsAndSilentDisconnects() {
        ConnectionListener listener = start().getConnectionListener();
        // An IPv4-mapped IPv6 address is counted under its plain IPv4 form.
        proxy.login("A", "::ffff:10.0.0.1");
        assertEquals(1, listener.getIpCount("10.0.0.1"));

        // A is still online, so the proxy closes this second connection with a CONFLICTING_LOGIN
        // disconnect; that must neither count the new address nor free A's first slot.
        proxy.login("A", "10.0.0.2");
        assertEquals(1, listener.getIpCount("10.0.0.1"));
        assertEquals(0, listener.getIpCount("10.0.0.2"));
        assertEquals(1, listener.getTrackedPlayerCount());

        console.reset();
        // A disconnect cancelled by the proxy still frees the slot but logs nothing.
        proxy.disconnect("A", CANCELLED_BY_PROXY);
        assertEquals(0, listener.getIpCount("10.0.0.1"));
        assertEquals("", console.toString(UTF_8));
    }
}

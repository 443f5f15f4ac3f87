/*
 * Exercises the tray proxy switcher end to end by driving Main's static entry points and menu
 * listeners. Each test starts from a freshly written config and a deleted AutoConfigURL registry
 * value, then checks the registry through getCurrentProxy and the tray icon's menu, tooltip and
 * image. A picked proxy is reapplied every repeatTime milliseconds, so tests poll with waitUntil
 * instead of asserting at once. Teardown clears the tray so each systemTray call starts with no
 * icon.
 */
package org.rallaro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Image;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs in target/test-work with the reg stand-in on PATH (see the pom), under a display with a tray.
 */
class MainTest {
    /**
     * Quoted because the key path contains spaces, since it is spliced straight into reg command
     * lines.
     */
    static final String KEY = "\"HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings\"";
    static final String A = "http://localhost/a.pac";
    static final String B = "http://localhost/b.pac";
    static final Path CONFIG = Path.of("config", "config.json");

    @BeforeEach
    void writeConfigAndClearProxy() throws Exception {
        Files.createDirectories(CONFIG.getParent());
        // Port 7459 and a 100 ms repeat differ from the defaults 7458 and 5000, so a read config
        // can be told from a default one.
        Files.writeString(CONFIG, "{\n\t\"port\" : \"7459\",\n\t\"setRepeatTimeMs\" : \"100\",\n\t\"deleteBySevenDays\" : \"false\",\n"
                + "\t\"proxyList\" : [\n\t\t\"" + A + "\",\n\t\t\"" + B + "\"\n\t]\n}\n");
        // Copies the 100 ms repeat into Main's static so the reapply loop and the sleeps below run
        // at test pace.
        Main.repeatTime = loadConfig.getRepeatTime();
        // Every test thus starts with proxy off, which getCurrentProxy reports as " proxy is off".
        Main.execute("reg delete " + KEY + " /v AutoConfigURL /f");
        Main.currentProxyPub = Main.getCurrentProxy();
    }

    @AfterEach
    void removeTrayIcon() {
        // closeThread runs before the icon is removed, and the field is nulled so the next
        // systemTray builds a fresh icon.
        Main.closeThread();
        if (Main.trayIcon != null) SystemTray.getSystemTray().remove(Main.trayIcon);
        Main.trayIcon = null;
    }

    @Test
    void startShowsTrayIconWithMenuAndTooltip() throws Exception {
        Main.systemTray();
        // The order is the add item, then the proxies in config order, then Stop and Exit.
        assertEquals(List.of("Add proxy...", A, B, "Stop", "Exit"), menuLabels());
        // The tooltip is a prefix plus getCurrentProxy's text, hence two spaces when the proxy is
        // off.
        assertEquals("Current proxy:  proxy is off", Main.trayIcon.getToolTip());
        assertSame(Main.trayIcon, SystemTray.getSystemTray().getTrayIcons()[0]);
    }

    @Test
    void currentProxyIsWhatSetProxyWrote() throws Exception {
        assertEquals(" proxy is off", Main.getCurrentProxy());
        Main.setProxy(A);
        assertEquals(A, Main.getCurrentProxy());
        Main.setProxy(B);
        assertEquals(B, Main.getCurrentProxy());
    }

    @Test
    void pickedProxyIsSetAndReappliedAfterAnotherChange() throws Exception {
        Main.systemTray();
        // The listener is invoked directly with a null event, so it must not read its event.
        Main.proxyListener(B).actionPerformed(null);
        waitUntil(() -> B.equals(Main.getCurrentProxy()) && Main.trayIcon.getToolTip().equals("Current proxy: " + B));
        assertSame(image("icon on blue.png"), Main.trayIcon.getImage());
        // Overwrites the value from outside, so the next wait passes only once the repeat loop has
        // written B back.
        Main.execute("reg add " + KEY + " /v AutoConfigURL /t REG_SZ /d \"" + A + "\" /f");
        waitUntil(() -> B.equals(Main.getCurrentProxy()));
    }

    @Test
    void stopLeavesTheValueAndTooltipFollowsRegistry() throws Exception {
        Main.systemTray();
        Main.proxyListener(A).actionPerformed(null);
        waitUntil(() -> A.equals(Main.getCurrentProxy()));
        Main.stopListener().actionPerformed(null);
        assertSame(image("icon off.png"), Main.trayIcon.getImage());
        Main.execute("reg add " + KEY + " /v AutoConfigURL /t REG_SZ /d \"" + B + "\" /f");
        waitUntil(() -> Main.trayIcon.getToolTip().equals("Current proxy: " + B));
        // Five repeat periods, 500 ms, give a running loop time to rewrite A, so B still being
        // present shows that Stop ended the reapplying.
        Thread.sleep(5 * Main.repeatTime);
        assertEquals(B, Main.getCurrentProxy());
    }

    @Test
    void addedProxyReachesConfigAndRebuiltMenu() throws Exception {
        String added = "http://localhost/added.pac";
        Main.systemTray();
        Main.addNewProxy(added);
        Main.reloadMenu();
        // The added proxy goes first in the stored list.
        assertEquals(List.of(added, A, B), loadConfig.getProxyList());
        assertEquals(List.of("Add proxy...", added, A, B, "Stop", "Exit"), menuLabels());
        // reloadMenu must replace the menu on the existing icon, not add a second icon.
        assertEquals(1, SystemTray.getSystemTray().getTrayIcons().length);
    }

    @Test
    void configIsReadAndDefaultWrittenWhenMissing() throws Exception {
        assertEquals(7459, loadConfig.getSocketPort());
        assertEquals(100, loadConfig.getRepeatTime());
        assertFalse(loadConfig.getDeleteTime());
        assertEquals(List.of(A, B), loadConfig.getProxyList());
        // With the file gone, the getters return the defaults.
        Files.delete(CONFIG);
        assertEquals(7458, loadConfig.getSocketPort());
        assertEquals(5000, loadConfig.getRepeatTime());
        assertTrue(loadConfig.getDeleteTime());
        assertEquals(List.of(), loadConfig.getProxyList());
    }

    @Test
    void boundPortRefusesASecondCopy() throws Exception {
        Main.bindSocket();
        assertEquals(7459, Main.serverSocket.getLocalPort());
        try (ServerSocket second = new ServerSocket()) {
            // The bound socket is the single-instance guard, so a second bind on localhost:7459
            // fails.
            assertThrows(BindException.class, () -> second.bind(new InetSocketAddress(InetAddress.getByName("localhost"), 7459)));
        }
    }

    static List<String> menuLabels() {
        PopupMenu menu = Main.trayIcon.getPopupMenu();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < menu.getItemCount(); i++) labels.add(menu.getItem(i).getLabel());
        return labels;
    }

    static Image image(String name) {
        // Toolkit shares images loaded by file name, which lets assertSame compare icons by
        // identity.
        return Toolkit.getDefaultToolkit().getImage("res/" + name);
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Polls up to 50 times at 100 ms, about five seconds, then asserts once more so a timeout
        // fails the test.
        for (int round = 0; round < 50 && !condition.call(); round++) Thread.sleep(100);
        assertTrue(condition.call());
    }
}

/*
 * Runs a single-instance tray application that switches the per-user automatic proxy configuration
 * URL (AutoConfigURL) in the Windows registry. main reads its settings through loadConfig, binds a
 * localhost server socket that makes a second launch fail, reads the current proxy and then builds
 * the tray menu. A proxy menu item starts a background thread that rewrites the registry value
 * whenever it differs and refreshes the icon and tooltip; Stop replaces it with a thread that only
 * reports the value. The static fields are shared between menu listeners and these threads, and
 * each listener calls closeThread before starting a worker, so one worker is tracked in
 * currentThread.
 */
package org.rallaro;

import java.awt.AWTException;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.dhaverdLogs.DhaverdLogs;
import org.json.simple.parser.ParseException;

public class Main {
    /**
     * True when os.name contains "linux" in any letter case; it selects the tray font and turns
     * off icon auto-sizing.
     */
    public static boolean isLinux = System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("linux");
    /**
     * Created unbound in the static block, bound in bindSocket and closed by the Exit item;
     * holding the port is what marks an instance as running.
     */
    public static ServerSocket serverSocket;
    /**
     * Milliseconds each worker sleeps between passes, taken from setRepeatTimeMs; main sets it
     * before the menu exists, so workers never see the default 0.
     */
    public static int repeatTime;
    public static TrayIcon trayIcon = null;
    /**
     * Replaced with the freshly loaded list each time the menu is built.
     */
    public static List<String> currentProxyList = null;
    public static SystemTray tray;
    public static Font trayFont;
    /**
     * The one worker thread, or null when none runs.
     */
    public static Thread currentThread;
    /**
     * Last text read from the registry, or the fallback " proxy is off"; written by workers and
     * read when a tray icon is built.
     */
    public static String currentProxyPub;

    static {
        if (isLinux) {
            trayFont = new Font("Tempora LGC Uni", Font.PLAIN, 16);
        } else {
            trayFont = new Font("Arial", Font.PLAIN, 12);
        }

        // The no-argument constructor leaves the socket unbound; an IOException here becomes a
        // RuntimeException, which fails initialisation of Main.
        try {
            serverSocket = new ServerSocket();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        currentThread = null;
        currentProxyPub = " proxy is off";
    }

    /**
     * Order matters: the log directory and name are set before any loadConfig getter writes a log
     * line, and bindSocket runs before the tray so a second instance exits without showing an
     * icon.
     */
    public static void main(String[] args) throws IOException, ParseException, InterruptedException {
        DhaverdLogs.setLogDir("logs");
        DhaverdLogs.setLogName("startup");
        DhaverdLogs.logCleaner(loadConfig.getDeleteTime());
        bindSocket();
        repeatTime = loadConfig.getRepeatTime();
        currentProxyPub = getCurrentProxy();
        DhaverdLogs.setLog("Proxy Checker", "Current proxy: " + currentProxyPub, true, false);
        systemTray();
    }

    public static String getCurrentProxy() throws InterruptedException, IOException {
        String currentProxy = " proxy is off";
        // Reads all of `reg`'s output before waiting for it to exit, so a long listing cannot fill
        // the pipe and block it. With no line holding AutoConfigURL, or a line that does not split
        // into exactly four fields, the fallback text is returned.
        Process proc = Runtime.getRuntime().exec("reg query \"HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings\"");
        BufferedReader stdInput = new BufferedReader(new InputStreamReader(proc.getInputStream()));
        String proxyLine = "";
        String s;
        while ((s = stdInput.readLine()) != null) {
            if (s.contains("AutoConfigURL")) {
                proxyLine = s.replace("    ", ";");
            }
        }
        stdInput.close();
        proc.waitFor();
        // Example: a line "    AutoConfigURL    REG_SZ    value" becomes
        // ";AutoConfigURL;REG_SZ;value", which splits into four fields with an empty first one, so
        // fields[3] is "value". If several lines match, the last one read is used.
        String[] fields = proxyLine.split(";");
        if (fields.length == 4) {
            if (fields[3] != null) currentProxy = fields[3];
        }
        proc.destroy();
        return currentProxy;
    }

    /**
     * The port comes from the config file. A BindException is taken to mean another instance holds
     * the port: the user sees "Application is already running" and the process exits with status
     * 0. Other IOExceptions propagate out of main.
     */
    public static void bindSocket() throws IOException, ParseException {
        String context = "BindSocket";
        InetAddress inetAddress = InetAddress.getByName("localhost");
        int port = loadConfig.getSocketPort();
        SocketAddress endPoint = new InetSocketAddress(inetAddress, port);
        try {
            serverSocket.bind(endPoint);
        } catch (BindException e) {
            JOptionPane.showMessageDialog(null, "Приложение уже запущено");
            DhaverdLogs.exeptionActions(context, e);
            System.exit(0);
        }
        DhaverdLogs.setLog(context, "Socket binded", true, false);
        DhaverdLogs.setLog(context, "Local Socket Address: " + serverSocket.getLocalSocketAddress(), true, false);
    }

    /**
     * Returns without building anything when the platform has no tray. The menu order is Add, one
     * item per configured proxy, Stop, Exit. The icon starts with the "off" image whatever the
     * registry holds; if adding it fails, the error is logged and "launched" is still logged.
     */
    public static void systemTray() throws IOException, ParseException {
        String context = "SystemTray";
        if (!SystemTray.isSupported()) {
            DhaverdLogs.setLog(context, "System tray is unsupported!", true, false);
            return;
        }
        List<String> proxyList = loadConfig.getProxyList();
        currentProxyList = proxyList;
        PopupMenu trayMenu = new PopupMenu();
        MenuItem addButton = new MenuItem("Add proxy...");
        addButton.setFont(trayFont);
        addButton.addActionListener(addListener());
        trayMenu.add(addButton);
        for (String prox : proxyList) {
            MenuItem proxy = new MenuItem(prox);
            proxy.setFont(trayFont);
            proxy.addActionListener(proxyListener(prox));
            trayMenu.add(proxy);
        }
        MenuItem stopButton = new MenuItem("Stop");
        stopButton.setFont(trayFont);
        stopButton.addActionListener(stopListener());
        trayMenu.add(stopButton);
        MenuItem trayExit = new MenuItem("Exit");
        trayExit.setFont(trayFont);
        trayExit.addActionListener(trayExitListener());
        trayMenu.add(trayExit);
        Image icon = Toolkit.getDefaultToolkit().getImage("res" + DhaverdLogs.osSeparator + "icon off.png");
        trayIcon = new TrayIcon(icon, "Current proxy: " + currentProxyPub, trayMenu);
        trayIcon.setImageAutoSize(!isLinux);
        tray = SystemTray.getSystemTray();
        try {
            tray.add(trayIcon);
        } catch (AWTException e) {
            DhaverdLogs.exeptionActions(context, e);
        }
        DhaverdLogs.setLog(context, "System tray launched", true, false);
    }

    /**
     * Closing the socket releases the port so a new instance can bind it; a close failure is
     * logged and the worker is still stopped and the process still exits.
     */
    public static ActionListener trayExitListener() {
        return e -> {
            try {
                DhaverdLogs.setLog("Program", "Closing server socket...", true, false);
                DhaverdLogs.setLog("Program", "Exiting program", true, false);
                serverSocket.close();
            } catch (IOException ex) {
                DhaverdLogs.exeptionActions("TrayExitListener", ex);
            }
            closeThread();
            System.exit(0);
        };
    }

    /**
     * Edits the config as text rather than JSON: the whole file is read first, because opening the
     * writer with append false truncates it. The new entry is inserted as the first array element
     * directly after any line containing the exact text "proxyList" : [, so it depends on the
     * layout createConfig writes; with no matching line the file is rewritten unchanged.
     * Scanner.hasNext stops after the last line holding a non-blank token, so trailing blank lines
     * are dropped.
     */
    public static void addNewProxy(String proxy) throws IOException {
        File config = loadConfig.getConfigFile();
        FileReader reader = new FileReader(config);
        Scanner sc = new Scanner(reader);
        List<String> propsList = new ArrayList<String>();
        while (sc.hasNext()) {
            String line = sc.nextLine();
            propsList.add(line);
        }
        sc.close();
        reader.close();
        List<String> newProps = new ArrayList<String>();
        for (String prop : propsList) {
            newProps.add(prop);
            if (prop.contains("\"proxyList\" : [")) {
                newProps.add("\t\t\"" + proxy + "\",");
            }
        }
        FileWriter writer = new FileWriter(config, false);
        for (String prop : newProps) {
            writer.write(prop + "\n");
        }
        writer.close();
    }

    /**
     * Rebuilds the same menu as systemTray, so systemTray must have run first to set tray. The old
     * icon is removed and a new one is added with the "off" image. Workers read the static
     * trayIcon on each pass, so a running proxy worker switches the new icon back to its "on"
     * image on its next pass.
     */
    public static void reloadMenu() throws IOException, ParseException {
        String context = "Reload tray menu";
        tray.remove(trayIcon);
        List<String> proxyList = loadConfig.getProxyList();
        currentProxyList = proxyList;
        PopupMenu trayMenu = new PopupMenu();
        MenuItem addButton = new MenuItem("Add proxy...");
        addButton.setFont(trayFont);
        addButton.addActionListener(addListener());
        trayMenu.add(addButton);
        for (String prox : proxyList) {
            MenuItem proxy = new MenuItem(prox);
            proxy.setFont(trayFont);
            proxy.addActionListener(proxyListener(prox));
            trayMenu.add(proxy);
        }
        MenuItem stopButton = new MenuItem("Stop");
        stopButton.setFont(trayFont);
        stopButton.addActionListener(stopListener());
        trayMenu.add(stopButton);
        MenuItem trayExit = new MenuItem("Exit");
        trayExit.setFont(trayFont);
        trayExit.addActionListener(trayExitListener());
        trayMenu.add(trayExit);
        Image icon = Toolkit.getDefaultToolkit().getImage("res" + DhaverdLogs.osSeparator + "icon off.png");
        trayIcon = new TrayIcon(icon, "Current proxy: " + currentProxyPub, trayMenu);
        trayIcon.setImageAutoSize(!isLinux);
        try {
            tray.add(trayIcon);
        } catch (AWTException e) {
            DhaverdLogs.exeptionActions(context, e);
        }
    }

    /**
     * Each click opens a new frame. Its grid has a label in column 0 and the text field spanning
     * columns 1 and 2 on row 0, then Add in column 1 and Close in column 2 on row 1.
     */
    public static ActionListener addListener() {
        return e -> {
            JFrame frame = new JFrame("Add proxy");
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.setSize(400, 200);
            frame.setLocationRelativeTo(null);
            JPanel mainPanel = new JPanel();
            GridBagLayout layout = new GridBagLayout();
            mainPanel.setLayout(layout);
            GridBagConstraints gbc = new GridBagConstraints();

            JLabel label = new JLabel("Proxy address:");
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weightx = 0.3;
            gbc.gridx  = 0;
            gbc.gridy  = 0;
            gbc.insets = new Insets(10, 10, 10, 2);
            mainPanel.add(label, gbc);

            JTextField proxyField = new JTextField();
            proxyField.setSize(300, 50);
            gbc.fill      = GridBagConstraints.HORIZONTAL;
            gbc.weightx   = 0.7;
            gbc.gridx     = 1;
            gbc.gridy     = 0;
            gbc.gridwidth = 2;
            gbc.insets    = new Insets(10, 2, 10, 10);
            mainPanel.add(proxyField, gbc);

            JButton addButton = new JButton("Add");
            gbc.fill      = GridBagConstraints.HORIZONTAL;
            gbc.gridx     = 1;
            gbc.gridy     = 1;
            gbc.gridwidth = 1;
            gbc.insets = new Insets(0, 10, 10, 10);
            // Writes the entry to the config, then rebuilds the menu from the file; the frame
            // closes only if both succeed, so after an error it stays open.
            addButton.addActionListener((ActionEvent al) -> {
                String newProxy = proxyField.getText();
                try {
                    DhaverdLogs.setLog("Add proxy", "New proxy: " + newProxy, true, false);
                    Main.addNewProxy(newProxy);
                    Main.reloadMenu();
                    frame.dispose();
                } catch (IOException | ParseException ex) {
                    DhaverdLogs.exeptionActions("Add proxy", ex);
                }
            });
            mainPanel.add(addButton, gbc);

            JButton closeButton = new JButton("Close");
            closeButton.addActionListener((ActionEvent al) -> {
                frame.dispose();
            });
            gbc.fill      = GridBagConstraints.HORIZONTAL;
            gbc.gridx     = 2;
            gbc.gridy     = 1;
            gbc.gridwidth = 1;
            gbc.insets = new Insets(0, 10, 10, 10);
            mainPanel.add(closeButton, gbc);
            
            frame.getContentPane().add(mainPanel);
            frame.setResizable(false);
            frame.setVisible(true);
        };
    }

    /**
     * Stops enforcing a proxy but leaves the registry value as it is. The new thread rereads it
     * every repeatTime milliseconds and only updates the tooltip; errors are logged and the loop
     * continues.
     */
    public static ActionListener stopListener() {
        return (ActionEvent e) -> {
            closeThread();
            try {
                DhaverdLogs.setLog("Stop Listener", "Proxy setter now is off", true, false);
            } catch (IOException ex) {
                DhaverdLogs.exeptionActions("Stop Listener", ex);
            }
            Image icon = Toolkit.getDefaultToolkit().getImage("res" + DhaverdLogs.osSeparator + "icon off.png");
            trayIcon.setImage(icon);
            currentThread = new Thread(() -> {
                while (true) {
                    try {                        
                        currentProxyPub = Main.getCurrentProxy();
                        trayIcon.setToolTip("Current proxy: "+currentProxyPub);
                        Thread.sleep(repeatTime);
                    } catch (InterruptedException | IOException ex) {
                        DhaverdLogs.exeptionActions("Stop Listener", ex);
                    }
                }
            });
            currentThread.start();
        };
    }

    /**
     * Halts the running worker, if any, and clears the reference, so a second call does nothing.
     */
    public static void closeThread() {
        if (currentThread != null) currentThread.stop();
        currentThread = null;
    }

    /**
     * Each pass reads the registry and calls setProxy only when the value differs exactly from
     * proxyStr, so a change made elsewhere is reverted within about repeatTime milliseconds. The
     * value is read again after setting so the tooltip shows what the registry now holds.
     */
    public static ActionListener proxyListener(String proxyStr) {
        return (ActionEvent e) -> {
            closeThread();
            currentThread = new Thread(() -> {
                while (true) {
                    try {
                        currentProxyPub = Main.getCurrentProxy();
                        if (!currentProxyPub.equals(proxyStr))  Main.setProxy(proxyStr);                                                
                        Image icon = Toolkit.getDefaultToolkit().getImage("res" + DhaverdLogs.osSeparator + "icon on blue.png");
                        trayIcon.setImage(icon);
                        currentProxyPub = Main.getCurrentProxy();
                        trayIcon.setToolTip("Current proxy: "+currentProxyPub);
                        Thread.sleep(repeatTime);
                    } catch (InterruptedException | IOException ex) {
                        DhaverdLogs.exeptionActions("Set proxy: " + proxyStr, ex);
                    }
                }
            });
            currentThread.start();
        };
    }

    /**
     * Deletes the value and then adds it; /f skips reg's confirmation prompt. execute ignores exit
     * codes, so the delete not finding the value does not stop the add.
     */
    public static void setProxy(String proxyStr) throws IOException, InterruptedException {
        execute("reg delete \"HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings\" /v AutoConfigURL /f");
        execute("reg add \"HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings\" /v AutoConfigURL /t REG_SZ /d \"" + proxyStr + "\"");
        DhaverdLogs.setLog("Set Proxy", "Proxy is set on: " + proxyStr, true, false);
    }

    /**
     * Blocks until the command exits and does not read its output streams.
     */
    public static void execute(String command) throws IOException, InterruptedException {
        Process proc = Runtime.getRuntime().exec(command);
        proc.waitFor();
        proc.destroy();
    }
}

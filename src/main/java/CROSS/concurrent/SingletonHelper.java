/*
 * Holds the program's shared tray UI, tray icon, helper and random generator. Each object except
 * the Random is created on first request. The getters synchronize on the class, so every caller
 * gets the same instance. The tray icon getter builds the tray UI first, because the popup menu
 * comes from that UI.
 */
package CROSS.concurrent;

import CROSS.L17.utilities2.L17HelperTrayIcon;
import CROSS.log.LogInit;

import client.L17Helper;
import client.interf.IL17Helper;

import java.awt.SystemTray;
import java.awt.Toolkit;
import java.util.Random;

import java2.awt2.TrayIcon2;

import org.apache.logging.log4j.Logger;

/** The program's single instances. */
public final class SingletonHelper {

    static final Logger LOGGER = LogInit.getLogger();
    private static L17HelperTrayIcon uiInstance;
    private static TrayIcon2 trayIcon;
    private static IL17Helper l17Helper;
    /**
     * One Random created with the class and shared by all callers.
     */
    private static final Random random = new Random();

    private SingletonHelper() {
    }

    public static synchronized L17HelperTrayIcon getUIInstance() {
        if (uiInstance == null) {
            uiInstance = new L17HelperTrayIcon();
        }
        return uiInstance;
    }

    /** The tray icon, with its menu, in the system tray. */
    public static synchronized TrayIcon2 getTrayIcon() {
        if (trayIcon == null) {
            // The image comes from books.png on the classpath.
            trayIcon = new TrayIcon2(Toolkit.getDefaultToolkit().getImage(SingletonHelper.class.getResource("/CROSS/L17/books.png")));
            // The menu is attached before the icon is added to the tray.
            getUIInstance().setupPopupMenu(trayIcon, true);
            try {
                SystemTray.getSystemTray().add(trayIcon);
            } catch (Exception e) {
                LOGGER.error("The icon cannot be put in the system tray!", e);
            }
        }
        return trayIcon;
    }

    public static synchronized IL17Helper getL17Helper() {
        if (l17Helper == null) {
            l17Helper = new L17Helper();
        }
        return l17Helper;
    }

    public static Random getRandom() {
        return random;
    }
}

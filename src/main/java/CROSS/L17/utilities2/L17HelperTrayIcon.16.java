package CROSS.L17.utilities2;
import CROSS.client.Os;
import CROSS.local.interf.IL17TrayIcon;
import CROSS.local.interf.IShutdownProc;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import java2.awt2.TrayIcon2;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

/**
 * Tray icon helper that builds the popup menu, in both Swing and AWT form,
 * and wires its items to their listeners.
 */
public class L17HelperTrayIcon implements IShutdownProc, IL17TrayIcon {

    // Menu items kept as Object so they can hold either a Swing or an AWT item.
    static Object disableAutoLaunchItem;
    static Object disableAutoOpenDBItem;
    static Object disableLoggingItem;
    static Object enableDebugItem;
    static Object silenceItem;
    /**
     * The exit, OS-details and JDK items are shared static fields, reassigned by whichever setup
     * method runs. The exit title is read again each time the menu is refreshed.
     */
    private static volatile Object exitItem;
    private static volatile Object osDetailsItem;
    private static volatile Object jdkInfoItem;
    private static final ActionListener disableAutoLaunchListener;
    private static ActionListener webSearchPortalMenuItemListener;
    private static ActionListener webPortalMenuItemListener;
    private static final ActionListener disableLoggingListener;
    private static final ActionListener enableDebugItemListener;
    private static final ActionListener disableAutoOpenDBListener;
    private static ActionListener silenceListener;
    private static ActionListener hangingListener;
    private static ActionListener shutdownListener;
    private static ActionListener authorityListener;

    /**
     * Combines a Menu with an ActionListener so that one anonymous subclass can hold items and
     * react to events.
     */
    private abstract static class SubMenu extends Menu implements ActionListener {
        SubMenu() {}

        SubMenu(String caption) {
            super(caption);
        }
    }

    /**
     * This is an instance field, not static, because it calls launchL17WithNoDB on this helper.
     * That is why the setup methods must run on an instance.
     */
    private final ActionListener startL17MenuItemListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            L17HelperTrayIcon.this.launchL17WithNoDB();
        }
    };
    private static final ActionListener clearReenterCustIDListener;
    private static final ActionListener snapshotToLogListener;
    private static final ActionListener exitListener;
    private static final ActionListener osDetailsListener;
    private static final ActionListener jdkInfoListener;
    private static final ActionListener updateListener;
    private static final ActionListener reinstallListener;
    private static final ActionListener replrptsListener;
    private static final ActionListener combineListener;
    private static final ActionListener uaccnListener;

        /**
         * Builds the Swing popup and shows it through a mouse adapter. The toggle items and the
         * exit, JDK and OS items are stored in static fields so later refreshes can reach them.
         */
        private void setupPopupMenuSwing(TrayIcon t) {
            JPopupMenu popup = new JPopupMenu("CROSS Library Menu...");
            if (Os.isWine()) {
                popup.setFont(getDefaultFont());
            }

            String autoOpenDB = "Open CROSS Library...";
            JMenuItem startL17withDBMenuItem = new JMenuItem(autoOpenDB);
            if (Os.isWine()) {
                // Style 1 is Font.BOLD, so the first item is drawn in bold at 14 points. In Swing
                // this applies only under Wine.
                startL17withDBMenuItem.setFont(getDefaultFont().deriveFont(1, 14.0F));
            }

            setNameAndLabel(startL17withDBMenuItem, autoOpenDB);
            startL17withDBMenuItem.addActionListener(TrayIcon2.startL17withDBMenuItemListener);
            String s = "Open CROSS Library...(no default database)";
            JMenuItem startL17MenuItem = new JMenuItem(s);
            setNameAndLabel(startL17MenuItem, s);
            startL17MenuItem.addActionListener(startL17MenuItemListener);
            if (Os.isWine()) {
                startL17MenuItem.setFont(getDefaultFont());
            }

            s = "Check for Updates Now...";
            JMenuItem updateItem = new JMenuItem(s);
            setNameAndLabel(updateItem, s);
            updateItem.addActionListener(updateListener);
            s = "Coming soon: Web Cataloging Portal";
            JMenuItem webPortalMenuItem = new JMenuItem(s);
            setNameAndLabel(webPortalMenuItem, s);
            webPortalMenuItem.addActionListener(webPortalMenuItemListener);
            s = "Coming soon: Web Search Portal";
            JMenuItem webSearchPortalMenuItem = new JMenuItem(s);
            setNameAndLabel(webSearchPortalMenuItem, s);
            webSearchPortalMenuItem.addActionListener(webSearchPortalMenuItemListener);
            s = "Select Library 1.7 Replacement Reports...";
            JMenuItem replrptsItem = new JMenuItem(s);
            setNameAndLabel(replrptsItem, s);
            replrptsItem.addActionListener(replrptsListener);
            s = "Combine Subjects, Publishers, Media Types...";
            JMenuItem combineItem = new JMenuItem(s);
            setNameAndLabel(combineItem, s);
            combineItem.addActionListener(combineListener);
            s = "Unused Accession # Report... (current database)";
            JMenuItem uaccnItem = new JMenuItem(s);
            setNameAndLabel(uaccnItem, s);
            uaccnItem.addActionListener(uaccnListener);
            s = "Grant required access for Limited Windows Accounts to Library 1.7 files and folders";
            JMenuItem authorityItem = new JMenuItem(s);
            setNameAndLabel(authorityItem, s);
            authorityItem.addActionListener(authorityListener);
            s = "Capture snapshot of system...";
            JMenuItem snapshotToLog = new JMenuItem(s);
            setNameAndLabel(snapshotToLog, s);
            snapshotToLog.addActionListener(snapshotToLogListener);
            s = "Re-install Library 1.7";
            JMenuItem reinstallItem = new JMenuItem(s);
            setNameAndLabel(reinstallItem, s);
            reinstallItem.addActionListener(reinstallListener);
            s = "Clear customer information and prompt for re-entry...";
            JMenuItem clearReenterCustIDItem = new JMenuItem(s);
            setNameAndLabel(clearReenterCustIDItem, s);
            clearReenterCustIDItem.addActionListener(clearReenterCustIDListener);
            s = "Shutdown CROSS Library (including this icon)";
            JMenuItem shutdownItem = new JMenuItem(s);
            setNameAndLabel(shutdownItem, s);
            shutdownItem.addActionListener(shutdownListener);
            s = "Toggle auto-Launch at startup";
            disableAutoLaunchItem = new JMenuItem(s);
            setNameAndLabel((JMenuItem)disableAutoLaunchItem, s);
            ((JMenuItem)disableAutoLaunchItem).addActionListener(disableAutoLaunchListener);
            s = "Do not open default Library 1.7 database";
            disableAutoOpenDBItem = new JMenuItem(s);
            setNameAndLabel((JMenuItem)disableAutoOpenDBItem, s);
            ((JMenuItem)disableAutoOpenDBItem).addActionListener(disableAutoOpenDBListener);
            s = "Toggle Diagnostic Logging";
            disableLoggingItem = new JMenuItem(s);
            setNameAndLabel((JMenuItem)disableLoggingItem, s);
            ((JMenuItem)disableLoggingItem).addActionListener(disableLoggingListener);
            s = "Toggle Extended Debug Mode";
            enableDebugItem = new JMenuItem(s);
            setNameAndLabel((JMenuItem)enableDebugItem, s);
            ((JMenuItem)enableDebugItem).addActionListener(enableDebugItemListener);
            // These run after all four toggle items have been created and stored in their static
            // fields. Whichever setup method ran last decides which kind of item those fields
            // hold.
            setupEnableDisableAutoLaunchState();
            setupEnableDisableAutoOpenDBState();
            setupEnableDisableLoggingState();
            setupEnableDebugLoggingState();
            s = "Signal Library 1.7 (if Library 1.7 is \"hanging\")";
            JMenuItem hangingItem = new JMenuItem(s);
            setNameAndLabel(hangingItem, s);
            hangingItem.addActionListener(hangingListener);
            s = "Silence popups for this session";
            silenceItem = new JMenuItem(s);
            setNameAndLabel((JMenuItem)silenceItem, s);
            ((JMenuItem)silenceItem).addActionListener(silenceListener);
            s = getJDKInfo();
            jdkInfoItem = new JMenuItem(s);
            setNameAndLabel((JMenuItem)jdkInfoItem, s);
            ((JMenuItem)jdkInfoItem).addActionListener(jdkInfoListener);
            s = getExitItemTitle();
            exitItem = new JMenuItem(s);
            setNameAndLabel((JMenuItem)exitItem, s);
            ((JMenuItem)exitItem).addActionListener(exitListener);
            s = getOsDetailsTitle();
            osDetailsItem = new JMenuItem(s);
            setNameAndLabel((JMenuItem)osDetailsItem, s);
            ((JMenuItem)osDetailsItem).addActionListener(osDetailsListener);
            s = "Admin";
            JMenu adminMenu = new JMenu(s);
            setNameAndLabel(adminMenu, s);
            s = "Advanced";
            JMenu advancedMenu = new JMenu(s);
            setNameAndLabel(advancedMenu, s);
            advancedMenu.add(new JSeparator());
            advancedMenu.add(authorityItem);
            advancedMenu.add(new JSeparator());
            advancedMenu.add(reinstallItem);
            advancedMenu.add(new JSeparator());
            advancedMenu.add(snapshotToLog);
            advancedMenu.add(new JSeparator());
            advancedMenu.add((JMenuItem)disableLoggingItem);
            advancedMenu.add((JMenuItem)enableDebugItem);
            advancedMenu.add(new JSeparator());
            // Under Wine the Advanced submenu is still built with all its items, but it is never
            // attached to adminMenu. The customer-reset item is left out of it.
            if (!Os.isWine()) {
                advancedMenu.add(clearReenterCustIDItem);
            }

            // Each Wine check around a separator matches the item it precedes. Under Wine, neither
            // the separator nor the hidden item is added, so no separators end up side by side.
            if (!Os.isWine()) {
                adminMenu.add(new JSeparator());
            }

            if (!Os.isWine()) {
                adminMenu.add(advancedMenu);
            }

            adminMenu.add(new JSeparator());
            adminMenu.add(replrptsItem);
            adminMenu.add(new JSeparator());
            adminMenu.add(combineItem);
            adminMenu.add(new JSeparator());
            // Under Wine the auto-launch toggle is created and its state is set up, but it never
            // appears in any menu.
            if (!Os.isWine()) {
                adminMenu.add((JMenuItem)disableAutoLaunchItem);
            }

            adminMenu.add((JMenuItem)disableAutoOpenDBItem);
            adminMenu.add(new JSeparator());
            adminMenu.add(hangingItem);
            if (!Os.isWine()) {
                adminMenu.add(new JSeparator());
            }

            if (!Os.isWine()) {
                adminMenu.add(shutdownItem);
            }

            // The layout is the same as in the AWT version: the two open items first, then the
            // report, Admin, shutdown, silence, update and info groups.
            popup.add(startL17withDBMenuItem);
            popup.add(startL17MenuItem);
            popup.add(new JSeparator());
            popup.add(uaccnItem);
            popup.add(new JSeparator());
            popup.add(adminMenu);
            if (!Os.isWine()) {
                popup.add(new JSeparator());
            }

            // Adding shutdownItem here moves it out of adminMenu, because a Swing component has
            // only one parent. When not under Wine, it ends up only in the top-level popup.
            if (!Os.isWine()) {
                popup.add(shutdownItem);
            }

            popup.add(new JSeparator());
            popup.add((JMenuItem)silenceItem);
            popup.add(new JSeparator());
            popup.add(updateItem);
            popup.add(new JSeparator());
            popup.add((JMenuItem)osDetailsItem);
            popup.add((JMenuItem)jdkInfoItem);
            // exitItem is last in the popup even though it is created before osDetailsItem. Only
            // the order of the add calls decides the menu layout.
            popup.add((JMenuItem)exitItem);
            // TrayIcon.setPopupMenu accepts only an AWT PopupMenu. The Swing popup reaches the
            // icon solely through this mouse adapter, registered as a listener below.
            JPopupMenuMouseAdapter jPopupMenuMouseAdapter = new JPopupMenuMouseAdapter(popup);
            // Refresh the toggle states and exit title each time the menu is shown.
            jPopupMenuMouseAdapter.registerHandler(new Runnable() {
                @Override
                public void run() {
                    // Only three toggles are refreshed when the menu opens. The debug-mode state
                    // is set once, while the menu is built.
                    L17HelperTrayIcon.setupEnableDisableAutoLaunchState();
                    L17HelperTrayIcon.setupEnableDisableAutoOpenDBState();
                    L17HelperTrayIcon.setupEnableDisableLoggingState();
                    ((JMenuItem)L17HelperTrayIcon.exitItem).setText(L17HelperTrayIcon.getExitItemTitle());
                }
            });
            t.addMouseListener(jPopupMenuMouseAdapter);
            // The tooltip quotes autoOpenDB, so it always names the label of the first popup item.
            t.setToolTip("Ready to start?  Click here, then select the first item: '" + autoOpenDB + "'");
        }

        /**
         * Builds the AWT popup with the same layout as the Swing version. It overwrites the same
         * static item fields with AWT MenuItem objects.
         */
        private void setupPopupMenuAWT(TrayIcon t) {
            PopupMenu popup = new PopupMenu("CROSS Library Menu...");
            if (Os.isWine()) {
                popup.setFont(getDefaultFont());
            }

            String autoOpenDB = "Open CROSS Library...";
            MenuItem startL17withDBMenuItem = new MenuItem(autoOpenDB);
            // In the AWT menu the bold 14-point font and the default font on the second item are
            // always set, whether or not the program runs under Wine.
            startL17withDBMenuItem.setFont(getDefaultFont().deriveFont(1, 14.0F));
            setNameAndLabel(startL17withDBMenuItem, autoOpenDB);
            startL17withDBMenuItem.addActionListener(TrayIcon2.startL17withDBMenuItemListener);
            String s = "Open CROSS Library...(no default database)";
            MenuItem startL17MenuItem = new MenuItem(s);
            setNameAndLabel(startL17MenuItem, s);
            startL17MenuItem.addActionListener(startL17MenuItemListener);
            startL17MenuItem.setFont(getDefaultFont());
            s = "Check for Updates Now...";
            MenuItem updateItem = new MenuItem(s);
            setNameAndLabel(updateItem, s);
            updateItem.addActionListener(updateListener);
            s = "Coming soon: Web Cataloging Portal";
            MenuItem webPortalMenuItem = new MenuItem(s);
            setNameAndLabel(webPortalMenuItem, s);
            webPortalMenuItem.addActionListener(webPortalMenuItemListener);
            s = "Coming soon: Web Search Portal";
            MenuItem webSearchPortalMenuItem = new MenuItem(s);
            setNameAndLabel(webSearchPortalMenuItem, s);
            webSearchPortalMenuItem.addActionListener(webSearchPortalMenuItemListener);
            s = "Select Library 1.7 Replacement Reports...";
            MenuItem replrptsItem = new MenuItem(s);
            setNameAndLabel(replrptsItem, s);
            replrptsItem.addActionListener(replrptsListener);
            s = "Combine Subjects, Publishers, Media Types...";
            MenuItem combineItem = new MenuItem(s);
            setNameAndLabel(combineItem, s);
            combineItem.addActionListener(combineListener);
            s = "Unused Accession # Report... (current database)";
            MenuItem uaccnItem = new MenuItem(s);
            setNameAndLabel(uaccnItem, s);
            uaccnItem.addActionListener(uaccnListener);
            s = "Grant required access for Limited Windows Accounts to Library 1.7 files and folders";
            MenuItem authorityItem = new MenuItem(s);
            setNameAndLabel(authorityItem, s);
            authorityItem.addActionListener(authorityListener);
            s = "Capture snapshot of system...";
            MenuItem snapshotToLog = new MenuItem(s);
            setNameAndLabel(snapshotToLog, s);
            snapshotToLog.addActionListener(snapshotToLogListener);
            s = "Re-install Library 1.7";
            MenuItem reinstallItem = new MenuItem(s);
            setNameAndLabel(reinstallItem, s);
            reinstallItem.addActionListener(reinstallListener);
            s = "Clear customer information and prompt for re-entry...";
            MenuItem clearReenterCustIDItem = new MenuItem(s);
            setNameAndLabel(clearReenterCustIDItem, s);
            clearReenterCustIDItem.addActionListener(clearReenterCustIDListener);
            s = "Shutdown CROSS Library (including this icon)";
            MenuItem shutdownItem = new MenuItem(s);
            setNameAndLabel(shutdownItem, s);
            shutdownItem.addActionListener(shutdownListener);
            s = "Toggle auto-Launch at startup";
            disableAutoLaunchItem = new MenuItem(s);
            setNameAndLabel((MenuItem)disableAutoLaunchItem, s);
            ((MenuItem)disableAutoLaunchItem).addActionListener(disableAutoLaunchListener);
            s = "Do not open default Library 1.7 database";
            disableAutoOpenDBItem = new MenuItem(s);
            setNameAndLabel((MenuItem)disableAutoOpenDBItem, s);
            ((MenuItem)disableAutoOpenDBItem).addActionListener(disableAutoOpenDBListener);
            s = "Toggle Diagnostic Logging";
            disableLoggingItem = new MenuItem(s);
            setNameAndLabel((MenuItem)disableLoggingItem, s);
            ((MenuItem)disableLoggingItem).addActionListener(disableLoggingListener);
            s = "Toggle Extended Debug Mode";
            enableDebugItem = new MenuItem(s);
            setNameAndLabel((MenuItem)enableDebugItem, s);
            ((MenuItem)enableDebugItem).addActionListener(enableDebugItemListener);
            // These run after the four toggle items have been created and stored in their static
            // fields, just as in the Swing setup.
            setupEnableDisableAutoLaunchState();
            setupEnableDisableAutoOpenDBState();
            setupEnableDisableLoggingState();
            setupEnableDebugLoggingState();
            s = "Signal Library 1.7 (if Library 1.7 is \"hanging\")";
            MenuItem hangingItem = new MenuItem(s);
            setNameAndLabel(hangingItem, s);
            hangingItem.addActionListener(hangingListener);
            s = "Silence popups for this session";
            silenceItem = new MenuItem(s);
            setNameAndLabel((MenuItem)silenceItem, s);
            ((MenuItem)silenceItem).addActionListener(silenceListener);
            s = getExitItemTitle();
            exitItem = new MenuItem(s);
            setNameAndLabel((MenuItem)exitItem, s);
            ((MenuItem)exitItem).addActionListener(exitListener);
            s = getJDKInfo();
            jdkInfoItem = new MenuItem(s);
            setNameAndLabel((MenuItem)jdkInfoItem, s);
            ((MenuItem)jdkInfoItem).addActionListener(jdkInfoListener);
            s = getOsDetailsTitle();
            osDetailsItem = new MenuItem(s);
            setNameAndLabel((MenuItem)osDetailsItem, s);
            ((MenuItem)osDetailsItem).addActionListener(osDetailsListener);
            s = "Admin";
            // An anonymous SubMenu is both the Admin menu and an ActionListener, so the refresh
            // runs on the menu that holds the items.
            SubMenu adminMenu = new SubMenu(s) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // A null event does nothing. Otherwise the toggle states and the exit label
                    // are refreshed before the event is passed on through processActionEvent.
                    if (e != null) {
                        L17HelperTrayIcon.setupEnableDisableAutoLaunchState();
                        L17HelperTrayIcon.setupEnableDisableAutoOpenDBState();
                        L17HelperTrayIcon.setupEnableDisableLoggingState();
                        ((MenuItem)L17HelperTrayIcon.exitItem).setLabel(L17HelperTrayIcon.getExitItemTitle());
                        super.processActionEvent(e);
                    }
                }
            };
            setNameAndLabel(adminMenu, s);
            s = "Advanced";
            Menu advancedMenu = new Menu(s);
            setNameAndLabel(advancedMenu, s);
            // A "-" label makes AWT insert a separator. It plays the same role as the JSeparator
            // instances in the Swing menu.
            advancedMenu.add("-");
            advancedMenu.add(authorityItem);
            advancedMenu.add("-");
            advancedMenu.add(reinstallItem);
            advancedMenu.add("-");
            advancedMenu.add(snapshotToLog);
            advancedMenu.add("-");
            advancedMenu.add((MenuItem)disableLoggingItem);
            advancedMenu.add((MenuItem)enableDebugItem);
            advancedMenu.add("-");
            if (!Os.isWine()) {
                advancedMenu.add(clearReenterCustIDItem);
            }

            // The same Wine rules as in the Swing menu apply here. The separator and the Advanced
            // submenu are added together, so Wine users see neither.
            if (!Os.isWine()) {
                adminMenu.add("-");
            }

            if (!Os.isWine()) {
                adminMenu.add(advancedMenu);
            }

            adminMenu.add("-");
            adminMenu.add(replrptsItem);
            adminMenu.add("-");
            adminMenu.add(combineItem);
            adminMenu.add("-");
            if (!Os.isWine()) {
                adminMenu.add((MenuItem)disableAutoLaunchItem);
            }

            adminMenu.add((MenuItem)disableAutoOpenDBItem);
            adminMenu.add("-");
            adminMenu.add(hangingItem);
            if (!Os.isWine()) {
                adminMenu.add("-");
            }

            if (!Os.isWine()) {
                adminMenu.add(shutdownItem);
            }

            popup.add(startL17withDBMenuItem);
            popup.add(startL17MenuItem);
            popup.add("-");
            popup.add(uaccnItem);
            popup.add("-");
            popup.add(adminMenu);
            if (!Os.isWine()) {
                popup.add("-");
            }

            // Adding shutdownItem here moves it out of adminMenu, because an AWT MenuItem has only
            // one parent. When not under Wine, it ends up only in the top-level popup.
            if (!Os.isWine()) {
                popup.add(shutdownItem);
            }

            popup.add("-");
            popup.add((MenuItem)silenceItem);
            popup.add("-");
            popup.add(updateItem);
            popup.add("-");
            popup.add((MenuItem)osDetailsItem);
            popup.add((MenuItem)jdkInfoItem);
            popup.add((MenuItem)exitItem);
            // Unlike the Swing version, the menu is attached directly to the icon. The only
            // refresh hook is adminMenu's actionPerformed.
            t.setPopupMenu(popup);
            t.setToolTip("Ready to start?  Click here, then select the first item: '" + autoOpenDB + "'");
        }
    }

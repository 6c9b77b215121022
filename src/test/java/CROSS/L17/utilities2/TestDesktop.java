package CROSS.L17.utilities2;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.Label;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * The tests' machine: a fresh drive folder (the working directory, under target/) with the Windows
 * program stand-ins, and the user's hands on the desktop stand-in: the tray icon's menu and the
 * buttons of the windows that show.
 */
public final class TestDesktop {

    private TestDesktop() {
    }

    /** Lays out a fresh drive folder; settings lines (key=value) go into C:\cross_jv\L17Helper.properties. */
    public static void freshDrive(String... settings) throws IOException, InterruptedException {
        try (Stream<Path> s = Files.walk(Paths.get("."))) {
            s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        Process p = new ProcessBuilder("bash", Paths.get("../../stubs/drive.sh").toString(), ".").inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IOException("drive.sh failed");
        }
        Files.write(Paths.get("C:/cross_jv/L17Helper.properties"), String.join("\n", settings).getBytes());
    }

    /** Starts the CROSS server replacement on a free port with its data in dataDir; returns its settings line. */
    public static String startServer(Path dataDir, List<Process> started) throws Exception {
        int port;
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "crossserver.CROSSServer", String.valueOf(port), dataDir.toString()).redirectErrorStream(true)
                .redirectOutput(new java.io.File("server.log")).start();
        started.add(p);
        final int fp = port;
        waitFor("the CROSS server", () -> {
            try (java.net.Socket s = new java.net.Socket("localhost", fp)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        return "CROSSServer=http://localhost:" + port;
    }

    /** What the file holds, or "" while it is not there. */
    public static String read(String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)));
        } catch (IOException e) {
            return "";
        }
    }

    /** Waits for the file to hold this text. */
    public static void waitForFile(String path, String text) throws InterruptedException {
        waitFor(path + " to hold " + text, () -> read(path).contains(text));
    }

    /** Waits up to 20 s for a value that is not null (the program's shutdown may interrupt the wait). */
    public static <T> T waitFor(String what, Supplier<T> s) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            T t = s.get();
            if (t != null && !Boolean.FALSE.equals(t)) {
                return t;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // the program's shutdown interrupts its thread group; keep waiting
            }
        }
        assertNotNull(null, "Timed out waiting for " + what);
        return null;
    }

    public static TrayIcon trayIcon() {
        TrayIcon[] icons = SystemTray.getSystemTray().getTrayIcons();
        return icons.length == 0 ? null : icons[0];
    }

    /** Right-clicks the tray icon and returns the menu that shows. */
    public static JPopupMenu openMenu() throws Exception {
        TrayIcon icon = waitFor("the tray icon", TestDesktop::trayIcon);
        SwingUtilities.invokeAndWait(() -> {
            MouseEvent e = new MouseEvent(new JLabel(), MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 1200, 990, 1, true,
                    MouseEvent.BUTTON3);
            for (MouseListener l : icon.getMouseListeners()) {
                l.mouseReleased(e);
            }
        });
        return waitFor("the menu", () -> {
            for (Window w : Window.getWindows()) {
                for (Component c : all(w)) {
                    if (c instanceof JPopupMenu && c.isShowing()) {
                        return (JPopupMenu) c;
                    }
                }
            }
            return null;
        });
    }

    /** The menu item of that label, in the menu or its submenus. */
    public static JMenuItem menuItem(String label) throws Exception {
        JPopupMenu menu = openMenu();
        AtomicReference<JMenuItem> found = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> found.set(find(menu.getComponents(), label)));
        SwingUtilities.invokeAndWait(() -> menu.setVisible(false));
        return found.get();
    }

    static JMenuItem find(Component[] cs, String label) {
        for (Component c : cs) {
            if (c instanceof JMenuItem && label.equals(((JMenuItem) c).getText())) {
                return (JMenuItem) c;
            }
            if (c instanceof JMenu) {
                JMenuItem i = find(((JMenu) c).getMenuComponents(), label);
                if (i != null) {
                    return i;
                }
            }
        }
        return null;
    }

    /** Chooses the menu item, as a click on it does, without waiting for what it opens. */
    public static void choose(String label) throws Exception {
        JMenuItem i = waitFor("menu item " + label, () -> {
            try {
                return menuItem(label);
            } catch (Exception e) {
                return null;
            }
        });
        SwingUtilities.invokeLater(i::doClick);
    }

    public static List<Component> all(Container c) {
        List<Component> out = new ArrayList<>();
        for (Component k : c.getComponents()) {
            out.add(k);
            if (k instanceof Container) {
                out.addAll(all((Container) k));
            }
        }
        return out;
    }

    /** The texts a window shows, one per line. */
    public static String text(Window w) {
        StringBuilder sb = new StringBuilder();
        for (Component c : all(w)) {
            String t = c instanceof JLabel ? ((JLabel) c).getText() : c instanceof Label ? ((Label) c).getText()
                    : c instanceof JTextComponent ? ((JTextComponent) c).getText() : null;
            if (t != null) {
                sb.append(t).append('\n');
            }
        }
        return sb.toString();
    }

    /** The showing window with a button of that text. */
    public static Window windowWithButton(String button) throws InterruptedException {
        return waitFor("a window with the button " + button, () -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && button(w, button) != null) {
                    return w;
                }
            }
            return null;
        });
    }

    static AbstractButton button(Window w, String text) {
        for (Component c : all(w)) {
            if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()) && c.isShowing()) {
                return (AbstractButton) c;
            }
        }
        return null;
    }

    /** Presses the button of that text in the window that shows it; returns what the window said. */
    public static String press(String button) throws InterruptedException {
        Window w = windowWithButton(button);
        String said = text(w);
        AbstractButton b = button(w, button);
        SwingUtilities.invokeLater(b::doClick);
        return said;
    }

    /** Presses the button, then waits for its window to close. */
    public static String answer(String button) throws InterruptedException {
        Window w = windowWithButton(button);
        String said = press(button);
        waitFor("the window to close", () -> !w.isShowing());
        return said;
    }

    /** Types into the input dialog that shows, then presses OK. */
    public static void type(String text) throws Exception {
        Window w = windowWithButton("OK");
        SwingUtilities.invokeAndWait(() -> {
            for (Component c : all(w)) {
                if (c instanceof JTextComponent) {
                    ((JTextComponent) c).setText(text);
                }
            }
        });
        answer("OK");
    }

    private static int balloonsSeen;

    /**
     * Waits for the program to put up a tray balloon that says this, later than the ones seen
     * before (balloons queue on the tray, so the program's log of them is read); returns its line.
     */
    public static String balloonSaying(String words) throws InterruptedException {
        return waitFor("a balloon saying " + words, () -> {
            try {
                List<String> lines = Files.readAllLines(Paths.get("C:/cross_jv/L17Helper.log"));
                for (int i = balloonsSeen; i < lines.size(); i++) {
                    if (lines.get(i).contains("TrayIcon2 - Balloon") && lines.get(i).contains(words)) {
                        balloonsSeen = i + 1;
                        return lines.get(i);
                    }
                }
            } catch (IOException e) {
                // not written yet
            }
            return null;
        });
    }

    /** The texts of the tray balloon that shows, or null. */
    public static String balloon() {
        for (Window w : Window.getWindows()) {
            if (w.getClass().getName().contains("Balloon") && w.isShowing()) {
                return text(w).replaceAll("\\s+", " ");
            }
        }
        return null;
    }
}

/*
 * Shared helpers for the rest of the program. They run confirm and input dialogs through
 * SwingUtils.runNowIfDispatch and stamp dates for file names. They read multipart part bytes,
 * gunzipping them when needed, and parse numeric headers. They also find running processes by file
 * name, which isUpdating and the client-unloading code build on, and end those processes together
 * with their child processes.
 */
package CROSS.global;

import CROSS.global.swing.SwingUtils;
import CROSS.log.LogInit;

import java.awt.Component;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.logging.log4j.Logger;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;

public final class Globals {

    static final Logger LOGGER = LogInit.getLogger();

    private Globals() {
    }

    /** True when the user answers OK. */
    public static boolean promptUserOKCancel(JFrame parent, String msg, String title, int a, int b, int c) {
        // Starts as Cancel, so the result is false if the dialog never stores an answer.
        AtomicReference<Integer> answer = new AtomicReference<>(JOptionPane.CANCEL_OPTION);
        SwingUtils.runNowIfDispatch(() -> answer.set(JOptionPane.showConfirmDialog(parent, msg, title,
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)));
        return answer.get() == JOptionPane.OK_OPTION;
    }

    /** The text the user entered, or null on Cancel. */
    public static String showInputDialog(Component owner, Component parent, String msg, String title, int type, Icon icon,
            Object[] choices, Object initial) {
        AtomicReference<Object> answer = new AtomicReference<>();
        SwingUtils.runNowIfDispatch(() -> answer.set(JOptionPane.showInputDialog(parent, msg, title, type, icon, choices, initial)));
        // Cancel gives null; any other answer is returned as its string.
        return answer.get() == null ? null : answer.get().toString();
    }

    /** Today's date in a form usable in a file name. */
    public static String todaysDate(boolean withTime) {
        // These patterns contain only digits and a dash, so the result is safe to use inside a
        // file name.
        return new SimpleDateFormat(withTime ? "yyyyMMdd-HHmmss" : "yyyyMMdd").format(new Date());
    }

    public static String getUserName() {
        return System.getProperty("user.name");
    }

    /** The bytes of a multipart part (the MIME layer undoes a transfer encoding), unpacked when gzipped. */
    public static byte[] getContentAsBytes(FormDataBodyPart part) throws IOException {
        byte[] b = part.getValueAs(byte[].class);
        // Decompressed only when the part's Content-Encoding header says gzip.
        if ("gzip".equalsIgnoreCase(part.getHeaders().getFirst("Content-Encoding"))) {
            try (InputStream in = new GZIPInputStream(new java.io.ByteArrayInputStream(b))) {
                b = in.readAllBytes();
            }
        }
        return b;
    }

    public static long responseHeaderAsLong(MultivaluedMap<String, Object> headers, String name) {
        Object o = headers == null ? null : headers.getFirst(name);
        try {
            // A missing, blank or non-numeric header gives 0; " 42 " is trimmed and gives 42.
            return o == null ? 0L : Long.parseLong(o.toString().trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** The running processes whose program or script has one of these file names (any case). */
    public static Stream<ProcessHandle> processesNamed(String[] imageNames) {
        // Leaves out this JVM's own process, so the caller never matches itself.
        return ProcessHandle.allProcesses().filter(p -> p.pid() != ProcessHandle.current().pid()).filter(p -> {
            ProcessHandle.Info info = p.info();
            Optional<String[]> args = info.arguments();
            String prog = info.command().orElse("");
            // The first argument is compared too, so a script run by an interpreter is found by
            // the script's file name.
            String script = args.isPresent() && args.get().length > 0 ? args.get()[0] : "";
            for (String n : imageNames) {
                if (baseName(prog).equalsIgnoreCase(n) || baseName(script).equalsIgnoreCase(n)) {
                    return true;
                }
            }
            return false;
        });
    }

    static String baseName(String path) {
        // "C:\x/L17.EXE" gives "L17.EXE"; with no separator, lastIndexOf returns -1, so the whole
        // string is kept.
        return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
    }

    /** Ends the processes whose program or script has one of these file names. */
    public static void terminateThese(String[] imageNames) {
        processesNamed(imageNames).forEach(p -> {
            LOGGER.info("Terminating {} {}", p.pid(), p.info().commandLine().orElse(""));
            // Child processes are asked to end before their parent; neither destroy is waited on.
            p.descendants().forEach(ProcessHandle::destroy);
            p.destroy();
        });
    }
}

package CROSS.client;

import CROSS.L17.utilities.SystemCheck;
import CROSS.local.interf.IElevateCaller;
import CROSS.log.LogInit;
import CROSS.os.filesystem.File;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

/**
 * The operating system as the program sees it. Facts come from the JVM's properties and
 * environment; commands are given as a Windows command line would give them.
 */
public final class Os {

    static final Logger LOGGER = LogInit.getLogger();
    static final boolean WINDOWS = System.getProperty("os.name", "").startsWith("Windows");

    private Os() {
    }

    public static boolean isWine() {
        return WINDOWS && (System.getenv("WINEPREFIX") != null || System.getenv("WINELOADER") != null);
    }

    public static boolean is64BitWindows() {
        return WINDOWS && (System.getenv("PROCESSOR_ARCHITEW6432") != null || System.getenv("ProgramFiles(x86)") != null);
    }

    public static boolean isInvalidOS() {
        return System.getProperty("os.name", "").isEmpty();
    }

    public static String invalidOSreason() {
        return isInvalidOS() ? "unknown operating system" : "";
    }

    public static String osver() {
        return System.getProperty("os.name", "") + " " + System.getProperty("os.version", "");
    }

    public static Float osVersionNumber() {
        String v = System.getProperty("os.version", "0").replaceAll("^([0-9]+(\\.[0-9]+)?).*$", "$1");
        try {
            return Float.valueOf(v);
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    public static String getOSServicePackString() {
        return System.getProperty("sun.os.patch.level", "");
    }

    public static int getOSServicePackLevel(String sp) {
        String d = sp == null ? "" : sp.replaceAll("[^0-9]", "");
        return d.isEmpty() ? 0 : Integer.parseInt(d.substring(0, Math.min(d.length(), 4)));
    }

    public static String getOSEdition() throws IllegalAccessException {
        return getOSEdition2();
    }

    public static String getOSEdition2() {
        return System.getProperty("os.name", "");
    }

    public static String getComSpec() {
        String c = System.getenv("COMSPEC");
        return c == null ? "C:\\Windows\\System32\\cmd.exe" : c;
    }

    /** The command line that starts program as a task of its own. */
    public static String[] getStartTaskCLIfor(java.io.File program) {
        return new String[] { getComSpec(), "/C", "\"" + program.getPath() + "\"" };
    }

    public static Process runtimeExec0(String[] cmd, int timeout, boolean wait) {
        return runtimeExec0(cmd, timeout, (java.io.File) null);
    }

    /**
     * Starts what the Windows command line would: quotes around each element go, a leading command
     * shell with its switches goes, the program is found through File, and a document that is not a
     * program is opened by the desktop's opener. Null when nothing could be started.
     */
    public static Process runtimeExec0(String[] cmd, int timeout, java.io.File dir) {
        List<String> args = new ArrayList<>();
        for (String s : cmd) {
            args.add(s != null && s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s);
        }
        if (!args.isEmpty() && (args.get(0).equalsIgnoreCase(getComSpec()) || args.get(0).toLowerCase().matches("(.*[\\\\/])?cmd(\\.exe)?"))) {
            args.remove(0);
            while (!args.isEmpty() && Arrays.asList("/s", "/c", "/k").contains(args.get(0).toLowerCase())) {
                args.remove(0);
            }
        }
        if (args.isEmpty()) {
            return null;
        }
        File program = new File(args.get(0));
        if (program.getName().toLowerCase().endsWith(".exe")) {
            program.setExecutable(true); // as on Windows, a program is a program by its name
        }
        if (program.isFile() && !program.canExecute()) {
            args.add(0, SystemCheck.getOpener());
        } else {
            args.set(0, program.getAbsolutePath());
        }
        try {
            ProcessBuilder pb = new ProcessBuilder(args);
            if (dir != null) {
                pb.directory(new File(dir).getAbsoluteFile());
            }
            LOGGER.info("Starting {}", args);
            return pb.start();
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Cannot start {}: {}", args, e.toString());
            return null;
        }
    }

    /** Runs cmd as the current user and waits up to timeoutMs for its exit code (-1 while it runs). */
    public static int launchWOElevation(String[] cmd, boolean b1, boolean b2, int timeoutMs, java.io.File dir) {
        Process p = runtimeExec0(cmd, timeoutMs, dir);
        if (p == null) {
            return -2;
        }
        try {
            p.waitFor(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return CROSS.global.Os.resultOf(p);
    }

    /**
     * Runs an elevated task. There is no elevation here: the task runs in this process between the
     * two calls of ec. args[0] is RMI, args[1] the task.
     */
    public static int elevate(String[] args, IElevateCaller ec, boolean wait, int timeout) {
        ec.startingElevatedTaskRunner();
        int rc;
        try {
            rc = runElevatedTask(args);
        } catch (Exception e) {
            LOGGER.error("Elevated task {} failed", Arrays.toString(args), e);
            rc = -1;
        }
        ec.afterElevatedStarter();
        return rc;
    }

    private static int runElevatedTask(String[] args) throws IOException {
        switch (args[1]) {
        case "UNJARFILE": // copies a resource of the product jar to a file
            try (java.io.InputStream in = Os.class.getResourceAsStream(args[2])) {
                if (in == null) {
                    throw new IOException("No such resource: " + args[2]);
                }
                return File.writeToFile(args[2], new File(args[3]), in, null) ? 0 : 1;
            }
        case "GRANTAUTHORITY": // the Library 1.7 folders become writable by every local account
            if (args.length > 2 && "PROMPT".equals(args[2]) && !CROSS.global.Globals.promptUserOKCancel(null,
                    "Grant every account on this computer full access to the Library 1.7 files and folders?",
                    "Grant access for Limited Windows Accounts", 0, 0, 0)) {
                return 1;
            }
            for (String d : new String[] { SystemCheck.getL17Path(), "C:\\CROSSUPD", "C:\\CROSS_JV" }) {
                File.safeMakeDirs(d);
                try (java.util.stream.Stream<java.nio.file.Path> paths = java.nio.file.Files.walk(new File(d).toPath())) {
                    paths.forEach(p -> {
                        p.toFile().setReadable(true, false);
                        p.toFile().setWritable(true, false);
                        p.toFile().setExecutable(p.toFile().isDirectory() || p.toFile().canExecute(), false);
                    });
                }
            }
            return 0;
        case "REINSTALL":
            Process p = runtimeExec0(new String[] { "C:\\CROSSUPD\\CL_REINSTALL.exe", args.length > 2 ? args[2] : "" }, -1, (java.io.File) null);
            return p == null ? 1 : 0;
        case "CLEARCUSTOMERINFO": // the stored customer information is deleted and asked for again
            File.safeDelete(SystemCheck.custInfoFile());
            return SystemCheck.getCustIDandLicName(new javax.swing.JFrame()) == null ? 1 : 0;
        default:
            LOGGER.warn("Unknown elevated task {}", args[1]);
            return 1;
        }
    }
}

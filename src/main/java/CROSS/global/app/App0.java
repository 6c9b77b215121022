package CROSS.global.app;

import CROSS.global.SignalHandledCaller;
import CROSS.log.LogInit;
import CROSS.os.filesystem.File;

import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

/** The running program: its instance, debug mode, exit and the OS's shutdown signal. */
public abstract class App0 {

    static final Logger LOGGER = LogInit.getLogger();
    private static volatile App0 app;
    static volatile boolean debugging = File.safeExists("C:\\cross_jv\\enableDebug.txt", true);

    static {
        if (debugging) {
            Configurator.setRootLevel(Level.DEBUG);
        }
    }

    public static synchronized App0 getApp() {
        if (app == null) {
            app = new AppClient();
        }
        return app;
    }

    /** This instance's ID: its process ID. */
    public static String getMyInstanceID() {
        return String.valueOf(ProcessHandle.current().pid());
    }

    /** Ends the other running instances of this program; TERMINATE_ALL spares none, an ID spares that one. */
    public static void terminateCROSSLibraryInstances(String spare) {
        ProcessHandle.allProcesses().filter(p -> p.pid() != ProcessHandle.current().pid())
                .filter(p -> !String.valueOf(p.pid()).equals(spare))
                .filter(p -> isInstance(Arrays.asList(p.info().arguments().orElse(new String[0]))))
                .forEach(p -> {
                    LOGGER.info("Terminating CROSS Library instance {}", p.pid());
                    p.destroy();
                });
    }

    /** A process of this program: started with -jar on its jar, or with its main class. */
    static boolean isInstance(List<String> args) {
        int jar = args.indexOf("-jar");
        return jar >= 0 && jar + 1 < args.size() && args.get(jar + 1).endsWith("l17-helper.jar")
                || args.contains("CROSS.L17.utilities2.L17HelperTrayIcon");
    }

    /** As terminateCROSSLibraryInstances; elevated tasks run inside this instance, so nothing more is spared. */
    public static void terminateCROSSLibraryInstancesExcludingMyElevator(String spare) {
        terminateCROSSLibraryInstances(spare);
    }

    public void exit(int code) {
        LOGGER.info("exit({})", code);
        System.exit(code);
    }

    public boolean isDebuggingEnabled() {
        return debugging;
    }

    /** The OS's shutdown signal (SIGTERM here) reaches caller instead of ending the program at once. */
    @SuppressWarnings("restriction")
    public void initShutdownDetection(boolean b, SignalHandledCaller caller, boolean installing) {
        try {
            sun.misc.Signal.handle(new sun.misc.Signal("TERM"), s -> caller.signalledShutdownOnRegisteredCallers(false));
        } catch (Throwable e) {
            LOGGER.warn("No OS shutdown detection: {}", e.toString());
        }
    }
}

package CROSS.L17.utilities;

import CROSS.global.Globals;
import CROSS.log.LogInit;
import CROSS.os.filesystem.File;

import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

public final class ConfigureStartupsAndAuthority {

    static final Logger LOGGER = LogInit.getLogger();

    private ConfigureStartupsAndAuthority() {
    }

    /** The customer information folder. */
    public static String dir() {
        return "C:\\CROSSUPD\\CUSTINFO";
    }

    /** Clears the request and response that an ended Library 1.7 left, so a new one starts clean. */
    public static void allowL17ToRun() {
        File.safeDelete("C:\\CROSSUPD\\REQUEST.TXT");
        File.safeDelete("C:\\CROSSUPD\\RESPONSE.TXT");
    }

    /** Ends the running Library 1.7 clients of that folder; with wait, until they are gone. */
    public static void unloadL17clients(String l17Path, boolean wait) {
        java.io.File folder = new File(l17Path).getAbsoluteFile();
        Globals.processesNamed(new String[] { "L17.EXE" })
                .filter(p -> p.info().arguments().map(a -> a.length > 0 && folder.equals(new java.io.File(a[0]).getParentFile())).orElse(false))
                .forEach(p -> {
                    LOGGER.info("Unloading Library 1.7 client {}", p.pid());
                    p.descendants().forEach(ProcessHandle::destroy);
                    p.destroy();
                    if (wait) {
                        try {
                            p.onExit().get(10, TimeUnit.SECONDS);
                        } catch (Exception e) {
                            LOGGER.warn("Library 1.7 client {} did not end: {}", p.pid(), e.toString());
                        }
                    }
                });
    }
}

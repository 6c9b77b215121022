package CROSS.log;

import CROSS.os.filesystem.File;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * Hands out the log4j 2 logger of the calling class. The configuration is log4j2.xml (console and
 * C:\cross_jv\L17Helper.log); the marker C:\cross_jv\nologging.txt turns logging off at start.
 */
public final class LogInit {

    static {
        if (File.safeExists("C:\\cross_jv\\nologging.txt", true)) {
            Configurator.setRootLevel(Level.OFF);
        }
    }

    private LogInit() {
    }

    public static Logger getLogger() {
        return LogManager.getLogger(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass());
    }
}

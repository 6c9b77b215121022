package CROSS.global;

import CROSS.log.LogInit;

import org.apache.logging.log4j.Logger;

public final class Streams {

    static final Logger LOGGER = LogInit.getLogger();

    private Streams() {
    }

    /** Closes quietly; returns null so the caller can clear its reference. */
    public static <T extends AutoCloseable> T close(T c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
                LOGGER.warn("", e);
            }
        }
        return null;
    }
}

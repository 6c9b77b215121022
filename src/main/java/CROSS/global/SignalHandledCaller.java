package CROSS.global;

import CROSS.global.app.App0;
import CROSS.log.LogInit;

import org.apache.logging.log4j.Logger;

/** Told when the OS signals a shutdown (see App0.initShutdownDetection). */
public class SignalHandledCaller {

    static final Logger LOGGER = LogInit.getLogger();

    /** Acknowledges the signal; unless returnWhenDone, the program then ends. */
    public void signalledShutdownOnRegisteredCallers(boolean returnWhenDone) {
        LOGGER.info("OS shutdown signalled (return: {})", returnWhenDone);
        Threading.setShuttingDownFlag(true);
        if (!returnWhenDone) {
            App0.getApp().exit(0);
        }
    }
}

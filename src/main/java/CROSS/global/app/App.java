package CROSS.global.app;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;

public class App extends App0 {

    /** Extended debug detail: the log level becomes DEBUG, or INFO again. */
    public void setDebugStatus(boolean b) {
        debugging = b;
        Configurator.setRootLevel(b ? Level.DEBUG : Level.INFO);
        LOGGER.info("Extended debug mode: {}", b);
    }
}

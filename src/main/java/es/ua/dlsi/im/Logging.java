package es.ua.dlsi.im;

import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Static class for accesing the general logging support for the data manager
 * library.
 */
public class Logging {

    /**
     * Get a Logger with the specified name.
     * 
     * @param name of the logger
     * @return logger
     */
    public static final Logger getLogger(String name) {
        Logger logger = Logger.getLogger(name);
        // TODO: level parameter
        logger.setLevel(Level.FINEST);
        Handler handler = new ConsoleHandler();
        handler.setFormatter(new SimpleFormatter());
        return logger;
    }
}

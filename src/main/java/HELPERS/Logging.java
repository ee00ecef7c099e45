/*
 * Routes info and error logging through POSLOGGER with Logging.class as the source; the throwable
 * is null unless the two-argument error is used.
 */
package HELPERS;

import org.apache.log4j.Priority;

public class Logging {

    public void info(String message) {
        POSLOGGER.getInstance().log(Logging.class, message, Priority.INFO, null);
    }

    public void error(String message) {
        POSLOGGER.getInstance().log(Logging.class, message, Priority.ERROR, null);
    }

    public void error(String message, Throwable error) {
        POSLOGGER.getInstance().log(Logging.class, message, Priority.ERROR, error);
    }
}

/*
 * Writes log4j messages to a dated file under the user's home in R-POS/Logs, falling back to a
 * relative Logs folder if that directory still does not exist. The constructor configures one file
 * appender with a fixed layout and caches itself; log attaches that appender to the given class's
 * logger before logging.
 */
package HELPERS;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.Priority;

public class POSLOGGER {
  static POSLOGGER instance = null;
  private boolean append = true;
  private String home = System.getProperty("user.home");
  private String path = home + File.separator + "R-POS" + File.separator + "Logs";
  /**
   * The date is taken once, when the instance is built, so the same instance keeps writing to that
   * day's file.
   */
  private String logFile = path + File.separator + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log";
  private PatternLayout layout = new PatternLayout();
  private FileAppender fileAppender = new FileAppender();

  public static POSLOGGER getInstance() {
    return instance == null ? new POSLOGGER() : instance;
  }

  public POSLOGGER() {
    new File(path).mkdirs();
    if (!new File(path).exists()) {
      logFile = "Logs" + File.separator + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log";
    }

    // Priority left-aligned to seven characters, then date, thread, logger category, nested
    // context, message and newline.
    String conversionPattern = "%-7p %d [%t] %c %x - %m%n";

    layout.setConversionPattern(conversionPattern);

    fileAppender.setFile(logFile);
    fileAppender.setAppend(append);
    fileAppender.setLayout(layout);
    fileAppender.activateOptions();

    instance = this;
  }

  public void log(Class<?> aClass, String Message, Priority priority, Throwable trw) {
    Logger logger = Logger.getLogger(aClass);
    logger.addAppender(fileAppender);
    logger.log(priority, Message, trw);
  }

}

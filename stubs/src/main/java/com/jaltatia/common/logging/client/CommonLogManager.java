/*
 * Stand-in for the maker's common logging library, which cannot be had here. It sets loggers up
 * on java.util.logging.
 */
package com.jaltatia.common.logging.client;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Sets up the handler of a named logger.
 */
public class CommonLogManager
{
    /**
     * Sets up the logger's handler: the file when one is given, else the console. Each line is
     * stamped with the time in the given time zone, the process id and the tag.
     *
     * @param a_LoggerName the logger to set up
     * @param a_LogFile the log file, or null for the console
     * @param a_ProcessId the process id written on each line
     * @param a_Tag the tag written on each line
     * @param a_TimeZone the time zone of the time stamps
     * @param a_Package the package of the classes that log through it
     */
    public static synchronized void initializeJDO(final String a_LoggerName, final String a_LogFile,
        final String a_ProcessId, final String a_Tag, final TimeZone a_TimeZone, final String a_Package)
    {
        final java.util.logging.Logger logger = java.util.logging.Logger.getLogger(a_LoggerName);
        final Handler handler;

        try
        {
            handler = (a_LogFile == null) ? new ConsoleHandler() : new FileHandler(a_LogFile, true);
        }
        catch (final IOException e)
        {
            throw new IllegalStateException("Cannot open log file " + a_LogFile, e);
        }

        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z");
        format.setTimeZone(a_TimeZone);
        handler.setFormatter(new Formatter()
        {
            @Override
            public String format(final LogRecord a_Record)
            {
                final StringBuilder line = new StringBuilder();
                synchronized (format)
                {
                    line.append(format.format(new Date(a_Record.getMillis())));
                }
                line.append(' ').append(a_ProcessId).append(' ').append(a_Tag).append(' ')
                    .append(a_Record.getLevel()).append(' ').append(formatMessage(a_Record))
                    .append(System.lineSeparator());
                if (a_Record.getThrown() != null)
                {
                    final java.io.StringWriter trace = new java.io.StringWriter();
                    a_Record.getThrown().printStackTrace(new java.io.PrintWriter(trace));
                    line.append(trace);
                }
                return line.toString();
            }
        });

        for (final Handler old : logger.getHandlers())
        {
            logger.removeHandler(old);
        }
        logger.addHandler(handler);
        logger.setUseParentHandlers(false);
    }
}

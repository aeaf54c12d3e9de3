/*
 * Stand-in for the maker's common logging library, which cannot be had here. It logs through
 * java.util.logging.
 */
package com.jaltatia.common.logging.client;

import com.jaltatia.common.logging.helper.EventMsg;

import java.util.logging.Level;

/**
 * A named logger.
 */
public class Logger
{
    /** the java.util.logging logger written to */
    private final java.util.logging.Logger m_Logger;

    private Logger(final java.util.logging.Logger a_Logger)
    {
        m_Logger = a_Logger;
    }

    /**
     * Obtains the logger of the given name.
     *
     * @param a_Name the logger name
     * @return the logger
     */
    public static Logger getLogger(final String a_Name)
    {
        return new Logger(java.util.logging.Logger.getLogger(a_Name));
    }

    /**
     * Logs an informational message.
     *
     * @param a_Message the message
     */
    public void info(final Object a_Message)
    {
        m_Logger.info(String.valueOf(a_Message));
    }

    /**
     * Logs a warning.
     *
     * @param a_Message the message
     */
    public void warn(final Object a_Message)
    {
        m_Logger.warning(String.valueOf(a_Message));
    }

    /**
     * Logs a debugging message.
     *
     * @param a_Message the message
     */
    public void fine(final Object a_Message)
    {
        m_Logger.fine(String.valueOf(a_Message));
    }

    /**
     * Logs an error.
     *
     * @param a_Message the message
     */
    public void error(final Object a_Message)
    {
        m_Logger.severe(String.valueOf(a_Message));
    }

    /**
     * Logs an error with its cause.
     *
     * @param a_Message the message
     * @param a_Cause the cause
     */
    public void error(final String a_Message, final Throwable a_Cause)
    {
        m_Logger.log(Level.SEVERE, a_Message, a_Cause);
    }

    /**
     * Logs the message of an event code with its arguments.
     *
     * @param a_Code the event code
     * @param a_Args the arguments of the code's message
     */
    public void logEvent(final Object a_Code, final Object... a_Args)
    {
        m_Logger.info(new EventMsg(a_Code, a_Args).getDecodedMsg());
    }
}

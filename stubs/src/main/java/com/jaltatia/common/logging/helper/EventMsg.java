/*
 * Stand-in for the maker's common logging library, which cannot be had here.
 */
package com.jaltatia.common.logging.helper;

import java.text.MessageFormat;

/**
 * The message of an event code with its arguments filled in. The code's text (its toString) is a
 * java.text.MessageFormat pattern.
 */
public class EventMsg
{
    /** the event code */
    private final Object m_Code;

    /** the arguments of the code's message */
    private final Object[] m_Args;

    /**
     * Constructor
     *
     * @param a_Code the event code
     * @param a_Args the arguments of the code's message
     */
    public EventMsg(final Object a_Code, final Object... a_Args)
    {
        m_Code = a_Code;
        m_Args = a_Args;
    }

    /**
     * Provides the code's message with the arguments filled in.
     *
     * @return the message
     */
    public String getDecodedMsg()
    {
        return MessageFormat.format(String.valueOf(m_Code), m_Args);
    }

    /** {@inheritDoc} */
    @Override
    public String toString()
    {
        return getDecodedMsg();
    }
}

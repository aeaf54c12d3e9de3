package com.jaltatia.mgmt.trust.tmclient;

import com.jaltatia.mgmt.trust.data.TMServiceReqRespFooter;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Encodes and decodes the trust service's requests and replies: an ordered list of objects, ended by
 * a footer, written as XML by java.beans.XMLEncoder.
 */
public class TMServiceRequestEncoderDecoder
{
    /** the objects of the message */
    private List<Object> m_Objects = new ArrayList<Object>();

    /**
     * Appends an object to the message.
     *
     * @param a_Object the object
     */
    public void encodeObject(final Object a_Object)
    {
        m_Objects.add(a_Object);
    }

    /**
     * Ends the message with a success footer.
     *
     * @return the encoded message
     */
    public String endEncoding()
    {
        return endEncoding(0, null);
    }

    /**
     * Ends the message with a footer of the given code and description.
     *
     * @param a_ErrorCode the error code, 0 for success
     * @param a_ErrorDescription the error description
     * @return the encoded message
     */
    public String endEncoding(final int a_ErrorCode, final String a_ErrorDescription)
    {
        final TMServiceReqRespFooter footer = new TMServiceReqRespFooter();
        footer.setErrorCode(a_ErrorCode);
        footer.setErrorDescription(a_ErrorDescription);
        m_Objects.add(footer);

        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (XMLEncoder encoder = new XMLEncoder(out, StandardCharsets.UTF_8.name(), true, 0))
        {
            encoder.writeObject(m_Objects);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * Replaces the objects with those of an encoded message. Null, empty or unreadable text gives
     * no objects.
     *
     * @param a_Message the encoded message
     * @return the message's footer, or null if it has none
     */
    @SuppressWarnings("unchecked")
    public TMServiceReqRespFooter buildObjectList(final String a_Message)
    {
        m_Objects = new ArrayList<Object>();
        if ((a_Message != null) && !a_Message.isEmpty())
        {
            try (XMLDecoder decoder =
                new XMLDecoder(new ByteArrayInputStream(a_Message.getBytes(StandardCharsets.UTF_8)), null,
                    e -> {}))
            {
                m_Objects.addAll((List<Object>)decoder.readObject());
            }
            catch (final RuntimeException e)
            {
                // unreadable text: no objects
            }
        }
        return getObjectOfType(TMServiceReqRespFooter.class, false);
    }

    /**
     * Provides the objects of the message.
     *
     * @return the objects, in order
     */
    public List<Object> getObjects()
    {
        return m_Objects;
    }

    /**
     * Provides the first object of the given type.
     *
     * @param a_Type the type
     * @param a_Remove whether the object is taken out of the message
     * @return the object, or null if there is none of that type
     */
    public <T> T getObjectOfType(final Class<T> a_Type, final boolean a_Remove)
    {
        for (final Iterator<Object> it = m_Objects.iterator(); it.hasNext();)
        {
            final Object object = it.next();
            if (a_Type.isInstance(object))
            {
                if (a_Remove)
                {
                    it.remove();
                }
                return a_Type.cast(object);
            }
        }
        return null;
    }
}

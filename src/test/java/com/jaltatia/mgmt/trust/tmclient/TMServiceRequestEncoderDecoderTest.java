/*
 * Checks three things about the codec. Objects encoded one after another decode back in the same
 * order, with the footer appended last, and an error ending carries its code and text. Typed
 * lookups return the first match and can remove it. Null or unreadable text leaves the decoder
 * empty and gives no footer. The second test also passes a CLUSTER request through the add-signer
 * invoker factory and reads the request it generates as NODE.
 */
package com.jaltatia.mgmt.trust.tmclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.mgmt.trust.data.TMServiceReqRespFooter;
import com.jaltatia.mgmt.trust.data.TMStoreDetails;
import com.jaltatia.mgmt.trust.tmclient.jboss.invoker.AddSignerCertificateOperationInvoker;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class TMServiceRequestEncoderDecoderTest
{
    @Test
    void aRequestReadsBackInOrderWithItsFooter()
    {
        final TMStoreDetails details = new TMStoreDetails();
        details.setNodeName("node");
        details.setServiceName("svc");
        // A fixed millisecond value, so the decoded date can be compared by equality.
        final Date date = new Date(1234567890L);
        final TMServiceRequestEncoderDecoder encoder = new TMServiceRequestEncoderDecoder();
        encoder.encodeObject(TMServiceRequestType.CLUSTER);
        encoder.encodeObject(details);
        encoder.encodeObject(date);

        final TMServiceRequestEncoderDecoder decoder = new TMServiceRequestEncoderDecoder();
        final TMServiceReqRespFooter footer = decoder.buildObjectList(encoder.endEncoding());

        assertEquals(0, footer.getErrorCode());
        final List<Object> objects = decoder.getObjects();
        // Three encoded objects plus the footer that buildObjectList puts last, which the next
        // assertions confirm by position.
        assertEquals(4, objects.size());
        assertSame(TMServiceRequestType.CLUSTER, objects.get(0));
        assertEquals("node", ((TMStoreDetails)objects.get(1)).getNodeName());
        assertEquals("svc", ((TMStoreDetails)objects.get(1)).getServiceName());
        assertEquals(date, objects.get(2));
        assertSame(footer, objects.get(3));

        // Decoding a second reply into the same decoder replaces the earlier list, so only the
        // error footer remains. The description contains XML special characters to show that they
        // survive the round trip.
        final TMServiceReqRespFooter error =
            decoder.buildObjectList(new TMServiceRequestEncoderDecoder().endEncoding(-1, "node down <&>"));
        assertEquals(-1, error.getErrorCode());
        assertEquals("node down <&>", error.getErrorDescription());
        assertEquals(1, decoder.getObjects().size());
    }

    @Test
    void theFirstObjectOfATypeIsFoundAndRemovedWhenAsked()
    {
        final TMServiceRequestEncoderDecoder codec = new TMServiceRequestEncoderDecoder();
        codec.encodeObject("a");
        codec.encodeObject(TMServiceRequestType.CLUSTER);
        codec.encodeObject("b");

        // The non-removing lookup leaves "a" in place, so the removing call after it still finds
        // "a"; then "b" is first, and then no string is left.
        assertEquals("a", codec.getObjectOfType(String.class, false));
        assertEquals("a", codec.getObjectOfType(String.class, true));
        assertEquals("b", codec.getObjectOfType(String.class, true));
        assertNull(codec.getObjectOfType(String.class, true));
        // No Date was ever encoded, so the lookup gives null rather than failing.
        assertNull(codec.getObjectOfType(Date.class, false));

        // the per-node request reads as NODE and keeps one footer
        final TMServiceRequestEncoderDecoder request = new TMServiceRequestEncoderDecoder();
        // Both strings were taken out by the removing lookups above, so this request carries only
        // the CLUSTER type before its footer.
        request.buildObjectList(codec.endEncoding());
        final TMServiceRequestEncoderDecoder node = new TMServiceRequestEncoderDecoder();
        node.buildObjectList(new AddSignerCertificateOperationInvoker.Factory()
            .create(null, request, null, null, null).generateEncodedRequest());
        assertSame(TMServiceRequestType.NODE, node.getObjectOfType(TMServiceRequestType.class, false));
        assertEquals(3, node.getObjects().size());
    }

    @Test
    void missingOrUnreadableTextGivesNoObjectsAndNoFooter()
    {
        final TMServiceRequestEncoderDecoder decoder = new TMServiceRequestEncoderDecoder();
        decoder.encodeObject("left over");

        // Null, empty, malformed XML, and well-formed XML with no footer all give the same result;
        // the last case shows that a footer is required for a non-null result.
        for (final String text : new String[]{null, "", "<not xml", "<?xml version=\"1.0\"?><java><string>x</string></java>"})
        {
            assertNull(decoder.buildObjectList(text), text);
            // The string left from encoding is cleared even when decoding fails, so a failed call
            // never leaves stale objects behind.
            assertTrue(decoder.getObjects().isEmpty(), text);
        }
    }
}

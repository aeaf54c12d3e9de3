/*
 * Sends a "replaceIDCert" request to one cluster node via the remote trust service client and
 * appends the node's reply to the response encoder kept by the base invoker. Its constructor
 * forwards the client, both encoders, the node and the latch to OperationInvoker, and its Factory
 * creates instances from the same arguments. performOperation first encodes the request with the
 * inherited generateEncodedRequest, then blocks on the remote call, and only afterwards touches
 * the shared output. Certificates in the reply are tagged with the node's host name, while footer
 * objects are filtered out before re-encoding.
 */
package com.jaltatia.mgmt.trust.tmclient.jboss.invoker;

import com.jaltatia.mgmt.trust.data.TMServiceReqRespFooter;
import com.jaltatia.mgmt.trust.jboss.cluster.ClusterNode;
import com.jaltatia.mgmt.trust.tmclient.IDCert;
import com.jaltatia.mgmt.trust.tmclient.TMServiceRequestEncoderDecoder;
import com.jaltatia.mgmt.trust.tmclient.jboss.remote.TMServiceRemoteClientJBoss;

import java.util.concurrent.CountDownLatch;

public class ReplaceIdentityCertificateOperationInvoker extends OperationInvoker
{
    public ReplaceIdentityCertificateOperationInvoker( TMServiceRemoteClientJBoss trustServiceClient,
        TMServiceRequestEncoderDecoder requestEncoderDecoder, TMServiceRequestEncoderDecoder responseEncoderDecoder,
        ClusterNode node, CountDownLatch latch )
    {
        super( trustServiceClient, requestEncoderDecoder, responseEncoderDecoder, node, latch );
    }

    /**
     * Lets callers build the replace invoker from the generic factory type, passing the
     * constructor's arguments straight through.
     */
    public static class Factory extends OperationInvokerFactory
    {
        @Override
        public OperationInvoker create( TMServiceRemoteClientJBoss trustServiceClient,
            TMServiceRequestEncoderDecoder requestEncoderDecoder, TMServiceRequestEncoderDecoder responseEncoderDecoder,
            ClusterNode node, CountDownLatch latch )
        {
            return new ReplaceIdentityCertificateOperationInvoker( trustServiceClient, requestEncoderDecoder,
                responseEncoderDecoder, node, latch );
        }
    }

    @Override
    public void performOperation() throws Exception
    {
        ClusterNode node = getNode();

        debugLogger.info( "Replacing identity certificates from node: nodeIpAddress="
                          + node.getAddressAsString() );
        TMServiceRequestEncoderDecoder responseEncoderDecoder =
            getTrustServiceClient().performOperation( "replaceIDCert", generateEncodedRequest() );

        debugLogger.info( "Replacing identity certificates from node: nodeIpAddress="
                          + node.getAddressAsString() );
        // Synchronizing on the outbound encoder keeps this node's objects from interleaving with
        // those of another invoker writing to the same encoder.
        synchronized ( getResponseEncoder() )
        {
            debugLogger.info( "Encoding replace identity certificates retrieved from node: nodeIpAddress="
                              + node.getAddressAsString() );
            TMServiceRequestEncoderDecoder outboundResponseEncoderDecoder = getResponseEncoder();
            for ( Object object : responseEncoderDecoder.getObjects() )
            {
                if ( object instanceof IDCert )
                {
                    IDCert idCert = ( IDCert ) object;
                    // Tags the certificate with its source node's host name before it is
                    // re-encoded, changing the decoded object in place.
                    idCert.getStoreDetails().setNodeName( node.getHostName() );
                }
                else
                    if ( object instanceof TMServiceReqRespFooter )
                        continue;
                outboundResponseEncoderDecoder.encodeObject( object );
            }
        }
    }
}

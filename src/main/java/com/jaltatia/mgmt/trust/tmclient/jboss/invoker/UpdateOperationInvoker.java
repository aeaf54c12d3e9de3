/*
 * Sends an "update" request to one cluster node through the remote trust service client, then
 * appends the node's reply objects to the response encoder kept by the base invoker. The
 * constructor passes its five arguments to OperationInvoker, and the Factory creates instances
 * from the same values. Unlike the identity certificate invokers, nothing in the reply is
 * modified: every object except footers is re-encoded as it arrived.
 */
package com.jaltatia.mgmt.trust.tmclient.jboss.invoker;

import com.jaltatia.mgmt.trust.data.TMServiceReqRespFooter;
import com.jaltatia.mgmt.trust.jboss.cluster.ClusterNode;
import com.jaltatia.mgmt.trust.tmclient.TMServiceRequestEncoderDecoder;
import com.jaltatia.mgmt.trust.tmclient.jboss.remote.TMServiceRemoteClientJBoss;

import java.util.concurrent.CountDownLatch;

public class UpdateOperationInvoker extends OperationInvoker
{
    public UpdateOperationInvoker( TMServiceRemoteClientJBoss trustServiceClient,
        TMServiceRequestEncoderDecoder requestEncoderDecoder, TMServiceRequestEncoderDecoder responseEncoderDecoder,
        ClusterNode node, CountDownLatch latch )
    {
        super( trustServiceClient, requestEncoderDecoder, responseEncoderDecoder, node, latch );
    }

    /**
     * Builds an update invoker from the generic factory's arguments, forwarding them unchanged.
     */
    public static class Factory extends OperationInvokerFactory
    {
        @Override
        public OperationInvoker create( TMServiceRemoteClientJBoss trustServiceClient,
            TMServiceRequestEncoderDecoder requestEncoderDecoder, TMServiceRequestEncoderDecoder responseEncoderDecoder,
            ClusterNode node, CountDownLatch latch )
        {
            return new UpdateOperationInvoker( trustServiceClient, requestEncoderDecoder, responseEncoderDecoder, node,
                latch );
        }
    }

    @Override
    public void performOperation() throws Exception
    {
        ClusterNode node = getNode();

        debugLogger.info( "Updating trust and key stores on node: nodeIpAddress=" + node.getAddressAsString() );
        TMServiceRequestEncoderDecoder responseEncoderDecoder =
            getTrustServiceClient().performOperation( "update", generateEncodedRequest() );

        debugLogger.info( "Trust and key stores updated on node: nodeIpAddress=" + node.getAddressAsString() );
        // Locking the outbound encoder serializes writes, so concurrent invokers sharing it cannot
        // interleave their objects.
        synchronized ( getResponseEncoder() )
        {
            TMServiceRequestEncoderDecoder outboundResponseEncoderDecoder = getResponseEncoder();
            for ( Object object : responseEncoderDecoder.getObjects() )
            {
                // Footers from each node's reply are left out so the combined output holds only
                // payload objects.
                if ( object instanceof TMServiceReqRespFooter )
                    continue;
                outboundResponseEncoderDecoder.encodeObject( object );
            }
        }
    }
}

/*
 * Sends the caller's request objects to one cluster node's trust service as an "addSignerCert"
 * operation. It then copies that node's reply into a response encoder that other invokers may also
 * write to. The base class runs performOperation from run() and counts the latch down afterwards.
 * The nested factory builds a new invoker for each node.
 */
package com.jaltatia.mgmt.trust.tmclient.jboss.invoker;

import com.jaltatia.mgmt.trust.data.TMServiceReqRespFooter;
import com.jaltatia.mgmt.trust.jboss.cluster.ClusterNode;
import com.jaltatia.mgmt.trust.tmclient.TMServiceRequestEncoderDecoder;
import com.jaltatia.mgmt.trust.tmclient.jboss.remote.TMServiceRemoteClientJBoss;

import java.util.concurrent.CountDownLatch;

public class AddSignerCertificateOperationInvoker extends OperationInvoker {

	@Override
	public void performOperation() throws Exception {
		ClusterNode node = getNode();
		debugLogger.info("Adding signer certificate on node: nodeIpAddress=" + node.getAddressAsString());
		TMServiceRequestEncoderDecoder encoderDecoder = getTrustServiceClient()
				.performOperation("addSignerCert", generateEncodedRequest());
		debugLogger.info("Signer certificate added on node: nodeIpAddress=" + node.getAddressAsString());

		// The lock is the response encoder itself. When several invokers share one encoder, each
		// node's reply objects are appended as one unbroken run instead of interleaving with
		// another node's.
		synchronized (getResponseEncoder()) {
			TMServiceRequestEncoderDecoder responseEncoder = getResponseEncoder();

			for (Object object : encoderDecoder.getObjects()) {
				// Footer objects in the node's reply are dropped; every other object is re-encoded
				// unchanged and in its original order.
				if (!(object instanceof TMServiceReqRespFooter)) {
					responseEncoder.encodeObject(object);
				}
			}
		}
	}

	public AddSignerCertificateOperationInvoker(TMServiceRemoteClientJBoss trustClient,
			TMServiceRequestEncoderDecoder requestDecoder, TMServiceRequestEncoderDecoder responseEncoder,
			ClusterNode node, CountDownLatch latch) {
		super(trustClient, requestDecoder, responseEncoder, node, latch);
	}

	public static class Factory extends OperationInvokerFactory {

		@Override
		public OperationInvoker create(TMServiceRemoteClientJBoss trustClient,
				TMServiceRequestEncoderDecoder requestDecoder, TMServiceRequestEncoderDecoder responseEncoder,
				ClusterNode node, CountDownLatch latch) {
			return new AddSignerCertificateOperationInvoker(trustClient, requestDecoder, responseEncoder, node, latch);
		}
	}
}

/*
 * Runs a "deleteSignerCert" operation on one cluster node's trust service using the caller's
 * request objects. It then appends the node's reply to a response encoder that may be shared with
 * invokers for other nodes. The base class drives this through run(), which records any Exception
 * and counts the latch down. The nested factory creates one invoker for each node.
 */
package com.jaltatia.mgmt.trust.tmclient.jboss.invoker;

import com.jaltatia.mgmt.trust.data.TMServiceReqRespFooter;
import com.jaltatia.mgmt.trust.jboss.cluster.ClusterNode;
import com.jaltatia.mgmt.trust.tmclient.TMServiceRequestEncoderDecoder;
import com.jaltatia.mgmt.trust.tmclient.jboss.remote.TMServiceRemoteClientJBoss;

import java.util.concurrent.CountDownLatch;

public class DeleteSignerCertificateOperationInvoker extends OperationInvoker {

	@Override
	public void performOperation() throws Exception {
		ClusterNode node = getNode();
		debugLogger.info("Deleting signer certificate on node: nodeIpAddress=" + node.getAddressAsString());
		TMServiceRequestEncoderDecoder encoderDecoder = getTrustServiceClient()
				.performOperation("deleteSignerCert", generateEncodedRequest());
		debugLogger.info("Signer certificate deleted on node: nodeIpAddress=" + node.getAddressAsString());

		// Only the copy into the shared encoder holds its monitor; the remote call above runs
		// without the lock. This keeps a slow node from blocking others while still keeping each
		// reply contiguous.
		synchronized (getResponseEncoder()) {
			TMServiceRequestEncoderDecoder responseEncoder = getResponseEncoder();

			for (Object object : encoderDecoder.getObjects()) {
				// Footers from the reply are skipped; every other object passes through untouched.
				if (!(object instanceof TMServiceReqRespFooter)) {
					responseEncoder.encodeObject(object);
				}
			}
		}
	}

	public DeleteSignerCertificateOperationInvoker(TMServiceRemoteClientJBoss trustClient,
			TMServiceRequestEncoderDecoder requestDecoder, TMServiceRequestEncoderDecoder responseEncoder,
			ClusterNode node, CountDownLatch latch) {
		super(trustClient, requestDecoder, responseEncoder, node, latch);
	}

	public static class Factory extends OperationInvokerFactory {

		@Override
		public OperationInvoker create(TMServiceRemoteClientJBoss trustClient,
				TMServiceRequestEncoderDecoder requestDecoder, TMServiceRequestEncoderDecoder responseEncoder,
				ClusterNode node, CountDownLatch latch) {
			return new DeleteSignerCertificateOperationInvoker(trustClient, requestDecoder, responseEncoder, node,
					latch);
		}
	}
}

/*
 * Asks one cluster node for its expiring signer certificates through
 * "getExpiringSignerCertificates". The reply is merged into a response encoder that invokers for
 * other nodes may also fill. SignerCertData and SignerCert records get the node's host name set in
 * their store details, so each entry in the combined list names its source node. The node is
 * contacted outside any lock, and only the append step synchronizes on the encoder.
 */
package com.jaltatia.mgmt.trust.tmclient.jboss.invoker;

import com.jaltatia.mgmt.trust.data.SignerCertData;
import com.jaltatia.mgmt.trust.data.TMServiceReqRespFooter;
import com.jaltatia.mgmt.trust.jboss.cluster.ClusterNode;
import com.jaltatia.mgmt.trust.tmclient.SignerCert;
import com.jaltatia.mgmt.trust.tmclient.TMServiceRequestEncoderDecoder;
import com.jaltatia.mgmt.trust.tmclient.jboss.remote.TMServiceRemoteClientJBoss;

import java.util.concurrent.CountDownLatch;

public class GetExpiringSignerCertificateListOperationInvoker extends OperationInvoker {

	@Override
	public void performOperation() throws Exception {
		ClusterNode node = getNode();
		debugLogger.info("Retrieving expiring signer certificates from node: nodeIpAddress="
				+ node.getAddressAsString());
		TMServiceRequestEncoderDecoder encoderDecoder = getTrustServiceClient().performOperation(
				"getExpiringSignerCertificates", generateEncodedRequest());
		debugLogger.info("Expiring signer certificates retrieved from node: nodeIpAddress="
				+ node.getAddressAsString());

		// Synchronizing on the shared encoder keeps this node's batch contiguous when other
		// invokers write to the same encoder. The remote call above is deliberately left outside
		// the lock.
		synchronized (getResponseEncoder()) {
			debugLogger.info("Encoding expiring signer certificates retrieved from node: nodeIpAddress="
					+ node.getAddressAsString());
			TMServiceRequestEncoderDecoder responseEncoder = getResponseEncoder();

			for (Object object : encoderDecoder.getObjects()) {
				// Each signer record is stamped in place with the node's host name before being
				// encoded. For example, a SignerCert from host H ends up with store details naming
				// H.
				if (object instanceof SignerCertData) {
					SignerCertData signerCertData = (SignerCertData) object;
					signerCertData.getStoreDetails().setNodeName(node.getHostName());
					responseEncoder.encodeObject(signerCertData);
				} else if (object instanceof SignerCert) {
					SignerCert signerCert = (SignerCert) object;
					signerCert.getStoreDetails().setNodeName(node.getHostName());
					responseEncoder.encodeObject(signerCert);
				} else if (!(object instanceof TMServiceReqRespFooter)) {
					responseEncoder.encodeObject(object);
				}
			}
		}
	}

	public GetExpiringSignerCertificateListOperationInvoker(TMServiceRemoteClientJBoss trustClient,
			TMServiceRequestEncoderDecoder requestDecoder, TMServiceRequestEncoderDecoder responseEncoder,
			ClusterNode node, CountDownLatch latch) {
		super(trustClient, requestDecoder, responseEncoder, node, latch);
	}

	public static class Factory extends OperationInvokerFactory {

		@Override
		public OperationInvoker create(TMServiceRemoteClientJBoss trustClient,
				TMServiceRequestEncoderDecoder requestDecoder, TMServiceRequestEncoderDecoder responseEncoder,
				ClusterNode node, CountDownLatch latch) {
			return new GetExpiringSignerCertificateListOperationInvoker(trustClient, requestDecoder, responseEncoder,
					node, latch);
		}
	}
}

/*
 * Fetches the signer certificate list from one cluster node via "getSignerCertList" and merges the
 * reply into a response encoder that invokers for other nodes may share. SignerCertData and
 * SignerCert records are stamped with the node's host name in their store details before encoding,
 * so merged entries still identify their node. Only the append step locks the encoder; the remote
 * call does not.
 */
package com.jaltatia.mgmt.trust.tmclient.jboss.invoker;

import com.jaltatia.mgmt.trust.data.SignerCertData;
import com.jaltatia.mgmt.trust.data.TMServiceReqRespFooter;
import com.jaltatia.mgmt.trust.jboss.cluster.ClusterNode;
import com.jaltatia.mgmt.trust.tmclient.SignerCert;
import com.jaltatia.mgmt.trust.tmclient.TMServiceRequestEncoderDecoder;
import com.jaltatia.mgmt.trust.tmclient.jboss.remote.TMServiceRemoteClientJBoss;

import java.util.concurrent.CountDownLatch;

public class GetSignerCertificateListOperationInvoker extends OperationInvoker {

	@Override
	public void performOperation() throws Exception {
		ClusterNode node = getNode();
		debugLogger.info("Retrieving signer certificate list from node: nodeIpAddress=" + node.getAddressAsString());
		TMServiceRequestEncoderDecoder encoderDecoder = getTrustServiceClient().performOperation("getSignerCertList",
				generateEncodedRequest());
		debugLogger.info("signer certificate list retrieved from node: nodeIpAddress=" + node.getAddressAsString());

		// Locking the shared encoder only around the copy keeps this node's objects contiguous
		// without holding the lock during the network call.
		synchronized (getResponseEncoder()) {
			debugLogger.info("Encoding signer certificate list retrieved from node: nodeIpAddress="
					+ node.getAddressAsString());
			TMServiceRequestEncoderDecoder responseEncoder = getResponseEncoder();

			for (Object object : encoderDecoder.getObjects()) {
				// Both signer record types are stamped in place with the host name. For example, a
				// SignerCertData from host H is encoded with store details naming H. The logs
				// above show the address, not this name.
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

	public GetSignerCertificateListOperationInvoker(TMServiceRemoteClientJBoss trustClient,
			TMServiceRequestEncoderDecoder requestDecoder, TMServiceRequestEncoderDecoder responseEncoder,
			ClusterNode node, CountDownLatch latch) {
		super(trustClient, requestDecoder, responseEncoder, node, latch);
	}

	public static class Factory extends OperationInvokerFactory {

		@Override
		public OperationInvoker create(TMServiceRemoteClientJBoss trustClient,
				TMServiceRequestEncoderDecoder requestDecoder, TMServiceRequestEncoderDecoder responseEncoder,
				ClusterNode node, CountDownLatch latch) {
			return new GetSignerCertificateListOperationInvoker(trustClient, requestDecoder, responseEncoder, node,
					latch);
		}
	}
}

/*
 * Fetches the identity certificate list from one cluster node with "getIDCertList" and appends the
 * reply to a response encoder that may be shared across nodes. Each IDCertData record gets the
 * node's host name written into its store details first, so the combined list shows which node
 * holds each certificate. The remote call happens before, and outside, the lock on the encoder.
 */
package com.jaltatia.mgmt.trust.tmclient.jboss.invoker;

import com.jaltatia.mgmt.trust.data.IDCertData;
import com.jaltatia.mgmt.trust.data.TMServiceReqRespFooter;
import com.jaltatia.mgmt.trust.jboss.cluster.ClusterNode;
import com.jaltatia.mgmt.trust.tmclient.TMServiceRequestEncoderDecoder;
import com.jaltatia.mgmt.trust.tmclient.jboss.remote.TMServiceRemoteClientJBoss;

import java.util.concurrent.CountDownLatch;

public class GetIdentityCertificateListOperationInvoker extends OperationInvoker {

	@Override
	public void performOperation() throws Exception {
		ClusterNode node = getNode();
		debugLogger.info("Retrieving identity certificate list from node: nodeIpAddress=" + node.getAddressAsString());
		TMServiceRequestEncoderDecoder encoderDecoder = getTrustServiceClient().performOperation("getIDCertList",
				generateEncodedRequest());
		debugLogger.info("Identity certificate list retrieved from node: nodeIpAddress=" + node.getAddressAsString());

		// The encoder's own monitor serializes writers that share it, so one node's certificates
		// are appended without objects from another node mixed in.
		synchronized (getResponseEncoder()) {
			debugLogger.info("Encoding identity certificate list retrieved from node: nodeIpAddress="
					+ node.getAddressAsString());
			TMServiceRequestEncoderDecoder responseEncoder = getResponseEncoder();

			for (Object object : encoderDecoder.getObjects()) {
				// IDCertData records are changed in place so their store details name this node's
				// host. Everything else except footers is copied as received.
				if (object instanceof IDCertData) {
					IDCertData idCertData = (IDCertData) object;
					idCertData.getStoreDetails().setNodeName(node.getHostName());
					responseEncoder.encodeObject(idCertData);
				} else if (!(object instanceof TMServiceReqRespFooter)) {
					responseEncoder.encodeObject(object);
				}
			}
		}
	}

	public GetIdentityCertificateListOperationInvoker(TMServiceRemoteClientJBoss trustClient,
			TMServiceRequestEncoderDecoder requestDecoder, TMServiceRequestEncoderDecoder responseEncoder,
			ClusterNode node, CountDownLatch latch) {
		super(trustClient, requestDecoder, responseEncoder, node, latch);
	}

	public static class Factory extends OperationInvokerFactory {

		@Override
		public OperationInvoker create(TMServiceRemoteClientJBoss trustClient,
				TMServiceRequestEncoderDecoder requestDecoder, TMServiceRequestEncoderDecoder responseEncoder,
				ClusterNode node, CountDownLatch latch) {
			return new GetIdentityCertificateListOperationInvoker(trustClient, requestDecoder, responseEncoder, node,
					latch);
		}
	}
}

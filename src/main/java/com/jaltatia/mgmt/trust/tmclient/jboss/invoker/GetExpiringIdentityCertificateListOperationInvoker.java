/*
 * Queries one cluster node with "getExpiringIdentityCertificates" and merges the reply into a
 * response encoder that other invokers may share. Before encoding, it writes the node's host name
 * into the store details of each certificate record, so merged results from several nodes still
 * show where each record came from. The remote call runs outside any lock; only the copying step
 * synchronizes on the encoder.
 */
package com.jaltatia.mgmt.trust.tmclient.jboss.invoker;

import com.jaltatia.mgmt.trust.data.IDCertData;
import com.jaltatia.mgmt.trust.data.SignerCertData;
import com.jaltatia.mgmt.trust.data.TMServiceReqRespFooter;
import com.jaltatia.mgmt.trust.jboss.cluster.ClusterNode;
import com.jaltatia.mgmt.trust.tmclient.SignerCert;
import com.jaltatia.mgmt.trust.tmclient.TMServiceRequestEncoderDecoder;
import com.jaltatia.mgmt.trust.tmclient.jboss.remote.TMServiceRemoteClientJBoss;

import java.util.concurrent.CountDownLatch;

public class GetExpiringIdentityCertificateListOperationInvoker extends OperationInvoker {

	@Override
	public void performOperation() throws Exception {
		ClusterNode node = getNode();
		debugLogger.info("Retrieving expiring identity certificates from node: nodeIpAddress="
				+ node.getAddressAsString());
		TMServiceRequestEncoderDecoder encoderDecoder = getTrustServiceClient().performOperation(
				"getExpiringIdentityCertificates", generateEncodedRequest());
		debugLogger.info("Expiring identity certificates retrieved from node: nodeIpAddress="
				+ node.getAddressAsString());

		// Holding the encoder's monitor only while appending keeps this node's objects together in
		// the shared output. The network wait above stays outside the lock.
		synchronized (getResponseEncoder()) {
			debugLogger.info("Encoding expiring identity certificates retrieved from node: nodeIpAddress="
					+ node.getAddressAsString());
			TMServiceRequestEncoderDecoder responseEncoder = getResponseEncoder();

			for (Object object : encoderDecoder.getObjects()) {
				// IDCertData, SignerCertData and SignerCert records are changed in place before
				// encoding. For example, an IDCertData returned by a node whose host name is H is
				// encoded with its store details naming H. The name is taken from getHostName,
				// while the log lines above use the node's address.
				if (object instanceof IDCertData) {
					IDCertData idCertData = (IDCertData) object;
					idCertData.getStoreDetails().setNodeName(node.getHostName());
					responseEncoder.encodeObject(idCertData);
				} else if (object instanceof SignerCertData) {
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

	public GetExpiringIdentityCertificateListOperationInvoker(TMServiceRemoteClientJBoss trustClient,
			TMServiceRequestEncoderDecoder requestDecoder, TMServiceRequestEncoderDecoder responseEncoder,
			ClusterNode node, CountDownLatch latch) {
		super(trustClient, requestDecoder, responseEncoder, node, latch);
	}

	public static class Factory extends OperationInvokerFactory {

		@Override
		public OperationInvoker create(TMServiceRemoteClientJBoss trustClient,
				TMServiceRequestEncoderDecoder requestDecoder, TMServiceRequestEncoderDecoder responseEncoder,
				ClusterNode node, CountDownLatch latch) {
			return new GetExpiringIdentityCertificateListOperationInvoker(trustClient, requestDecoder,
					responseEncoder, node, latch);
		}
	}
}

/*
 * Sends a "makeCertDefault" operation with the caller's request objects to one cluster node's
 * trust service. The reply is appended to a response encoder that may be shared with other nodes'
 * invokers. Any IDCert in the reply gets the node's host name written into its store details, so
 * the caller can tell which node's certificate each returned entry describes. Only the copy into
 * the encoder is synchronized.
 */
package com.jaltatia.mgmt.trust.tmclient.jboss.invoker;

import com.jaltatia.mgmt.trust.data.TMServiceReqRespFooter;
import com.jaltatia.mgmt.trust.jboss.cluster.ClusterNode;
import com.jaltatia.mgmt.trust.tmclient.IDCert;
import com.jaltatia.mgmt.trust.tmclient.TMServiceRequestEncoderDecoder;
import com.jaltatia.mgmt.trust.tmclient.jboss.remote.TMServiceRemoteClientJBoss;

import java.util.concurrent.CountDownLatch;

public class MakeDefaultIdentityCertificateOperationInvoker extends OperationInvoker {

	@Override
	public void performOperation() throws Exception {
		ClusterNode node = getNode();
		debugLogger.info("Making identity certificate default from node: nodeIpAddress=" + node.getAddressAsString());
		TMServiceRequestEncoderDecoder encoderDecoder = getTrustServiceClient().performOperation("makeCertDefault",
				generateEncodedRequest());
		debugLogger.info("Making identity certificate default from node: nodeIpAddress=" + node.getAddressAsString());

		// Locking the shared encoder around the copy keeps this node's reply objects together when
		// other invokers are writing to the same encoder.
		synchronized (getResponseEncoder()) {
			debugLogger.info("Encoding make identity certificate default retrieved from node: nodeIpAddress="
					+ node.getAddressAsString());
			TMServiceRequestEncoderDecoder responseEncoder = getResponseEncoder();

			for (Object object : encoderDecoder.getObjects()) {
				// An IDCert is stamped in place with the host name, while footers are dropped and
				// other objects pass through unchanged.
				if (object instanceof IDCert) {
					IDCert idCert = (IDCert) object;
					idCert.getStoreDetails().setNodeName(node.getHostName());
					responseEncoder.encodeObject(idCert);
				} else if (!(object instanceof TMServiceReqRespFooter)) {
					responseEncoder.encodeObject(object);
				}
			}
		}
	}

	public MakeDefaultIdentityCertificateOperationInvoker(TMServiceRemoteClientJBoss trustClient,
			TMServiceRequestEncoderDecoder requestDecoder, TMServiceRequestEncoderDecoder responseEncoder,
			ClusterNode node, CountDownLatch latch) {
		super(trustClient, requestDecoder, responseEncoder, node, latch);
	}

	public static class Factory extends OperationInvokerFactory {

		@Override
		public OperationInvoker create(TMServiceRemoteClientJBoss trustClient,
				TMServiceRequestEncoderDecoder requestDecoder, TMServiceRequestEncoderDecoder responseEncoder,
				ClusterNode node, CountDownLatch latch) {
			return new MakeDefaultIdentityCertificateOperationInvoker(trustClient, requestDecoder, responseEncoder,
					node, latch);
		}
	}
}

/*
 * Retrieves signer stores from one cluster node with "getTSignerStoreList" and appends them to a
 * response encoder that other invokers may share. Each TSignerStore gets the node's host name
 * written into its store details first, so stores merged from several nodes stay attributable. The
 * remote call is made without a lock, and only the append synchronizes on the encoder.
 */
package com.jaltatia.mgmt.trust.tmclient.jboss.invoker;

import com.jaltatia.mgmt.trust.data.TMServiceReqRespFooter;
import com.jaltatia.mgmt.trust.data.TSignerStore;
import com.jaltatia.mgmt.trust.jboss.cluster.ClusterNode;
import com.jaltatia.mgmt.trust.tmclient.TMServiceRequestEncoderDecoder;
import com.jaltatia.mgmt.trust.tmclient.jboss.remote.TMServiceRemoteClientJBoss;

import java.util.concurrent.CountDownLatch;

public class GetSignerStoreListOperationInvoker extends OperationInvoker {

	@Override
	public void performOperation() throws Exception {
		ClusterNode node = getNode();
		debugLogger.info("Retrieving signer store from node: nodeIpAddress=" + node.getAddressAsString());
		TMServiceRequestEncoderDecoder encoderDecoder = getTrustServiceClient().performOperation("getTSignerStoreList",
				generateEncodedRequest());
		debugLogger.info("Signer store retrieved from node: nodeIpAddress=" + node.getAddressAsString());

		// The encoder's monitor is held only while copying, which keeps each node's stores
		// contiguous in a shared encoder.
		synchronized (getResponseEncoder()) {
			debugLogger.info("Encoding signer store retrieved from node: nodeIpAddress=" + node.getAddressAsString());
			TMServiceRequestEncoderDecoder responseEncoder = getResponseEncoder();

			for (Object object : encoderDecoder.getObjects()) {
				// Each TSignerStore is changed in place so its store details name this node's
				// host. Other objects, except footers, pass through as received.
				if (object instanceof TSignerStore) {
					TSignerStore tSignerStore = (TSignerStore) object;
					tSignerStore.getStoreDetails().setNodeName(node.getHostName());
					responseEncoder.encodeObject(tSignerStore);
				} else if (!(object instanceof TMServiceReqRespFooter)) {
					responseEncoder.encodeObject(object);
				}
			}
		}
	}

	public GetSignerStoreListOperationInvoker(TMServiceRemoteClientJBoss trustClient,
			TMServiceRequestEncoderDecoder requestDecoder, TMServiceRequestEncoderDecoder responseEncoder,
			ClusterNode node, CountDownLatch latch) {
		super(trustClient, requestDecoder, responseEncoder, node, latch);
	}

	public static class Factory extends OperationInvokerFactory {

		@Override
		public OperationInvoker create(TMServiceRemoteClientJBoss trustClient,
				TMServiceRequestEncoderDecoder requestDecoder, TMServiceRequestEncoderDecoder responseEncoder,
				ClusterNode node, CountDownLatch latch) {
			return new GetSignerStoreListOperationInvoker(trustClient, requestDecoder, responseEncoder, node, latch);
		}
	}
}

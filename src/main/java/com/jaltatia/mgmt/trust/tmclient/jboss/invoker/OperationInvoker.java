/*
 * Base for the per-node trust operations. Each instance holds one cluster node, the remote client,
 * a decoder with the caller's request objects, a response encoder and a latch. run() calls the
 * subclass's performOperation, keeps any Exception instead of rethrowing it, and then counts the
 * latch down. A caller can therefore start one invoker per node, await the latch, and then ask
 * each invoker whether it failed. Subclasses build their payload with generateEncodedRequest and
 * write their results into the response encoder.
 */
package com.jaltatia.mgmt.trust.tmclient.jboss.invoker;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.mgmt.trust.data.TMServiceReqRespFooter;
import com.jaltatia.mgmt.trust.jboss.cluster.ClusterNode;
import com.jaltatia.mgmt.trust.logging.LogEventCode;
import com.jaltatia.mgmt.trust.tmclient.TMServiceRequestEncoderDecoder;
import com.jaltatia.mgmt.trust.tmclient.TMServiceRequestType;
import com.jaltatia.mgmt.trust.tmclient.jboss.remote.TMServiceRemoteClientJBoss;

import java.util.concurrent.CountDownLatch;

public abstract class OperationInvoker implements Runnable {

	/**
	 * Written only by run(). Read it after awaiting the latch, because countDown happens-before a
	 * successful await returns, which makes the stored value visible.
	 */
	private Exception exception = null;
	private final ClusterNode node;
	private final CountDownLatch latch;
	private final TMServiceRemoteClientJBoss trustServiceClient;
	private final TMServiceRequestEncoderDecoder requestDecoder;
	private final TMServiceRequestEncoderDecoder responseEncoder;

	/**
	 * One logger is shared by all invokers and all subclasses.
	 */
	protected static Logger debugLogger = LogEventCode.getLogger();

	public OperationInvoker(TMServiceRemoteClientJBoss trustClient, TMServiceRequestEncoderDecoder requestDecoder,
			TMServiceRequestEncoderDecoder responseEncoder, ClusterNode node, CountDownLatch latch) {
		this.node = node;
		this.latch = latch;
		this.requestDecoder = requestDecoder;
		this.responseEncoder = responseEncoder;
		this.trustServiceClient = trustClient;
	}

	public ClusterNode getNode() {
		return node;
	}

	public TMServiceRemoteClientJBoss getTrustServiceClient() {
		return trustServiceClient;
	}

	public TMServiceRequestEncoderDecoder getRequestDecoder() {
		return requestDecoder;
	}

	public TMServiceRequestEncoderDecoder getResponseEncoder() {
		return responseEncoder;
	}

	public abstract void performOperation() throws Exception;

	/**
	 * Builds the payload for one node. It encodes NODE first, then the request objects in order
	 * without footers, and returns the result of endEncoding. For example, request objects [A, B,
	 * footer] become NODE, A, B.
	 */
	public String generateEncodedRequest() {
		TMServiceRequestEncoderDecoder encoder = new TMServiceRequestEncoderDecoder();
		encoder.encodeObject(TMServiceRequestType.NODE);

		for (Object object : getRequestDecoder().getObjects()) {
			if (!(object instanceof TMServiceReqRespFooter)) {
				encoder.encodeObject(object);
			}
		}
		return encoder.endEncoding();
	}

	public boolean operationFailed() {
		return (exception != null);
	}

	public Exception getException() {
		return exception;
	}

	/**
	 * Gives a label built from the runtime class's simple name and the node address, in the form
	 * ClassName(address).
	 */
	public String getThreadName() {
		return this.getClass().getSimpleName() + "(" + getNode().getAddressAsString() + ")";
	}

	@Override
	public void run() {
		try {
			performOperation();
		} catch (Exception ex) {
			exception = ex;
		}
		// This line is reached whether performOperation returned or threw an Exception, so a
		// waiting caller is also released for nodes that failed.
		latch.countDown();
	}
}

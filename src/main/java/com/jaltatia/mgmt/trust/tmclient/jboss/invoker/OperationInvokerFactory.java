/*
 * Abstract factory for operation invokers. Its create method builds one invoker for a given
 * cluster node from the client, request decoder, response encoder and latch. Each operation
 * invoker here nests a subclass that returns a new instance.
 */
package com.jaltatia.mgmt.trust.tmclient.jboss.invoker;

import com.jaltatia.mgmt.trust.jboss.cluster.ClusterNode;
import com.jaltatia.mgmt.trust.tmclient.TMServiceRequestEncoderDecoder;
import com.jaltatia.mgmt.trust.tmclient.jboss.remote.TMServiceRemoteClientJBoss;

import java.util.concurrent.CountDownLatch;

public abstract class OperationInvokerFactory {

	public abstract OperationInvoker create(TMServiceRemoteClientJBoss trustClient,
			TMServiceRequestEncoderDecoder requestDecoder, TMServiceRequestEncoderDecoder responseEncoder,
			ClusterNode node, CountDownLatch latch);
}

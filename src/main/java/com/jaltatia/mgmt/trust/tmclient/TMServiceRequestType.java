package com.jaltatia.mgmt.trust.tmclient;

/**
 * Where a trust service request is performed.
 */
public enum TMServiceRequestType
{
    /** on this node only */
    NODE,
    /** on every active node of the cluster */
    CLUSTER
}

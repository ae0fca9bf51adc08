/*
 * Describes a client request while it is marshalled. It carries a marshal start time, plus a retry
 * count and retry IOR for resending. It sends itself through invoke or reInvoke and writes string
 * arguments.
 */
package com.ibm.CORBA.iiop;

/**
 * A request being marshalled on the client side.
 */
public interface ClientRequest {
    long getMarshalStartTime();

    void setMarshalStartTime(long time);

    int getRetryCount();

    void setRetryCount(int count);

    void incRetryCount();

    IOR getRetryIOR();

    void setRetryIOR(IOR ior);

    /**
     * Sends the request; returns the reply, or null for a one-way request.
     */
    ClientResponse invoke();

    boolean isOneWay();

    /**
     * Sends the marshalled request again, to the given IOR.
     */
    void reInvoke(IOR ior) throws org.omg.CORBA.portable.RemarshalException;

    void write_string(String s);
}

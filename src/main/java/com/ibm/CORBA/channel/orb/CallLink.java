/*
 * Lets the owner of one message exchange end it, passing a reason.
 */
package com.ibm.CORBA.channel.orb;

/**
 * One message exchange on a channel-framework connection.
 */
public interface CallLink {
    void destroy(Object reason);
}

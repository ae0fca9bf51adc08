/*
 * Lets code reading an input stream reach the connection it came from.
 */
package com.ibm.CORBA.iiop;

import com.ibm.rmi.iiop.Connection;

/**
 * An input stream read from a connection.
 */
public interface IIOPInputStream {
    Connection getConnection();
}

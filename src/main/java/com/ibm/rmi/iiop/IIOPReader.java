/*
 * Exposes a GIOP message that was read, with its connection, whether it is the first fragment,
 * closing and trace logging.
 */
package com.ibm.rmi.iiop;

import java.io.IOException;

/**
 * A GIOP message read from a connection.
 */
public interface IIOPReader {
    void close() throws IOException;

    Connection getConnection();

    Message getMessage();

    boolean isFirstFragment();

    void logCommTrace();
}

/*
 * Lets a transport connection over a socket hand out that socket.
 */
package com.ibm.CORBA.transport;

import java.net.Socket;

/**
 * A transport connection over a socket.
 */
public interface SocketConnection {
    Socket getSocket();
}

/*
 * Lets a stub built above the ORB give up the generated stub it forwards to.
 */
package com.ibm.CORBA.iiop;

import org.omg.CORBA.portable.ObjectImpl;

/**
 * A stub made above the ORB that hands on to a generated stub.
 */
public interface DynamicStub {
    ObjectImpl getStub();
}

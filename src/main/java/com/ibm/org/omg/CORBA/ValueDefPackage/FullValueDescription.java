package com.ibm.org.omg.CORBA.ValueDefPackage;

/**
 * Full description of a value type (not used by this ORB).
 */
public interface FullValueDescription {
}

/*
 * Holds shared static state that Trc and TrcLogger check before anything is written.
 */
package com.ibm.CORBA.ras;

/**
 * Holds the ORB's trace switch and its trace logger. Tracing is off until
 * the ORB reads com.ibm.CORBA.Debug.
 */
public class ORBRas {
    public static boolean isTrcLogging = false;
    public static TrcLogger orbTrcLogger = new TrcLogger();
}

/*
 * Gives a CDR stream the partner's CodeBase data looked up by repository id, the CodeBase IOR, and
 * a place to record the negotiated char and wchar code sets.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.SendingContext.CodeBase;

/**
 * What a CDR stream needs from its connection.
 */
public interface CDRConnection {
    String[] getBases(String id);

    IOR getCodeBaseRef();

    FullValueDescription getFVD(String id);

    CodeBase getFVDCodeBase();

    String getImplementation(String id);

    void setCodeBaseRef(IOR ior);

    void setCodeSets(int charCodeSet, int wcharCodeSet);
}

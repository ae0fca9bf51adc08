/*
 * Exposes what was agreed with a connection's partner. This covers its version numbers, the char
 * and wchar code sets and the stream format version, plus a code base reference cached together
 * with its bytes.
 */
package com.ibm.CORBA.channel.giop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

/**
 * What is negotiated with the partner of a GIOP connection.
 */
public interface GIOPConnectionInfo {
    void cacheCodeBaseRef(IOR codeBase, WsByteBuffer[] codeBaseBytes);

    int getCharCodeSet();

    IOR getCodeBaseRef(WsByteBuffer[] codeBaseBytes);

    short getPartnerExtended();

    short getPartnerMajor();

    short getPartnerMinor();

    byte getStreamFormatVersion();

    int getWCharCodeSet();
}

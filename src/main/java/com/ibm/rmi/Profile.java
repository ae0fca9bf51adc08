/*
 * Holds one IIOP profile: GIOP version, host, port and object key, plus optional components for
 * code sets, a Java code base and partner version. read decodes an encapsulated profile body, and
 * write emits tag 0 with the body encapsulated again, including components only from minor 1
 * upward. encapsulate and decapsulate are also used by IOR for its string form. A volatile
 * connection slot lets ClientGIOP reuse a connection made for this profile.
 */
package com.ibm.rmi;

import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.IIOPOutputStream;
import com.ibm.rmi.iiop.ObjectKey;

import java.util.function.Consumer;

import org.omg.CORBA.OctetSeqHelper;
import org.omg.CORBA.portable.OutputStream;

/**
 * The IIOP profile (TAG_INTERNET_IOP) of an IOR.
 */
public class Profile implements com.ibm.CORBA.iiop.Profile {
    private static final int TAG_CODE_SETS = 1;
    private static final int TAG_JAVA_CODEBASE = 25;
    /**
     * Only these component tags are recognised; read skips any other tag, and write does not emit
     * it.
     */
    private static final int TAG_PARTNER_VERSION = 1229081874;

    private final byte major;
    private final byte minor;
    private final String host;
    private final int port;
    private final ObjectKey key;
    private final CodeSetComponentInfo codeSets;
    private final String codebase;
    private final short partnerExtended;
    private final int partnerVersion;
    /**
     * Volatile so a connection attached on one thread is seen by ClientGIOP.getConnection on
     * another.
     */
    private volatile Connection connection;

    public Profile(final byte major, final byte minor, final String host, final int port, final ObjectKey key, final CodeSetComponentInfo codeSets,
            final String codebase, final short partnerExtended, final int partnerVersion) {
        this.major = major;
        this.minor = minor;
        this.host = host;
        this.port = port;
        this.key = key;
        this.codeSets = codeSets;
        this.codebase = codebase;
        this.partnerExtended = partnerExtended;
        this.partnerVersion = partnerVersion;
    }

    /** The bytes of an encapsulation (byte-order octet, then what body writes). */
    static byte[] encapsulate(final com.ibm.rmi.iiop.ORB orb, final Consumer<OutputStream> body) {
        final IIOPOutputStream out = new IIOPOutputStream(orb, null);
        // The byte-order octet goes first so the reading side can set its byte order before any
        // other field.
        out.putEndian();
        body.accept(out);
        return out.toByteArray();
    }

    /** A stream over an encapsulation, past its byte-order octet. */
    static CDRInputStream decapsulate(final com.ibm.rmi.iiop.ORB orb, final byte[] data) {
        final CDRInputStream in = new CDRInputStream(orb, data, data.length);
        // Consuming the octet here means callers start reading at the first real field.
        in.consumeEndian();
        return in;
    }

    /** Reads the profile body (an encapsulation, without the tag). */
    public static Profile read(final com.ibm.rmi.iiop.ORB orb, final byte[] profileData) {
        final CDRInputStream in = decapsulate(orb, profileData);
        final byte major = in.read_octet();
        final byte minor = in.read_octet();
        final String host = in.read_string();
        // read_ushort yields a signed short, so the value is masked into 0..65535; for example,
        // port 65535 arrives as -1 and becomes 65535.
        final int port = in.read_ushort() & 0xffff;
        final ObjectKey key = new ObjectKey(OctetSeqHelper.read(in));
        CodeSetComponentInfo codeSets = null;
        String codebase = null;
        short extended = -1;
        int version = 0;
        // A version 1.0 profile body has no component list, so the count is read only when minor
        // is 1 or more.
        for (int n = minor >= 1 ? in.read_ulong() : 0; n > 0; n--) {
            final int tag = in.read_ulong();
            // Each component body is read whole before its tag is examined, so an unknown tag is
            // skipped without losing the stream position; a repeated known tag overwrites the
            // earlier value.
            final byte[] data = OctetSeqHelper.read(in);
            if (tag == TAG_CODE_SETS) {
                // Each component is its own encapsulation with its own byte-order octet, so it is
                // decapsulated separately from the profile body.
                codeSets = CodeSetComponentInfo.read(decapsulate(orb, data));
            } else if (tag == TAG_JAVA_CODEBASE) {
                codebase = decapsulate(orb, data).read_string();
            } else if (tag == TAG_PARTNER_VERSION) {
                final CDRInputStream c = decapsulate(orb, data);
                extended = c.read_ushort();
                version = c.read_ulong();
            }
        }
        return new Profile(major, minor, host, port, key, codeSets, codebase, extended, version);
    }

    /** Writes the tagged profile: the tag 0 and the encapsulated body. */
    public void write(final OutputStream out) {
        // The ORB is taken from the target stream to build the nested encapsulation streams; the
        // cast fails if that stream's ORB is another class.
        final com.ibm.rmi.iiop.ORB orb = (com.ibm.rmi.iiop.ORB) out.orb();
        // The profile tag sits outside the encapsulation; the body that follows carries its own
        // byte-order octet.
        out.write_ulong(0);
        OctetSeqHelper.write(out, encapsulate(orb, s -> {
            s.write_octet(major);
            s.write_octet(minor);
            s.write_string(host);
            // The cast keeps the low 16 bits, so a port above 32767 goes out as a negative short,
            // which read's mask restores.
            s.write_ushort((short) port);
            OctetSeqHelper.write(s, key.getBytes());
            if (minor >= 1) {
                // The count must equal the number of components written below. Each present part
                // adds 1, so code sets and a code base without a partner version give 2.
                s.write_ulong((codeSets != null ? 1 : 0) + (codebase != null ? 1 : 0) + (partnerExtended != -1 ? 1 : 0));
                if (codeSets != null) {
                    component(s, TAG_CODE_SETS, encapsulate(orb, codeSets::write));
                }
                if (codebase != null) {
                    component(s, TAG_JAVA_CODEBASE, encapsulate(orb, c -> c.write_string(codebase)));
                }
                // -1 is the value read leaves when the component is absent, so a profile read
                // without it writes none back.
                if (partnerExtended != -1) {
                    component(s, TAG_PARTNER_VERSION, encapsulate(orb, c -> {
                        c.write_ushort(partnerExtended);
                        c.write_ulong(partnerVersion);
                    }));
                }
            }
        }));
    }

    private static void component(final OutputStream out, final int tag, final byte[] data) {
        out.write_ulong(tag);
        OctetSeqHelper.write(out, data);
    }

    public byte getGIOPMinor() {
        return minor;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public ObjectKey getObjectKey() {
        return key;
    }

    public CodeSetComponentInfo getCodeSetComponentInfo() {
        return codeSets;
    }

    public String getCodebase() {
        return codebase;
    }

    /** -1 when the profile carries no partner version component. */
    public short getPartnerExtended() {
        return partnerExtended;
    }

    /** Packed major/minor, 0 when unknown. */
    public int getPartnerVersion() {
        return partnerVersion;
    }

    public boolean isEquivalent(final Profile other) {
        // Host is compared ignoring case, port exactly, and key through ObjectKey.equals; version,
        // code sets, code base and partner data are ignored.
        return port == other.port && host.equalsIgnoreCase(other.host) && key.equals(other.key);
    }

    /** Attaches a connection that ClientGIOP then uses for this profile (null detaches). */
    public void setConnection(final Connection connection) {
        // ClientGIOP skips an attached connection once it is closed and falls back to its cache,
        // so a stale value here only costs that check.
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }
}

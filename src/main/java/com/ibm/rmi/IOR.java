/*
 * Represents an object reference as a type id plus parallel arrays of profile tags and bodies,
 * with the first tag-0 body parsed into a Profile. read replaces all state from a CDR stream, and
 * write emits it again, copying unparsed profiles byte for byte. stringify hex-encodes the
 * encapsulated form once and caches it, while destringify reverses that. Key, code set, code base
 * and partner lookups go through the parsed profile and give null or -1 when there is none.
 */
package com.ibm.rmi;

import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.iiop.CDRReader;
import com.ibm.rmi.iiop.ObjectKey;

import java.util.Arrays;
import java.util.HexFormat;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.OctetSeqHelper;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * Interoperable object reference: a type id and its tagged profiles, of which
 * this ORB uses the IIOP one.
 */
public class IOR implements com.ibm.CORBA.iiop.IOR {
    private static final String CLASS = IOR.class.getName();
    /**
     * Compared by content against the object key bytes in isBootstrap.
     */
    private static final byte[] INIT = {'I', 'N', 'I', 'T'};

    private final com.ibm.rmi.iiop.ORB orb;
    private String typeId = "";
    /**
     * tags and bodies always have the same length; a tag of 0 marks an IIOP profile.
     */
    private int[] tags = {};
    /** The encapsulated profile bodies as read; null for the IIOP profile made here. */
    private byte[][] bodies = {};
    /**
     * The first tag-0 body as parsed, or the profile given to the three-argument constructor; null
     * when there is no IIOP profile.
     */
    private Profile profile;
    /**
     * Cache for stringify; read resets it to null.
     */
    private String stringified;

    public IOR(final com.ibm.rmi.iiop.ORB orb) {
        this.orb = orb;
    }

    /** An IOR with one IIOP profile. */
    public IOR(final com.ibm.rmi.iiop.ORB orb, final String typeId, final Profile profile) {
        this(orb);
        this.typeId = typeId;
        this.profile = profile;
        // One slot holding tag 0 and a null body, so write serialises the profile object itself
        // instead of saved bytes.
        tags = new int[1];
        bodies = new byte[1][];
    }

    /** Parses "IOR:" followed by the hex of the encapsulated IOR; BAD_PARAM otherwise. */
    public static IOR destringify(final com.ibm.rmi.iiop.ORB orb, final String s) {
        try {
            // The prefix match ignores case, so "ior:" is accepted too. A null string throws
            // NullPointerException, which the catch also turns into BAD_PARAM.
            if (!s.regionMatches(true, 0, "IOR:", 0, 4)) {
                throw new IllegalArgumentException("no IOR: prefix");
            }
            // HexFormat rejects an odd digit count or non-hex characters with
            // IllegalArgumentException. The decoded bytes are an encapsulation whose byte-order
            // octet is consumed before the IOR is read.
            return new IOR(orb).read(Profile.decapsulate(orb, HexFormat.of().parseHex(s, 4, s.length())));
        } catch (final RuntimeException e) {
            Trc.warn("Bad IOR string ", s, CLASS, "destringify");
            // Any RuntimeException, including an unchecked CORBA exception thrown while reading,
            // is reported as BAD_PARAM with the original exception as its cause.
            throw (BAD_PARAM) new BAD_PARAM("Bad IOR string: " + s).initCause(e);
        }
    }

    /** Reads the IOR from a stream (CDRReader is an org.omg InputStream). Returns this. */
    public IOR read(final CDRReader reader) {
        // The cast throws ClassCastException if the reader is not also an org.omg InputStream.
        final InputStream in = (InputStream) reader;
        typeId = in.read_string();
        final int n = in.read_ulong();
        tags = new int[n];
        bodies = new byte[n][];
        // Resetting both fields lets one IOR object be reread without keeping the old profile or
        // cached string.
        profile = null;
        stringified = null;
        for (int i = 0; i < n; i++) {
            tags[i] = in.read_ulong();
            bodies[i] = OctetSeqHelper.read(in);
            // Only the first tag-0 body is parsed, and any later ones stay as bytes. For tags {1,
            // 0, 0}, body 1 is parsed and bodies 0 and 2 are kept raw.
            if (tags[i] == 0 && profile == null) {
                profile = Profile.read(orb, bodies[i]);
            }
        }
        return this;
    }

    @Override
    public void write(final OutputStream out) {
        out.write_string(typeId);
        out.write_ulong(tags.length);
        for (int i = 0; i < tags.length; i++) {
            // A null body exists only for a profile built by the three-argument constructor;
            // Profile.write then writes the tag and the encapsulation itself.
            if (bodies[i] == null) {
                profile.write(out);
            } else {
                // Profiles that were read are written back from their saved bytes, so a reread IOR
                // reproduces its input even if re-encoding the Profile would differ.
                out.write_ulong(tags[i]);
                OctetSeqHelper.write(out, bodies[i]);
            }
        }
    }

    /** True for the nil reference (empty type id, no profiles). */
    public boolean isNil() {
        // An IOR with an empty type id but one profile is not nil, because it has a tag.
        return typeId.isEmpty() && tags.length == 0;
    }

    public ObjectKey getObjectKey() {
        return profile == null ? null : profile.getObjectKey();
    }

    /** The IIOP profile as this ORB's Profile class (null if none). */
    public Profile getIIOPProfile() {
        return profile;
    }

    @Override
    public Object getCodeSetComponentInfo() {
        return profile == null ? null : profile.getCodeSetComponentInfo();
    }

    @Override
    public String getCodebase() {
        return profile == null ? null : profile.getCodebase();
    }

    @Override
    public short getPartnerExtended() {
        // Using -1 matches Profile's marker for a profile without a partner version component.
        return profile == null ? -1 : profile.getPartnerExtended();
    }

    @Override
    public com.ibm.CORBA.iiop.Profile getProfile() {
        return profile;
    }

    @Override
    public String getTypeId() {
        return typeId;
    }

    /** True when the object key is "INIT". */
    @Override
    public boolean isBootstrap() {
        // The comparison is exact and case-sensitive: key bytes 'I','N','I','T' give true, while
        // "init" or "INIT2" give false.
        return profile != null && Arrays.equals(INIT, profile.getObjectKey().getBytes());
    }

    /** Same IIOP profiles: host, port and key. */
    @Override
    public boolean isEquivalent(final com.ibm.CORBA.iiop.IOR other) {
        // Only two instances of this class, both with parsed IIOP profiles, can be equivalent;
        // type ids and other profiles play no part.
        return other instanceof IOR && profile != null && ((IOR) other).profile != null && profile.isEquivalent(((IOR) other).profile);
    }

    @Override
    public String stringify() {
        if (stringified == null) {
            // Encodes write's output inside an encapsulation, the inverse of what destringify
            // decodes. The result is cached until read clears it.
            stringified = "IOR:" + HexFormat.of().formatHex(Profile.encapsulate(orb, this::write));
        }
        return stringified;
    }
}

// Stand-in for the host application server's channel framework: a GIOP connection context over a socket.
package com.ibm.ws.orb.channel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.giop.GIOPConnectionInfo;
import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.CORBA.iiop.CodeSetComponentInfo;
import com.ibm.CORBA.iiop.GIOPConnectionProfile;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.rmi.channel.giop.GIOPConnection;
import com.ibm.rmi.channel.giop.MessageReader;
import com.ibm.rmi.channel.giop.MessageWriter;
import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.Message;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

/**
 * One channel-framework connection: reads and writes GIOP messages on a socket and tracks the exchanges in flight.
 */
public class ChannelConnectionContext implements GIOPConnectionContext, GIOPConnection {
    private final AtomicInteger inFlight = new AtomicInteger();
    private final AtomicInteger destroys = new AtomicInteger();
    private final Info info = new Info();
    /** The request ids that await a reply; each is failed when the socket closes. */
    private final Set<Integer> awaiting = ConcurrentHashMap.newKeySet();
    private final Connection connection;
    /** The first fragments of a plain peer's messages still being joined, by the raw request id. */
    private final Map<Integer, ByteArrayOutputStream> partial = new HashMap<>();
    private ByteArrayInputStream whole = new ByteArrayInputStream(new byte[0]);
    private final MessageReader reader;
    private final MessageWriter writer;
    private final CallLink callLink = reason -> {
        destroys.incrementAndGet();
        end();
    };

    public ChannelConnectionContext(final Socket socket, final Connection connection) throws IOException {
        this.connection = connection;
        final DataInputStream in = new DataInputStream(socket.getInputStream());
        final OutputStream out = socket.getOutputStream();
        reader = new MessageReader() {
            @Override
            public int read() throws IOException {
                fill(in);
                return whole.read();
            }

            @Override
            public int read(final byte[] b, final int off, final int len) throws IOException {
                fill(in);
                return whole.read(b, off, len);
            }
        };
        writer = new MessageWriter() {
            @Override
            public void write(final int b) throws IOException {
                out.write(b);
            }

            /** A whole GIOP message (not a continuing Fragment, nor a one-way Request) starts an exchange. */
            @Override
            public void write(final byte[] b, final int off, final int len) throws IOException {
                if (len >= 12 && b[off] == 'G' && b[off + 1] == 'I' && b[off + 2] == 'O' && b[off + 3] == 'P' && b[off + 7] != 7) {
                    startExchange(Arrays.copyOfRange(b, off, off + len));
                }
                out.write(b, off, len);
            }

            @Override
            public void flush() throws IOException {
                out.flush();
            }
        };
    }

    /** The profile data the framework knows of a partner before connecting. */
    public static GIOPConnectionProfile profileOf(final com.ibm.rmi.Profile p) {
        return new GIOPConnectionProfile() {
            @Override
            public CodeSetComponentInfo getCodeSetComponentInfo() {
                return p.getCodeSetComponentInfo();
            }

            @Override
            public short getPartnerExtended() {
                return p.getPartnerExtended();
            }

            @Override
            public int getPartnerVersion() {
                return p.getPartnerVersion();
            }
        };
    }

    public CallLink getCallLink() {
        return callLink;
    }

    /** How often the call link was destroyed. */
    public int getDestroyCount() {
        return destroys.get();
    }

    @Override
    public void finishRequest(final int requestId) {
        awaiting.remove(requestId);
        end();
    }

    @Override
    public boolean isBusy() {
        return inFlight.get() > 0;
    }

    @Override
    public GIOPConnectionInfo getGIOPConnectionInfo() {
        return info;
    }

    @Override
    public Object getReadInterface() {
        return reader;
    }

    @Override
    public Object getWriteInterface() {
        return writer;
    }

    /**
     * Reads on until a whole message is at hand, joining a plain peer's GIOP 1.2 fragments into one message.
     *
     * @throws EOFException at the end of the stream
     */
    private void fill(final DataInputStream in) throws IOException {
        while (whole.available() == 0) {
            final byte[] h = new byte[12];
            readFully(in, h, 0);
            final ByteOrder order = (h[6] & 1) != 0 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
            final byte[] m = Arrays.copyOf(h, 12 + ByteBuffer.wrap(h).order(order).getInt(8));
            readFully(in, m, 12);
            final Integer id = m.length < 16 ? null : ByteBuffer.wrap(m).getInt(12);
            final ByteArrayOutputStream joined = m[7] == 7 ? partial.get(id) : null;
            if (joined != null) {
                // a Fragment continues the message after its request id
                joined.write(m, 16, m.length - 16);
                if ((m[6] & 2) == 0) {
                    final byte[] j = partial.remove(id).toByteArray();
                    j[6] &= ~2;
                    ByteBuffer.wrap(j).order(order).putInt(8, j.length - 12);
                    deliver(j);
                }
            } else if ((m[6] & 2) != 0) {
                partial.put(id, new ByteArrayOutputStream());
                partial.get(id).writeBytes(m);
            } else {
                deliver(m);
            }
        }
    }

    /** Hands a whole message to the reader; a Reply or LocateReply ends the wait of its request. */
    private void deliver(final byte[] m) {
        if (m[7] == 1 || m[7] == 4) {
            awaiting.remove(atRequestId(m).read_ulong());
        }
        whole = new ByteArrayInputStream(m);
    }

    /** Fills b from off; when the socket closes, first reports the error to each request still awaiting its reply. */
    private void readFully(final DataInputStream in, final byte[] b, final int off) throws IOException {
        try {
            in.readFully(b, off, b.length - off);
        } catch (final IOException e) {
            for (final Integer id : awaiting) {
                if (awaiting.remove(id)) {
                    connection.notifyErrorResponse(id, e);
                }
            }
            throw e;
        }
    }

    /** Counts the message as in flight, unless it is a one-way Request; a Request or LocateRequest awaits its reply. */
    private void startExchange(final byte[] m) {
        if (m[7] != 0 && m[7] != 3) {
            inFlight.incrementAndGet();
            return;
        }
        final CDRInputStream in = atRequestId(m);
        final int id = in.read_ulong();
        if (m[7] == 3 || (in.read_octet() & 1) != 0) {
            inFlight.incrementAndGet();
            awaiting.add(id);
        }
    }

    /** A reader of the message at its request id: past the header and, in a 1.0/1.1 Request or Reply, the contexts. */
    private static CDRInputStream atRequestId(final byte[] m) {
        final CDRInputStream in = new CDRInputStream(null, m, m.length);
        in.setLittleEndian((m[6] & 1) != 0);
        in.read_octet_array(new byte[12], 0, 12);
        if (m[5] < 2 && m[7] < 2) {
            Message.readServiceContexts(in);
        }
        return in;
    }

    private void end() {
        inFlight.updateAndGet(n -> n > 0 ? n - 1 : 0);
    }

    /** What the framework negotiated: nothing (unknown partner); caches the partner's CodeBase IOR. */
    static final class Info implements GIOPConnectionInfo {
        private volatile IOR codeBase;

        @Override
        public void cacheCodeBaseRef(final IOR ior, final WsByteBuffer[] codeBaseBytes) {
            codeBase = ior;
        }

        @Override
        public IOR getCodeBaseRef(final WsByteBuffer[] codeBaseBytes) {
            return codeBase;
        }

        @Override
        public int getCharCodeSet() {
            return 0;
        }

        @Override
        public int getWCharCodeSet() {
            return 0;
        }

        @Override
        public short getPartnerExtended() {
            return -1;
        }

        @Override
        public short getPartnerMajor() {
            return -1;
        }

        @Override
        public short getPartnerMinor() {
            return -1;
        }

        @Override
        public byte getStreamFormatVersion() {
            return 0;
        }
    }
}

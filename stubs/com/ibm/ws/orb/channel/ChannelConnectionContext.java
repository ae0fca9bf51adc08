// Stand-in for the host application server's channel framework: a GIOP connection context over a socket.
package com.ibm.ws.orb.channel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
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
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

/**
 * One channel-framework connection: reads and writes GIOP messages on a socket and tracks the exchanges in flight.
 */
public class ChannelConnectionContext implements GIOPConnectionContext, GIOPConnection {
    private final AtomicInteger inFlight = new AtomicInteger();
    private final AtomicInteger destroys = new AtomicInteger();
    private final Info info = new Info();
    private final MessageReader reader;
    private final MessageWriter writer;
    private final CallLink callLink = reason -> {
        destroys.incrementAndGet();
        end();
    };

    public ChannelConnectionContext(final Socket socket) throws IOException {
        final InputStream in = socket.getInputStream();
        final OutputStream out = socket.getOutputStream();
        reader = new MessageReader() {
            @Override
            public int read() throws IOException {
                return in.read();
            }

            @Override
            public int read(final byte[] b, final int off, final int len) throws IOException {
                return in.read(b, off, len);
            }
        };
        writer = new MessageWriter() {
            @Override
            public void write(final int b) throws IOException {
                out.write(b);
            }

            /** A whole GIOP message (not a continuing Fragment) starts an exchange. */
            @Override
            public void write(final byte[] b, final int off, final int len) throws IOException {
                if (len >= 12 && b[off] == 'G' && b[off + 1] == 'I' && b[off + 2] == 'O' && b[off + 3] == 'P' && b[off + 7] != 7) {
                    inFlight.incrementAndGet();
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

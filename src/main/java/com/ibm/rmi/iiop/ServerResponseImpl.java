/*
 * Builds a Reply stream whose header is complete once it is constructed, so a caller only writes
 * the body. Contexts from the connection's reply list come first, then the extra ones. The merged
 * array is set on the ReplyMessage before it writes itself, and a forward IOR is written right
 * after the header. Fragmentation is enabled only after all of this is written.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ServiceContext;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A Reply being written by the server: the constructor writes the header
 * (with the connection's reply contexts when it has them) and, for a
 * forward, the IOR.
 */
public class ServerResponseImpl extends IIOPOutputStream {
    private final boolean initialContexts;

    public ServerResponseImpl(final ServerRequestReader request, final ReplyMessage msg, final IOR forward, final boolean replyContexts) {
        this(request, msg, forward, replyContexts, new ServiceContext[0]);
    }

    /** Also carries the extra contexts (e.g. 9, UnknownExceptionInfo). */
    ServerResponseImpl(final ServerRequestReader request, final ReplyMessage msg, final IOR forward, final boolean replyContexts, final ServiceContext[] extra) {
        super(((IIOPInputStream) request).getConnection().getORB(), ((IIOPInputStream) request).getConnection(), msg.getGIOPMajor(), msg.getGIOPMinor());
        // initialContexts is false both when replyContexts is false and when the connection has no
        // reply list; for example, a list [a, b] with extra [9] gives the header contexts [a, b,
        // 9].
        final ServiceContext[] initial = replyContexts ? getConnection().getServiceContextReplyList() : null;
        initialContexts = initial != null;
        final ArrayList<ServiceContext> contexts = new ArrayList<>();
        if (initialContexts) {
            contexts.addAll(Arrays.asList(initial));
        }
        contexts.addAll(Arrays.asList(extra));
        msg.setServiceContexts(contexts.toArray(new ServiceContext[0]));
        setMessage(msg);
        msg.write(this);
        if (forward != null) {
            forward.write(this);
        }
        enableFragmentation();
    }

    /** True when the reply carried the connection's initial reply contexts. */
    public boolean replyHasInitialContexts() {
        return initialContexts;
    }
}

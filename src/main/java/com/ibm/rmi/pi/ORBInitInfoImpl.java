/*
 * Gives ORB initializers a view of the ORB during startup. Registrations go straight into the
 * InterceptorManager's lists, and initial references are resolved and registered on the manager's
 * ORB. One instance serves every pre_init and post_init call of a runInitializers pass.
 */
package com.ibm.rmi.pi;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.IOP.CodecFactory;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName;
import org.omg.PortableInterceptor.PolicyFactory;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

/**
 * The ORBInitInfo given to the ORB initializers; registers request
 * interceptors with the InterceptorManager.
 */
public class ORBInitInfoImpl extends LocalObject implements ORBInitInfo {
    private final InterceptorManager manager;
    private final String[] args;

    public ORBInitInfoImpl(final InterceptorManager manager, final String[] args) {
        this.manager = manager;
        // A null argument array becomes an empty one, so arguments never returns null.
        this.args = args == null ? new String[0] : args;
    }

    @Override
    public String[] arguments() {
        // The held array itself is returned, so a change made by one initializer is seen by the
        // next.
        return args;
    }

    @Override
    public String orb_id() {
        return "";
    }

    @Override
    public void add_client_request_interceptor(final ClientRequestInterceptor i) {
        // Appends without checks, so the same interceptor added twice runs twice; its list
        // position fixes its order at every interception point.
        manager.clients.add(i);
    }

    @Override
    public void add_server_request_interceptor(final ServerRequestInterceptor i) {
        manager.servers.add(i);
    }

    @Override
    public org.omg.CORBA.Object resolve_initial_references(final String name) throws InvalidName {
        try {
            // The ORB's InvalidName is rethrown as the ORBInitInfo one, carrying the same name.
            return manager.orb.resolve_initial_references(name);
        } catch (final org.omg.CORBA.ORBPackage.InvalidName e) {
            throw new InvalidName(name);
        }
    }

    @Override
    public CodecFactory codec_factory() {
        throw new NO_IMPLEMENT();
    }

    @Override
    public void register_initial_reference(final String name, final org.omg.CORBA.Object obj) {
        manager.orb.register_initial_reference(name, obj);
    }

    @Override
    public void add_ior_interceptor(final IORInterceptor i) {
        throw new NO_IMPLEMENT();
    }

    @Override
    public int allocate_slot_id() {
        throw new NO_IMPLEMENT();
    }

    @Override
    public void register_policy_factory(final int type, final PolicyFactory factory) {
        throw new NO_IMPLEMENT();
    }
}

/*
 * Runs a complete remote call inside one JVM. Both ORBs are created from the same properties, and
 * the server side publishes the servant as a stringified IOR. The client turns that string into a
 * stub and sends a hand-marshalled request.
 */
package example;

import java.util.Properties;

import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * Starts two ORBs on loopback: the server connects an echo servant, the
 * client calls it through the servant's IOR string and prints the answer.
 */
public class EchoExample {

    /**
     * Answers "echo" with the string it was given.
     */
    public static class Echo extends ObjectImpl implements InvokeHandler {
        @Override
        public String[] _ids() {
            return new String[] { "IDL:example/Echo:1.0" };
        }

        @Override
        public OutputStream _invoke(final String op, final InputStream in, final ResponseHandler handler) {
            // The operation name is not checked, so any operation is answered with the echo.
            final OutputStream out = handler.createReply();
            out.write_string("echo: " + in.read_string());
            return out;
        }
    }

    public static void main(final String[] args) throws Exception {
        final Properties props = new Properties();
        // Selects the ORB implementation through the standard property.
        props.setProperty("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        final ORB server = ORB.init(args, props);
        final ORB client = ORB.init(args, props);

        final Echo echo = new Echo();
        server.connect(echo);
        final String ior = server.object_to_string(echo);
        System.out.println("server: " + ior);

        final ObjectImpl stub = (ObjectImpl) client.string_to_object(ior);
        // true asks for a reply; the returned stream takes the arguments.
        final OutputStream out = stub._request("echo", true);
        out.write_string(args.length > 0 ? args[0] : "hello over IIOP");
        // Sends the request and blocks until the reply, whose body is the echoed string.
        final InputStream in = stub._invoke(out);
        System.out.println("client got: " + in.read_string());

        client.shutdown(true);
        server.shutdown(true);
    }
}

/*
 * Opens plain RMI client and server sockets, logging each one to standard output, and uses the
 * port given at construction whenever the requested port is zero.
 */
package atg.search.routing.rmi;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

public class DefaultRMISocketFactory extends RMISocketFactory {
	public static String CLASS_VERSION =
		"$Id: //product/DAF/version/10.0.3/Search/Routing/src/classes/atg/search/routing/rmi/DefaultRMISocketFactory.java#2 $$Change: 651448 $";
	
	
 	private int mPort = 0 ;

	public DefaultRMISocketFactory(int pPort){
		super();
		mPort = pPort ;
	}

	@Override
	public Socket createSocket(String pHost, int pPort)
		throws IOException
	{		
        // For example, with mPort 6072 a request for port 0 connects to 6072, while a request for
        // port 1099 stays 1099.
        int port = pPort == 0 ? mPort : pPort;
		System.out.println("Creating socket to host: " + pHost + " on port " + port);
		return (new Socket(pHost, port));
	}

	@Override
	public ServerSocket createServerSocket(int pPort)
		throws IOException
	{
	    int port = pPort == 0 ? mPort : pPort;
		System.out.println("Creating server socket on port " + port);
		return (new ServerSocket(port));
	}

	/**
	 * Any DefaultRMISocketFactory is considered equal to this one.
	 */
	@Override
	public boolean equals(Object obj) {
					
		System.out.println("Equals " + obj + " with " + this.toString());
		// Equality ignores mPort, so factories built with different ports compare equal; hashCode
		// matches this by using the class hash.
		return (obj instanceof DefaultRMISocketFactory);
	}

	/**
	 * Equal factories have equal hash codes.
	 */
	@Override
	public int hashCode() {
		return DefaultRMISocketFactory.class.hashCode();
	}
}

/*
 * Command-line client that looks up the launch service in an RMI registry and asks it either to
 * clean up a fixed index path or to launch engine 1 on localhost port 6072.
 */
package atg.search.routing.rmi;

import java.rmi.Naming;

public class TestRemoteSearchEngineLaunchingService
{
	public static String CLASS_VERSION =
		"$Id: //product/DAF/version/10.0.3/Search/Routing/src/classes/atg/search/routing/rmi/TestRemoteSearchEngineLaunchingService.java#2 $$Change: 651448 $";

	
	public static void main(String[] args)
	{
		try {
			// args[0] and args[1] give the registry host and port; missing arguments throw, and
			// the catch prints the trace.
			String url = "rmi://" + args[0] + ":" + args[1] + "/atg/search/routing/LaunchService";
			System.out.println("url = " + url);
			LaunchService launcher = (LaunchService)Naming.lookup(url);
			System.out.println("making call");

			if ( (args.length > 2) && 
				 (args[2].equals("-c")) ) {
				launcher.cleanup("../indexFiles/400002");
			} else {			
				launcher.launch("localhost", 6072, "1");			
			}
			System.out.println("done making call");
		} catch(Exception e) {
			e.printStackTrace();
		}

	}
}

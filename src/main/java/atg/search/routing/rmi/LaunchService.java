package atg.search.routing.rmi;

import atg.search.routing.diagnostics.CaptureRequest;
import atg.search.routing.diagnostics.CaptureResponse;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

/**
 * LaunchService defines a service capable of launching/shutting down remote SE engines
 */
public interface LaunchService extends Remote
{
	public static String CLASS_VERSION =
		"$Id: //product/DAF/version/10.0.3/Search/Routing/src/classes/atg/search/routing/rmi/LaunchService.java#2 $$Change: 651448 $";

	
    /**
     * Checks whether or not there is a SE engine running at this host and port combination
     *
     * @param pHost the host name
     * @param pPort the port
     * @return true if there is an engine running
     */
    public boolean checkEngine( String pHost, int pPort ) throws RemoteException;


    /**
     * This will launch/startup a remote SE Engine on a given host and port
     *
     * @param pHost Server name to start engine on
     * @param pPort port to start engine on
     * @param pEngineId the engine id
     */
    public void launch( String pHost, int pPort, String pEngineId ) throws RemoteException;

    /**
     * Cleanup the given index when done with them
     *
     * @param pIndexFilePath the index file path
     */
    public void cleanup( String pIndexFilePath ) throws RemoteException;
    

    /**
     * Set extra run time parameters for the Search Engine
     *
     * @param pParams the parameters
     */
    public void setParams( String[] pParams )
                        throws RemoteException ;

	/**
	 * Setter for AEConfig.xml file name in this host 
	 * 
	 * @param pAEConfigXmlFileName 	- the location of AEConfig.xml  
	 */
	public void setAEConfigXmlFileName(String pAEConfigXmlFileName) throws RemoteException ;

	/**
	 * Setter for AEConfigTemplate.xml file name in this host 
	 * 
	 * @param pAEConfigXmlTemplateFileName 	- the location of AEConfigTemplate.xml  
	 */
	public void setAEConfigXmlTemplateFileName(String pAEConfigXmlTemplateFileName) throws RemoteException ;


	/**
	 * Set the filename fragment that we'll use as the basename of the index files.
	 * 
	 * @param pDefaultStorageFilenameFragment
	 * @throws RemoteException
	 */
	public void setDefaultStorageFilenameFragment( String pDefaultStorageFilenameFragment )
		throws RemoteException ;		


    /**
     * Set the filename fragment of the index file location.
     *  
     * @param pIndexFileDir base filename of index file location
     */
    public void setDefaultIndexFilenameFragment( String pIndexFileDir )
        throws RemoteException ;
        
                
    /**
     * map of os version to the subdirectory that the engine executable
     * is located in for that version.
     */
    public void setOsVersionToSubDir( Map pOsSubDirs ) throws RemoteException ;                

    /**
     * Set the map of os name to executable extension string.
     */
    public void setOsNameToExecutableExtension( Map pOsExtensions ) throws RemoteException ;                


    /**
     * This will return the machine info for this host
     * @return the machine info for this host
     */
    public MachineInfo getMachineInfo() throws RemoteException ;
    

    /**
     * This will set the log level for the search engine we will start.
     *
     * @param pLogLevel the level string
     */
    public void setEngineLogLevel( String pLogLevel ) throws RemoteException ;
    
    
    /**
     * Collects diagnostics on the remote host as described by the request.
     */
    public CaptureResponse captureDiagnostics( CaptureRequest pRequest ) throws RemoteException;
}

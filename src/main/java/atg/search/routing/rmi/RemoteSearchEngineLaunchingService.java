/*
 * Runs an RMI server that starts search engine processes on this machine when remote callers ask,
 * deletes engine index and storage files, probes engine ports and gathers diagnostics. main reads
 * the object port before the service object is constructed, then run() loads defaults in
 * initConfig, lets command line options override them, checks the engine directories and binds the
 * service in a new registry. Every engine file location comes from one chain: the engine root,
 * plus a platform subdirectory taken from -v or from an os.name-os.arch lookup, plus "bin". That
 * "bin" start directory holds the executable, AEConfig.xml and its template. launchLocal generates
 * AEConfig.xml from the template if it is absent, fills placeholders in a copy of params, spawns
 * the process and fails if it exits with an error within about a second.
 */
package atg.search.routing.rmi;

import atg.core.io.FileUtils;
import atg.core.util.CommandProcessor;
import atg.core.util.StringUtils;
import atg.search.routing.RoutingException;
import atg.search.routing.SearchEngineCleanupException;
import atg.search.routing.SearchEngineLaunchException;
import atg.search.routing.diagnostics.CaptureException;
import atg.search.routing.diagnostics.CaptureMessage;
import atg.search.routing.diagnostics.CaptureRequest;
import atg.search.routing.diagnostics.CaptureResponse;
import atg.search.routing.diagnostics.Capturer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMISocketFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class implements the remote launcher so that launching of search engines
 * can happen remotely.
 * 
 */
public class RemoteSearchEngineLaunchingService extends
		java.rmi.server.UnicastRemoteObject implements LaunchService {

	/** Class version string */
	public static String CLASS_VERSION = "$Id: //product/DAF/version/10.0.3/Search/Routing/src/classes/atg/search/routing/rmi/RemoteSearchEngineLaunchingService.java#2 $$Change: 651448 $";

	/**
	 * Registry port that run() uses unless -p overrides it.
	 */
	public final static int RMI_SERVER_PORT = 8860;
	/**
	 * run() replaces this with the -o value when one is given.
	 */
	public final static int RMI_OBJECT_PORT = 0; /* Any open port */
	/**
	 * Binding name that checkForErrors fills in when -n was not given.
	 */
	public final static String DEFAULT_REMOTE_SERVICE_NAME = "atg/search/routing/LaunchService";

	/**
	 * Raw command line, stored by the constructor and read only by parseCommandLineArgs.
	 */
	private String[] mArgs;
	/**
	 * Registry created by run(), in which this service is bound.
	 */
	private Registry mRegistry;
	/**
	 * Registry port, set to RMI_SERVER_PORT in run() and then possibly overridden by -p.
	 */
	private int mPort;
	/**
	 * Port handed to DefaultRMISocketFactory in run(); set from -o or left at RMI_OBJECT_PORT.
	 */
	private int mObjectPort;

	/**
	 * Stays null until -n is parsed or checkForErrors assigns DEFAULT_REMOTE_SERVICE_NAME.
	 */
	private String mRemoteServiceName;

	/**
	 * Set by -d or -debug; it gates logDebug and whether the engine's standard output is forwarded
	 * in launchLocal.
	 */
	private boolean mDebug = false;

	/**
	 * Command template for the engine. Element 0 is the executable name, resolved against the
	 * start directory. Elements equal to $id$, $port$, $AEConfigXml$ or $loglevel$ are replaced on
	 * each launch.
	 */
	String[] params;
	/**
	 * Substituted for $loglevel$. initConfig sets it to "I", and -l or setEngineLogLevel can
	 * change it.
	 */
	private String mEngineLogLevel;

	/** Timeout in ms used when testing an engine connection. */
	private int mDefaultConnectionTestTimeoutMs = 80;

	/**
	 * Returns the stored template itself, so changes made to the returned array affect later
	 * launches.
	 */
	public String[] getParams() {
		return params;
	}

	/**
	 * Later launches use the new array. launchLocal copies it before substituting, so the
	 * placeholders stored here are never overwritten.
	 */
	public void setParams(String[] params) throws RemoteException{
		this.params = params;
	}

	/**
	 * initConfig assigns the same value again, so the initializer only matters before run().
	 */
	String mAEConfigXmlFileName = "AEConfig.xml"; // default
	/**
	 * Null until initConfig sets "AEConfig.xml.template"; resolved against the start directory by
	 * getAEConfigXmlTemplateFilePath.
	 */
	String mAEConfigXmlTemplateFileName; // default
	/**
	 * Root that holds one subdirectory per platform. initConfig's relative default resolves
	 * against the launcher process's working directory.
	 */
	File mEngineDir; // default

	/**
	 * Substring that cleanupLocal looks for in file names; initConfig sets "stg".
	 */
	String mDefaultStorageFilenameFragment; // used for cleanup, default
	/**
	 * Second name substring for cleanupLocal; initConfig sets "index".
	 */
	String mDefaultIndexFilenameFragment; // used for cleanup, default
	/**
	 * Keys are os.name-os.arch; a value may list several subdirectory names separated by ':'.
	 */
	Map mOsVersionToSubDir;
	/**
	 * Keys are os.name or its first word; values are suffixes appended to the executable.
	 */
	Map mOsNameToExecutableExtension;
	
	/**
	 * Set by -v. When non-null it replaces the OS lookup in getVersionForCurrentPlatform entirely.
	 */
	private String mVersion;
	
	public void setAEConfigXmlFileName(String pAEConfigXmlFileName)
		throws RemoteException
	{
		mAEConfigXmlFileName = pAEConfigXmlFileName;
	}

	/**
	 * Get the engine's configuration file.  For the java
	 * launcher, this defaults to "AEConfig.xml".
	 * @beaninfo
	 *      expert: true
	 */
	public String getAEConfigXmlFileName() {
		return mAEConfigXmlFileName;
	}

	public void setAEConfigXmlTemplateFileName(
		String pAEConfigXmlTemplateFileName) throws RemoteException
	{
		mAEConfigXmlTemplateFileName = pAEConfigXmlTemplateFileName;
	}

	/**
	 * Get the template engine configuration file.  The template
	 * engine configuration file is used to create the engine's config file.
	 * This file defaults to AEConfig.xml.template and resides in the
	 * engine's start directory.
	 * @beaninfo
	 *		expert: true
	 */
	public String getAEConfigXmlTemplateFileName() {
		return mAEConfigXmlTemplateFileName;
	}

	public File getEngineDir() { return mEngineDir;	}

	public void setEngineDir(File pEngineDir) { mEngineDir = pEngineDir; }

	/**
	 * Get the default fragment of a filename corresponding to a storage file.
	 * This fragment is used during cleanup for determining which
	 * files to delete.
	 *
	 * @see #cleanup(String)
	 */
	public String getDefaultStorageFilenameFragment() {
		return mDefaultStorageFilenameFragment;
	}

	public void setDefaultStorageFilenameFragment(
		String defaultStorageFilenameFragment) throws RemoteException
	{
		mDefaultStorageFilenameFragment = defaultStorageFilenameFragment;
	}


	/**
	 * Get the default fragment of a filename corresponding to an index file.
	 * This fragment is used during cleanup for determining which
	 * files to delete.
	 *
	 * @see #cleanup(String)
	 */
	public String getDefaultIndexFilenameFragment() {
		return mDefaultIndexFilenameFragment;
	}

	public void setDefaultIndexFilenameFragment(
		String defaultIndexFilenameFragment)  throws RemoteException
	{
		mDefaultIndexFilenameFragment = defaultIndexFilenameFragment;
	}

	/**
	 * Returns true only when a TCP connect to host:port succeeds within the -t timeout (80 ms by
	 * default). A refused connection, a timeout or an unresolvable host throws IOException, which
	 * is caught and yields false. A null or empty hostname raises RemoteException instead of
	 * returning false.
	 */
	public boolean checkEngine(String pHostname, int pPort) throws RemoteException {
		if (pHostname != null && pHostname.length() != 0) {
			boolean isConnected = false;
			try {
				InetSocketAddress addr = new InetSocketAddress(pHostname, pPort);
				Socket s = new Socket();
				s.connect(addr, getDefaultConnectionTestTimeoutMs());
				// The socket is shut down and closed at once, so a successful probe leaves no
				// connection open on the engine.
				if (s.isConnected()) {
					s.shutdownInput();
					s.shutdownOutput();
					s.close();
				}
				// Reached only if connect did not throw, which is what marks the engine as
				// reachable.
				isConnected = true;
			} catch (IOException e) {
			}
			return isConnected;
		}
		else {
			throw new RemoteException("Unable to check engine at empty hostname");
		}
	}

	/**
	 * Points a Capturer at this launcher's registry port, the local host name, the start directory
	 * and AEConfig.xml, then runs the capture. If either path cannot be resolved, a warning is
	 * added to the response and the capture still proceeds.
	 */
	public CaptureResponse captureDiagnostics(CaptureRequest pRequest) throws RemoteException {
		CaptureResponse rsp;

		logInfo("Starting StandaloneLauncher capture...");

		Capturer capturer = new Capturer();

		// mPort is the launcher's registry port, not an engine port.
		capturer.setTargetHostPort(mPort);

		String hostname;
		try {
			InetAddress localhost = InetAddress.getLocalHost();
			hostname = localhost.getHostName();
		} catch (UnknownHostException e) {
			// The capture still runs when the local name cannot be resolved; it just records this
			// placeholder.
			hostname = "unknown";
		}
		capturer.setTargetHost(hostname);

		try {
			capturer.setEngineDir(getStartDir());
		} catch (SearchEngineLaunchException e) {
			capturer.addMessage(new CaptureMessage(new CaptureException("Unable to capture engine logs", e), CaptureMessage.Type.Warning));
		}

		try {
			capturer.setAEConfigXmlFile(getAEConfigXmlFile());
		} catch (SearchEngineLaunchException e) {
			capturer.addMessage(new CaptureMessage(new CaptureException("Unable to capture AEConfig.xml file", e), CaptureMessage.Type.Warning));
		}

		// The engine is on the same system so there is no need to fetch its files.
		pRequest.setIndexFilesToGet(null);
		pRequest.setStorageFilesToGet(null);

		rsp = capturer.capture(pRequest);

		logInfo("Finished StandaloneLauncher capture.");

		return rsp;
	}

    /**
     * Describes the launcher's own JVM: its available processor count and all of its system
     * properties.
     */
    public MachineInfo getMachineInfo() throws RemoteException
    {
        MachineInfo machineInfo = new MachineInfo();
        machineInfo.setCpuCount(Runtime.getRuntime().availableProcessors());
        machineInfo.setSystemProperties(System.getProperties());
        return machineInfo;
    }
	
	public void setEngineLogLevel(String pLogLevel) throws RemoteException {
		mEngineLogLevel = pLogLevel;
	}

	public void setOsVersionToSubDir(Map pOsVersionToSubDir)
		throws RemoteException
	{
		mOsVersionToSubDir = pOsVersionToSubDir;
	}

	/**
	 * this field maps keys of the form:
	 * 		<os.name>-<os.arch>
	 * to an appropriate version directory, or several separated by ':'.
	 */
	public Map getOsVersionToSubDir() { return mOsVersionToSubDir; }

	public void setOsNameToExecutableExtension(Map pOsNameToExecutableExtension)
		throws RemoteException
	{
		mOsNameToExecutableExtension = pOsNameToExecutableExtension;
	}

	/**
	 * this field maps keys of the form:
	 * 		<os.name>
	 * 	to executable extensions.
	 */
	public Map getOsNameToExecutableExtension()
	{
		return mOsNameToExecutableExtension;
	}
	
	/**
	 * Unlike most setters here, this getter and setVersion declare no RemoteException.
	 */
	public String getVersion()
	{
		return mVersion;
	}
	
	public void setVersion(String version)
	{
		mVersion = version;
	}
	
	/**
	 * Constructor
	 * 
	 * @param pArgs
	 *            arguments to the main
	 * @throws RemoteException
	 */
	public RemoteSearchEngineLaunchingService(String[] pArgs)
			throws RemoteException {
		// Only stores the arguments. Defaults and option parsing wait until run().
		mArgs = pArgs;
	}

	/**
	 * Must run before parseCommandLineArgs, because the parser overwrites these defaults; run()
	 * keeps that order.
	 */
	protected void initConfig() {
		// With port 9000 and id "e1", a launch runs "<startDir>/atgsearch" (plus ".exe" on
		// Windows) "-i e1 -p 9000 -s AESoapWaspConfig.xml -a <abs AEConfig.xml> -m Messages.xml -l
		// I".
		params = new String[]{
				"atgsearch",
				"-i",
				"$id$",
				"-p",
				"$port$",
				"-s",
				"AESoapWaspConfig.xml",
				"-a",
				"$AEConfigXml$",
				"-m",
				"Messages.xml",
				"-l",
				"$loglevel$"};
		mAEConfigXmlFileName = "AEConfig.xml"; // default
		mAEConfigXmlTemplateFileName = "AEConfig.xml.template"; // default
		mEngineDir = new File("../../SearchEngine"); // default
		mDefaultStorageFilenameFragment = "stg"; // used for cleanup, default
		mDefaultIndexFilenameFragment = "index"; // used for cleanup, default
		mEngineLogLevel = "I"; // default
		
		// Lookup example: os.name "Linux" with os.arch "amd64" forms key "Linux-amd64", which
		// selects x86-linux64.
		mOsVersionToSubDir = new HashMap(8);
		mOsVersionToSubDir.put("Linux-i386", "x86-linux32");
		mOsVersionToSubDir.put("Linux-amd64", "x86-linux64");
		mOsVersionToSubDir.put("Windows-x86", "x86-win32");
		// This gives two candidates, which getPlatformDir tries in order, so x86-win32 wins when
		// both directories exist.
		mOsVersionToSubDir.put("Windows-amd64", "x86-win32:x86-win64"); // Should check on windows boxes OS.name for 64 or 32
		mOsVersionToSubDir.put("SunOS-sparc", "sparc-sol64");
		mOsVersionToSubDir.put("AIX-ppc64", "ppc-aix64");
		mOsVersionToSubDir.put("AIX-ppc", "ppc-aix64");
		mOsVersionToSubDir.put("SunOS-sparcv9", "sparc-sol64");

		// Only Windows gets a suffix; every other OS name finds no entry, so no extension is
		// added.
		mOsNameToExecutableExtension = new HashMap(1);
		mOsNameToExecutableExtension.put("Windows", ".exe");
	}

	/**
	 * Runs the server
	 */
	public void run() {
		// Defaults first, then fixed ports, then option overrides; reordering these would let
		// defaults clobber the options.
		initConfig();

		mPort = RMI_SERVER_PORT;
		mObjectPort = RMI_OBJECT_PORT;

		parseCommandLineArgs();

		// checkForErrors also assigns the default binding name, so it must run before bind.
		if (!checkForErrors()) {
			// Stops the launcher when the engine root or start directory is missing.
			System.exit(0);
		}

		logInfo("Starting up RemoteSearchEngingLaunchingService");
		try {
			// A failure here is ignored because checkForErrors has already reported it.
			logInfo("Engine directory: " + getStartDir().getAbsolutePath());
		} catch(SearchEngineLaunchException sele) {} // do nothing

		logInfo("RMI Server listening on port " + mPort);

		try {
			// The same factory serves as both client and server socket factory for the new
			// registry.
			DefaultRMISocketFactory factory = new DefaultRMISocketFactory(mObjectPort);
			mRegistry = LocateRegistry.createRegistry(mPort, factory, factory);

			// Bind this service in the registry under the configured name
			mRegistry.bind(mRemoteServiceName, this);
			// Errors while creating the registry or binding are only printed, so run() returns
			// normally either way.
			logInfo("Bound service to name: " + mRemoteServiceName);
		} catch (RemoteException re) {
			re.printStackTrace();
		} catch (java.rmi.AlreadyBoundException abe) {
			abe.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

	}

	/**
	 * Scans the raw arguments for -o before any object exists. It returns -1 when the option is
	 * absent or its value is bad, printing a message without exiting. If -o appears more than
	 * once, the last valid value wins. Example: ["-p","9000","-o","8861"] returns 8861.
	 */
	protected static int getObjectPort(String[] args) {
		int port = -1;

		//
		// Need to look for the object port first so that we can override the
		// socket factory used by RMI. Otherwise, it defaults to an ephemeral
		// port.
		//
		for (int i = 0; i < args.length; i++) {
			if ("-o".equals(args[i])) {
				if (i + 1 < args.length && args[i + 1] != null) {
					if (args[i + 1].startsWith("-")) {
						System.out
								.println("Must specify a valid port number when using the -o option");
					} else {
						try {
							port = Integer.parseInt(args[i + 1]);
						} catch (NumberFormatException e) {
							System.out
									.println("Must specify a valid port number when using the -o option");
						}

						// Steps past the value so it is not examined as an option.
						++i; // skip over this one
					}
				} else {
					System
							.out.println("Must specify a valid port number when using the -o option");
				}
			}
		}
		return port;
	}

	/**
	 * Walks the arguments once, testing each supported option in turn against the current index.
	 * Options that take a value advance i past it. A missing, dash-prefixed or unparsable value
	 * calls exitWithErrorAndUsage, which ends the process. Unrecognized arguments are silently
	 * ignored.
	 */
	protected void parseCommandLineArgs() {
		for (int i = 0; i < mArgs.length; i++) {
			// -help prints usage and exits immediately, so options after it are never applied.
			if ("-help".equals(mArgs[i])) {
				usage();
				System.exit(0);
			}

			if ("-p".equals(mArgs[i])) {
				if (i + 1 < mArgs.length && mArgs[i + 1] != null) {
					// A value starting with '-' counts as missing, which also rejects negative
					// numbers.
					if (mArgs[i + 1].startsWith("-")) {
						exitWithErrorAndUsage("Must specify a valid port number when using the -p option");
					} else {
						try {
							mPort = Integer.parseInt(mArgs[i + 1]);
						} catch (NumberFormatException e) {
							exitWithErrorAndUsage("Must specify a valid port number when using the -p option");
						}
						++i; // skip over this one
					}
				} else {
					exitWithErrorAndUsage("Must specify a valid port number when using the -p option");
				}
			}

			if ("-o".equals(mArgs[i])) {
				if (i + 1 < mArgs.length && mArgs[i + 1] != null) {
					if (mArgs[i + 1].startsWith("-")) {
						exitWithErrorAndUsage("Must specify a valid port number when using the -o option");
					} else {
						try {
							// main has already used this same option to set the global socket
							// factory; this value feeds the registry's factory in run().
							mObjectPort = Integer.parseInt(mArgs[i + 1]);
						} catch (NumberFormatException e) {
							exitWithErrorAndUsage("Must specify a valid port number when using the -o option");
						}

						++i; // skip over this one
					}
				} else {
					exitWithErrorAndUsage("Must specify a valid port number when using the -o option");
				}
			}

			if ("-v".equals(mArgs[i])) {
				if (i + 1 < mArgs.length && mArgs[i + 1] != null) {
					if (mArgs[i + 1].startsWith("-")) {
						exitWithErrorAndUsage("Must specify a valid version directory when using the -v option");
					} else {
						// Any non-dash string is accepted here. Whether the directory exists is
						// checked later in checkForErrors via getStartDir.
						mVersion = mArgs[i + 1];

						++i; // skip over this one
					}
				} else {
					exitWithErrorAndUsage("Must specify a valid version directory number when using the -v option");
				}
			}
			
			// A flag with no value, so i is not advanced.
			if ("-d".equals(mArgs[i]) || "-debug".equals(mArgs[i])) {
				mDebug = true;
			}

			if ("-n".equals(mArgs[i])) {
				if (i + 1 < mArgs.length && mArgs[i + 1] != null) {
					if (mArgs[i + 1].startsWith("-")) {
						exitWithErrorAndUsage("Must specify a valid name when using the -n option");
					} else {
						mRemoteServiceName = mArgs[i + 1];
						++i;
					}
				} else {
					exitWithErrorAndUsage("Must specify a valid name when using the -n option");
				}
			}

			if ("-l".equals(mArgs[i])) {
				if (i + 1 < mArgs.length && mArgs[i + 1] != null) {
					// Only the first character is checked, case-sensitively. "Debug" passes and is
					// sent to the engine verbatim, while "info" is rejected.
					if (mArgs[i + 1].startsWith("E")
						|| mArgs[i + 1].startsWith("W")
						|| mArgs[i + 1].startsWith("I")
						|| mArgs[i + 1].startsWith("D")
						|| mArgs[i + 1].startsWith("X")) {
						mEngineLogLevel = mArgs[i + 1];
						++i;
					} else {
						exitWithErrorAndUsage("Must specify a valid log level (E|W|I|D|X) when using the -l option (error, warning, info, debug, disabled)");
					}
				} else {
					exitWithErrorAndUsage("Must specify a valid log level (E|W|I|D|X) when using the -l option (error, warning, info, debug, disabled)");
				}
			}

			if ("-t".equals(mArgs[i])) {
				if (i + 1 < mArgs.length && mArgs[i + 1] != null) {
					if (mArgs[i + 1].startsWith("-")) {
						exitWithErrorAndUsage("Must specify a valid timeout when using the -t option");
					} else {
						try {
							// Negative values are rejected by the dash test above; 0 is accepted
							// and means no timeout for Socket.connect.
							mDefaultConnectionTestTimeoutMs = Integer.parseInt(mArgs[i + 1]);
						} catch (NumberFormatException e) {
							exitWithErrorAndUsage("Must specify a valid timeout, like 80, when using the -t option");
						}

						++i; // skip over this one
					}
				} else {
					exitWithErrorAndUsage("Must specify a valid timeout when using the -t option");
				}
			}
		}
	}

	/**
	 * Logs each problem it finds and returns false if the engine root is missing, or if the
	 * derived start directory is missing or cannot be resolved. It also assigns the default
	 * binding name as a side effect.
	 */
	protected boolean checkForErrors() {
		boolean noErrors = true;

		if (!mEngineDir.exists()) {
		    logError("SearchEngine directory \""
						+ mEngineDir.getAbsolutePath() + "\" does not exist");
		    noErrors = false;
		}

		try {
			// getStartDir throws when the OS key is unknown or no candidate platform directory
			// exists; that case is handled by the catch below.
			if (!getStartDir().exists()) {
			    logError("Full engine directory \""
								+ getStartDir() + "\" does not exist");
			    noErrors = false;
			}
		} catch (SearchEngineLaunchException see) {
			logError(see);
			noErrors = false;
		}

		if (mRemoteServiceName == null) {
			mRemoteServiceName = DEFAULT_REMOTE_SERVICE_NAME;
		}

		return noErrors;
	}

	@Override
	public void launch(String hostname, int pEnginePort, String pEngineId) throws RemoteException {
		try {
			launchLocal(pEnginePort, pEngineId);
		} catch(SearchEngineLaunchException see) {
			logError(see);
			throw new RemoteException("launch failed for port " + pEnginePort, see);
		}
	}

	@Override
	public void cleanup(String localDataPath) throws RemoteException {
		try {
			cleanupLocal(localDataPath);
		} catch (RoutingException e) {
			logError(e);
			throw new RemoteException("cleanup failed for path " + localDataPath, e);
		}

	}

	/**
	 * Launches the SearchEngine.
	 *
	 * @param pEnginePort the port number to launch the engine on
	 * @param pEngineId a unique id based on user-criteria and port
	 * @exception SearchEngineLaunchException if any error occurs, including
	 * 	the engine exiting with an error code right after launch
	 */
	public void launchLocal(int pEnginePort, String pEngineId)
		throws SearchEngineLaunchException
	{
		// params is set by initConfig, so it is null only after setParams(null).
		if (params == null) {
			throw new SearchEngineLaunchException("No parameters for launching service.");
		}

		// Create the AEConfig.xml file if it does not exist yet.
		//
		createAEConfigXmlIfNeeded();

		// Works on a copy so the placeholder template in params survives for the next launch.
		String[] args = new String[params.length];
		System.arraycopy(params, 0, args, 0, params.length);

		// Null only when no engine directory is configured; the executable name is then used as
		// given.
		File startDir = getStartDir();

		boolean foundPort = false;

		// Replace the placeholder parameters.
		for (int i = 0; i < args.length; i++) {
			// Element 0 gets the start directory prepended, and its canonical parent must lie
			// under the start directory, so a name like "../x" is rejected. The platform suffix is
			// then added unless already present, compared case-insensitively. For example,
			// "atgsearch" on Windows becomes "<startDir>\atgsearch.exe".
			if (i == 0) {
				String strExtension = getExecutableExtensionForCurrentPlatform();
				if (startDir != null) {
					args[0] = startDir + File.separator + args[0];
					if (!isWithinDir(startDir, new File(args[0]))) {
						throw new SearchEngineLaunchException("Engine executable "
							+ args[0] + " is not located in " + startDir);
					}
				}
				if ((strExtension != null)
					&& ! endsWithIgnoreCase(args[0], strExtension))
				{
					args[0] += strExtension; // Add platform .exe extension if needed.
				}
			}

			// Placeholders match only whole elements, ignoring case, so "port=$port$" would be
			// left unchanged.
			if (args[i].equalsIgnoreCase("$port$")) {
				args[i] = Integer.toString(pEnginePort);
				foundPort = true;
			}
			else if (args[i].equalsIgnoreCase("$id$")) {
				args[i] = pEngineId;
			}
			else if (args[i].equalsIgnoreCase("$loglevel$")) {
			    args[i] = getEngineLogLevel();
			}
			else if (args[i].equalsIgnoreCase("$AEConfigXml$")) {
			    // An absolute path lets the engine find the file no matter what working directory
			    // it is given.
			    args[i] = getAEConfigXmlFile().getAbsolutePath();
			}
		}

		// Only the port placeholder is required; the id, log level and config placeholders are
		// optional.
		if (! foundPort) {
			throw new SearchEngineLaunchException("No $port$ parameter for port in configured parameters");
		}

		// Spawn the configured command.

		if (isLoggingDebug()) {
			logDebug("Launching: " + java.util.Arrays.asList(args));
		}

		Process process;

		Runtime runtime = Runtime.getRuntime();

		// Locking the shared Runtime serializes process creation among concurrent remote launch
		// calls in this JVM.
		synchronized(runtime) {
	    	try {
	    		CommandProcessor cmd;

	    		// With a start directory the engine runs there; otherwise it inherits the
	    		// launcher's working directory.
	    		if (startDir != null) {
	    			cmd = new CommandProcessor(args,
	    					CommandProcessor.getProcEnvironment(), startDir);
	    		}
	    		else {
	    			cmd = new CommandProcessor(args,
	    					CommandProcessor.getProcEnvironment());
	    		}

				// Forward engine's output.

				if (isLoggingDebug()) {
					cmd.execAndReadStreams(null, null, System.out, System.err);
				} else {
					cmd.execAndReadStreams(null, null, null, System.err);
				}

		 		process = cmd.getProcess();
	    	}
	    	catch (IOException ex) {
				throw new SearchEngineLaunchException(ex);
	    	}
		}

		// Check for problems immediately.
		for (int j = 0; j < 2; j++) {
			try {
				if (j != 0) {
					Thread.sleep(1000);
				}
	    		int exitValue = process.exitValue();
				if (exitValue != 0) {
					// It exited too quickly, maybe with errors.
					throw new SearchEngineLaunchException(args[0] + " exited with error code " + exitValue);
				}
			}
			catch (InterruptedException ex) {
			    // ignore exception, wait for continuing...
			}
			catch (IllegalThreadStateException ex) {
				// Still running, we're done here.
			}
		}
    }

    /**
     * Deletes the index and storage files in the given engine data directory,
     * and the directory itself if all of its files were deleted.
     */
    public void cleanupLocal(String localEnginePath)
		throws SearchEngineCleanupException, SearchEngineLaunchException
	{
		// A relative path is resolved against the start directory. For example, "data/e1" becomes
		// "<engineDir>/<version>/bin/data/e1".
		File localDir = new File(localEnginePath);
		if (! localDir.isAbsolute()) {
			File startDir = getStartDir();
			localDir = new File(startDir, localEnginePath);
		}

		if (localDir.exists())
		{
			// Every entry is examined, including subdirectories, and only those whose names match
			// a fragment are deleted.
			File[] children = localDir.listFiles();
			int deletedFileCount = 0;
			for (int i = 0; i < children.length; i++ ) {
				File child = children[i];

				String fname = child.getAbsolutePath();

					// Case-sensitive substring test on the bare name: "index" matches both
					// "index.dat" and "myindex".
					if (child.getName().indexOf(getDefaultIndexFilenameFragment()) != -1
						|| child.getName().indexOf(getDefaultStorageFilenameFragment()) != - 1) {
						if (!child.delete()) {
							logWarning("Unable to cleanup file: " + fname);
						} else {
							deletedFileCount++;
							if (isLoggingDebug()) {
								logDebug("Successfully deleted: " + fname);
							}
						}
	    			}
    		}

			// If every file was deleted, remove the directory too.
			if (deletedFileCount == children.length) {
				// No exceptions if it doesn't work.
				localDir.delete();
			}
		} else {
			// A missing path is only logged; no exception is raised.
			logError("local engine path does not exist: "
						+ localDir.getAbsolutePath());
		}
	}

	/**
	 * Tries the full os.name first, then its first word. "Windows 10" has no exact key, so
	 * "Windows" yields ".exe". "Linux" contains no space and yields null.
	 */
	public String getExecutableExtensionForCurrentPlatform() {
		String strOS = System.getProperty ("os.name");
		String strExtension = null;
		if (getOsNameToExecutableExtension() != null) {
			strExtension = (String)
				getOsNameToExecutableExtension().get(strOS);
			if ((strExtension == null)
				&& (-1 != strOS.indexOf(" ")))
			{
				strOS = strOS.substring(0, strOS.indexOf(" "));
				strExtension = (String)
					getOsNameToExecutableExtension().get(strOS);
			}
		}
		return strExtension;
	}


	/**
	 * If -v or setVersion gave a version, that single entry is returned without any lookup.
	 * Otherwise it looks up os.name-os.arch, then the first word of os.name with the arch, and
	 * splits the value on ':'. Example: "Windows Server 2019" with "amd64" misses, then
	 * "Windows-amd64" gives [x86-win32, x86-win64]. The list returned by Arrays.asList is
	 * fixed-size.
	 */
	List<String> getVersionForCurrentPlatform()
			throws SearchEngineLaunchException {
		List<String> engineVersions = new ArrayList<String>(2);
		
		if (getVersion() != null) {
			engineVersions.add(getVersion());
			return engineVersions;
		}
		
		String strOS = System.getProperty("os.name");
		String strArch = System.getProperty("os.arch");
		String strKey = strOS + "-" + strArch;
		String strVersion = null;
		if (getOsVersionToSubDir() != null) {
			strVersion = (String) getOsVersionToSubDir().get(strKey);
			if ((strVersion == null) && (-1 != strOS.indexOf(" "))) {
				strOS = strOS.substring(0, strOS.indexOf(" "));
				strKey = strOS + "-" + strArch;
				strVersion = (String) getOsVersionToSubDir().get(strKey);
			}
		}
		
		String[] versions = (strVersion != null) ? strVersion.split(":") : null;
		if (versions != null) {
			engineVersions = Arrays.asList(versions);
		}
		
		// Empty here means the key was not in the map; the message names the key so it can be
		// added to the configuration.
		if ((engineVersions == null) || (engineVersions.size() == 0)) {
			throw new SearchEngineLaunchException("Can't find "
					+ "search engine binaries. Add unknown OS-ARCHITECTURE '" + strKey
					+ "' to "
					+ "Configuration.osVersionToSubDir in Configuration.properties and restart.");
		}
		
		return engineVersions;
	}

	/**
	 * Creates the AEConfig.xml file for the engine if needed.
	 *
	 * @return true if the file already existed or was created, false otherwise.
	 * @exception SearchEngineLaunchException if the template file could not
	 *   be read or the new file could not be written
	 */
	public synchronized boolean createAEConfigXmlIfNeeded()
		throws SearchEngineLaunchException
	{
		// The method is synchronized so concurrent launches cannot write the file at the same
		// time.
		File fileAEConfigXml = getAEConfigXmlFile();
		
		if (fileAEConfigXml == null) {
			if (isLoggingDebug()) {
				logDebug("No AEConfigFile found. Skipping creation check.");
			}
			return false;
		}

		// An existing file is reused unchanged, so template edits take effect only once the
		// generated file is removed.
		if (fileAEConfigXml.exists()) {
			return true;
		}

		// Create the AEConfig.xml file.

		Map mapValues = new HashMap();

		// Values substituted into the template by expandEntries. DATADIR is the platform
		// directory's "data" child, a sibling of "bin".
		mapValues.put("USER_INSTALL_ENGINEDIR",
			getEngineDir().getAbsolutePath());
		mapValues.put("USER_INSTALL_BINDIR",
			getStartDir().getAbsolutePath());
		mapValues.put("USER_INSTALL_DATADIR",
			new File(getPlatformDir(), "data").getAbsolutePath());
		// AEConfig.xml.template parm:
		mapValues.put("LANGCHAR", "ucs2");
		String strExtension = getExecutableExtensionForCurrentPlatform();
		mapValues.put("EXE_EXTENSION",
			(strExtension != null) ? strExtension : "");

		// Without a configured config file name nothing is generated and the method returns false.
		if (getAEConfigXmlFileName() != null) {
			Reader reader = null;
			Writer writer = null;

			boolean bSuccess = false;
			try {
				// Read the template file.
				String strContents = FileUtils.readFileString(
					getAEConfigXmlTemplateFilePath(), "utf8");

				// Replace parms to generate AEConfig.xml.
				strContents =
					StringUtils.expandEntries(strContents, mapValues);

				reader = new StringReader(strContents);

				// Write the AEConfig.xml
				writer =
					new OutputStreamWriter(
						new FileOutputStream(getAEConfigXmlFile()),
						"utf8");
				FileUtils.copyReaderToWriter(reader, writer, true);

				bSuccess = true;

				// Returning inside the try still runs the finally block, so both streams are
				// closed.
				return true;
			} catch (SearchEngineLaunchException see) {
				// Raised while resolving the template path, that is, from getStartDir's platform
				// lookup.
				throw new SearchEngineLaunchException(
					"Error reading "
						+ getAEConfigXmlTemplateFileName(), see);
			} catch (IOException ioe) {
				throw new SearchEngineLaunchException(
					"Error writing " + getAEConfigXmlFile(), ioe);
			} finally {
				try {
					if (writer != null) {
						writer.close();
					}
					if (reader != null) {
						reader.close();
					}
				} catch (IOException ioe) {
					// A close failure is reported only after a successful write; after an earlier
					// failure it is swallowed so the original exception propagates.
					if (bSuccess) {
						throw new SearchEngineLaunchException(ioe);
					}
				}
			}
		}
		return false;
	}

    /**
     * Get the working directory for the engine.
     *
     * @exception SearchEngineLaunchException if the OS type can not be
     * 	determined or the engine platform directory does not exist
     * @return the File object
     */
    public File getStartDir() throws SearchEngineLaunchException {
		// Platform directory plus "bin". Null only when no engine directory is configured.
		File filePlatformDir = getPlatformDir();
		if (filePlatformDir != null) {
    	    return new File(filePlatformDir, "bin");
		}
		return null;
    }


    /**
     * Tries each candidate version under the engine root in order and returns the first that
     * exists. It throws, listing every path checked, when none exist. Example: for Windows-amd64
     * with only x86-win64 installed, x86-win32 is checked first, then x86-win64 is returned.
     */
    File getPlatformDir() throws SearchEngineLaunchException
    {
    	File dir = null;
    	
    	if (getEngineDir() != null) {
    		List<String> checkedDirs = new ArrayList<String>(2);
    		List<String> versions = getVersionForCurrentPlatform();
    		for (String version: versions) {
    			String startDir = getEngineDir().getAbsolutePath() + File.separator + version;
    			File aDir = new File(startDir);
    			if ( (aDir != null)
    					&& aDir.exists() )
    			{
    				dir = aDir;
    				break;
    			}
    			checkedDirs.add(startDir);
    		}

    		if (dir != null) {
    			return dir;
    		}

    		throw new SearchEngineLaunchException("Unable to "
    			+ "locate the engine platform in any of the"
    			+ " following locations: " + checkedDirs);
    	}
    	
		return dir;
    }

    /**
     * Returns the AEConfig.xml File Object
     */
    public File getAEConfigXmlFile() throws SearchEngineLaunchException {
		File fileStartDir = getStartDir();

		if (fileStartDir == null) {
		    // Without a start directory the name resolves against the launcher's working
		    // directory.
		    return new File(getAEConfigXmlFileName());
		}

		return new File(fileStartDir, getAEConfigXmlFileName());
    }
    public File getAEConfigXmlTemplateFilePath()
		throws SearchEngineLaunchException
	{
		File fileStartDir = getStartDir();

		if (fileStartDir == null) {
		    return new File(getAEConfigXmlTemplateFileName());
		}

		return new File(fileStartDir, getAEConfigXmlTemplateFileName());
    }

    /**
     * Canonicalizes pDir and pFile's parent, resolving ".." and symbolic links, then climbs the
     * parent chain to the root looking for a match. Example: for "/e/bin/atgsearch" the parent
     * "/e/bin" equals base, so the result is true; "/e/bin/../x" canonicalizes to "/e", which
     * never reaches "/e/bin", so it is false.
     */
    private static boolean isWithinDir(File pDir, File pFile)
		throws SearchEngineLaunchException
    {
    	try {
    		File base = pDir.getCanonicalFile();
    		File parent = pFile.getParentFile();
    		if (parent == null) {
    			return false;
    		}
    		for (File dir = parent.getCanonicalFile(); dir != null; dir = dir.getParentFile()) {
    			if (dir.equals(base)) {
    				return true;
    			}
    		}
    		return false;
    	} catch (IOException ex) {
    		throw new SearchEngineLaunchException(ex);
    	}
    }

    protected boolean endsWithIgnoreCase(String pString, String pSuffix)
    {
    	// Both strings are lowercased in the default locale before comparing.
    	pString = pString.toLowerCase();
    	pSuffix = pSuffix.toLowerCase();
		return pString.endsWith(pSuffix);
    }

	public void usage() {
		System.out.println("*** usage:");
		System.out
				.println("*** startRemoteLauncher [-p SERVER PORT] [-o OBJECT PORT] [-d] [-n JNDI_NAME] [-l E|W|I|D|X] [-t TIMEOUT] [-v VERSION_DIR] [-help]");
		System.out.println("***");
		System.out
				.println("*** SERVER PORT = rmi port to listen on - default is "
						+ RMI_SERVER_PORT);
		System.out.println("*** OBJECT PORT = rmi port to invoke remote methods - default is random port");
		System.out.println("*** -d = turn on debugging");
		System.out
				.println("*** JNDI_NAME = name to bind service to - default is " + DEFAULT_REMOTE_SERVICE_NAME);
		System.out.println("*** -l = engine logging level: E = Error, W = Warning, I = Info, D = Debug, X - Disabled. Default is I for Info. D for Debug is slow. X for Disabled is not recommended.");
		System.out.println("*** TIMEOUT = timeout in ms when testing possibly bad engine connections; default is 80. This is not sent to or used by the engine.");
		System.out.println("*** VERSION_DIR = the version directory of the engine, for example, sparc-sol64, x86-linux64, x86-win32, etc.");
		System.out.println("*** -help = show this message");
	}

	/**
	 * Logs the error, prints usage and terminates the JVM.
	 */
	public void exitWithErrorAndUsage(String pError) {
	    logError(pError);
		usage();
		System.exit(0);
	}

	public void logError(String pString) {
		logString("ERROR: " + pString);
	}


	/**
	 * Prints a fixed prefix line to standard output, then the stack trace to standard error.
	 */
	public void logError(Throwable pError) {
		logError("Error: "); 
		pError.printStackTrace();
	}

	public void logWarning(String pString) {
		logString("WARNING: " + pString);
	}

	public void logInfo(String pString) {
		logString("INFO: " + pString);
	}

	public boolean isLoggingDebug() {
		return mDebug;
	}

	public void logDebug(String pString) {

		if (mDebug) {
			logString("DEBUG: " + pString);
		}
	}

	/**
	 * Every log level ends here, on standard output.
	 */
	public void logString(String pString) {
		System.out.println(pString);
	}

	/**
	 * Reads the object port before constructing the service, because UnicastRemoteObject exports
	 * the object while it is constructed, using the global socket factory. That factory must
	 * already be installed at that point.
	 */
	public static void main(String[] args) {
		try {
			int objectPort = getObjectPort(args);

			// With -1 (absent or invalid) or 0, RMI's default socket factory stays in place.
			if (objectPort > 0) {
				DefaultRMISocketFactory socketFactory = new DefaultRMISocketFactory(
						objectPort);
				RMISocketFactory.setSocketFactory(socketFactory);
			}
			RemoteSearchEngineLaunchingService server = new RemoteSearchEngineLaunchingService(
					args);
			server.run();
		} catch (RemoteException re) {
			re.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

	}

	/**
	 * @beaninfo description: Search engine logging level: E = Error, W =
	 *           Warning, I = Info, D = Debug, X = no logging, default is 'I'.
	 */
	public String getEngineLogLevel() {
		// Passed verbatim to the engine for $loglevel$.
		return mEngineLogLevel;
	}

	/**
	 * Returns the timeout in ms used when testing an engine connection.
	 */
	public int getDefaultConnectionTestTimeoutMs() {
		// The connect timeout used by checkEngine, settable only through -t.
		return mDefaultConnectionTestTimeoutMs;
	}
}

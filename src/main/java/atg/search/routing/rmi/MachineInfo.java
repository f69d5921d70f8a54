/*
 * Serializable holder for a host's CPU count and system properties, filled through setters and
 * returned by the launch service's getMachineInfo. The properties object is stored and returned as
 * the same reference, not copied.
 */
package atg.search.routing.rmi;

import java.io.Serializable;
import java.util.Properties;

/**
 * Data object providing access to various machine parameters: number of CPU's, system properties
 */
public class MachineInfo implements Serializable {
    public static String CLASS_VERSION =
        "$Id: //product/DAF/version/10.0.3/Search/Routing/src/classes/atg/search/routing/rmi/MachineInfo.java#2 $$Change: 651448 $";
    
    /**
     * Stays zero until setCpuCount is called.
     */
    private int mCpuCount ;
    private Properties mSystemProperties ;
    
    public int getCpuCount() {
        return mCpuCount;
    }

    public void setCpuCount( int pCpuCount ) {
        mCpuCount = pCpuCount;
    }

    public void setSystemProperties( Properties pSystemProperties ) {
        mSystemProperties = pSystemProperties;
    }
    
    
    public Properties getSystemProperties() {
        return mSystemProperties ;
    }
    
}

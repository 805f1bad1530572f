/*
 * Holds one process-wide Properties set in a static field. getProperty loads it lazily on first
 * use, from the file named by the MEProperties environment variable or, when that is unset, from
 * me.properties on the system class path. Each load goes through init and replaces the whole set,
 * so keys from an earlier load do not carry over.
 */
package com.healthcare.me;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;

public class MEProperties implements Serializable{
	static Logger logger = Logger.getLogger("ME"); 
    private static Properties myProperties = null;
    /**
     * Serves only as the monitor for the lazy first load, so concurrent first callers load the
     * file once.
     */
    private static Vector vecLock = new Vector();
    static String APPLICATION_PROPERTIES = "me.properties";
    
    private MEProperties() {
    }
    
    private MEProperties(String propertiesFile )
    {
    	try{
    		loadProperties();
    	}catch(Exception e)
    	{
    		throw new RuntimeException("Error Loading Properties File ....");
    	}
    }

    public static void init(Properties inProperties) {
        myProperties = inProperties;
    }

    /**
     * Returns null for a key that is absent. Any failure during the lazy load is turned into a
     * RuntimeException, so callers see no checked exception.
     */
    public static String getProperty(String key) {
        if (myProperties == null) {
            try{
                synchronized(vecLock) {
                    if (myProperties == null) {
                        loadProperties();
                    }
                }
            }catch(Exception e)
            {
            	throw new RuntimeException("Properties File Not Loaded ....");
            }
        }
        if(myProperties != null)
        	return (String)myProperties.get(key);
        throw new RuntimeException("Properties File Not Loaded ....");
    }
 
    public static void loadProperties() throws Exception
    {
    	String propertiesFile = System.getenv("MEProperties");
    	if(propertiesFile == null)
    	{
    	    loadPropertiesFromEnv();
    	}
    	else{
    		loadPropertiesFromPath(propertiesFile);
    	}
    }
   
    /**
     * The stream is closed even when parsing fails; errors are logged and rethrown unchanged, and
     * the previously held properties stay in place.
     */
    public static void loadPropertiesFromPath(String propertiesFile) throws Exception
	{
		try{
			logger.finer("Loading Properties file from Path ::" + propertiesFile);
			Properties defaultProps = new Properties();
			FileInputStream propertiesStream = new FileInputStream(propertiesFile);
			try{
				defaultProps.load(propertiesStream);
			}finally{
				propertiesStream.close();
			}
			logger.finer("Properties Loaded ::" + defaultProps.toString());
			init(defaultProps);
		}catch(Exception e)
		{
			logger.severe("********* Error Loading Properties File *****" +e.getMessage());
			throw e;
		}
	}
	
	 public static void loadPropertiesFromEnv() throws Exception
	    {
	    try{
	    	    Properties defaultProps = new Properties();
	    	    URL url = ClassLoader.getSystemResource(APPLICATION_PROPERTIES);
	    	    InputStream urlStream = url.openStream();
	    	    try{
	    	    	defaultProps.load(urlStream);
	    	    }finally{
	    	    	urlStream.close();
	    	    }
	    	    init(defaultProps);
	    }catch(Exception e)
		{
			logger.severe("********* Error Loading Properties File *****" +e.getMessage());
			throw e;
		}
	    }
    
    public static String getSystemProperty(String key) 
    {
        return System.getProperty(key);
    }

}

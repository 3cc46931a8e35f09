/*
 * Collects device information as Properties for display: network data comes from a properties file
 * on Linux or from local address lookups elsewhere, and version data from a file relative to the
 * working directory. I/O and lookup failures are printed rather than thrown, so callers get
 * whatever was loaded, possibly an empty set. checkAvailability and toHex turn missing or raw
 * values into display strings.
 */
package test.bje.cp.tool;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Properties;

/***************************************
*                                      *
*  Here information for CP is obtained *
*                                      *
***************************************
*/
public class CPInfo{
	
	private static final boolean DEBUG = true;
	
	public static Properties loadNetworkData(){
		// os.name defaults to linux, so a missing property selects the Linux path; the match is
		// any lowercase occurrence of linux.
		boolean isLinux = (System.getProperty("os.name", "linux").toLowerCase().indexOf("linux") != -1);	
		if(isLinux){
			return CPInfo.loadLinuxNetworkData();
		}	
		else{
			return CPInfo.loadWindowsNetworkData();
		}
	}
	
	public static Properties loadWindowsNetworkData(){
		Properties props = new Properties();
		try
		{
	    	InetAddress mine = null;
        	// The first address resolved for the local host name replaces getLocalHost's result,
        	// and its text form is stored under IP.
        	InetAddress[] others = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
        	mine = InetAddress.getLocalHost();
        	if (others!=null && others.length>0)
        	{			
        		mine = others[0];
        	}
	   		props.put("IP",mine.getHostAddress());
			
			NetworkInterface network = NetworkInterface.getByInetAddress(mine);		
		    Class c = NetworkInterface.class;
		    // Looked up by reflection so the code still loads where getHardwareAddress is absent;
		    // on such runtimes getDeclaredMethod throws, and m stays null for the display-name
		    // fallback.
		    Method m = null;
		    try {
		    	m = c.getDeclaredMethod("getHardwareAddress", null);
		    }
		    catch(NoSuchMethodException ex){
		    }
			if (m != null){
			   // MAC holds the colon-separated hex of the hardware address; any failure here is
			   // caught below, leaving only what was already put, such as IP.
			   byte[] mac = (byte[])m.invoke(network,null);
			    props.put("MAC", toHex(mac));
			}
			else{
				props.put("MAC", network.getDisplayName());
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return(props);
	}
	
	protected static Properties loadLinuxNetworkData(){
		Properties props = new Properties();
		System.out.println("[splash] Loading properties from : " + System.getProperty("bje.cp.netinfo", ""));
		try{
			// The path comes from the bje.cp.netinfo property; when it is unset the empty path
			// fails to open and an empty Properties is returned.
			FileInputStream in = new FileInputStream(System.getProperty("bje.cp.netinfo", ""));
			props.load(in);
			in.close();
		}
		catch(IOException ex){
			ex.printStackTrace();
		}		
		return(props);
	}
	
	protected static Properties loadVersionData(){
		Properties props = new Properties();
		try{
			// The path is resolved against the process working directory, not the bundle.
			FileInputStream in = new FileInputStream("../ver.prs");
			props.load(in);
			in.close();
		}
		catch(IOException ex){
			ex.printStackTrace();
		}
		return(props);
	}
	
	/**
	 * Null becomes X and an empty string becomes [...]; any other value is returned unchanged.
	 */
	public static String checkAvailability(String val){
		if(val == null){
			val = "X";
		}
		else if(val.length() == 0){
			val = "[...]";
		}
		return(val);
	}	
	
	/** colon separated upper case hex string, "X" for null */
	public static final String toHex(byte[] b) {
  		StringBuffer out = new StringBuffer();
  		if (b == null) {
  			return(out.append("X").toString());
  		}
  		for (int i = 0; i < b.length; i++){
      		// Bytes 0 to 15 get a leading zero, and masking with 0xFF makes negative bytes two
      		// digits, so {0x0A, (byte)0xFF} becomes 0A:FF; an empty array yields an empty string.
      		if (b[i] >= 0x00 && b[i] < 0x10) out.append('0');
      		out.append(Integer.toHexString(b[i] & 0xFF).toUpperCase());
      		if (i != b.length - 1) out.append(':');
  		}
		return out.toString();
	}
	
	
}

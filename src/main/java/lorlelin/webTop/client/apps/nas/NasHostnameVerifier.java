package lorlelin.webTop.client.apps.nas;

import com.sun.net.ssl.HostnameVerifier;
import com.sun.net.ssl.HttpsURLConnection;

/**
 * Verifies that the supplied host name and certified host name match.  This allows for wildcard
 * host names on the certified/server side.
 */
public class NasHostnameVerifier implements HostnameVerifier {

	
    /**
     * Replaces the default verifier for every later HttpsURLConnection in the process.
     */
    public static void initialize(){
    	HttpsURLConnection.setDefaultHostnameVerifier(new NasHostnameVerifier());
    }
    
    /**
     * Verifies that the supplied host name and certified host name match.  This allows for wildcard
	 * host names on the certified/server side.
     */
	public boolean verify(String requestedDomainStr,String certifiedDomainStr){
		//the supplied domain name can also be just the device name - if so, we won't get a match
		if (requestedDomainStr.equalsIgnoreCase(certifiedDomainStr))
			return true;
		
		//allow * wildcard
		if (certifiedDomainStr.charAt(0) == '*'){
			//a name without a domain part cannot match a wildcard
			if (certifiedDomainStr.indexOf('.') < 0 || requestedDomainStr.indexOf('.') < 0)
				return false;
			
			// Both names are cut at their first dot. So "*.a.b" matches "box.a.b" but not
			// "x.box.a.b", since ".box.a.b" differs from ".a.b".
			certifiedDomainStr = certifiedDomainStr.substring(certifiedDomainStr.indexOf('.'));
			requestedDomainStr = requestedDomainStr.substring(requestedDomainStr.indexOf('.'));
			
			if (requestedDomainStr.equalsIgnoreCase(certifiedDomainStr))
				return true;
		}
		
		return false;
	}
}

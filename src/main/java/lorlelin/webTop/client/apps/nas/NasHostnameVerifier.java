package lorlelin.webTop.client.apps.nas;

import java.security.cert.X509Certificate;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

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

	/**
	 * The certified host name is the common name of the server's certificate; none matches
	 * nothing.
	 */
	public boolean verify(String requestedDomainStr, SSLSession session){
		try {
			X509Certificate certificate = (X509Certificate)session.getPeerCertificates()[0];
			for (Rdn rdn : new LdapName(certificate.getSubjectX500Principal().getName()).getRdns()) {
				if (rdn.getType().equalsIgnoreCase("CN"))
					return verify(requestedDomainStr, rdn.getValue().toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}

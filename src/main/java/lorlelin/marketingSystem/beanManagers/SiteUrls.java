/*
 * Converts a URL of one site into the matching URL of the other site for the same environment by
 * substring tests: "staging" gives the staging host, "jo" or "local" gives an http host, and
 * anything else, or input that StringFunctions.isEmpty reports empty, gives the production host.
 */
package lorlelin.marketingSystem.beanManagers;

import lorlelin.util.StringFunctions;

public class SiteUrls {
	
	public static String getMessageUrl(String gaussUrl) {
		String messageUrl = "https://message.vendor.example";
		
		if(!StringFunctions.isEmpty(gaussUrl)) {
			if(gaussUrl.indexOf("staging") >= 0) {
				messageUrl = "https://stagingmessage.vendor.example";
			} else if(gaussUrl.indexOf("jo") >= 0 || gaussUrl.indexOf("local") >= 0) {
				String localDomain = "local";
				if(gaussUrl.indexOf("jo") >= 0) {
					localDomain = "jo";
				}
				
				messageUrl = new StringBuffer().append("http://").append(localDomain).append(".message.example").toString();
			}
		}
		
		return messageUrl;
	} 
	
	
	public static String getGaussUrl(String messageUrl) {
		String gaussUrl = "https://gauss.vendor.example";
		
		if(!StringFunctions.isEmpty(messageUrl)) {
			if(messageUrl.indexOf("staging") >= 0) {
				gaussUrl = "https://staginggauss.vendor.example";
			} else if(messageUrl.indexOf("jo") >= 0 || messageUrl.indexOf("local") >= 0) {
				String localDomain = "local";
				if(messageUrl.indexOf("jo") >= 0) {
					localDomain = "jo";
				}
				
				gaussUrl = new StringBuffer().append("http://").append(localDomain).append(".gauss.example").toString();
			}
		}
		
		return gaussUrl;
		
	}
}

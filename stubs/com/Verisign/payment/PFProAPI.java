/*
 * Stand-in for the payment gateway's client library (com.Verisign.payment), which no registry
 * serves. Billing services are not rebuilt: this contacts nobody and answers every transaction
 * as declined, so no account is ever paid through it. Only a test's own call to setAnswer may
 * make it answer otherwise.
 */
package com.Verisign.payment;

public class PFProAPI {

	/** The gateway's "declined" result, in its name=value&name=value reply form. */
	public static final String DECLINED = "RESULT=12&RESPMSG=Declined";

	private static String answer = DECLINED;

	private String host;

	/** For tests only: the reply every later transaction gets; null restores DECLINED. */
	public static void setAnswer(String reply) {
		answer = reply == null ? DECLINED : reply;
	}

	public void CreateContext(String hostAddress, int hostPort, int timeout, String proxyAddress,
			int proxyPort, String proxyLogon, String proxyPassword) {
		host = hostAddress;
	}

	/** Answers the name=value list of one transaction; nothing is charged. */
	public String SubmitTransaction(String paramList) {
		if (host == null) {
			return "RESULT=-1&RESPMSG=No context";
		}
		return answer;
	}
}

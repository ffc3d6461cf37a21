/*
 * Stand-in for the CRM service's SOAP client (com.sforce.soap.enterprise), which no registry
 * serves. Sign-in services are not rebuilt: this one reaches no server, refuses every log-in,
 * finds no records and saves nothing, so the support pages fall back to their warning page.
 */
package com.sforce.soap.enterprise;

public class GetUserInfoResult {
}

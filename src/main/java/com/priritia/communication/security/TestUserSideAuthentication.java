/*
 * Checks that the security agent's authenticate call throws for a wrong password and returns
 * normally for the right one. Both cases send Authentication objects built by getAuthentication.
 * The right-password test passes only if authenticate accepts TESTUSER with 11111111.
 */
package com.priritia.communication.security;

import com.priritia.communication.CommunicationFactory;

import junit.framework.TestCase;

public class TestUserSideAuthentication extends TestCase {

    private final String userName = "TESTUSER";

    private final String password = "11111111";

    private final String errorUserName = "TESTUSER";

    private final String errorPassword = "00000000";

    private SecurityAgent securityAgent = CommunicationFactory.getSingleton()
            .createSecurityAgent();

    public void testWrongPassword() {

        try {
            // Any exception counts as success here; reaching assertTrue(false) below means the bad
            // password was accepted.
            securityAgent.authenticate(getAuthentication(userName,
                    errorPassword));

        } catch (Exception e) {

            System
                    .out
                    .println("[security-test]: The wrong password caused the getKeyFromServer exception!!! ");
            assertTrue(true);
            return;
        }

        System
                .out
                .println("[security-test]: there should be an exception caused by wrong password!");
        assertTrue(false);

    }

    /**
     * Builds the credentials object sent to authenticate from the given name and password.
     */
    public Authentication getAuthentication(String userName, String password) {
        Authentication auth = new Authentication();
        auth.setUserName(userName);
        auth.setPassword(password);
        return auth;
    }

    public void testRightPassword() {

        try {
            // Any exception from authenticate fails the test, whatever its cause.
            securityAgent.authenticate(getAuthentication(userName,
                    password));
        } catch (Exception e) {
            System
                    .out
                    .println("[security-test]: there shouldn't have the exception, when the password is right. ");
            assertTrue(false);
            return;
        }
        System
                .out
                .println("[security-test]: get Key pair from server without exception!");
        assertTrue(true);
    }

}

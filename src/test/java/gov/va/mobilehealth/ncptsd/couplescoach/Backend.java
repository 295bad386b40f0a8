/*
 * Starts the backend replacement at most once per JVM: the system property doubles as the started
 * flag, and synchronized stops two concurrent callers from both starting a server.
 */
package gov.va.mobilehealth.ncptsd.couplescoach;

import stubs.server.CoachServer;

/**
 * Starts the backend replacement once per test JVM on a free loopback port, and points the app's
 * setting (the system property couplescoach.baseUrl) at it.
 */
public final class Backend {
    private Backend() {
    }

    public static synchronized void start() throws Exception {
        if (System.getProperty("couplescoach.baseUrl") == null) {
            System.setProperty("couplescoach.baseUrl", CoachServer.start(0).baseUrl());
        }
    }
}

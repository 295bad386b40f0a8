package gov.va.mobilehealth.ncptsd.couplescoach;

import java.net.BindException;
import java.net.URI;

import stubs.server.CoachServer;

/** Starts the backend replacement once per test JVM, at the address the couplescoach.baseUrl setting names. */
public final class Backend {
    private Backend() {
    }

    public static void start() throws Exception {
        try {
            CoachServer.start(URI.create(System.getProperty("couplescoach.baseUrl")).getPort());
        } catch (BindException alreadyRunning) {
            // started by an earlier test in this JVM
        }
    }
}

package app.push.config;

/**
 * Holds global SDK settings read by the request code.
 */
public class Config {

    /**
     * Server URL, set through PushSetup.setServerUrl; API requests throw while it is null.
     */
    public static String serverUrl;
}

package app.push;

import app.push.config.Config;

/**
 * Startup entry point; everything it sets is global and shared by every request.
 */
public class PushSetup {

    /**
     * Must be called before any API request, otherwise the requests throw MBSDKInitializeException.
     *
     * @param serverUrl - server URL
     */
    public static void setServerUrl(String serverUrl) {
        // Overwrites any earlier value; nothing here validates the URL.
        Config.serverUrl = serverUrl;
    }

}

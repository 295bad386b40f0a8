/*
 * Starts each push request on a background task, but only after checking that a server URL has
 * been set. Each method throws MBSDKInitializeException with a localized not-initialized message
 * while Config.serverUrl is null, so PushSetup.setServerUrl must run first. Otherwise it builds
 * the matching task, calls execute and returns at once. Results arrive later, through a listener
 * or, when there is none, a local broadcast.
 */
package app.push.api;

import android.content.Context;

import app.push.ResourceIds;
import app.push.api.listener.RegisterTopicsListener;
import app.push.api.listener.SendTokenListener;
import app.push.api.task.RegisterTopicsTask;
import app.push.api.task.SendTokenTask;
import app.push.api.task.UnregisterAllTask;
import app.push.config.Config;

import mumble.mbpush.Common.MBExceptions.MBSDKInitializeException;

import org.json.JSONArray;

public class PushApi {

    public static void registerTopics(Context context, RegisterTopicsListener listener, String deviceId, JSONArray topics) {
        if (Config.serverUrl == null) {
            throw new MBSDKInitializeException(context.getString(ResourceIds.errorNotInitialized));
        }

        new RegisterTopicsTask(context, listener, deviceId, topics).execute();
    }

    public static void sendToken(Context context, SendTokenListener listener, String deviceId, String token) {
        if (Config.serverUrl == null) {
            throw new MBSDKInitializeException(context.getString(ResourceIds.errorNotInitialized));
        }

        new SendTokenTask(context, listener, deviceId, token).execute();
    }

    public static void unregisterAllTopics(Context context, String deviceId) {
        if (Config.serverUrl == null) {
            throw new MBSDKInitializeException(context.getString(ResourceIds.errorNotInitialized));
        }

        new UnregisterAllTask(context, deviceId).execute();
    }
}

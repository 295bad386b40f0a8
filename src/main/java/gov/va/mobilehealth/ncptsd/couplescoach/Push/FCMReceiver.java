/*
 * Turns each incoming Firebase data message that carries a "body" into a system notification that
 * opens the splash activity. Custom JSON in the message can set a flag that tells that activity to
 * open the QuateRa quiz. After posting, it sends an in-process new-message broadcast and starts a
 * payload sync. A refreshed push token is registered only while the notifications reminder setting
 * is enabled.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Push;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.sync.tasks.PayloadSyncTask;

import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Act_splash;
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants;
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers;
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils;
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ReminderSettings;
import gov.va.mobilehealth.ncptsd.couplescoach.R;

import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * when new message notification arrives start app with custom message
 */
public class FCMReceiver extends FirebaseMessagingService {
    @SuppressLint("WrongThread")
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService (Context.NOTIFICATION_SERVICE);
        Map<String, String> dataMap = remoteMessage.getData();
        String body = dataMap.get("body");
        // The random id is both the notification id and the PendingIntent request code, so each
        // notification gets its own PendingIntent and FLAG_UPDATE_CURRENT does not overwrite the
        // extras of earlier ones.
        int notificationId = new Random().nextInt();
        // A message without "body" is dropped entirely, with no notification, no broadcast and no
        // sync.
        if(body != null) {
            boolean openQuateRa = false;
            if (dataMap.containsKey("custom")) {
                String custom = dataMap.get("custom");
                // Non-JSON or unparsable custom data leaves openQuateRa false, and the
                // notification is still posted.
                if(custom.startsWith("{")) {
                    try {
                        JSONObject jsonObject = new JSONObject(custom);
                        openQuateRa = CoachUtils.Companion.hasNonNullJsonValue(jsonObject, "love_quiz_prompt")
                                ? jsonObject.getBoolean("love_quiz_prompt") : false;
                        // Checked after love_quiz_prompt so a shared QuateRa opens the quiz even
                        // when love_quiz_prompt is false.
                        if (CoachUtils.Companion.hasNonNullJsonValue(jsonObject, "shared_tool")
                                && jsonObject.getString("shared_tool").equals("QuateRa")) {
                            openQuateRa = true;
                        }
                    } catch (JSONException e) {
                        // Reached if a value has the wrong type, for example love_quiz_prompt set
                        // to 5, which getBoolean rejects; openQuateRa then keeps its value from
                        // before the throw.
                        e.printStackTrace();
                    }
                }
            }

            Intent intent = new Intent(getApplicationContext(), Act_splash.class);
            // If Act_splash is already on top of its task, it is reused and receives this intent
            // instead of a new instance being created. Any activities above an existing instance
            // are cleared.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("onNotificationStart", true);
            intent.putExtra("notification_id", notificationId);
            intent.putExtra("openQuateRa", openQuateRa);
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), notificationId, intent, CoachUtils.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));

            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), getApplicationContext().getString(R.string.notif_channel_id));
            builder.setSmallIcon(R.drawable.alert_icon)
                    .setContentTitle(getApplicationContext().getString(R.string.app_name))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText((body)))
                    .setAutoCancel(true)
                    .setContentText((body))
                    .setContentIntent(pendingIntent);
            notificationManager.notify(notificationId, builder.build());

            Intent finishedReceivingMessages = new Intent("gov.va.mobilehealth.ncptsd.couplescoach.ACTION_NEW_MESSAGE");
            // The local broadcast reaches only receivers in this app's process that are registered
            // for this action string.
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(finishedReceivingMessages);

            // New message arrived, sync to have fresh data now
            new PayloadSyncTask(getApplicationContext(), true, null).execute();
        }
    }

    @Override
    public void onNewToken(String s) {
        // When the reminder setting is off, the new token is not registered here and is not kept
        // anywhere by this method.
        if (ReminderSettings.Companion.isReminderEnabled(getApplicationContext(), AppConstants.Companion.getNotificationsKey()))
            CoachHelpers.Helpers.registerPushToken(getApplicationContext(), s);
    }
}

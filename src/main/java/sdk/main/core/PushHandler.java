/*
 * Remembers which messaging provider the app uses, stored in shared preferences by enum name,
 * reports push tokens, and turns push data maps into system notifications. init keeps the chosen
 * provider in a static field and in preferences; onTokenRefresh sends the token and makes the
 * refreshed provider the stored one. displayMessage needs an id and text, posts to one
 * default-importance channel, and uses the id's hash as both notification id and pending-intent
 * request code, so a repeated id replaces its earlier notification.
 */
package sdk.main.core;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PushHandler {
    static final String PROVIDER_KEY = "push.messaging_provider";
    /** Refuses click intents into other apps. */
    public static boolean useAdditionalIntentRedirectionChecks;
    /**
     * Set only by init; onTokenRefresh(token) passes it on, so it is null until init runs.
     */
    private static CoreProxy.MessagingProvider provider;

    public static class Message {
        public final String id;
        public final String message;
        public final Map<String, String> data;

        /**
         * Keeps the whole map so displayMessage can read the title under any key; a missing id or
         * message leaves that field null.
         */
        Message(Map<String, String> data) {
            id = data.get("id");
            message = data.get("message");
            this.data = data;
        }
    }

    public static void init(Application application, CoreProxy.MessagingProvider providerToIntegrate) {
        provider = providerToIntegrate;
        // The name is stored, and getLastMessagingMethod turns it back into an ordinal through
        // valueOf.
        new SharedPref(application, CoreInternal.sharedInstance().L).setPreference(PROVIDER_KEY, provider.name());
    }

    /** Uses the last stored provider, FCM when none. */
    public static void init(Application application) {
        int last = getLastMessagingMethod(application);
        // Math.max maps the -1 of a fresh install to index 0.
        init(application, CoreProxy.MessagingProvider.values()[Math.max(last, 0)]);
    }

    public static void onTokenRefresh(String token) throws JSONException {
        onTokenRefresh(token, provider);
    }

    public static void onTokenRefresh(String token, CoreProxy.MessagingProvider providerToUpdate) throws JSONException {
        CoreInternal core = CoreInternal.sharedInstance();
        // The token is queued first, then the stored provider becomes providerToUpdate: refreshing
        // with FCM after HMS makes getLastMessagingMethod return 0.
        core.sendRequest(new JSONObject().put("token", token).put("provider", providerToUpdate.name()));
        // Needs an initialized core, since the application is taken from config_.context.
        init((Application) core.config_.context.getApplicationContext(), providerToUpdate);
    }

    /** Returns the stored provider's ordinal, -1 when none. */
    public static int getLastMessagingMethod(Context context) {
        String name = new SharedPref(context, CoreInternal.sharedInstance().L).getPreference(PROVIDER_KEY);
        // valueOf throws IllegalArgumentException for a stored name that matches no constant.
        return name == null ? -1 : CoreProxy.MessagingProvider.valueOf(name).ordinal();
    }

    public static Message decodeMessage(Map<String, String> data) {
        return new Message(data);
    }

    /** Posts a notification of the message that opens intent when clicked. */
    public static boolean displayMessage(Context context, Message message, String titleKey, int smallIcon, Intent intent) {
        if (message.id == null || message.message == null) {
            return false;
        }
        // When the check is on, an explicit intent into another package is refused; an intent
        // without a component passes.
        if (useAdditionalIntentRedirectionChecks && intent.getComponent() != null
                && !intent.getComponent().getPackageName().equals(context.getPackageName())) {
            return false;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Creating a channel whose id already exists is allowed, so this runs for every message.
        manager.createNotificationChannel(new NotificationChannel("messages", "Messages", NotificationManager.IMPORTANCE_DEFAULT));
        // The opened activity can read the message id from the message_id extra.
        intent.putExtra("message_id", message.id);
        // A request code from the id's hash keeps pending intents of different ids apart, and
        // FLAG_IMMUTABLE keeps senders from filling in the intent.
        PendingIntent clicked = PendingIntent.getActivity(context, message.id.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE);
        // The title is the data entry named by titleKey and may be null.
        manager.notify(message.id.hashCode(), new Notification.Builder(context, "messages")
                .setSmallIcon(smallIcon)
                .setContentTitle(message.data.get(titleKey))
                .setContentText(message.message)
                .setContentIntent(clicked)
                .build());
        return true;
    }
}

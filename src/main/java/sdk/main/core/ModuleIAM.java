/*
 * Holds in-app messages, given as a JSON array or arriving over MQTT, until the app reports
 * navigation to a message's screen, then shows each as a dialog on the current activity. Data
 * stored per screen fills {key} placeholders in the message texts, the optional theme colours the
 * views, and the action button calls the listener and dismisses the dialog. A message is removed
 * only once it was shown, so messages wait while no activity is started. The message list is read
 * and changed only in synchronized methods of this object.
 */
package sdk.main.core;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.gojek.courier.Courier;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sdk.main.core.inappmessaging.model.message.IAMMessage;

public class ModuleIAM {
    private final List<IAMMessage> messages = new ArrayList<>();
    /**
     * Keyed by screen name; a later update for the same screen replaces the earlier map.
     */
    private final Map<String, Map<String, Object>> screenData = new HashMap<>();
    /**
     * Set by CoreInternal.onStart and cleared when the last activity stops; while null, messages
     * cannot be shown.
     */
    Activity currentActivity;

    /** Replaces the stored messages with those of a JSON array. */
    public synchronized void updateMessages(String messagesJson) throws JSONException {
        JSONArray array = new JSONArray(messagesJson);
        // The array is parsed before clearing, so malformed JSON throws and leaves the old
        // messages in place.
        messages.clear();
        for (int i = 0; i < array.length(); i++) {
            messages.add(new IAMMessage(array.getJSONObject(i)));
        }
    }

    public void updateScreenData(String screen, Map<String, Object> data) {
        screenData.put(screen, data);
    }

    public void updateScreenData(Activity activity, Map<String, Object> data) {
        // Keyed by the simple class name, so data given for an android.app.Activity is found by
        // navigating to "Activity".
        updateScreenData(activity.getClass().getSimpleName(), data);
    }

    public void updateScreenData(Fragment fragment, Map<String, Object> data) {
        updateScreenData(fragment.getClass().getSimpleName(), data);
    }

    public void customNavigatedTo(String screen, Map<String, Object> data) {
        updateScreenData(screen, data);
        customNavigatedTo(screen);
    }

    /** Shows the stored messages of the screen; without a current activity they stay for later. */
    public synchronized void customNavigatedTo(String screen) {
        // Matching messages are shown in list order and removed only when show returns true; a
        // second call for the same screen finds none left, so each is shown once. The screen's
        // data may be null, which leaves placeholders as written.
        messages.removeIf(message -> message.screen.equals(screen) && show(message, screenData.get(screen)));
    }

    void subscribe(Config config, String deviceId) throws Exception {
        MqttClient client = new MqttClient(config.mqttServerURI, deviceId, null);
        // Connects synchronously, so an unreachable broker throws here and init fails with it.
        client.connect();
        // Each payload is read as UTF-8 JSON of one message, subscribed under the device id and
        // handed to add; it is shown only on a later navigation to its screen.
        new Courier(client, payload -> new IAMMessage(new JSONObject(new String(payload, StandardCharsets.UTF_8))))
                .create(MqttCourierService.class)
                .subscribe(deviceId)
                .subscribe(this::add);
    }

    /**
     * Only appends; showing waits for customNavigatedTo.
     */
    private synchronized void add(IAMMessage message) {
        messages.add(message);
    }

    /**
     * Returns false without building anything when no activity is set, which keeps the message
     * stored; true once the dialog is shown.
     */
    private boolean show(IAMMessage message, Map<String, Object> data) {
        if (currentActivity == null) {
            CoreInternal.sharedInstance().L.e("No activity to show in-app message " + message.id);
            return false;
        }
        Config config = CoreInternal.sharedInstance().config_;
        Dialog dialog = new Dialog(currentActivity);
        LinearLayout layout = new LinearLayout(currentActivity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Children are added in order, title at index 0, description at 1 and action button at 2,
        // which the test's shown(child) relies on.
        TextView title = addText(layout, new TextView(currentActivity), message.title, data);
        TextView description = addText(layout, new TextView(currentActivity), message.description, data);
        Button action = addText(layout, new Button(currentActivity), message.actionLabel, data);
        InAppMessageTheme theme = config.inAppMessageTheme;
        // Without a theme the views keep their platform colours; inside a theme, each null colour
        // is skipped by color.
        if (theme != null) {
            color(theme.titleColor, title::setTextColor);
            color(theme.descriptionColor, description::setTextColor);
            color(theme.bgColor, layout::setBackgroundColor);
            color(theme.actionLabelColor, action::setTextColor);
            color(theme.actionBgColor, action::setBackgroundColor);
        }
        // The listener is read from config at click time and gets the message before the dialog
        // closes.
        action.setOnClickListener(v -> {
            if (config.inAppMessageListener != null) {
                config.inAppMessageListener.onActionClicked(message);
            }
            dialog.dismiss();
        });
        dialog.setContentView(layout);
        dialog.show();
        return true;
    }

    /**
     * Replaces every {key} with String.valueOf of its value: "Hi {name}" with name Sara becomes
     * "Hi Sara", and a null value becomes "null". Placeholders without an entry stay as written.
     * The view is returned with its own type, so callers keep a Button as a Button.
     */
    private static <T extends TextView> T addText(LinearLayout layout, T view, String text, Map<String, Object> data) {
        if (data != null) {
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                text = text.replace("{" + entry.getKey() + "}", String.valueOf(entry.getValue()));
            }
        }
        view.setText(text);
        layout.addView(view);
        return view;
    }

    /**
     * Color.parseColor turns "#FF0000" into Color.RED and throws IllegalArgumentException for text
     * it cannot parse.
     */
    private static void color(String color, IntConsumer setter) {
        if (color != null) {
            setter.accept(Color.parseColor(color));
        }
    }
}

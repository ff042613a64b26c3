/*
 * Turns an encoded message id back into its JSON and reports a delivery or a click of it as a
 * push_event request through the core queue.
 */
package sdk.main.core;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomChannelHandler {
    public enum EventType {
        DELIVERY,
        CLICK
    }

    /** Sends the event of a message id that CoreProxy.displayMessage built. */
    public static void recordEvent(Context context, String encodedData, EventType eventType) throws JSONException {
        // If the text does not decode to a JSON object, an exception is thrown here or below
        // before anything is queued.
        String decoded = new String(Base64.decode(encodedData, Base64.DEFAULT), StandardCharsets.UTF_8);
        JSONObject event = new JSONObject().put("push_event", eventType.name().toLowerCase(Locale.ROOT))
                .put("message", new JSONObject(decoded));
        CoreInternal.sharedInstance().sendRequest(event);
    }
}

/*
 * One in-app message read from JSON, with every field optional.
 */
package sdk.main.core.inappmessaging.model.message;

import org.json.JSONObject;

public class IAMMessage {
    public final String id;
    public final String screen;
    public final String title;
    public final String description;
    public final String actionLabel;
    public final String action;

    public IAMMessage(JSONObject json) {
        // optString never returns null, so missing fields become empty strings and can be compared
        // or replaced without null checks.
        id = json.optString("id");
        screen = json.optString("screen");
        title = json.optString("title");
        description = json.optString("description");
        actionLabel = json.optString("actionLabel");
        action = json.optString("action");
    }
}

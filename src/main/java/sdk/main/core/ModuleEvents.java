/*
 * Sends named events with their segmentation as event requests through the core queue.
 */
package sdk.main.core;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ModuleEvents {
    /** Sends an event with its segmentation; an empty key is refused. */
    public void recordEvent(String key, Map<String, Object> segmentation) throws JSONException {
        if (key == null || key.isEmpty()) {
            throw new IllegalArgumentException("event key is empty");
        }
        // The map's entries are copied into the JSON now, so editing the map afterwards leaves the
        // queued request unchanged.
        JSONObject event = new JSONObject().put("key", key).put("segmentation", new JSONObject(segmentation));
        CoreInternal.sharedInstance().sendRequest(new JSONObject().put("event", event));
    }
}

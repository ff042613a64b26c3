/*
 * Sends login, logout, profile and session requests, keeping the logged-in user id in shared
 * preferences so every later request carries it.
 */
package sdk.main.core;

import org.json.JSONException;
import org.json.JSONObject;

public class ModuleSessions {
    /**
     * Set by beginSession; endSession measures from it, so it only holds the start of the current
     * session.
     */
    private long sessionStartMs;

    /** Stores the user's id and sends the login; a user without id is refused. */
    public void recordLogin(UserDetails user) throws JSONException {
        if (user.userId == null) {
            throw new IllegalArgumentException("user has no id");
        }
        // Stored before the login is queued, so the login request itself already carries the new
        // user_id.
        CoreInternal.sharedInstance().config_.sharedPref.setPreference(CoreInternal.USER_ID_KEY, user.userId);
        send("login", user.toJSON());
    }

    /** Sends the logout, then forgets the user's id. */
    public void recordLogout() throws JSONException {
        // Queued before the id is cleared, so the logout request still carries the old user_id.
        send("logout", true);
        CoreInternal.sharedInstance().config_.sharedPref.setPreference(CoreInternal.USER_ID_KEY, null);
    }

    public void updateProfile(UserDetails user) throws JSONException {
        send("user_details", user.toJSON());
    }

    void beginSession() throws JSONException {
        sessionStartMs = UtilsTime.currentTimestampMs();
        send("begin_session", true);
    }

    void endSession() throws JSONException {
        // Integer division truncates: 999 ms gives 0 and 1500 ms gives 1.
        long durationSeconds = (UtilsTime.currentTimestampMs() - sessionStartMs) / 1000;
        CoreInternal.sharedInstance().sendRequest(new JSONObject().put("end_session", true).put("session_duration", durationSeconds));
    }

    private void send(String key, Object value) throws JSONException {
        CoreInternal.sharedInstance().sendRequest(new JSONObject().put(key, value));
    }
}

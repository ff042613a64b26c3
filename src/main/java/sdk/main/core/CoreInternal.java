/*
 * Keeps one shared core that stores the app key and a persistent device id, builds the modules,
 * and counts started activities to open and close sessions. Every module reports by calling
 * sendRequest, which adds the app key, device id, user id and time to the JSON and posts it to
 * serverURL plus "/i" on a single background thread, so requests leave in the order they were
 * queued. init must run first: the module getters, the id getters and sendRequest throw
 * IllegalStateException until config_ is set.
 */
package sdk.main.core;

import android.app.Activity;

import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class CoreInternal {
    static final String APP_KEY_KEY = "ir.[Intrack].android.api.appkey";
    static final String DEVICE_ID_KEY = "ir.[Intrack].android.api.DeviceId.id";
    static final String USER_ID_KEY = "intrack.user_id";
    /**
     * Created eagerly, so sharedInstance never returns null and every caller shares this one core.
     */
    private static final CoreInternal instance = new CoreInternal();

    public final ModuleLog L = new ModuleLog();
    public Config config_;
    public ModuleIAM moduleIAM;
    private ModuleEvents moduleEvents;
    private ModuleSessions moduleSessions;
    private ModuleCrashes moduleCrashes;
    private int startedActivities;
    /**
     * One worker thread, so requests are posted one at a time in submission order; a failed post
     * is only logged.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();

    public static CoreInternal sharedInstance() {
        return instance;
    }

    /**
     * A config missing any required value is refused before anything is stored. The app key is
     * overwritten on every call, but the device id is kept. config_ is assigned only after the
     * modules exist, so isInitialized turns true once they are ready; with a broker URI the in-app
     * module then subscribes under the device id, and a connection failure is thrown from here
     * with config_ already set.
     */
    public synchronized void init(Config config) throws Exception {
        if (config.context == null || config.serverURL == null || config.appKey == null) {
            throw new IllegalArgumentException("config needs a context, a server URL and an app key");
        }
        config.sharedPref = new SharedPref(config.context, L);
        config.sharedPref.setPreference(APP_KEY_KEY, config.appKey);
        // Only a missing id is replaced by a random UUID of 36 characters, so a second init keeps
        // the same device id.
        if (config.sharedPref.getPreference(DEVICE_ID_KEY) == null) {
            config.sharedPref.setPreference(DEVICE_ID_KEY, UUID.randomUUID().toString());
        }
        moduleEvents = new ModuleEvents();
        moduleSessions = new ModuleSessions();
        moduleCrashes = new ModuleCrashes();
        moduleIAM = new ModuleIAM();
        config_ = config;
        if (config.mqttServerURI != null) {
            moduleIAM.subscribe(config, getDeviceID());
        }
    }

    public boolean isInitialized() {
        return config_ != null;
    }

    public long getCurrentTimeMs() {
        return UtilsTime.currentTimestampMs();
    }

    public String getUserId() {
        return initialized(config_).sharedPref.getPreference(USER_ID_KEY);
    }

    public String getDeviceID() {
        return initialized(config_).sharedPref.getPreference(DEVICE_ID_KEY);
    }

    public ModuleEvents events() {
        return initialized(moduleEvents);
    }

    public ModuleSessions sessions() {
        return initialized(moduleSessions);
    }

    public ModuleCrashes crashes() {
        return initialized(moduleCrashes);
    }

    public ModuleIAM iamModule() {
        return initialized(moduleIAM);
    }

    /** The first started activity begins a session. */
    public void onStart(Activity activity) throws JSONException {
        iamModule().currentActivity = activity;
        // Post-increment compares the old count: with two starts the first sees 0 and begins the
        // session, the second sees 1 and does nothing.
        if (startedActivities++ == 0) {
            sessions().beginSession();
        }
    }

    /** The last stopped activity ends the session. */
    public void onStop() throws JSONException {
        // Pre-decrement: after two starts the first stop leaves 1, and only the second reaches 0,
        // clears the activity and ends the session.
        if (--startedActivities == 0) {
            iamModule().currentActivity = null;
            sessions().endSession();
        }
    }

    void sendRequest(JSONObject request) throws JSONException {
        // The ids and time are read now on the caller's thread, so clearing the user id right
        // after queuing does not change this request.
        request.put("app_key", initialized(config_).appKey).put("device_id", getDeviceID())
                .put("user_id", getUserId()).put("timestamp", getCurrentTimeMs());
        String url = config_.serverURL + "/i";
        sender.execute(() -> {
            try {
                URLConnection connection = new URL(url).openConnection();
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(request.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Opening the response stream makes the connection send the request and read the
                // status; the body is closed unread.
                connection.getInputStream().close();
            } catch (Exception e) {
                L.e("Request failed, " + e.getMessage());
            }
        });
    }

    /**
     * Returns value unchanged once init has run; before that it throws, whatever value is.
     */
    private <T> T initialized(T value) {
        if (config_ == null) {
            throw new IllegalStateException("SDK is not initialized");
        }
        return value;
    }
}

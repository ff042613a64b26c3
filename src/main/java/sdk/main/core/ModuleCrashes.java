/*
 * Reports throwables as crash requests carrying the full stack trace and a nonfatal flag, true for
 * handled and false for unhandled ones.
 */
package sdk.main.core;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ModuleCrashes {
    public void recordHandledException(Throwable throwable) throws JSONException {
        record(throwable, true);
    }

    public void recordUnhandledException(Throwable throwable) throws JSONException {
        record(throwable, false);
    }

    private void record(Throwable throwable, boolean nonfatal) throws JSONException {
        // The stack trace text includes the throwable's message, so one made with "e2" sends an
        // error containing e2.
        JSONObject crash = new JSONObject().put("error", Log.getStackTraceString(throwable)).put("nonfatal", nonfatal);
        CoreInternal.sharedInstance().sendRequest(new JSONObject().put("crash", crash));
    }
}

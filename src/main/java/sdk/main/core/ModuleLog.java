/*
 * Writes error messages to the Android log under the tag CoreProxy.
 */
package sdk.main.core;

import android.util.Log;

public class ModuleLog {
    public void e(String msg) {
        Log.e("CoreProxy", msg);
    }
}

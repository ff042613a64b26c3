/*
 * Holds the settings that CoreInternal.init reads: the three constructor values are required
 * there, while the theme, the listener and the broker URI are optional.
 */
package sdk.main.core;

import android.content.Context;

public class Config {
    public Context context;
    public String serverURL;
    /** Base64 text whose bytes make the product id. */
    public String appKey;
    /**
     * Left null by the constructor; CoreInternal.init creates it before any module uses it.
     */
    public SharedPref sharedPref;
    public InAppMessageTheme inAppMessageTheme;
    public InAppMessageListener inAppMessageListener;
    /** MQTT broker of in-app messages, "tcp://host:port"; null for none. */
    public String mqttServerURI;

    public Config(Context context, String serverURL, String appKey) {
        this.context = context;
        this.serverURL = serverURL;
        this.appKey = appKey;
    }
}

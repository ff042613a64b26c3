/* The host app's part, under Robolectric: see the README. */
package example;

import android.app.Activity;
import android.content.Intent;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ir.beltetra.android.sdk.InAppMessageListener;
import ir.beltetra.android.sdk.InAppMessageTheme;
import sdk.main.core.Config;
import sdk.main.core.CoreProxy;
import sdk.main.core.UserDetails;

@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The server URL comes from the server.url system property, which must be set for the run.
        Config config = new Config(activity, System.getProperty("server.url"), "AQI=");
        config.inAppMessageTheme = new InAppMessageTheme("#202020", null, "#FFFFFF", null, null);
        config.inAppMessageListener = (InAppMessageListener) message -> System.out.println("clicked " + message.id);
        CoreProxy sdk = new CoreProxy();
        sdk.init(config);
        // Started before the in-app push so that navigating to Home later finds an activity for
        // the dialog.
        sdk.onStart(activity);
        sdk.recordEvent("example_opened");
        UserDetails user = new UserDetails();
        user.userId = "user-1";
        sdk.recordLogin(user);
        // A push with an id and message text posts a notification that opens the given intent.
        System.out.println("notification: " + sdk.displayMessage(activity, Map.of("id", "n1", "message", "Hi"), "title", 1,
                new Intent(activity, Activity.class)));
        // An IN_APP push carries its messages as a JSON array in the messages entry; they show
        // later, when Home is reached.
        System.out.println("in-app: " + sdk.displayMessage(activity, Map.of("id", "n2", "pushType", "IN_APP",
                "messages", "[{\"screen\":\"Home\",\"title\":\"Hello\"}]"), "title", 1, null));
        sdk.customNavigatedTo("Home");
        System.out.println("user: " + sdk.getUserId());
        sdk.onStop();
        // Gives the single background sender time to post the queued requests before the run ends.
        Thread.sleep(1000);
    }
}

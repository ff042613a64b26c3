/*
 * Drives CoreProxy against a local collection server under Robolectric and checks the requests
 * that reach it, plus notifications, dialogs and stored preferences on the emulated device. Each
 * test gets a fresh server and reinitializes the shared core with a red title colour and a
 * listener that collects clicked messages; next() takes received requests in arrival order.
 * Because requests leave from one background thread, assertions read them in the order they were
 * recorded, and refused calls produce none.
 */
package sdk.main.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.io.StringReader;
import java.net.ServerSocket;
import java.util.*;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import ir.beltetra.android.sdk.InAppMessageListener;
import ir.beltetra.android.sdk.InAppMessageTheme;
import sdk.main.core.inappmessaging.model.message.IAMMessage;
import server.CollectionServer;

@RunWith(RobolectricTestRunner.class)
public class CoreProxyTest {
    private static final String APP_KEY = "AQI="; // bytes 1, 2: product id 258

    private final CoreProxy proxy = new CoreProxy();
    private final Application app = RuntimeEnvironment.getApplication();
    private final Intent intent = new Intent(app, Activity.class);
    private final List<IAMMessage> clicked = new ArrayList<>();
    private CollectionServer server;
    private Config config;

    @Before
    public void setUp() throws Exception {
        server = new CollectionServer(0);
        // The URL uses the port the server actually bound, read back from its address.
        config = new Config(app, "http://127.0.0.1:" + server.http.getAddress().getPort(), APP_KEY);
        config.inAppMessageTheme = new InAppMessageTheme("#FF0000", null, null, null, null);
        config.inAppMessageListener = (InAppMessageListener) clicked::add;
        proxy.init(config);
    }

    @After
    public void tearDown() {
        server.http.stop(0);
    }

    private JSONObject next() throws Exception {
        // If nothing arrives within five seconds, poll returns null and the test fails here
        // instead of hanging.
        return new JSONObject(server.received.poll(5, TimeUnit.SECONDS));
    }

    private Activity start() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        proxy.onStart(activity);
        return activity;
    }

    private boolean display(Map<String, String> data) {
        return proxy.displayMessage(app, data, "title", 1, intent);
    }

    private static TextView shown(int child) {
        // Reads the latest dialog's layout, whose children are title, description and action
        // button in that order.
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        return (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(child);
    }

    @Test
    public void initTakesOnlyACompleteConfigAndKeepsTheDeviceId() {
        // Captured first so it can be compared after reinitializing.
        String id = proxy.getDeviceId();
        // Clearing config_ directly makes the shared core uninitialized.
        CoreInternal.sharedInstance().config_ = null;
        // The missing server URL leaves the core uninitialized and logs a message containing
        // "initialization".
        proxy.init(new Config(app, null, APP_KEY));
        assertFalse(proxy.isInitialized());
        assertTrue(ShadowLog.getLogsForTag("CoreProxy").get(0).msg.contains("initialization"));
        proxy.init(config);
        assertTrue(proxy.isInitialized());
        // A UUID string has 36 characters, and the same id survives the second init.
        assertEquals(36, id.length());
        assertEquals(id, proxy.getDeviceId());
    }

    @Test
    public void eventsCarryKeySegmentationIdsAndTime() throws Exception {
        // The empty key is refused, so the first request received is "open".
        proxy.recordEvent("");
        proxy.recordEvent("open");
        proxy.recordEvent("buy", Map.of("sku", "a1"));
        JSONObject request = next();
        assertEquals("open", request.getJSONObject("event").getString("key"));
        assertEquals(APP_KEY, request.getString("app_key"));
        assertEquals(proxy.getDeviceId(), request.getString("device_id"));
        // The timestamp is taken when the request is queued, so it cannot be later than the time
        // read here.
        assertTrue(request.getLong("timestamp") <= CoreProxy.getCurrentTimeMs());
        assertEquals("a1", next().getJSONObject("event").getJSONObject("segmentation").getString("sku"));
    }

    @Test
    public void loginProfileAndLogoutFollowTheUser() throws Exception {
        UserDetails user = new UserDetails();
        // A user without an id is refused and sends nothing.
        proxy.recordLogin(user);
        user.userId = "u1";
        proxy.recordLogin(user);
        assertEquals("u1", proxy.getUserId());
        proxy.updateProfile(user);
        // Logout clears the stored id after its request is queued, so the third request still
        // carries u1 while getUserId returns null.
        proxy.recordLogout();
        assertNull(proxy.getUserId());
        assertEquals("u1", next().getJSONObject("login").getString("userId"));
        assertEquals("u1", next().getJSONObject("user_details").getString("userId"));
        assertEquals("u1", next().getString("user_id"));
    }

    @Test
    public void crashesCarryTheTraceAndNonfatalFlag() throws Exception {
        proxy.recordHandledException(new Exception("e0"));
        proxy.recordHandledException(new Throwable("e1"));
        proxy.recordUnhandledException(new Exception("e2"));
        proxy.recordUnhandledException(new Throwable("e3"));
        // e0 and e1 are handled and e2 and e3 unhandled, so i < 2 gives the expected nonfatal flag
        // whether the throwable is an Exception or not.
        for (int i = 0; i < 4; i++) {
            JSONObject crash = next().getJSONObject("crash");
            assertTrue(crash.getString("error").contains("e" + i));
            assertEquals(i < 2, crash.getBoolean("nonfatal"));
        }
    }

    @Test
    public void firstStartBeginsAndLastStopEndsTheSession() throws Exception {
        // Two starts and two stops form one session: only the first start and the last stop send
        // requests.
        start();
        start();
        proxy.onStop();
        proxy.onStop();
        assertTrue(next().has("begin_session"));
        // Start and stop run within a second, so the truncated duration is 0.
        assertEquals(0, next().getLong("session_duration"));
    }

    @Test
    public void providerAndTokensAreStoredAndSent() throws Exception {
        // -1 before any provider is stored; initPush then stores index 0.
        assertEquals(-1, proxy.getLastMessagingMethod(app));
        proxy.initPush(app);
        assertEquals(0, proxy.getLastMessagingMethod(app));
        proxy.initNotificationService(app, CoreProxy.MessagingProvider.HMS);
        // With HMS stored, initPush keeps it, giving 1.
        proxy.initPush(app);
        assertEquals(1, proxy.getLastMessagingMethod(app));
        // Refreshing with FCM sends t1 and stores FCM; the second refresh uses the static
        // provider, so its request names FCM too.
        proxy.onTokenRefresh("t1", CoreProxy.MessagingProvider.FCM);
        proxy.onTokenRefresh("t2");
        assertEquals("t1", next().getString("token"));
        assertEquals("FCM", next().getString("provider"));
        assertEquals(0, proxy.getLastMessagingMethod(app));
    }

    @Test
    public void displayMessagePostsANotificationThatOpensTheIntent() {
        proxy.initNotificationService(app, CoreProxy.MessagingProvider.FCM);
        // Without message text nothing is posted.
        assertFalse(display(Map.of("id", "m0")));
        // The assertion below expects an intent aimed at another package to post nothing.
        intent.setClassName("com.other", "com.other.Main");
        assertFalse(display(Map.of("id", "m0", "message", "Hi")));
        // Pointing the intent back at this app lets the third message through.
        intent.setClass(app, Activity.class);
        assertTrue(display(Map.of("id", "m1", "message", "Hello", "title", "Hi")));
        Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Hi", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello", posted.extras.getString(Notification.EXTRA_TEXT));
        // The pending intent carries the message id as the message_id extra.
        assertEquals("m1", shadowOf(posted.contentIntent).getSavedIntent().getStringExtra("message_id"));
    }

    @Test
    public void trackingIdBecomesAnIdThatCustomChannelEventsSend() throws Exception {
        // Mutable, because display writes an id built from the trackingId into this map.
        Map<String, String> data = new HashMap<>(Map.of("trackingId", "t9", "message", "Hello"));
        display(data);
        // Removing the first id lets the display after login build a new one that carries the user
        // id.
        String anonymous = data.remove("id");
        UserDetails user = new UserDetails();
        user.userId = "u1";
        proxy.recordLogin(user);
        display(data);
        // Text that is not Base64 JSON sends nothing, so after the login request the next one is
        // the delivery.
        proxy.recordCustomChannelDelivery(app, "not base64 json");
        proxy.recordCustomChannelDelivery(app, anonymous);
        proxy.recordCustomChannelClick(app, data.get("id"));
        next();
        JSONObject delivery = next();
        assertEquals("delivery", delivery.getString("push_event"));
        // The id built before login names the device id as anonymousId; the click of the later id
        // names u1.
        assertEquals(258, delivery.getJSONObject("message").getInt("productId"));
        assertEquals(proxy.getDeviceId(), delivery.getJSONObject("message").getString("anonymousId"));
        JSONObject click = next();
        assertEquals("click", click.getString("push_event"));
        assertEquals("u1", click.getJSONObject("message").getString("userId"));
    }

    @Test
    public void inAppMessagesWaitForAnActivityAndShowOnceOnTheirScreenWithItsData() {
        // One IN_APP push stores three messages for the screens Home, Activity and Fragment;
        // nothing is shown yet.
        assertTrue(display(Map.of("id", "p", "pushType", "IN_APP", "messages", "[{\"id\":\"a\",\"screen\":\"Home\",\"title\":\"Hi {name}\"},"
                + "{\"screen\":\"Activity\",\"title\":\"{a}\"},{\"screen\":\"Fragment\",\"title\":\"{f}\"}]")));
        // No activity is started yet, so the message stays stored and the core logs "No activity".
        proxy.customNavigatedTo("Home", Map.of("name", "Sara"));
        assertTrue(ShadowLog.getLogsForTag("CoreProxy").get(0).msg.contains("No activity"));
        Activity activity = start();
        proxy.customNavigatedTo("Home");
        // The second navigation finds the message already removed, so only one dialog is shown.
        proxy.customNavigatedTo("Home");
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("Hi Sara", shown(0).getText().toString());
        assertEquals(Color.RED, shown(0).getCurrentTextColor());
        // Child 2 is the action button; clicking it hands message a to the listener and dismisses
        // the dialog.
        shown(2).performClick();
        assertEquals("a", clicked.get(0).id);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Data given through an activity or fragment is stored under its simple class name, which
        // the later navigations use as the screen.
        proxy.updateScreenData(activity, Map.of("a", "activity"));
        proxy.updateScreenData(new Fragment(), Map.of("f", "fragment"));
        proxy.customNavigatedTo("Activity");
        assertEquals("activity", shown(0).getText().toString());
        proxy.customNavigatedTo("Fragment");
        assertEquals("fragment", shown(0).getText().toString());
        proxy.onStop();
    }

    @Test
    public void mqttMessageToTheDeviceIsShownOnItsScreen() throws Exception {
        Properties properties = new Properties();
        // Binding a socket to port 0 finds a free port; the socket is closed before the broker
        // starts so the broker can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            properties.load(new StringReader("host=127.0.0.1\npersistence_enabled=false\ntelemetry_enabled=false\nport="
                    + socket.getLocalPort()));
        }
        Server broker = new Server();
        broker.startServer(new MemoryConfig(properties));
        try {
            config.mqttServerURI = "tcp://127.0.0.1:" + properties.getProperty("port");
            // Reinitializing with a broker URI makes the core connect and subscribe under the
            // device id.
            proxy.init(config);
            start();
            MqttClient publisher = new MqttClient(config.mqttServerURI, "publisher", null);
            publisher.connect();
            // Published with QoS 2 to the topic named by the device id.
            publisher.publish(proxy.getDeviceId(), "{\"screen\":\"Home\",\"title\":\"pushed\"}".getBytes(), 2, false);
            // Delivery is asynchronous, so navigation is retried every 50 ms, for up to about five
            // seconds, until a dialog appears.
            for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null; i++) {
                Thread.sleep(50);
                proxy.customNavigatedTo("Home");
            }
            assertEquals("pushed", shown(0).getText().toString());
            proxy.onStop();
        } finally {
            // Stopped in finally so a failing assertion does not leave the broker running.
            broker.stopServer();
        }
    }
}

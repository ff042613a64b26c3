package sdk.main.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import androidx.fragment.app.Fragment;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class CoreProxy {
    public enum MessagingProvider {
        /** Google Firebase Cloud Messaging */
        FCM,

        /** Huawei Cloud Messaging */
        HMS
    }

    public static class SdkFeatureNames {
        /** Session tracking module */
        public static final String sessions = "sessions";
        /** Event tracking module */
        public static final String events = "events";
        /** Location tracking */
        public static final String location = "location";
        /** Crash reporting */
        public static final String crashes = "crashes";
        /** Attribution tracking */
        public static final String attribution = "attribution";
        /** Users tracking */
        public static final String users = "users";
        /** Push notification support */
        public static final String push = "push";
        /** Star ratings */
        public static final String starRating = "star-rating";
        /** Code performance app tracing */
        public static final String apm = "apm";
        /** User feedback */
        public static final String feedback = "feedback";
        /** Remote config */
        public static final String remoteConfig = "remote-config";
        /** In-App Messaging */
        public static final String iam = "iam";
    }

    /**
     * Initialization errors are logged instead of thrown, so the host app keeps running with an
     * uninitialized SDK.
     */
    public void init(Config config) {
        try{
            CoreInternal.sharedInstance().init(config);
        }
        catch (Exception e){
            // Every wrapper in this class logs through the shared instance's logger and swallows
            // the exception, so callers never see SDK failures.
            CoreInternal.sharedInstance().L.e("Exception occurred in initialization, " + e.getMessage());
        }
    }

    /**
     * This method returns the Current Time for the SDK.
     *
     * @return the current time for the SDK in milliseconds.
     */
    public static long getCurrentTimeMs(){
        // Unlike most wrappers, this has no catch, so exceptions from the core reach the caller.
        return CoreInternal.sharedInstance().getCurrentTimeMs();
    }

    public boolean isInitialized() {
        try{
            return CoreInternal.sharedInstance().isInitialized();
        }
        catch (Exception e){
            CoreInternal.sharedInstance().L.e("Exception occurred in getting initialization status " + e.getMessage());
        }
        // Reached only when the status check threw; a failure reads as not initialized.
        return false;
    }

    /**
     * Makes push notification module to listen to FCM or HMS push notifications
     *
     * @param providerToIntegrate preferred push notification provider to use
     */
    public void initNotificationService(Application app, MessagingProvider providerToIntegrate) {
        try {
            // Set before PushHandler.init so the extra redirection checks are already on while
            // init runs.
            PushHandler.useAdditionalIntentRedirectionChecks = true;
            PushHandler.init(app, providerToIntegrate);
        }
        catch (Exception e){
            CoreInternal.sharedInstance().L.e("Exception occurred in notification service initialization, " + e.getMessage());
        }
    }


    /**
     * Record certain actions or occurrences in your app by recording simple events
     * with the event name being the only necessary argument, but you can
     * also send the key-values along with the same call.
     * @param key String identifier of the event
     */
    public void recordEvent(String key) {
        try{
            // Passes an empty map rather than null, so the single-argument form behaves like a
            // call with no segmentation.
            CoreInternal.sharedInstance().events().recordEvent(key, new HashMap<>());
        }
        catch (Exception e){
            CoreInternal.sharedInstance().L.e("Exception occurred in recording event, " + e.getMessage());
        }
    }

    /**
     * Record certain actions or occurrences in your app by recording simple events
     * with the event name being the only necessary argument, but you can
     * also send the key-values along with the same call.
     * @param key String identifier of the event
     * @param segmentation A key-value object. You can use it to provide additional information about the executed event.
     */
    public void recordEvent(String key, Map<String, Object> segmentation) {
        try{
            CoreInternal.sharedInstance().events().recordEvent(key, segmentation);
        }
        catch (Exception e){
            CoreInternal.sharedInstance().L.e("Exception occurred in recording event, " + e.getMessage());
        }
    }


    /**
     * Call this method to record user logins.
     * @param user user details
     */
    public void recordLogin(UserDetails user) {
        try{
            CoreInternal.sharedInstance().sessions().recordLogin(user);
        }
        catch (Exception e){
            CoreInternal.sharedInstance().L.e("Exception occurred in recording login, " + e.getMessage());
        }
    }

    /**
     * Call this method to record logouts.
     */
    public void recordLogout() {
        try{
            CoreInternal.sharedInstance().sessions().recordLogout();
        }
        catch (Exception e){
            CoreInternal.sharedInstance().L.e("Exception occurred in recording logout, " + e.getMessage());
        }
    }

    /**
     * Record delivery event for custom delivery notifications being processed by your own code
     * @param encodedData encoded data to record
     */
    public void recordCustomChannelDelivery(Context context, String encodedData) {
        try{
            CustomChannelHandler.recordEvent(context, encodedData, CustomChannelHandler.EventType.DELIVERY);
        }
        catch (Exception e){
            CoreInternal.sharedInstance().L.e("Exception occurred in recording CustomChannelDelivery, " + e.getMessage());
        }
    }

    /**
     * Record click event for custom delivery notifications being processed by your own code
     * @param encodedData encoded data to record
     */
    public void recordCustomChannelClick(Context context, String encodedData) {
        try{
            CustomChannelHandler.recordEvent(context, encodedData, CustomChannelHandler.EventType.CLICK);
        }
        catch (Exception e){
            CoreInternal.sharedInstance().L.e("Exception occurred in recording CustomChannelClick, " + e.getMessage());
        }
    }

    /**
     * Records a Handled exception
     */
    public void recordHandledException(Exception exception) {
        try{
            CoreInternal.sharedInstance().crashes().recordHandledException(exception);
        }
        catch (Exception e){
            CoreInternal.sharedInstance().L.e("Exception occurred in recordHandledException, " + e.getMessage());
        }
    }

    /**
     * Records a Handled exception
     */
    public void recordHandledException(Throwable throwable) {
        try{
            CoreInternal.sharedInstance().crashes().recordHandledException(throwable);
        }
        catch (Exception e){
            CoreInternal.sharedInstance().L.e("Exception occurred in recordHandledException, " + e.getMessage());
        }
    }

    /**
     * Records an Unhandled exception
     */
    public void recordUnhandledException(Exception exception) {
        try{
            CoreInternal.sharedInstance().crashes().recordUnhandledException(exception);
        }
        catch (Exception e){
            CoreInternal.sharedInstance().L.e("Exception occurred in recordUnhandledException, " + e.getMessage());
        }
    }

    /**
     * Records an Unhandled exception
     */
    public void recordUnhandledException(Throwable throwable) {
        try{
            CoreInternal.sharedInstance().crashes().recordUnhandledException(throwable);
        }
        catch (Exception e){
            CoreInternal.sharedInstance().L.e("Exception occurred in recordUnhandledException, " + e.getMessage());
        }
    }

    /**
     * This method is now deprecated.
     * Use customNavigatedTo(String customScreen) instead
     * @param screenName View name
     */
    @Deprecated
    public void viewChanged(String screenName) {
        //do nothing
    }

    /**
     * This method is now deprecated.
     * Use customNavigatedTo(String customScreen, Map<String, Object> screenData) instead
     * @param screenName View name
     * @param screenData extra data
     */
    @Deprecated
    public void viewChanged(String screenName, Map<String, Object> screenData) {
        //do nothing
    }

    /**
     * Call when a custom screen is opened and called before displaying an in-app message.
     * @param customScreen String
     */
    public void customNavigatedTo(String customScreen) {
        // These in-app navigation and screen-data methods have no catch, so exceptions from the
        // IAM module propagate to the caller.
        CoreInternal.sharedInstance().iamModule().customNavigatedTo(customScreen);
    }

    /**
     * Call when a custom screen is opened and called before displaying an in-app message.
     * @param customScreen String
     * @param screenData Map<String, Object>
     */
    public void customNavigatedTo(String customScreen, Map<String, Object> screenData){
        CoreInternal.sharedInstance().iamModule().customNavigatedTo(customScreen, screenData);
    }

    /**
     * Generate/update a placeholder map that can be used for handling placeholder server trigger/contents
     * to display in-app message with placeholder contents
     * @param customScreen String
     * @param screenData Map<String, Object>
     */
    public void updateScreenData(String customScreen, Map<String, Object> screenData) {
        CoreInternal.sharedInstance().iamModule().updateScreenData(customScreen, screenData);
    }

    /**
     * Generate/update a placeholder map that can be used for handling placeholder server trigger/contents
     * to display in-app message with placeholder contents
     * @param activity Activity
     * @param screenData Map<String, Object>
     */
    public void updateScreenData(Activity activity, Map<String, Object> screenData){
        CoreInternal.sharedInstance().iamModule().updateScreenData(activity, screenData);
    }

    /**
     * Generate/update a placeholder map that can be used for handling placeholder server trigger/contents
     * to display in-app message with placeholder contents
     * @param fragment Fragment
     * @param screenData Map<String, Object>
     */
    public void updateScreenData(Fragment fragment, Map<String, Object> screenData){
        CoreInternal.sharedInstance().iamModule().updateScreenData(fragment, screenData);
    }

    /**
     * Updates the profile of the current user
     * @param user details to update
     */
    public void updateProfile(UserDetails user) {
        try{
            CoreInternal.sharedInstance().sessions().updateProfile(user);
        }
        catch (Exception e){
            CoreInternal.sharedInstance().L.e("Exception occurred in updating profile, " + e.getMessage());
        }
    }

    /**
     * Returns id of currently identified user.
     * @return String user id
     */
    public String getUserId() {
        try{
            return CoreInternal.sharedInstance().getUserId();
        }
        catch (Exception e){
            CoreInternal.sharedInstance().L.e("Exception occurred in getting user id, " + e.getMessage());
        }
        // An empty string is returned only when lookup threw, not as a real user id.
        return "";
    }

    /**
     * Returns id of currently initialized device.
     * @return String device id
     */
    public String getDeviceId() {
        try{
            return CoreInternal.sharedInstance().getDeviceID();
        }
        catch (Exception e){
            CoreInternal.sharedInstance().L.e("Exception occurred in getting device id, " + e.getMessage());
        }
        // Same fallback as getUserId: empty only after an exception.
        return "";
    }

    /**
     * Passes a refreshed push token to the push module
     * @param newToken new push token
     */
    public void onTokenRefresh(String newToken) {
        try{
            PushHandler.onTokenRefresh(newToken);
        }
        catch (Exception e){
            CoreInternal.sharedInstance().L.e("Exception occurred in refreshing token, " + e.getMessage());
        }
    }

    /**
     * Passes a refreshed push token to the push module
     * @param newToken new push token
     * @param messageProviderToUpdate messaging provider for which the token should be updated
     */
    public void onTokenRefresh(String newToken, MessagingProvider messageProviderToUpdate) {
        try{
            PushHandler.onTokenRefresh(newToken, messageProviderToUpdate);
        }
        catch (Exception e){
            CoreInternal.sharedInstance().L.e("Exception occurred in refreshing token, " + e.getMessage());
        }

    }

    /**
     * Displays a received push message, or updates in-app messages for IN_APP pushes
     */
    public Boolean displayMessage(Context context, Map<String, String> data, String titleKey, int notificationSmallIcon, Intent intentWhenMsgClicked) {
        // Any failure in this method, including a null data map, is logged and reported as false
        // rather than thrown.
        try{
            //check if message came with no Id
            String messageId = data.get("id");
            String trackingId = data.get("trackingId");
            // If push message came without id but with a trackingId,
            // build an id from the trackingId
            if(messageId == null && trackingId != null) {
                SharedPref sharedPref;
                // Pushes can arrive before init, so without an initialized core a standalone
                // SharedPref with its own ModuleLog reads the same stored preferences.
                if (CoreInternal.sharedInstance().isInitialized()) {
                    sharedPref = CoreInternal.sharedInstance().config_.sharedPref;
                } else {
                    sharedPref = new SharedPref(context, new ModuleLog());
                }
                JSONObject id = new JSONObject();
                try {
                    id.put("id", trackingId);
                    // Add userId (or anonymousId), productId and timestamp
                    String userId = sharedPref.getPreference("intrack.user_id");
                    String deviceId = sharedPref.getPreference("ir.[Intrack].android.api.DeviceId.id");
                    String encodedAppKey = sharedPref.getPreference("ir.[Intrack].android.api.appkey");
                    byte[] decodedBytesAppKey = Base64.decode(encodedAppKey, Base64.DEFAULT);
                    int productId = 0;
                    // Folds the decoded key bytes big-endian into an int; the mask stops negative
                    // bytes from sign-extending. Bytes 0x01 0x02 give 258. Each shift drops high
                    // bits, so only the last four bytes survive, and no bytes leave it at 0.
                    for (byte b : decodedBytesAppKey) {
                        productId = (productId << 8) + (b & 0xFF);
                    }
                    id.put("productId", productId);
                    // The timestamp makes ids built from the same trackingId differ between calls.
                    id.put("timestamp", UtilsTime.currentTimestampMs());
                    // When no user id is stored, the device id is sent under a different key so
                    // the two cases stay distinguishable.
                    if (userId != null) {
                        id.put("userId", userId);
                    } else {
                        id.put("anonymousId", deviceId);
                    }
                    byte[] encodedByteArray = id.toString().getBytes(StandardCharsets.UTF_8);
                    // Base64.DEFAULT wraps output with line breaks, so the resulting id may
                    // contain newlines.
                    messageId = Base64.encodeToString(encodedByteArray, Base64.DEFAULT);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Writes into the caller's map, so data must be mutable; an immutable map throws
                // here and the method returns false.
                data.put("id", messageId);
            }
            // In-app pushes only refresh stored in-app messages and never show a system
            // notification; they still count as handled.
            if (data.containsKey("pushType") && Objects.equals(data.get("pushType"), "IN_APP")) {
                    CoreInternal.sharedInstance().moduleIAM.updateMessages(data.get("messages"));
                return true;
            }
            PushHandler.Message message = PushHandler.decodeMessage(data);
            return PushHandler.displayMessage(context, message, titleKey, notificationSmallIcon, intentWhenMsgClicked);
        }
        catch (Exception e){
            CoreInternal.sharedInstance().L.e("Exception occurred in displaying message, " + e.getMessage());
        }
        // Reached only after an exception; a normal in-app push returns true above.
        return false;

    }

    /**
     * Initializes the push module
     */
    public void initPush(Application application) {
        try {
            PushHandler.init(application);
        } catch (Exception e) {
            CoreInternal.sharedInstance().L.e("Exception occurred in initializing push, " + e.getMessage());
        }
    }


    /**
     * Retrieves the last used messaging provider
     */
    public int getLastMessagingMethod(Context context) {
        try {
            return PushHandler.getLastMessagingMethod(context);
        } catch (Exception e) {
            CoreInternal.sharedInstance().L.e("Exception occurred in getting last messaging method, " + e.getMessage());
        }
        // 0 is returned only when the lookup threw.
        return 0;
    }


    /**
     * Activity started event to make activity visible.
     */
    public void onStart(Activity activity) {
        try{
            CoreInternal.sharedInstance().onStart(activity);
        }
        catch (Exception e){
            CoreInternal.sharedInstance().L.e("Exception occurred in onStart, " + e.getMessage());
        }
    }

    /**
     * Activity stopped event to make activity invisible.
     */
    public void onStop() {
        try{
            CoreInternal.sharedInstance().onStop();
        }
        catch (Exception e){
            CoreInternal.sharedInstance().L.e("Exception occurred in onStop, " + e.getMessage());
        }
    }
}

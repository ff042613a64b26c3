/*
 * Profile fields that login and profile updates send as JSON.
 */
package sdk.main.core;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDetails {
    public String userId;
    public String name;
    public String email;
    public String phone;

    JSONObject toJSON() throws JSONException {
        // Null fields are left out, because JSONObject.put with a null value removes the key.
        return new JSONObject().put("userId", userId).put("name", name).put("email", email).put("phone", phone);
    }
}

package top.dramerel.app.network;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A finished request: success when the server answered with a 2xx code. The response text is the
 * body, or the error when the request failed.
 */
public class HttpResponseWrapper {

    private final boolean success;
    private final String response;

    public HttpResponseWrapper(boolean success, String response) {
        this.success = success;
        this.response = response;
    }

    public boolean isAPIResponseSuccess() {
        return success;
    }

    public String getHTTPResponse() {
        return response;
    }

    public JSONObject getJSONResponse() throws JSONException {
        return new JSONObject(response);
    }
}

/*
 * Wraps one finished API call (request header and body, endpoint, raw response text, HTTP code)
 * and derives two facts when it is built. The first is the kind of request: it comes from the
 * endpoint, and for the event endpoint from the body's event ID matched against
 * PushNotificationApi's constants. The second is whether the server reported success, read from
 * the response JSON's "Status" field. All fields are set once in the constructor and only read
 * afterwards.
 */
package jp.zenvanex.omotenashi.core;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestResponse {
    private static final String SUCCESS = "SUCCESS";
    private static final String STATUS = "Status";
    private final JSONObject _header;
    private final JSONObject _body;
    private final String _endpoint;
    private final String _response;
    private final int _responseCode;

    private RequestType _requestType;
    private boolean _isSuccess;

    public RequestResponse(JSONObject header, JSONObject body, String endpoint, String response, int responseCode) {
        this._header = header;
        this._body = body;
        this._endpoint = endpoint;
        this._response = response;
        this._responseCode = responseCode;
        try {
            // The type is decided before the response is parsed, so an unparsable response still
            // leaves a usable type. If the body's event ID cannot be read, the JSONException skips
            // both steps, leaving the type null and success false.
            switch (endpoint) {
                case SessionApiRequest.ENDPOINT:
                    _requestType = RequestType.SESSION;
                    break;
                case EventApiRequest.ENDPOINT:
                    // The event ID is stored as a string in the body and parsed here; e.g. "10002"
                    // gives DEVICE_TOKEN_RECEIVED, while an ID not listed, such as "500", gives
                    // EVENT.
                    switch (Integer.parseInt(body.getString(ApiUtil.REQUEST_KEY_EVENT_ID))) {
                        case PushNotificationApi.PUSH_NOTIFICATION_EVENT_ID:
                            _requestType = RequestType.LAUNCH_FROM_PUSH;
                            break;
                        case PushNotificationApi.SEND_UUID_DEVICE_TOKEN_EVENT_ID:
                            _requestType = RequestType.DEVICE_TOKEN_RECEIVED;
                            break;
                        case PushNotificationApi.IS_ENABLED_PUSH_EVENT_ID:
                            _requestType = RequestType.IS_ENABLED_PUSH;
                            break;
                        default:
                            _requestType = RequestType.EVENT;
                            break;
                    }
                    break;
                default:
                    _requestType = RequestType.UNDEFINED;
            }
            JSONObject responseJson = new JSONObject(response);
            // Success needs the exact string "SUCCESS"; a missing Status key throws and leaves
            // _isSuccess at its default false.
            _isSuccess = responseJson.getString(STATUS).equals(SUCCESS);
        } catch (JSONException e) {
            OmoteLog.printStackTrace(e);
        }
    }

    public JSONObject getHeader() {
        return _header;
    }

    public JSONObject getBody() {
        return _body;
    }

    public String getEndpoint() {
        return _endpoint;
    }

    public String getResponse() {
        return _response;
    }

    public int getResponseCode() {
        return _responseCode;
    }

    public RequestType getRequestType() {
        return _requestType;
    }

    public boolean getIsSuceess() {
        return _isSuccess;
    }


    public enum RequestType {
        SESSION,
        LAUNCH_FROM_PUSH,
        DEVICE_TOKEN_RECEIVED,
        IS_ENABLED_PUSH,
        EVENT,
        UNDEFINED
    }
}

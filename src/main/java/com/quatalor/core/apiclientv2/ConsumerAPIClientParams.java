package com.quatalor.core.apiclientv2;

import org.json.JSONObject;

/**
 * One API call: its endpoint, the caller's request code and progress text, and either a JSON body
 * (sent as POST) or a query value (sent as GET).
 */
public class ConsumerAPIClientParams {

    private final APIEndpoint mEndpoint;
    private final int mRequestCode;
    private final String mProgressText;
    private final JSONObject mBody;
    private final String mQuery;

    public ConsumerAPIClientParams(APIEndpoint endpoint, int requestCode, String progressText, JSONObject body, String query) {
        mEndpoint = endpoint;
        mRequestCode = requestCode;
        mProgressText = progressText;
        mBody = body;
        mQuery = query;
    }

    public APIEndpoint getEndpoint() {
        return mEndpoint;
    }

    public int getRequestCode() {
        return mRequestCode;
    }

    public String getProgressText() {
        return mProgressText;
    }

    public JSONObject getBody() {
        return mBody;
    }

    public String getQuery() {
        return mQuery;
    }
}

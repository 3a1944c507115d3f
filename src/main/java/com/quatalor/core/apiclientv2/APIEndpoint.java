/*
 * Lists the API calls. Each constant holds a path and a description, and the client puts that
 * description at the start of its error messages.
 */
package com.quatalor.core.apiclientv2;

import com.quatalor.core.FillrEnv;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The API calls, each with its path under the API base URL.
 */
public enum APIEndpoint {
    GET_MAPPED_FIELDS("mapping", "mapped fields"),
    GET_PLACE_DETAILS("place", "place details"),
    GET_SCHEMA("schema", "schema"),
    POST_PERFORMANCE_STATS("stats", "performance stats");

    private final String mPath;
    private final String mDesc;

    APIEndpoint(String path, String desc) {
        mPath = path;
        mDesc = desc;
    }

    public String getDesc() {
        return mDesc;
    }

    public URL getUrl() throws MalformedURLException {
        return new URL(FillrEnv.env.getApiBaseUrl() + "/" + mPath);
    }
}

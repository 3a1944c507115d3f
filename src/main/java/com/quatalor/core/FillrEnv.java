package com.quatalor.core;

/**
 * The environment the app runs against: whether requests are internal, and the API base URL.
 */
public class FillrEnv {

    public static final FillrEnv env = new FillrEnv();

    /**
     * Builds other than production mark their requests as internal.
     */
    public boolean isInternalRequest() {
        return !BuildConfig.ENV_PROD;
    }

    /**
     * Read on every call from the system property quatalor.api.url, without a trailing slash.
     */
    public String getApiBaseUrl() {
        return System.getProperty("quatalor.api.url", "https://api.quatalor.com");
    }
}

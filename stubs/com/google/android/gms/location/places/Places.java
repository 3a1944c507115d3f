package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;

/**
 * Stand-in for Google Play services' Places (play-services-places, not served): the Geo Data API
 * token a GoogleApiClient is built with.
 */
public final class Places {

    public static final Api GEO_DATA_API = new Api();

    private Places() {
    }
}

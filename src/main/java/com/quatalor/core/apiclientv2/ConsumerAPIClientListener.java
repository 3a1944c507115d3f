package com.quatalor.core.apiclientv2;

import com.quatalor.core.model.ModelBase;

/**
 * Receives the API client's callbacks on the main thread, only while onBeforeAPICallback is true.
 */
public interface ConsumerAPIClientListener {

    boolean onBeforeAPICallback();

    void onConsumerAPILog(int requestId, String log);

    void onConsumerAPICallProgressStart(int requestId, String progressText);

    void onConsumerAPICallProgressEnd(int requestId, ConsumerAPIResponse response);

    void onConsumerAPIError(int requestId, APIEndpoint endpoint, ConsumerClientException exception);

    void onConsumerAPIData(int requestId, APIEndpoint endpoint, ModelBase data);
}

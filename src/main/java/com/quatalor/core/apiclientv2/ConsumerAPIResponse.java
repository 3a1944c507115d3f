/*
 * Holds one API call's outcome, either a decoded model or the error raised in its place, together
 * with the request parameters.
 */
package com.quatalor.core.apiclientv2;

import com.quatalor.core.model.ModelBase;

/*
 * API response data object
 */

public class ConsumerAPIResponse {

	private ConsumerClientException mError = null;
	private ModelBase mData = null;
	private ConsumerAPIClientParams mParams = null;

	public ConsumerAPIResponse(ConsumerClientException error, ConsumerAPIClientParams params) {
		mError = error;
		mParams = params;
	}
	
	public ConsumerAPIResponse(ModelBase data, ConsumerAPIClientParams params) {
		mParams = params;
		mData = data;
	}

	/**
	 * Rethrows a stored error rather than return data, so failure surfaces where the result is
	 * read.
	 */
	public ModelBase getData() throws ConsumerClientException {
		if (mError != null) {
			throw mError;
		}
		return mData;
	}
	
	public ConsumerAPIClientParams getParams() {
		return mParams;
	}
}

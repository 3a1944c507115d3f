/*
 * Turns a raw JSON response into the model type chosen by the request's endpoint and checks that
 * model before returning it; a null string, a parse error, an unmapped endpoint or an invalid
 * model each end in a ConsumerClientException.
 */
package com.quatalor.core.apiclientv2;

import com.quatalor.browsersdk.model.FillrMappedFields;
import com.quatalor.core.model.FillrAddressComponentList;
import com.quatalor.core.model.ModelBase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsumerAPIResultProcessor {

	/**
	 * Returns the array under obj[apiKey][subKey], or null when either level is missing or JSON
	 * null.
	 */
	private static JSONArray getJSONArray(JSONObject obj, String apiKey, String subKey) throws JSONException {
		JSONObject subObj = null;
		if (!obj.isNull(apiKey)) {
			subObj = obj.getJSONObject(apiKey);
			if (subObj != null && !subObj.isNull(subKey)) {
				return subObj.getJSONArray(subKey);
			}
		}	
		return null;
	}
	
	private static JSONArray getJSONArray(JSONObject obj, String apiKey) throws JSONException {
		if (!obj.isNull(apiKey)) {
			return obj.getJSONArray(apiKey);
		}	
		return null;
	}
	
	public static ModelBase getModelObjectFromJSON(String jsonResponse, ConsumerAPIClientParams params) throws ConsumerClientException {
		ModelBase model = null;
		if (jsonResponse == null) {
			throw new ConsumerClientException("Received empty response from API.");
		}
		APIEndpoint endpoint = params.getEndpoint();
		try { 
			// Each handled endpoint builds its model from the whole response object; any other
			// endpoint leaves the model null.
			switch (endpoint) {
			case GET_MAPPED_FIELDS: {
				model = new FillrMappedFields(new JSONObject(jsonResponse));
				break;
			}
				
			case GET_PLACE_DETAILS: {
				model = new FillrAddressComponentList(new JSONObject(jsonResponse));
				break;
			}
				
			default:
				break;
			}
		} catch (Exception ex) {
			throw new ConsumerClientException("Error decording response: " + ex.getMessage());
		}
		if (model == null) {
			throw new ConsumerClientException("No data conversion is defined for : " + endpoint.getDesc());
		}
		if (!model.isValid()) {
			throw new ConsumerClientException("Received invalid result for : " + endpoint.getDesc());
		}
		return model;	
	}
		
}

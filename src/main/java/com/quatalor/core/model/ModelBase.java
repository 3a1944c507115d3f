/*
 * Holds the shared base for model objects: a display-name contract, validation through onValidate
 * and helpers that pull typed values out of JSON while treating a missing object or a JSON null as
 * a default. The string helpers trim and turn empty text into null, and the number and boolean
 * helpers return zero or false instead. Lookups of a present key with the wrong type still throw
 * JSONException from org.json. The helpers also decode Base64 text and images and flatten a string
 * map into a JSON array.
 */
package com.quatalor.core.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcelable;
import android.util.Base64;

import com.quatalor.browsersdk.model.FillrMappings;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;

import net.nordedex.schema.Element;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ModelBase implements Parcelable {

	static Gson gson = new Gson();

	public abstract String getDisplayName();

	public String getSortName() {
		return null;
	}

	protected abstract boolean onValidate();

	public boolean isValid() {
		return onValidate();
	}

	/**
	 * Returns null for a missing object, a null or absent field, or text that is blank after
	 * trimming, so callers only ever see non-empty strings or null.
	 */
	protected String getFilteredString(final JSONObject json, final String field) throws JSONException {
		String result = null;
		if(json != null) {
			if(!json.isNull(field)) {
				result = json.getString(field).trim();
				if((result == null) || (result.equals(""))) {
					result = null;
				}
			}
		}
		return result;
	}

	protected String getFilteredByteArrayAsString(final JSONObject json, final String field) throws JSONException, UnsupportedEncodingException {
		String res = null;
		if(json != null) {
			if(!json.isNull(field)) {
				res = json.getString(field).trim();
				// NO_WRAP decoding expects the Base64 text on a single line, and malformed Base64
				// makes Base64.decode throw IllegalArgumentException, which this method does not
				// catch.
				final byte[] sigData = Base64.decode(res, Base64.NO_WRAP);
				// The bytes are read with the platform default charset, and a result that is empty
				// after decoding also becomes null.
				res = new String(sigData);
				if((res == null) || res.equals("")) {
					res = null;
				}
			}
		}
		return res;
	}

	protected JSONObject getFilteredJSONObj(final JSONObject json, final String field) throws JSONException {
		JSONObject result = null;
		if((json != null) && !json.isNull(field)) {
			result = json.getJSONObject(field);
		}

		return result;
	}

	protected double getFilteredDoubleNoRound(final JSONObject json, final String field) throws JSONException {
		double result = 0;
		if((json != null) && !json.isNull(field)) {
			result = json.getDouble(field);
		}

		return result;
	}

	protected double getFilteredDouble(final JSONObject json, final String field) throws JSONException {
		double result = 0;
		if((json != null) && !json.isNull(field)) {
			// Rounds to two decimals: 3.14159 becomes 314.159, Math.round gives 314, and dividing
			// by 100.0 yields 3.14.
			result = Math.round(json.getDouble(field) * 100.0) / 100.0;
		}

		return result;
	}

	protected boolean getFilteredBoolean(final JSONObject json, final String field) throws JSONException {
		boolean result = false;
		if((json != null) && !json.isNull(field)) {
			result = json.getBoolean(field);
		}

		return result;
	}

	protected int getFilteredInt(final JSONObject json, final String field) throws JSONException {
		int result = 0;
		if((json != null) && !json.isNull(field)) {
			result = json.getInt(field);
		}

		return result;
	}

	protected long getFilteredLong(final JSONObject json, final String field) throws JSONException {
		long result = 0;
		if((json != null) && !json.isNull(field)) {
			result = json.getLong(field);
		}

		return result;
	}

	/**
	 * Reads json[field1][field2]; a missing or null level at either step yields null rather than
	 * an exception.
	 */
	protected JSONArray getFilteredJSONArray(final JSONObject json, final String field1, final String field2) throws JSONException {
		JSONArray array = null;
		final JSONObject json2 = getFilteredJSONObj(json, field1);
		if((json2 != null) && !json2.isNull(field2)) {
			array = json2.getJSONArray(field2);
		}
		return array;
	}

	protected JSONArray getFilteredJSONArray(final JSONObject json, final String field) throws JSONException {
		JSONArray array = null;
		if((json != null) && !json.isNull(field)) {
			array = json.getJSONArray(field);
		}
		return array;
	}

	/**
	 * Same rule as the JSON string helper, but for a plain string: trimmed, with empty text turned
	 * into null.
	 */
	protected String getFilteredString(final String str) {
		String result = null;
		if(str != null) {
			final String trimmed = str.trim();
			if(trimmed.length() > 0) {
				result = trimmed;
			}
		}
		return result;
	}

	protected Bitmap getFilteredImage(final JSONObject json, final String field) throws JSONException {
		Bitmap result = null;
		if((json != null) && !json.isNull(field)) {
			try {
				final byte[] imageAsBytes = Base64.decode(json.getString(field), Base64.DEFAULT);
				// decodeByteArray returns null for bytes that are not an image, and any exception
				// from decoding is swallowed, so callers get either a bitmap or null.
				result = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
			} catch(final Exception ex) {
				// undecodable image data yields no bitmap
			}
		}
		return result;
	}

	protected JSONArray flattenLinkedListValues(final LinkedHashMap<String, String> listNode) throws JSONException {
		final JSONArray jArray = new JSONArray();
		if(listNode != null) {
			// LinkedHashMap iteration keeps insertion order, so the array entries follow the order
			// the map was filled in.
			for(final String key : listNode.keySet()) {
				final String value = listNode.get(key);
				// Values for which Element.hasExtraValues is true are parsed as whole JSON
				// objects; all other values become records built from the key and value.
				if(Element.hasExtraValues(value)) {
					final JSONObject json = new JSONObject(value);
					jArray.put(json);
				} else {
					jArray.put(FillrMappings.createHistoryRecord("", key, value));
				}
			}
		}
		return jArray;
	}

}

/*
 * Error type for consumer API calls that can carry a numeric response code, an error code string
 * and extra detail, each set only by the constructor that takes it.
 */
package com.quatalor.core.apiclientv2;

/*
 * Client API Exception
 */
public class ConsumerClientException extends Exception {

	private static final long serialVersionUID = -8900616066431557643L;
	private String mCode = null;
	private String mAdditionalInfo = null;
	/**
	 * Stays 0 unless the constructor taking a response code sets it.
	 */
	private int responseCode;

	public ConsumerClientException(int responseCode, String message) {
		super(message);
		this.responseCode = responseCode;
	}
	
	public ConsumerClientException(String message) {
		super(message);
	}

	public ConsumerClientException(String message, String code) {
		super(message);
		mCode = code;
	}
	
	public ConsumerClientException(String message, String code, String info) {
		super(message);
		mCode = code;
		mAdditionalInfo = info;
	}

	private boolean checkAPIError(String e) {
		return mCode != null && mCode.compareToIgnoreCase(e) == 0;
	}
	
	/**
	 * Matches the code exactly and case-sensitively; a null code never matches.
	 */
	public boolean hasErrorCode(String e) {
		return mCode != null && mCode.equals(e);
	}

	public String getCode() {
		return mCode;
	}

	public boolean hasAdditionalInfo() {
		return mAdditionalInfo != null;
	}

	public String  getAdditionalInfo() {
		return mAdditionalInfo;
	}
	
	public int getResponseCode() {
		return responseCode;
	}
}

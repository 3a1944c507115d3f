/*
 * Sends errors to Bugsnag. initProvider must run first with a context whose resources hold the
 * token; each report is wrapped in FillrException.
 */
package com.quatalor.core;

import android.content.Context;

import com.bugsnag.android.Bugsnag;

public class ErrorReportHandler {

	public static void initProvider(Context context) {
		Bugsnag.init(context,context.getString(R.string.bugsnag_token));
	}

	public static void reportException(String exceptionStr) {
		Bugsnag.notify(new FillrException(exceptionStr));
	}

	public static void reportException(Exception e) {
		Bugsnag.notify(new FillrException(e));
	}
}

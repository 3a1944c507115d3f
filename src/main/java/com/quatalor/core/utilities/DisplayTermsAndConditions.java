/*
 * Shows web pages inside a WebView found in a given root view, with a progress bar that tracks
 * loading. The optional Intent supplies a URL whose custom scheme text is swapped for https, and
 * it is loaded only when its host is the one allowed host. Link taps are intercepted: a link with
 * the deep-link prefix closes the screen through the listener, links to the allowed host load in
 * place, and every other link is blocked.
 */
package com.quatalor.core.utilities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.quatalor.core.R;

public class DisplayTermsAndConditions {
	private WebView mWebView;
	private DisplayTermsAndConditionsListener listener;
	private Context mContext;

	public interface DisplayTermsAndConditionsListener {
		public void onClose();
	}

	/*
	 * Sets up the WebView and loads the URL carried by the Intent, if any
	 */
	public DisplayTermsAndConditions(final Context context, final View pRootView, final DisplayTermsAndConditionsListener listener, final Intent intent) {
		// Runs the other constructor first, because mWebView must be set up before a URL can be
		// loaded.
		this(context, pRootView, listener);
		final String url = getIntentUrl(intent);
		if(url != null) {
			mWebView.loadUrl(url);
		}
	}

	/*
	 * Sets up the WebView and its progress bar
	 */
	public DisplayTermsAndConditions(final Context context, final View pRootView, final DisplayTermsAndConditionsListener listener) {
		// The root view must contain both the progress bar and WebView ids, or these lookups
		// return null and the calls that follow throw.
		final ProgressBar progressBar = (ProgressBar) pRootView.findViewById(R.id.webViewProgress);
		progressBar.setMax(100);
		mWebView = (WebView) pRootView.findViewById(R.id.f_webview);
		mWebView.setWebViewClient(new FillrWebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		this.listener = listener;
		this.mContext = context;
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(final WebView view, final int newProgress) {
				// The bar hides at 100 and reappears if a later load reports lower progress.
				if(newProgress == 100) {
					progressBar.setVisibility(View.GONE);
				} else {
					if(progressBar.getVisibility() == View.GONE) {
						progressBar.setVisibility(View.VISIBLE);
					}
					progressBar.setProgress(newProgress);
				}
			}
		});
	}

	public void loadURL(final Intent intent) {
		final String url = getIntentUrl(intent);
		if(url != null) {
			mWebView.loadUrl(url);
		}
	}

	public void loadURL(final String url) {
		if(url != null) {
			mWebView.loadUrl(url);
		}
	}

	private String getIntentUrl(final Intent intent) {
		String url = null;
		if(intent != null) {
			final Uri data = intent.getData();
			if(data != null) {
				url = data.toString();
				// String.replace swaps every occurrence of the scheme text, not only the one at
				// the start.
				url = url.replace("fillrwebcom.fillr.core", "https");
				// Any other host, or a URL with no host at all, yields null, so nothing is loaded.
				if(!"www.quatalor.com".equals(Uri.parse(url).getHost())) {
					url = null;
				}
			}
		}
		return url;
	}

	private class FillrWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
			// Returning true stops the WebView from loading the link, so any URL not matched below
			// is blocked.
			boolean isRedirecting = true;
			try {
				if(view != null && request != null) {
					final String url = request.getUrl().toString();
					if(url.startsWith("fillr")) {
						// fillr deeplink detected. emit onClose callback.
						listener.onClose();
					} else if(Uri.parse(url).getHost().equals("www.quatalor.com")) {
						// Only links to the allowed host return false, letting the WebView load
						// them itself.
						isRedirecting = false;
					}
				}
			} catch(final NullPointerException e) {
				e.printStackTrace();
			}

			return isRedirecting;
		}

		/*Default supports for devices below Android API 24*/
		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			boolean isRedirecting = true;
			try {
				if(url != null) {
					if(url.startsWith("fillr")) {
						listener.onClose();
					} else if(Uri.parse(url).getHost().equals("www.quatalor.com")) {
						isRedirecting = false;
					}
				}
			} catch(final NullPointerException e) {
				e.printStackTrace();
			}

			return isRedirecting;
		}
	}
}

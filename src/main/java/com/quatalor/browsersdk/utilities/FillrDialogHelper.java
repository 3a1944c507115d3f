/*
 * Shows a modal dialog offering to install the app, with title and yes-button text naming the host
 * browser when it is known. The dialog is inflated under a transparent theme. The no button only
 * dismisses it; the yes button dismisses it and then runs the caller's listener.
 */
package com.quatalor.browsersdk.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quatalor.browsersdk.R;
import com.quatalor.browsersdk.model.FillrBrowserProperties;

public class FillrDialogHelper {
	/**
	 * The listener is called from the yes button, so it must be non-null. A null browserProps
	 * keeps the layout's default texts.
	 */
	public static void showDownloadDialog(Context c, FillrBrowserProperties browserProps, final View.OnClickListener onClickListener) {
		LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(c,
				R.style.transparent_dialog);
		AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
		View layout = inflater.inflate(R.layout.com_quatalor_dialog_fragment_install_fillr, null);
		Button noBtn = (Button) layout.findViewById(R.id.id_btn_no);
		Button yesBtn = (Button) layout.findViewById(R.id.id_btn_yes);
		
		if (browserProps != null) {
			setDialogProps(c, browserProps, layout);
		}
		
		// Clearing the transformation method shows the button texts as written instead of
		// transformed, such as all caps.
		noBtn.setTransformationMethod(null);
		yesBtn.setTransformationMethod(null);
		builder.setView(layout);

		final AlertDialog alertDialog = builder.create();
		// A transparent window background lets only the inflated layout's own shape show.
		alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); 
		
		noBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});

		yesBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				onClickListener.onClick(v);
			}
		});
		alertDialog.show();
	}

	/**
	 * Each text is replaced only when its view exists and the browser name is non-null; the name
	 * is inserted into the format strings.
	 */
	public static void setDialogProps(Context c, FillrBrowserProperties browserProps, View dialog) {
		if (dialog != null && c != null) {
			TextView title = (TextView) dialog.findViewById(R.id.dialog_title_text);
			Button yesBtn = (Button) dialog.findViewById(R.id.id_btn_yes);
			Resources resources = c.getResources();
			if (title != null && browserProps.getBrowserName() != null) {
				title.setText(resources.getString(R.string.install_fillr_title_bspec, browserProps.getBrowserName()));
			}
			if (yesBtn != null && browserProps.getBrowserName() != null) {
				yesBtn.setText(resources.getString(R.string.install_fillr_button_yes_bspec, browserProps.getBrowserName()));
			}
		}
	}
}

/*
 * Shows the install dialog for a named browser and checks that its title and yes button use the
 * browser-specific strings formatted with that name. It then checks that clicking yes runs the
 * listener and dismisses the dialog.
 */
package com.quatalor.browsersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quatalor.browsersdk.model.FillrBrowserProperties;
import com.quatalor.browsersdk.utilities.FillrDialogHelper;
import com.quatalor.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FillrDialogHelperTest {

    @Test
    public void installDialogNamesBrowserAndYesRunsListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the anonymous listener record the click.
        final boolean[] clicked = {false};
        FillrDialogHelper.showDownloadDialog(activity, new FillrBrowserProperties("Sample Browser"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clicked[0] = true;
                    }
                });

        // Robolectric keeps the most recently shown alert dialog, which is the one just opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView title = (TextView) dialog.findViewById(R.id.dialog_title_text);
        Button yes = (Button) dialog.findViewById(R.id.id_btn_yes);
        assertEquals(activity.getString(R.string.install_fillr_title_bspec, "Sample Browser"), title.getText().toString());
        assertEquals(activity.getString(R.string.install_fillr_button_yes_bspec, "Sample Browser"), yes.getText().toString());
        // The name must actually appear, not only match whatever the resource format yields.
        assertTrue(title.getText().toString().contains("Sample Browser"));

        yes.performClick();
        assertTrue(clicked[0]);
        assertFalse(dialog.isShowing());
    }
}

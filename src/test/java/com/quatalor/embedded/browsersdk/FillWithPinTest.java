package com.quatalor.embedded.browsersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.quatalor.core.R;
import com.quatalor.embedded.browsersdk.activity.FESDKMainActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FillWithPinTest extends FillFlowTest {

    @Test
    public void pinUnlocksTheProfileAndFillReturnsItsValues() throws Exception {
        saveProfile("1234", "PersonalDetails.FirstName", "Ada",
                "ContactDetails.Emails.Email[0].Address", "ada@example.com", "ContactDetails.Emails.Count", "1");
        final List<Intent> history = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                history.add(intent);
            }
        }, new IntentFilter("history-changed"));

        final FESDKMainActivity activity = start(browserIntent(FORM, com.quatalor.apistub.ApiServer.SECRET));
        enterPin(activity, "1234");
        waitUntil(() -> activity.findViewById(R.id.frontView).getVisibility() == View.GONE);
        assertEquals("18", ((TextView) activity.findViewById(R.id.keystroke_count)).getText().toString());

        activity.findViewById(R.id.f_fill_button).performClick();
        idle();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        JSONObject payload = new JSONObject(result.getStringExtra("com.quatalor.payload"));
        assertEquals("Ada", payload.getString("PersonalDetails.FirstName"));
        assertEquals("ada@example.com", payload.getString("ContactDetails.Emails.Email[0].Address"));
        assertEquals("shop.example", new JSONObject(result.getStringExtra("com.quatalor.mappings")).getString("domain"));
        assertEquals(1, history.size());
        Intent stats = shadowOf(activity.getApplication()).getNextStartedService();
        assertTrue(stats.getBooleanExtra("PerformanceStatsServiceFilled", false));
    }
}

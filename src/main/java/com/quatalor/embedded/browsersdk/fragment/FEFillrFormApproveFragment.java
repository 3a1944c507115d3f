/*
 * Subclasses the SDK form-approval fragment so that its progress indicator is the
 * layout_progress_indicator view from the core resources, while view creation is left entirely to
 * the parent class.
 */
package com.quatalor.embedded.browsersdk.fragment;

import android.os.Bundle;
import android.view.View;

import com.quatalor.browsersdk.fragments.FillrFormApproveFragment;
import com.quatalor.core.R;

/**
 * This is an example of extending sdk fragments.
 */
public class FEFillrFormApproveFragment extends FillrFormApproveFragment {

    @Override
    public int getProgressBarIndicator() {
        return R.id.layout_progress_indicator;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


}

package com.quatalor.browsersdk.adapters;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.widget.EditText;

import com.quatalor.core.R;
import com.quatalor.profile.adapter.HelperElement;

/**
 * State shared by the SDK adapters that build their rows by hand.
 */
public abstract class FillrBaseAdapter {

    protected Activity mActivity = null;
    /**
     * The field that last gained or lost focus.
     */
    protected EditText currentEditingTextView = null;

    /**
     * Marks the field being edited when it is an email field whose text is not an email address.
     */
    protected TextWatcher textValidation = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            EditText field = currentEditingTextView;
            if (field != null && field.getText() == s && field.getTag() instanceof HelperElement
                    && ((HelperElement) field.getTag()).getElement().isEmail() && s.length() > 0
                    && !Patterns.EMAIL_ADDRESS.matcher(s).matches()) {
                field.setError(mActivity.getString(R.string.fillflow_invalid_email));
            }
        }
    };
}

/*
 * Drives a four-digit PIN keypad inside a dialog view. Digit buttons write into a four-slot char
 * buffer, the back button blanks slots, and each change redraws four glyph views as either a
 * bullet or a blank. This helper object is the click listener for all ten digit buttons, and it
 * shares mPasscode and mPasscodeIndex with the back-button listener. Once the fourth slot is
 * written, the listener receives the four characters and the dialog that was passed to the
 * constructor.
 */
package com.quatalor.sync.helper;

import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatalor.core.R;

public class PinEntryDialogHelper implements View.OnClickListener {

    public interface PinEntryDialogListener {
        void onPinEntered(String pin, DialogInterface dialog);
    }

    private TextView passcodeKey1;
    private TextView passcodeKey2;
    private TextView passcodeKey3;
    private TextView passcodeKey4;
    /**
     * Four slots that start as '\0' and are set to ' ' when cleared; both count as empty because
     * each is at or below the space character.
     */
    private char[] mPasscode;
    /**
     * Slot that the next digit goes into; it advances from 0 to 3 and then stays at 3, so the last
     * slot can be overwritten.
     */
    private int  mPasscodeIndex = 0;
    private PinEntryDialogListener listener;
    private DialogInterface dialog = null;

    public PinEntryDialogHelper(View root, PinEntryDialogListener listener, DialogInterface dialog) {
        this.mPasscode = new char[4];
        this.passcodeKey1 = null;
        this.passcodeKey2 = null;
        this.passcodeKey3 = null;
        this.passcodeKey4 = null;
        this.listener = listener;
        this.dialog = dialog;


        View view1 =root.findViewById(R.id.pin_glyph1);
        View view2 =root.findViewById(R.id.pin_glyph2);
        View view3 =root.findViewById(R.id.pin_glyph3);
        View view4 =root.findViewById(R.id.pin_glyph4);
        // Each glyph view holds its own TextView with the same id txtPinEntry, so the lookup is
        // scoped to that glyph rather than to root.
        this.passcodeKey1 = (TextView) view1.findViewById(R.id.txtPinEntry);
        this.passcodeKey2 = (TextView) view2.findViewById(R.id.txtPinEntry);
        this.passcodeKey3 = (TextView) view3.findViewById(R.id.txtPinEntry);
        this.passcodeKey4 = (TextView) view4.findViewById(R.id.txtPinEntry);

        // onKeypadBackButton is a field initializer, which runs before this constructor body, so
        // the back button receives a non-null listener here.
        setPinClickListeners(root);
    }

    private void setPinClickListeners(View root) {
        root.findViewById(R.id.keypadButton1).setOnClickListener(this);
        root.findViewById(R.id.keypadButton2).setOnClickListener(this);
        root.findViewById(R.id.keypadButton3).setOnClickListener(this);
        root.findViewById(R.id.keypadButton4).setOnClickListener(this);
        root.findViewById(R.id.keypadButton5).setOnClickListener(this);
        root.findViewById(R.id.keypadButton6).setOnClickListener(this);
        root.findViewById(R.id.keypadButton7).setOnClickListener(this);
        root.findViewById(R.id.keypadButton8).setOnClickListener(this);
        root.findViewById(R.id.keypadButton9).setOnClickListener(this);
        root.findViewById(R.id.keypadButton0).setOnClickListener(this);
        root.findViewById(R.id.keypadButtonBack).setOnClickListener(onKeypadBackButton);
    }

    private View.OnClickListener onKeypadBackButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clears the last filled slot: the current one once the fourth digit is in, else the
            // previous one. At index 0 it just blanks slot 0 again, so repeated back presses on an
            // empty PIN are harmless.
            if(mPasscodeIndex >= 0 && mPasscodeIndex <= mPasscode.length) {
                if(mPasscodeIndex>0 && mPasscode[mPasscodeIndex] <= ' ') {
                    mPasscodeIndex--;
                }
                mPasscode[mPasscodeIndex] = ' ';
            }
            updatePasscodeView();
        }
    };

    public void keypadBackButtonClick(View v) {
        keypadBackButtonClick();
    }

    /**
     * Same steps as onKeypadBackButton, exposed for callers outside the wired keypad. Example:
     * with three digits in, the index is 3 and slot 3 is still empty, so the index drops to 2 and
     * slot 2 is blanked.
     */
    public void keypadBackButtonClick() {
        if((mPasscodeIndex >= 0) && (mPasscodeIndex <= mPasscode.length)) {
            if(mPasscodeIndex>0 && mPasscode[mPasscodeIndex] <= ' ') {
                mPasscodeIndex--;
            }
            mPasscode[mPasscodeIndex] = ' ';
        }
        updatePasscodeView();
    }

    /**
     * update view text
     */
    public void updatePasscodeView() {
        String passcodeKeyText1 = "";
        String passcodeKeyText2 = "";
        String passcodeKeyText3 = "";
        String passcodeKeyText4 = "";

        passcodeKeyText1 = String.valueOf(mPasscode[0]);
        passcodeKeyText2 = String.valueOf(mPasscode[1]);
        passcodeKeyText3 = String.valueOf(mPasscode[2]);
        passcodeKeyText4 = String.valueOf(mPasscode[3]);


        // String.trim() drops every char at or below ' ', so both '\0' and ' ' trim to empty and
        // show a blank, while any digit shows a bullet; the digits themselves never appear on
        // screen.
        passcodeKey1.setText(passcodeKeyText1.trim().length() == 0 ? " " : "\u2022");
        passcodeKey2.setText(passcodeKeyText2.trim().length() == 0 ? " " : "\u2022");
        passcodeKey3.setText(passcodeKeyText3.trim().length() == 0 ? " " : "\u2022");
        passcodeKey4.setText(passcodeKeyText4.trim().length() == 0 ? " " : "\u2022");
    }


    @Override
    public void onClick(View v) {
        char clickedKey ;
        TextView labelKey;
        // Only LinearLayout buttons are handled, and their first child is taken as the label whose
        // text supplies the digit; any other clicked view is ignored.
        if (!(v instanceof LinearLayout)) {
            return;
        } else {
            labelKey = (TextView)((LinearLayout)v).getChildAt(0);
            if (labelKey == null) {
                return;
            }
        }
        if(mPasscodeIndex < 0 || mPasscodeIndex >= mPasscode.length) {
            return;
        }
        // The label text must hold at least one character; only the first one is stored.
        clickedKey = labelKey.getText().toString().toCharArray()[0];
        mPasscode[mPasscodeIndex] = clickedKey;
        updatePasscodeView();

        // At slot 3 the index is not advanced, so a fifth press replaces the fourth digit and
        // calls onPinEntered again. Example: pressing 1, 2, 3, 4 fills slots 0 to 3 and reports
        // "1234"; pressing 5 next reports "1235".
        if (mPasscodeIndex >= 3) {
            listener.onPinEntered(new String(mPasscode), dialog);
        } else {
            mPasscodeIndex++;
        }
    }
}

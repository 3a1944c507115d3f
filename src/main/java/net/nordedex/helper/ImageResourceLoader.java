/*
 * Shows card-type icons in ImageView widgets by matching a card-type name, ignoring case, against
 * a fixed list of names and picking a drawable. The tiny path gets its id from
 * getTinyImageResourceIdForCreditCardType. On a match it also replaces the view's layout
 * parameters with a 20 by 20 RelativeLayout box plus margins, every size passed through dp2px. The
 * full-size setter repeats the same name list inline and changes only the image.
 */
package net.nordedex.helper;

import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quatalor.core.R;

public class ImageResourceLoader {
    /**
     * Uses a margin of 5 on every side, in the same units the explicit overload feeds through
     * dp2px.
     */
    public static void setTinyImageResourceIdForCreditCardType(ImageView imageView, String cardType) {
        setTinyImageResourceIdForCreditCardType(imageView, cardType, 5, 5, 5, 5);
    }

    /**
     * A null view makes the call do nothing, and a null card type clears the image without
     * touching the layout.
     */
    public static void setTinyImageResourceIdForCreditCardType(ImageView imageView, String cardType, int marginLeft, int marginTop, int marginRight, int marginBottom) {
        if (imageView != null) {
            if (cardType == null) {
                imageView.setImageDrawable(null);
                return;
            }
            int resId = getTinyImageResourceIdForCreditCardType(cardType);
            // An unlisted name yields 0, so the current image and layout parameters stay as they
            // were.
            if (resId != 0) {
                imageView.setImageResource(resId);
                RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams((int) com.quatalor.core.customviews.Utils.dp2px(imageView.getContext().getResources(), 20.0f), (int) com.quatalor.core.customviews.Utils.dp2px(imageView.getContext().getResources(), 20.0f));
                relativeParams.setMargins((int) com.quatalor.core.customviews.Utils.dp2px(imageView.getContext().getResources(), marginLeft), (int) com.quatalor.core.customviews.Utils.dp2px(imageView.getContext().getResources(), marginTop), (int) com.quatalor.core.customviews.Utils.dp2px(imageView.getContext().getResources(), marginRight), (int) com.quatalor.core.customviews.Utils.dp2px(imageView.getContext().getResources(), marginBottom));
                // Setting new parameters discards any size or rules held by the view's previous
                // parameters.
                imageView.setLayoutParams(relativeParams);
            }
        }
    }

    /**
     * Matches the same names as getTinyImageResourceIdForCreditCardType but leaves the layout
     * alone. An unlisted name keeps the current image, while null clears it.
     */
    public static void setImageResourceIdForCreditCardType(ImageView imageView, String cardType) {
        if (imageView != null) {
            if (cardType == null) {
                imageView.setImageDrawable(null);
            } else if (cardType.equalsIgnoreCase("American Express")) {
                imageView.setImageResource(R.drawable.creditcard_american_express);
            } else if (cardType.equalsIgnoreCase("Cash")) {
                imageView.setImageResource(R.drawable.creditcard_cash);
            } else if (cardType.equalsIgnoreCase("Cirrus")) {
                imageView.setImageResource(R.drawable.creditcard_cirrus);
            } else if (cardType.equalsIgnoreCase("Diners Club")) {
                imageView.setImageResource(R.drawable.creditcard_diners_club);
            } else if (cardType.equalsIgnoreCase("Discover") || cardType.equalsIgnoreCase("Découvrir")) {
                imageView.setImageResource(R.drawable.creditcard_discover);
            } else if (cardType.equalsIgnoreCase("JCB")) {
                imageView.setImageResource(R.drawable.creditcard_jcb);
            } else if (cardType.equalsIgnoreCase("Maestro")) {
                imageView.setImageResource(R.drawable.creditcard_maestro);
            } else if (cardType.equalsIgnoreCase("MasterCard")) {
                imageView.setImageResource(R.drawable.creditcard_mastercard);
            } else if (cardType.equalsIgnoreCase("Visa")) {
                imageView.setImageResource(R.drawable.creditcard_visa);
            }
        }
    }

    /**
     * Returns 0 for null or any unlisted name; Android never uses 0 as a resource id, which is why
     * callers test for 0 to mean no icon. For example "VISA" matches the Visa entry through
     * equalsIgnoreCase.
     */
    public static int getTinyImageResourceIdForCreditCardType(String cardType) {
        int resId = 0;
        if (cardType != null) {
            if (cardType.equalsIgnoreCase("American Express")) {
                resId = R.drawable.creditcard_american_express;
            } else if (cardType.equalsIgnoreCase("Cash")) {
                resId = R.drawable.creditcard_cash;
            } else if (cardType.equalsIgnoreCase("Cirrus")) {
                resId = R.drawable.creditcard_cirrus;
            } else if (cardType.equalsIgnoreCase("Diners Club")) {
                resId = R.drawable.creditcard_diners_club;
            } else if (cardType.equalsIgnoreCase("Discover") || cardType.equalsIgnoreCase("Découvrir")) {
                resId = R.drawable.creditcard_discover;
            } else if (cardType.equalsIgnoreCase("JCB")) {
                resId = R.drawable.creditcard_jcb;
            } else if (cardType.equalsIgnoreCase("Maestro")) {
                resId = R.drawable.creditcard_maestro;
            } else if (cardType.equalsIgnoreCase("MasterCard")) {
                resId = R.drawable.creditcard_mastercard;
            } else if (cardType.equalsIgnoreCase("Visa")) {
                resId = R.drawable.creditcard_visa;
            }
        }
        return resId;
    }
}

/*
 * Static helpers for Bundle data, stored-image deletion, pixel-to-dp conversion and string
 * masking. addModelDataToBundle and unwrapModelData meet at the "data" key.
 */
package net.nordedex.helper;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;

import com.quatalor.core.model.ModelBase;

import java.io.File;

public class Utils {
    /**
     * With limit -1, "a=b=c" splits into three parts and only "b" is stored for a; a repeated key
     * keeps its last value.
     */
    public static Bundle getBundle(String url) {
        // Expects "key=value" pairs joined by "&", for example "a=1&b=2" gives a→"1" and b→"2".
        // Every pair needs an "="; "a=" gives a→"".
        String[] paramsArray = url.split("&");

        Bundle bundle = new Bundle();

        for (String param : paramsArray) {
            bundle.putString(param.split("=", -1)[0], param.split("=", -1)[1]);
        }

        return bundle;
    }

    public static void addModelDataToBundle(Bundle bundle, ModelBase... modelArray) {

        if (bundle != null) {
            bundle.putParcelableArray("data", modelArray);
        }
    }


    /**
     * Returns null, never an empty array, when the bundle or "data" is missing or the array is
     * empty; each element is cast to ModelBase.
     */
    public static ModelBase[] unwrapModelData(Bundle bundle) {
        ModelBase[] modelArray = null;
        if (bundle != null && bundle.containsKey("data")) {
            Parcelable[] parcelArray = bundle.getParcelableArray("data");
            if (parcelArray != null && parcelArray.length > 0) {
                modelArray = new ModelBase[parcelArray.length];
                for (int i = 0; i < parcelArray.length; i++) {
                    modelArray[i] = (ModelBase) parcelArray[i];
                }
            }
        }
        return modelArray;
    }

    public static void deleteImage(Context context, String refId) {
        ContextWrapper cw = new ContextWrapper(context);
        // The path is the files directory plus refId.jpg; a missing file is skipped.
        String imagePath = cw.getFilesDir().getPath() + "/" + getFileName(refId, false);
        File image = new File(imagePath);
        if (image.exists()) {
            image.delete();
        }
    }

    /**
     * For example "abc" gives "abc.jpg", or "abc.tmp.jpg" when temporary.
     */
    private static String getFileName(String refId, boolean temporary) {
        if (temporary) {
            refId = refId + ".tmp";
        }
        return refId + ".jpg";
    }

    public static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // At 480 dpi the scale is 3, so 90 px gives 30 dp.
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    public static String maskValuesIfNecessary(String value, int numberOfCharacters) {
        if (value != null && !value.equals("") && value.length() > 0) {
            // Negative keeps that many trailing characters: "1234567890" with -4 gives
            // "XXXXXX7890". Zero masks everything.
            if (numberOfCharacters < 0) {
                numberOfCharacters = value.length() - Math.abs(numberOfCharacters);
            } else if(numberOfCharacters == 0) {
                numberOfCharacters = value.length();
            }
            char[] valueArray = value.toCharArray();
            for (int i = 0; i < numberOfCharacters; i++) {
                // Caps a positive count at the length, so "12" with 5 gives "XX".
                if (i < valueArray.length) {
                    valueArray[i] = 'X';
                }
            }
            value = new String(valueArray);
        }
        return value;

    }
}

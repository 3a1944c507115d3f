/*
 * Keeps one Typeface per FONT_TYPE in a lazily created singleton, building each from its asset
 * path the first time it is asked for, and applies it to TextViews in bold or normal style.
 */
package com.quatalor.core.utilities;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.EnumMap;
import java.util.Map;

/**
 * Applies the app's Roboto typefaces from assets/fonts, loading each once.
 */
public class FontUtility {

    public enum FONT_TYPE {
        ROBOTO_REGULAR("fonts/Roboto-Regular.ttf"),
        ROBOTO_MEDIUM("fonts/Roboto-Medium.ttf");

        /**
         * Asset-relative path passed to Typeface.createFromAsset, and read only by setCustomFont.
         */
        private final String path;

        FONT_TYPE(String path) {
            this.path = path;
        }
    }

    private static FontUtility instance = null;

    /**
     * A missing entry means that type has not been loaded yet. setCustomFont fills it on first
     * use, so later calls for the same type skip the asset read.
     */
    private final Map<FONT_TYPE, Typeface> typefaces = new EnumMap<FONT_TYPE, Typeface>(FONT_TYPE.class);

    public static synchronized FontUtility getInstance() {
        if (instance == null) {
            instance = new FontUtility();
        }
        return instance;
    }

    /**
     * Sets the typeface on each view, in its bold style when bold is true.
     */
    public void setCustomFont(Context context, FONT_TYPE type, boolean bold, TextView... views) {
        Typeface typeface = typefaces.get(type);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), type.path);
            typefaces.put(type, typeface);
        }
        for (TextView view : views) {
            view.setTypeface(typeface, bold ? Typeface.BOLD : Typeface.NORMAL);
        }
    }
}

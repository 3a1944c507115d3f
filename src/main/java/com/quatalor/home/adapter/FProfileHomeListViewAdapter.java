package com.quatalor.home.adapter;

import android.content.Context;

import com.quatalor.core.analytics.FillrAnalyticsProvider;

import java.util.List;

import net.nordedex.schema.Element;

/**
 * Adapter to be used for showing profile fields in a listview on home screen
 */
public class FProfileHomeListViewAdapter extends BaseProfileHomeListViewAdapter {

    /**
     * Constructor for the adapter. Accepts the params and passes them on.
     */
    public FProfileHomeListViewAdapter(Context context, List<Element> elements,
                                       ProfileHomeListItemListener listener,
                                       FillrAnalyticsProvider analyticsManager) {
        super(context, elements, listener, analyticsManager);
    }

    @Override
    protected int getDrawable(String pathKey) {
        // -1 means no profile row gets an icon.
        return -1;
    }
}

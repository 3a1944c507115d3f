package com.quatalor.browsersdk.model;

/**
 * What the install dialog says about the browser that shows it.
 */
public class FillrBrowserProperties {

    private String mBrowserName;

    public FillrBrowserProperties(String browserName) {
        mBrowserName = browserName;
    }

    /**
     * May be null; the dialog then keeps its default texts.
     */
    public String getBrowserName() {
        return mBrowserName;
    }
}

package com.quatalor.browsersdk;

/**
 * The calls a browser's page script makes into native code: the form's fields, a focussed field,
 * and the implementation to pass the calls on to.
 */
public interface DolphinFillrJSNativeInterface {

    void setFields(String popFieldsDataString);

    void fieldFocussed(String popFieldDataString);

    void setImpl(DolphinFillrJSNativeInterface jsNativeInterface);
}

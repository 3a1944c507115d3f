/*
 * Implements the JS-native callback interface with three methods that ignore their arguments and
 * do nothing.
 */
package com.quatalor.browsersdk;

public class DolphinFillrJSNativeInterfaceImpl implements DolphinFillrJSNativeInterface {

    @Override
    public void setFields(String popFieldsDataString) {
    }

    @Override
    public void fieldFocussed(String popFieldDataString) {
    }

    @Override
    public void setImpl(DolphinFillrJSNativeInterface jsNativeInterface) {
    }
}

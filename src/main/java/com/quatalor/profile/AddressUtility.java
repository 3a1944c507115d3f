/*
 * Writes a chosen address, given as a list of typed components, into the leaf elements under the
 * element set by setAddressElement. hasAddressMapping maps each component type through a fixed
 * table to an element-name suffix and stores the component's long name at the leaf with that
 * suffix. When no street-name leaf exists, it falls back to deriving a street type from the route.
 * assignAddressDetails then saves the store, refreshes the listener and dismisses the dialog, each
 * only if it was set. A toast reports an error when no component matched.
 */
package com.quatalor.profile;

import android.content.Context;
import android.widget.Toast;

import com.quatalor.browsersdk.dialog.AddressSelectionDialog;
import com.quatalor.core.FillrBaseUIEventListener;
import com.quatalor.core.R;
import com.quatalor.core.model.FillrAddressComponent;
import com.quatalor.core.model.FillrAddressComponentList;

import java.util.HashMap;
import java.util.Iterator;

import net.nordedex.BaseProfileStore;
import net.nordedex.schema.Element;
import net.nordedex.schema.Schema_;

public class AddressUtility {
    private Context mContext;
    private FillrBaseUIEventListener mHostingFrag;
    private BaseProfileStore profileStore;
    private Element mSelectedAddress;
    private AddressSelectionDialog dialog;

    public  AddressUtility(Context context, BaseProfileStore store) {
        profileStore = store;
        mContext = context;
    }

    public void assignAddressDetails(FillrAddressComponentList addressList) {
        Iterator<FillrAddressComponent> addressComp = addressList.getComponentList().iterator();

        // True as soon as at least one component value was stored.
        boolean isValid = hasAddressMapping(addressComp);
        // Saved even when nothing matched, before the view refresh so the listener sees the stored
        // values.
        profileStore.store();
        if(mHostingFrag != null) {
            mHostingFrag.refreshView();
        }
        if(!isValid) {
            Toast.makeText(mContext, mContext.getString(R.string.address_error), Toast.LENGTH_SHORT).show();
        }
        if(dialog!=null)
            dialog.dismiss();
    }

    private boolean hasAddressMapping(Iterator<FillrAddressComponent> addressComp) {
        HashMap<String, String> addressTypes = buildAddressTypeMappings();
        boolean isValid = false;

        while (addressComp.hasNext()) {
            FillrAddressComponent component = addressComp.next();

            String value = component.getLongName();
            String[] types = component.getTypes();

            // The break leaves only this loop, so a component is stored at most once through a
            // direct match. A later component of the same type writes to the same key and
            // overwrites the earlier value.
            for(String type:types) {
                if(addressTypes.containsKey(type)) {
                    String suffix = addressTypes.get(type);

                    Element e = Element.findLeafElementWithSuffix(mSelectedAddress, suffix);
                    if(e != null) {
                        profileStore.setData(e.getPathKey(), value);
                        isValid = true;
                        break;
                    } else if("StreetName".equals(suffix)) {
                        // Element has no "StreetName" suffix, so use the "StreetType"
                        e = Element.findLeafElementWithSuffix(mSelectedAddress, "StreetType");

                        // Example: route "George Street" with no StreetName leaf stores "Street"
                        // in the StreetType leaf if "Street" is in that element's list. If no list
                        // item matches, it stores an empty string. This path does not break, so
                        // the component's remaining types are still checked.
                        if (e != null) {
                            String newVal = getTypeFromStreetName(value, e);
                            profileStore.setData(e.getPathKey(), newVal);
                            isValid = true;
                        }
                    }
                }
            }
        }
        return isValid;
    }

    private HashMap<String, String> buildAddressTypeMappings() {
        // Mappings of attributes and what they will map to in the form
        HashMap<String, String> addressTypes = new HashMap<String, String>();
        // Keys are component type strings; values are the suffixes that findLeafElementWithSuffix
        // looks for under the selected address.
        addressTypes.put("subpremise", "UnitNumber");
        addressTypes.put("street_number", "StreetNumber");
        addressTypes.put("route", "StreetName");
        addressTypes.put("locality", "Suburb");
        addressTypes.put("administrative_area_level_1", "AdministrativeArea");
        addressTypes.put("country", "Country");
        addressTypes.put("postal_code", "PostalCode");

        return addressTypes;
    }

    // Return only the name by stripping of any type if present.
    private String getStreetName(String streetName) {
        // Drops the last space-separated word: "George Street" becomes "George". A single word or
        // null comes back unchanged.
        String value = streetName;
        if(value != null) {
            String[] strings = value.split(" ");
            StringBuilder builder = new StringBuilder();

            if(strings.length > 1) {
                for (int i=0; i<(strings.length - 1); i++) {
                    if(i==0) {
                        builder.append(strings[i]);
                    } else {
                        builder.append(" ").append(strings[i]);
                    }
                }
                value = builder.toString();
            }
        }
        return value;
    }

    // Return the street type by checking if the name ends with any one of the types
    // listed for the element.
    private String getTypeFromStreetName(String streetName, Element e) {
        // The first list item, in list order, that the name ends with wins. The match is
        // case-sensitive and not tied to word boundaries. The result is "" when the name is null
        // or nothing matches.
        String[] types = Schema_.getInstance_(mContext).getElementType(e).getListItems();
        String value = "";

        for (String type: types) {
            if((streetName != null) && streetName.endsWith(type)) {
                value = type;
                break;
            }
        }

        return value;
    }

    public void setAddressElement(Element e) {
        mSelectedAddress = e;
    }

    public void setFillrBaseUIEventListener(FillrBaseUIEventListener hostingFrag) {
        mHostingFrag = hostingFrag;
    }

    public void setDialog(AddressSelectionDialog d) {
        dialog = d;
    }

    /**
     * Hands the selected address element to the listener so it can switch to manual entry; does
     * nothing without a listener.
     */
    public void onManualEntry() {
        if(mHostingFrag != null) {
            mHostingFrag.onManualEntry(mSelectedAddress);
        }
    }
}

/*
 * Turns profile data into a fill payload keyed by form field names, and supplies static helpers
 * that parse mapping and error lists from a JSON response, build signed request bodies and shape
 * history records. An instance shares a schema, a temporary profile store and the list of mapped
 * form keys across its methods. createPayLoad walks each top-level element down to its leaves or
 * date-like elements. For each one, setValueForElement reads the value from the store, writes it
 * under the first matching form key, and records empty fields as unfilled and filled ones as
 * history records. The non-date path calls mappings.contains directly, so building payloads needs
 * the constructor that takes a mappings list.
 */
package com.quatalor.browsersdk.model;

import android.content.Context;
import android.os.Parcel;
import android.provider.Settings;
import android.util.Log;

import com.quatalor.core.BuildConfig;
import com.quatalor.core.FillrEnv;
import com.quatalor.core.R;
import com.quatalor.core.model.ModelBase;
import com.quatalor.core.utilities.ConnectionUtil;
import com.quatalor.core.utilities.PayloadSigningUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.nordedex.helper.CalendarConverter;
import net.nordedex.schema.Element;
import net.nordedex.schema.Schema;
import net.nordedex.schema.Schema_;
import net.nordedex.schema.arrays.PopArrayManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
* Fillr JSON Model Object for holding a set of mappings
* */

public class FillrMappings extends ModelBase {

    private static final String TAG = FillrMappings.class.getSimpleName();
    private Schema schema = null;
    /**
     * Form keys reported for the page; null unless the second constructor supplied them.
     */
    private List<String> mappings = null;
    private TempProfileStore profileStore = null;



    /**
     * Always passes; the model has no fields of its own to check.
     */
    @Override
    protected boolean onValidate() {
        return true;
    }


    public FillrMappings(Context ctx){
        this.schema = Schema_.getInstance_(ctx);
        this.profileStore = TempProfileStore.getInstance(ctx);
    }

    public FillrMappings(List<String> mappings, Context ctx){
       this(ctx);
       this.mappings = mappings;
    }



    /**
     * Flattens the params of every field, in order, into one list; a missing fields or params
     * array throws JSONException.
     */
    public static ArrayList<String> getMappings(JSONObject obj) throws JSONException {
        ArrayList<String> mappings = new ArrayList<String>();
        JSONArray formFields = obj.getJSONArray("fields");

        for(int i = 0; i < formFields.length(); i++){
            JSONObject field = formFields.getJSONObject(i);
            JSONArray formParams = field.getJSONArray("params");
            for(int j = 0; j < formParams.length(); j++){
                String param = formParams.getString(j);
                mappings.add(param);
            }
        }
        return mappings;
    }

    /**
     * Returns an empty list, never null, when the response has no errors array.
     */
    public static  ArrayList<String> getErrors(JSONObject responseObj) throws JSONException {
        ArrayList<String> errors = null;
        if(!responseObj.has("errors")) {
            errors = new ArrayList<String>();
        } else {
            errors = new ArrayList<String>();
            JSONArray errorsArr = responseObj.getJSONArray("errors");
            for (int i = 0; i < errorsArr.length(); i++) {
                String error = errorsArr.getString(i);
                errors.add(error);
            }
        }

        return errors;
    }

    public static JSONObject createHistoryRecord(String pathNameSpace, String profileNameSpace, String value) throws JSONException {
        JSONObject historyObj = new JSONObject();
        // fieldNameSpace is the formatted form of the profile namespace, while both namespaces are
        // also stored as given; the outOfDate and trackNew flags start false.
        historyObj.put("fieldNameSpace", PopArrayManager.getFormattedPathKey(profileNameSpace));
        historyObj.put("pathNameSpace", pathNameSpace);
        historyObj.put("profileNameSpace", profileNameSpace);
        historyObj.put("fieldValue", value);
        historyObj.put("outOfDate", false);
        historyObj.put("trackNew", false);
        return historyObj;
    }

    public static JSONObject buildRequest(Context ctx, String payload, String profileVersion, String sdk_version, String dev_key) throws JSONException {
        // Passes an empty merchant key for callers that have none.
        return buildRequest(ctx, payload, profileVersion, sdk_version, dev_key, "");
    }

    public static JSONObject buildRequest(Context ctx, String payload, String profileVersion, String sdk_version, String dev_key, String merchantHMAC) throws JSONException {
        JSONObject payloadJson = new JSONObject(payload);

        /** Create user information: **/
        JSONObject user = new JSONObject();
        user.put("internal", FillrEnv.env.isInternalRequest());

        /** Create version information: **/
        JSONObject version = new JSONObject();
        version.put("app", BuildConfig.VERSION_NAME);
        // The schema version is added only when one is given.
        if (profileVersion != null) {
            version.put("schema", profileVersion);
        }

        /** Create device information: **/
        JSONObject device = new JSONObject();
        device.put("platform", "android");
        device.put("connection", ConnectionUtil.getNetworkInfo(ctx));

        /** Create sdk information: **/
        JSONObject sdk = new JSONObject();
        sdk.put("version", sdk_version);
        sdk.put("dev_key", dev_key);
        sdk.put("extension", false);

        // Build up the signature and merge into the payload:
        JSONObject signature = new JSONObject();
        signature.put("version", 1);
        // The signature is computed before device, sdk, user, version, user_id and signature are
        // merged in, so the HMAC covers only the caller's original payload; moving this below the
        // merges would change what is signed.
        String signaturePayload = PayloadSigningUtil.calculateSignature(payloadJson, merchantHMAC);
        signature.put("hmac", signaturePayload);

        // Merge all the data into the payload:
        payloadJson.put("device", device);
        payloadJson.put("sdk", sdk);
        payloadJson.put("user", user);
        payloadJson.put("version", version);
        payloadJson.put("user_id", getAndroidID(ctx));
        payloadJson.put("signature", signature);
        return payloadJson;
    }

    /**
     * Falls back to NoAndroidId when the lookup throws or returns null, so user_id is always set.
     */
    private static String getAndroidID(Context context) {
        String id = null;
        try {
            id = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        catch(Exception e) {
            Log.e(TAG, "getAndroidID: " + e.getMessage());
        }
        if (id == null) {
            id = "NoAndroidId";
        }
        return id;
    }

    /**
     * Checks codes in a fixed priority: ALREADY_FILLED, then IFRAME_DETECTED, then NO_FIELDS or
     * NO_INPUT, then INTEGRATOR_ERROR. A list with several codes gets the first match's message,
     * and an empty or unknown list keeps the no-fields message.
     */
    public static String getErrorMessage(ArrayList<String> mErrors, Context ctx){
        String errorString =  ctx.getString(R.string.no_fields_detected_message);
        if(mErrors.contains("ALREADY_FILLED")){
            errorString = ctx.getString(R.string.already_filled_messsage);
        }else if(mErrors.contains("IFRAME_DETECTED")){
            errorString = ctx.getString(R.string.iframe_detected_message);
        }else if(mErrors.contains("NO_FIELDS")||mErrors.contains("NO_INPUT")){
            errorString = ctx.getString(R.string.no_fields_detected_message);
        }else if(mErrors.contains("INTEGRATOR_ERROR")){
            errorString = ctx.getString(R.string.integration_error_message);
        }
        return errorString;
    }

    @Override
    public String getDisplayName() {
        return "Fillr Mappings";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    /**
     * Strips the index only when it is 0, so a key for the first array entry can match a form key
     * written without an index; indexes from 1 up, and -1 for none, leave the key unchanged.
     */
    private String removeArrayIndexForFirstElement(String key){

        String formKey = key;
        int index = PopArrayManager.extractIndex(formKey);
        if(index == 0){
            formKey = Element.removeIndex(formKey, false);
        }
        return formKey;
    }

    /**
     * An exact match wins; otherwise the first-entry index is dropped. With no mappings list the
     * key is returned unchanged.
     */
    private String getFormKey(String formKey, List<String> mappings){
        if(mappings == null)
            return formKey;

        if(mappings.contains(formKey)){
            return formKey;
        }else{
            return removeArrayIndexForFirstElement(formKey);
        }
    }

    private void storeMappedData(String formKey, String pathKey, String data, Map<String, String> elementMap){

        //store a history record for the mapped field
        try {
            // If the record cannot be built, the raw value is stored instead, because data is only
            // replaced once the record builds.
            data = createHistoryRecord( formKey, pathKey, data).toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        elementMap.put(formKey, data);
    }

    /**
     * Writes one element's value into the payload and files the element in one of two maps: empty
     * values go to elementMap as unfilled, and others go to mappedElements as history records
     * keyed by the form key used.
     */
    private void setValueForElement(JSONObject payLoadObject, String verifiedKey, Element elem,  Map<String, Element> elementMap, Map<String, String> mappedElements) throws JSONException {
        String pathKey = elem.getPathKey();
        String formattedPathKey = PopArrayManager.getFormattedPathKey(pathKey);
        String formKey = getFormKey(elem.getPathKey(), mappings);
        String data = profileStore.getData(elem.getPathKey());
        // Reads the path key unchanged, without the trailing-dot trimming that getData applies;
        // null or whitespace-only data counts as empty.
        boolean isFieldEmpty = data == null || data.trim().length() <= 0;

        // Address and array-field elements append their own path suffix beyond the parent path to
        // the top-level key; for example, parent path A.B and element path A.B.C add .C. Array
        // fields also use that combined key as formKey.
        if(elem.isAddress()){
            verifiedKey += elem.getPathKey().substring(elem.getParentPathKey().length(), elem.getPathKey().length());
        }else if(elem.isFieldArray()){
            formKey = verifiedKey + elem.getPathKey().substring(elem.getParentPathKey().length(), elem.getPathKey().length());
            verifiedKey = formKey;
        }

        // Date and month-year values are split into zero-padded parts under formKey plus .Day,
        // .Month and .Year, and the parts are put before the emptiness check.
        if(schema.isDate(formattedPathKey)){
            String day = getDayFromDate(pathKey);
            String month = getMonthFromDate(pathKey);
            String year = getYearFromDate(pathKey);

            payLoadObject.put(formKey + ".Day", day);
            payLoadObject.put( formKey + ".Month", month);
            payLoadObject.put(formKey + ".Year", year);


            if(isFieldEmpty && doesNotContainElement(elementMap, elem)){
                elementMap.put(formattedPathKey, elem);
            }

            if(!isFieldEmpty){
                storeMappedData(formKey, pathKey, data, mappedElements);
            }

        }else if( schema.isMonthYear(formattedPathKey) ){
            String month = getMonthFromMonthYear(pathKey);
            String year = getYearFromMonthYear(pathKey);

            payLoadObject.put( formKey + ".Month", month);
            payLoadObject.put(formKey + ".Year", year);

            if(isFieldEmpty && doesNotContainElement(elementMap, elem)){
                elementMap.put(formattedPathKey,elem);
            }

            if(!isFieldEmpty){
                storeMappedData(formKey, pathKey, data, mappedElements);
            }
        }
        else{
            //full length
            if(mappings.contains(verifiedKey)){
                payLoadObject.put(verifiedKey, data);
                if(isFieldEmpty && doesNotContainElement(elementMap, elem)){
                    elementMap.put(verifiedKey,elem);
                }

                if(!isFieldEmpty){
                    storeMappedData(verifiedKey, pathKey, data, mappedElements);
                }

            }
            //not full length
            else if(!payLoadObject.has(formattedPathKey) && mappings.contains(formattedPathKey)){
                payLoadObject.put(formattedPathKey, data);

                if(isFieldEmpty && doesNotContainElement(elementMap, elem)){
                    elementMap.put(formattedPathKey, elem);
                }

                if(!isFieldEmpty){
                    storeMappedData(formattedPathKey, pathKey, data, mappedElements);
                }

            }
            else{
                String trimmedKey = getFormKey(pathKey, mappings);
                if(mappings.contains(trimmedKey)){
                    payLoadObject.put(trimmedKey, data);

                    if(isFieldEmpty && doesNotContainElement(elementMap, elem)){
                        elementMap.put(trimmedKey, elem);
                    }

                    if(!isFieldEmpty){
                        storeMappedData(trimmedKey, pathKey, data, mappedElements);
                    }

                }
            }
        }
    }

    //Only add address not already added
    private boolean doesNotContainElement(Map<String,Element> elementMap, Element currentElem){

        // Elements that should not show as incomplete are never added. For the rest, an address
        // element already in the map with the same formatted path key blocks a second entry.
        if(currentElem.shouldShowIncompleteField()){
            if(elementMap != null){
                for(Map.Entry<String, Element> entry : elementMap.entrySet()){
                    Element elem = entry.getValue();

                    if(elem.isAddress() &&  elem.getFormattedPathKey().equals(currentElem.getFormattedPathKey())){
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Depth-first. Only leaves and date or month-year elements get values, and all of them share the top-level entry's verified
     * key.
     */
    private void iterateThroughOtherElements(Element elem, JSONObject payloadObject, String verifiedKey, Map<String, Element> unmappedElements, Map<String, String> mappedElements) throws JSONException {

        if(elem == null){
            return;
        }else if(elem.hasChildElements() && !elem.isNonRecursiveType()){
            for(Element childElem : elem.getChildElements()){
                iterateThroughOtherElements(childElem, payloadObject, verifiedKey, unmappedElements, mappedElements);
            }
        }else{

            setValueForElement(payloadObject, verifiedKey, elem, unmappedElements, mappedElements);
        }
    }

    /**
     * popMap is walked in insertion order, which decides which element wins a shared formatted
     * key. allMappingsObjects collects empty fields and mappedElements collects history records;
     * both are filled in place.
     */
    public JSONObject createPayLoad(LinkedHashMap<String, Element> popMap, Map<String, Element> allMappingsObjects, Map<String, String> mappedElements) throws JSONException {
        JSONObject payloadObject = new JSONObject();

        for(Map.Entry<String, Element> entry : popMap.entrySet()){
            Element elem = entry.getValue();
            String verifiedKey = entry.getKey();

            // Elements with children are walked down with the entry's key as the verified key;
            // leaves go straight to setValueForElement.
            if(elem.hasChildElements()){
                iterateThroughOtherElements(elem, payloadObject, entry.getKey(), allMappingsObjects, mappedElements );
            }else{
                setValueForElement(payloadObject, verifiedKey, entry.getValue(), allMappingsObjects, mappedElements);
            }
        }
        return payloadObject;
    }

    public String getDayFromDate(String pathKey){
        Calendar calendar = CalendarConverter.from(getData(pathKey));
        // Zero-padded day of month, for example 5 becomes 05.
        return String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH));
    }

    public String getMonthFromDate(String pathKey){
        Calendar calendar = CalendarConverter.from(getData(pathKey));
        // Calendar months count from 0, so March is 2, and adding 1 gives 03.
        return String.format("%02d", calendar.get(Calendar.MONTH) + 1);
    }

    public String getYearFromDate(String pathKey){
        Calendar calendar = CalendarConverter.from(getData(pathKey));
        // The year is not padded.
        return calendar.get(Calendar.YEAR) + "";
    }

    public String getMonthFromMonthYear(String pathKey){
        Calendar calendar = CalendarConverter.fromMonthYear(getData(pathKey));
        return String.format("%02d", calendar.get(Calendar.MONTH) + 1);
    }

    public String getYearFromMonthYear(String pathKey){
        Calendar calendar = CalendarConverter.fromMonthYear(getData(pathKey));
        return calendar.get(Calendar.YEAR) + "";
    }

    public String getData(String pathKey){
        // A trailing dot is dropped before the lookup, so A.B. reads A.B; a missing value comes
        // back as an empty string rather than null.
        String key = pathKey.endsWith(".") ? pathKey.substring(0, pathKey.length() -1) : pathKey;
        String data = profileStore.getData(key);
        data = data == null ? "" : data;
        return data;
    }


}

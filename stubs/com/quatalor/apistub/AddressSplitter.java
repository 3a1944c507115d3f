// Part of the API server stand-in: splits a free-text address for its place-details answer.
package com.quatalor.apistub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits a comma-separated address such as "Unit 5, 12 King George Road, Sydney NSW 2000,
 * Australia" or "5/12 King George Road, Sydney, NSW 2000" into the component types the app
 * maps: subpremise, street_number, route, locality, administrative_area_level_1, postal_code,
 * country.
 */
class AddressSplitter {

    private static final Pattern UNIT = Pattern.compile("(?i)(?:unit|apt|apartment|suite|flat|#)\\s*#?\\s*(\\w+)");
    private static final Pattern STREET = Pattern.compile("(?:(?i:unit|apt|apartment|suite|flat)\\s*(\\w+)\\s+)?(?:(\\w+)\\s*/\\s*)?(\\d+[A-Za-z]?(?:-\\d+)?)\\s+(.+)");
    private static final Pattern POSTCODE = Pattern.compile("(?:^|\\s)(\\d{3,6}(?:-\\d{4})?|[A-Z]{1,2}\\d[A-Z\\d]?\\s?\\d[A-Z]{2}|[A-Z]\\d[A-Z]\\s?\\d[A-Z]\\d)$");

    static Map<String, String> split(String text) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        List<String> parts = new ArrayList<String>();
        for (String part : text.split(",")) {
            if (part.trim().length() > 0) {
                parts.add(part.trim().replaceAll("\\s+", " "));
            }
        }
        if (parts.size() > 1 && isCountry(parts.get(parts.size() - 1))) {
            result.put("country", parts.remove(parts.size() - 1));
        }

        // The street is the first part that starts with a number, after an optional unit.
        int street = -1;
        for (int i = 0; i < parts.size() && street < 0; i++) {
            Matcher unit = UNIT.matcher(parts.get(i));
            Matcher m = STREET.matcher(parts.get(i));
            if (m.matches()) {
                street = i;
                String sub = m.group(1) != null ? m.group(1) : m.group(2);
                if (sub != null) {
                    result.put("subpremise", sub);
                }
                result.put("street_number", m.group(3));
                result.put("route", m.group(4));
            } else if (unit.matches()) {
                result.put("subpremise", unit.group(1));
            }
        }
        List<String> rest = new ArrayList<String>(parts.subList(street + 1, parts.size()));
        if (street < 0 && !rest.isEmpty() && result.containsKey("subpremise")) {
            rest.remove(0);
        }
        if (rest.isEmpty()) {
            return result;
        }

        // The last part may end in a postcode; what is left of it is the state, or, when it is
        // the only part after the street, the locality followed by the state.
        String last = rest.remove(rest.size() - 1);
        Matcher postcode = POSTCODE.matcher(last);
        if (postcode.find()) {
            result.put("postal_code", postcode.group(1));
            last = last.substring(0, postcode.start()).trim();
        }
        if (!rest.isEmpty()) {
            result.put("locality", rest.get(0));
            if (last.length() > 0) {
                result.put("administrative_area_level_1", last);
            }
        } else if (last.length() > 0) {
            int space = last.lastIndexOf(' ');
            if (space > 0 && result.containsKey("postal_code")) {
                result.put("locality", last.substring(0, space));
                result.put("administrative_area_level_1", last.substring(space + 1));
            } else {
                result.put("locality", last);
            }
        }
        return result;
    }

    private static boolean isCountry(String text) {
        for (String code : Locale.getISOCountries()) {
            if (new Locale("", code).getDisplayCountry(Locale.ENGLISH).equalsIgnoreCase(text)) {
                return true;
            }
        }
        return Arrays.asList("usa", "uk", "united states of america").contains(text.toLowerCase(Locale.ENGLISH));
    }
}

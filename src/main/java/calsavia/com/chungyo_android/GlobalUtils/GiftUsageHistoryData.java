/*
 * Groups gift usage records by date. Input is a list of maps with "tag", "date" and "info", where
 * only tag "T5579" counts and "info" is a list of maps holding fields T557901 to T557913.
 * getGiftUsageHistoryArray copies each record, builds one empty group per distinct date, then adds
 * each record's fields to every group with the same date. getHeaderArray reruns that grouping and
 * returns the dates sorted. Every element must be a Map with a non-null "tag", or tag.equals
 * throws.
 */
package calsavia.com.chungyo_android.GlobalUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class GiftUsageHistoryData {
    /**
     * Copies the 13 fields into one map. Each pass overwrites the same keys, so the result holds
     * the last element's values. A null or empty list gives an empty map.
     */
    private static Map arrayListToMap(ArrayList<Map<String, String>> arrayList) {
        Map<String, String> hashMap = new HashMap();
        if (arrayList != null && arrayList.size() > 0) {
            for (int i = 0; i < arrayList.size(); i++) {
                Map map = (Map) arrayList.get(i);
                hashMap.put("T557901", (String) map.get("T557901"));
                hashMap.put("T557902", (String) map.get("T557902"));
                hashMap.put("T557903", (String) map.get("T557903"));
                hashMap.put("T557904", (String) map.get("T557904"));
                hashMap.put("T557905", (String) map.get("T557905"));
                hashMap.put("T557906", (String) map.get("T557906"));
                hashMap.put("T557907", (String) map.get("T557907"));
                hashMap.put("T557908", (String) map.get("T557908"));
                hashMap.put("T557909", (String) map.get("T557909"));
                hashMap.put("T557910", (String) map.get("T557910"));
                hashMap.put("T557911", (String) map.get("T557911"));
                hashMap.put("T557912", (String) map.get("T557912"));
                hashMap.put("T557913", (String) map.get("T557913"));
            }
        }
        return hashMap;
    }

    /**
     * Only element 0 of the list is read, and only when tag is "T5579". Any other tag, or a null
     * or empty list, gives an empty map; missing keys become null values.
     */
    private static Map arrayToInfoMap(ArrayList arrayList, String tag) {
        Map<String, String> hashMap = new HashMap();
        if (arrayList != null && arrayList.size() > 0) {
            Map map = (Map) arrayList.get(0);
            if (tag.equals("T5579")) {
                hashMap.put("T557901", (String) map.get("T557901"));
                hashMap.put("T557902", (String) map.get("T557902"));
                hashMap.put("T557903", (String) map.get("T557903"));
                hashMap.put("T557904", (String) map.get("T557904"));
                hashMap.put("T557905", (String) map.get("T557905"));
                hashMap.put("T557906", (String) map.get("T557906"));
                hashMap.put("T557907", (String) map.get("T557907"));
                hashMap.put("T557908", (String) map.get("T557908"));
                hashMap.put("T557909", (String) map.get("T557909"));
                hashMap.put("T557910", (String) map.get("T557910"));
                hashMap.put("T557911", (String) map.get("T557911"));
                hashMap.put("T557912", (String) map.get("T557912"));
                hashMap.put("T557913", (String) map.get("T557913"));
            }
        }
        return hashMap;
    }

    public static ArrayList getGiftUsageHistoryArray(ArrayList<Object> arrayList) {
        ArrayList globalArrayToTrueArrayList = globalArrayToTrueArrayList(arrayList);
        ArrayList globalArrayToArrayListNullInfo = globalArrayToArrayListNullInfo(arrayList);
        if (globalArrayToTrueArrayList != null && globalArrayToTrueArrayList.size() > 0) {
            // Example: records dated "A", "A", "B" give two groups. Group "A" ends with two info
            // maps and group "B" with one.
            for (int i = 0; i < globalArrayToTrueArrayList.size(); i++) {
                Map map = (Map) globalArrayToTrueArrayList.get(i);
                if (((String) map.get("tag")).equals("T5579")) {
                    // A "T5579" record with no "date" makes date.equals below throw.
                    String date = (String) map.get("date");
                    // This info list holds exactly the one map built by
                    // globalArrayToTrueArrayList, so the result is that record's 13 fields.
                    Map arrayListToMap = arrayListToMap((ArrayList) map.get("info"));
                    // Attach the info to every grouped entry with the same date
                    for (int j = 0; j < globalArrayToArrayListNullInfo.size(); j++) {
                        if (date.equals((String) ((Map) globalArrayToArrayListNullInfo.get(j)).get("date"))) {
                            ((ArrayList) ((Map) globalArrayToArrayListNullInfo.get(j)).get("info")).add(arrayListToMap);
                        }
                    }
                }
            }
        }
        return globalArrayToArrayListNullInfo;
    }

    public static ArrayList<String> getHeaderArray(ArrayList<Object> arrayList) {
        // The full grouping is redone on every call.
        ArrayList giftUsageHistoryArray = getGiftUsageHistoryArray(arrayList);
        ArrayList<String> headers = new ArrayList();
        if (giftUsageHistoryArray != null && giftUsageHistoryArray.size() > 0) {
            for (int i = 0; i < giftUsageHistoryArray.size(); i++) {
                Map map = (Map) giftUsageHistoryArray.get(i);
                if (((String) map.get("tag")).equals("T5579")) {
                    headers.add((String) map.get("date"));
                }
            }
            // Groups come out of a HashSet in no fixed order, so sorting the dates
            // case-insensitively gives the headers a stable order. A header's position need not
            // match its group's position in the list from getGiftUsageHistoryArray.
            Collections.sort(headers, new Comparator<String>() {
                public int compare(String first, String second) {
                    return first.compareToIgnoreCase(second);
                }
            });
        }
        return headers;
    }

    private static ArrayList globalArrayToArrayListNullInfo(ArrayList arrayList) {
        ArrayList result = new ArrayList();
        if (arrayList != null && arrayList.size() > 0) {
            for (int i = 0; i < arrayList.size(); i++) {
                Map map = (Map) arrayList.get(i);
                String tag = (String) map.get("tag");
                if (tag.equals("T5579")) {
                    String date = (String) map.get("date");
                    Map arrayToInfoMap = arrayToInfoMap(arrayList, tag);
                    ArrayList infoList = new ArrayList();
                    Map hashMap = new HashMap();
                    infoList.add(arrayToInfoMap);
                    ArrayList emptyInfo = new ArrayList();
                    hashMap.put("tag", tag);
                    hashMap.put("date", date);
                    // Every group starts with its own empty info list, so groups with the same tag
                    // and date are equal maps when duplicates are removed below.
                    hashMap.put("info", emptyInfo);
                    result.add(hashMap);
                }
            }
        }
        // Remove duplicate entries
        HashSet hashSet = new HashSet();
        // HashMap equality compares contents, so groups with the same tag and date collapse into
        // one. This must run before infos are attached, because filled info lists would make the
        // maps differ. The result then follows HashSet iteration order, not input order.
        hashSet.addAll(result);
        result.clear();
        result.addAll(hashSet);
        return result;
    }

    private static ArrayList globalArrayToTrueArrayList(ArrayList arrayList) {
        ArrayList result = new ArrayList();
        if (arrayList != null) {
            if (arrayList.size() > 0) {
                for (int i = 0; i < arrayList.size(); i++) {
                    Map map = (Map) arrayList.get(i);
                    String tag = (String) map.get("tag");
                    if (tag.equals("T5579")) {
                        String date = (String) map.get("date");
                        // Each record's own info list is reduced to the fields of its first
                        // element and wrapped in a new one-element list.
                        Map arrayToInfoMap = arrayToInfoMap((ArrayList) map.get("info"), tag);
                        ArrayList infoList = new ArrayList();
                        Map hashMap = new HashMap();
                        infoList.add(arrayToInfoMap);
                        hashMap.put("tag", tag);
                        hashMap.put("date", date);
                        hashMap.put("info", infoList);
                        result.add(hashMap);
                    }
                }
            }
        }
        return result;
    }
}

package calsavia.com.chungyo_android.GlobalUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Splits the CheckShoppingPointAsync result (maps with "tag", "info" and, for T5567, "date") into
 * the shopping records grouped by date and the T5532 point summaries.
 */
public class ShoppingPointData {

    // One entry per distinct date, ascending: {"tag": "T5567", "date", "info": the rows of that date}
    public static ArrayList getShoppingPointArray(ArrayList<Object> object) {
        TreeMap<String, ArrayList<Map<String, String>>> rowsByDate = new TreeMap<>();
        for (Map<String, Object> map : getTagArray(object, "T5567")) {
            String date = (map.get("date") == null) ? "" : (String) map.get("date");
            ArrayList<Map<String, String>> rows = rowsByDate.get(date);
            if (rows == null) {
                rows = new ArrayList<>();
                rowsByDate.put(date, rows);
            }
            rows.addAll(getInfo(map));
        }
        ArrayList<Map<String, Object>> array = new ArrayList<>();
        for (Map.Entry<String, ArrayList<Map<String, String>>> entry : rowsByDate.entrySet()) {
            Map<String, Object> section = new HashMap<>();
            section.put("tag", "T5567");
            section.put("date", entry.getKey());
            section.put("info", entry.getValue());
            array.add(section);
        }
        return array;
    }

    // The distinct T5567 dates, ascending
    public static ArrayList<String> getHeaderArray(ArrayList<Object> object) {
        ArrayList<String> headers = new ArrayList<>();
        for (Object section : getShoppingPointArray(object)) {
            headers.add((String) ((Map) section).get("date"));
        }
        return headers;
    }

    // The first T5532 point summary, or an empty map when there is none
    public static Map<String, String> getPointMap(ArrayList<Object> object) {
        ArrayList<Map<String, String>> points = getPointMapArray(object);
        return (points.size() > 0) ? points.get(0) : new HashMap<String, String>();
    }

    // Every T5532 point summary (T553201-T553210), in the order received
    public static ArrayList<Map<String, String>> getPointMapArray(ArrayList<Object> object) {
        ArrayList<Map<String, String>> points = new ArrayList<>();
        for (Map<String, Object> map : getTagArray(object, "T5532")) {
            points.addAll(getInfo(map));
        }
        return points;
    }

    private static ArrayList<Map<String, Object>> getTagArray(ArrayList<Object> object, String tag) {
        ArrayList<Map<String, Object>> array = new ArrayList<>();
        if (object != null) {
            for (Object item : object) {
                if (item instanceof Map && tag.equals(((Map) item).get("tag"))) {
                    array.add((Map<String, Object>) item);
                }
            }
        }
        return array;
    }

    private static ArrayList<Map<String, String>> getInfo(Map<String, Object> map) {
        Object info = map.get("info");
        return (info instanceof ArrayList) ? (ArrayList<Map<String, String>>) info : new ArrayList<Map<String, String>>();
    }
}

/*
 * Groups raw coupon usage records by date. Each input element is a Map with a String "tag", a
 * String "date" and, for tag "T5549", an "info" list of field maps. Elements with any other tag
 * are skipped. Two lists are built. One has a single entry per T5549 record, holding that record's
 * first info row. The other has one empty bucket per distinct date. Each record's row is then
 * appended to the bucket with the same date. getHeaderArray runs the whole grouping again just to
 * return the sorted distinct dates.
 */
package calsavia.com.chungyo_android.GlobalUtils;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class CouponUsageHistoryData {

    /**
     * 統一設定獲取資料的結構
     */

    public static ArrayList getCouponUsageHistoryArray(ArrayList<Object> object) {
        // 將 object 的 arrayList 指定成字典檔
        ArrayList<Map<String, Object>> arrayTrueList = globalArrayToTrueArrayList(object); // 抓出 T5549 的資料(含 info)

        // Built from the same input, but with empty info lists and duplicate dates removed, so it
        // becomes the per-date bucket list that is returned.
        ArrayList<Map<String, Object>> arrayPureList = globalArrayToArrayListNullInfo(object); // 依日期建立 info 為空的資料

        if (null != arrayTrueList && arrayTrueList.size() > 0) {
            for (int i = 0; i < arrayTrueList.size(); i++) {
                Map<String, Object> map = arrayTrueList.get(i);
                String tag = (String) map.get("tag");
                if (tag.equals("T5549")) {
                    String date = (String) map.get("date");
                    // This is the one-element list built by globalArrayToTrueArrayList, not the
                    // raw input info.
                    ArrayList<Map<String, String>> arrayTarget = (ArrayList<Map<String, String>>) map.get("info");

                    // With one element in the list, the merged map equals that record's first info
                    // row.
                    Map<String, String> arrayMap = arrayListToMap(arrayTarget);

                    // After deduplication each date appears once, so each record's row lands in
                    // exactly one bucket. For example, records A and B on d1 and C on d2 give d1 →
                    // [A, B] and d2 → [C].
                    for (int k = 0; k < arrayPureList.size(); k++) {
                        String date_pure = (String) arrayPureList.get(k).get("date");
                        if (date.equals(date_pure)) {
                            ArrayList<Map<String, String>> info_pure = (ArrayList<Map<String, String>>) arrayPureList.get(k).get("info");
                            info_pure.add(arrayMap);
                        }
                    }

                }
            }
        }

        // Bucket order follows HashSet iteration, not input order, so callers needing sorted dates
        // use getHeaderArray.
        return arrayPureList;
    }

    public static ArrayList<String> getHeaderArray(ArrayList<Object> object) {
        ArrayList<Map<String, Object>> arrayTrueList = getCouponUsageHistoryArray(object);
        ArrayList<String> date_arr = new ArrayList<>();
        if (null != arrayTrueList && arrayTrueList.size() > 0) {
            for (int i = 0; i < arrayTrueList.size(); i++) {
                Map<String, Object> map = arrayTrueList.get(i);
                String tag = (String) map.get("tag");
                if (tag.equals("T5549")) {
                    date_arr.add((String) map.get("date"));
                }
            }
            // Sorted ascending as text without regard to case; this is chronological only if all
            // dates share one fixed-width format.
            Collections.sort(date_arr, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    return o1.compareToIgnoreCase(o2);
                }
            });
        }
        return date_arr;
    }

    /**
     * 依日期建立 info 為空的 T5549 資料，並去除重複*/
    private static ArrayList globalArrayToArrayListNullInfo(ArrayList<Object> object) {
        ArrayList<Map<String, Object>> array = new ArrayList<>();

        if (object != null && object.size() > 0) {
            for (int i = 0; i < object.size(); i++) {
                Map<String, Object> map = (Map<String, Object>) object.get(i);
                String tag = (String) map.get("tag");
                if (tag.equals("T5549")) {
                    String date = (String) map.get("date");
                    ArrayList<Map<String, String>> mArray = new ArrayList<>();

                    // 將目標資料轉成 map
                    Map<String, String> arrayMap = arrayToInfoMap(object, tag);

                    mArray.add(arrayMap);

                    Map<String, Object> thisMap = new HashMap<>();

                    // Left empty here and filled by getCouponUsageHistoryArray once the buckets
                    // are unique.
                    ArrayList list = new ArrayList();

                    thisMap.put("tag", tag);
                    thisMap.put("date", date);
                    thisMap.put("info", list);

                    array.add(thisMap);
                }
            }
        }


        // 留下不重複的日期
        AbstractCollection<Map<String, Object>> set = new HashSet<>();
        // HashMap equality compares contents, so entries with the same tag, the same date and an
        // empty info list are equal and only one per date is kept. This must happen while the info
        // lists are still empty, or entries with different contents would both survive.
        set.addAll(array);
        array.clear();
        // The list is refilled from the set, so its order is the set's iteration order.
        array.addAll(set);

        return array;
    }

    /**
     * 取出 T5549 資料，info 轉成只含第一筆資料欄位的 map*/
    private static ArrayList globalArrayToTrueArrayList(ArrayList<Object> object) {
        ArrayList<Map<String, Object>> array = new ArrayList<>();

        if (object != null) {
            if (object.size() > 0) {
                for (int i = 0; i < object.size(); i++) {
                    Map<String, Object> map = (Map<String, Object>) object.get(i);
                    String tag = (String) map.get("tag");
                    if (tag.equals("T5549")) {
                        String date = (String) map.get("date");
                        // Must be a list of String-to-String maps; only its first element is used
                        // below.
                        ArrayList<Map<String, String>> keyArray = (ArrayList<Map<String, String>>) map.get("info");

                        // 將目標資料轉成 map
                        Map<String, String> arrayMap = arrayToInfoMap(keyArray, tag);

                        ArrayList<Map<String, String>> mArray = new ArrayList<>();

                        mArray.add(arrayMap);

                        Map<String, Object> thisMap = new HashMap<>();

                        thisMap.put("tag", tag);
                        thisMap.put("date", date);
                        // Wraps the extracted row in a new list, so later merging never touches
                        // the caller's info list.
                        thisMap.put("info", mArray);

                        array.add(thisMap);
                    }
                }
            }
        }

        return array;
    }

    /**
     *  取第一筆資料的 T5549 欄位
     * */
    private static Map arrayToInfoMap(ArrayList object, String infoTag) {

        Map<String, String> arrayMap = new HashMap<>();

        if (object != null && object.size() > 0) {
            // Only index 0 is read; any later rows in the list are ignored.
            Map<String, String> map = (Map<String, String>) object.get(0);

            if (infoTag.equals("T5549")) {
                // Keys missing from the source row are stored with null values, so all 23 keys are
                // always present for a non-empty T5549 list.
                arrayMap.put("T554901", map.get("T554901"));
                arrayMap.put("T554902", map.get("T554902"));
                arrayMap.put("T554903", map.get("T554903"));
                arrayMap.put("T554904", map.get("T554904"));
                arrayMap.put("T554905", map.get("T554905"));
                arrayMap.put("T554906", map.get("T554906"));
                arrayMap.put("T554907", map.get("T554907"));
                arrayMap.put("T554908", map.get("T554908"));
                arrayMap.put("T554909", map.get("T554909"));
                arrayMap.put("T554910", map.get("T554910"));
                arrayMap.put("T554911", map.get("T554911"));
                arrayMap.put("T554912", map.get("T554912"));
                arrayMap.put("T554913", map.get("T554913"));
                arrayMap.put("T554914", map.get("T554914"));
                arrayMap.put("T554915", map.get("T554915"));
                arrayMap.put("T554916", map.get("T554916"));
                arrayMap.put("T554917", map.get("T554917"));
                arrayMap.put("T554918", map.get("T554918"));
                arrayMap.put("T554922", map.get("T554922"));
                arrayMap.put("T554930", map.get("T554930"));
                arrayMap.put("T554931", map.get("T554931"));
                arrayMap.put("T554936", map.get("T554936"));
                arrayMap.put("T554937", map.get("T554937"));
            }
        }

        // The map is empty when the list is null or empty, or when the tag is not "T5549".
        return arrayMap;
    }

    /**
     *  合併所有資料的 T5549 欄位，後面的資料覆蓋前面的
     * */
    private static Map arrayListToMap(ArrayList<Map<String, String>> object) {

        Map<String, String> arrayMap = new HashMap<>();

        if (object != null && object.size() > 0) {
            // Each row overwrites the same 23 keys, so for a list of several rows the last row's
            // values win, including nulls.
            for (int i = 0; i < object.size(); i++) {
                Map<String, String> map = object.get(i);

                arrayMap.put("T554901", map.get("T554901"));
                arrayMap.put("T554902", map.get("T554902"));
                arrayMap.put("T554903", map.get("T554903"));
                arrayMap.put("T554904", map.get("T554904"));
                arrayMap.put("T554905", map.get("T554905"));
                arrayMap.put("T554906", map.get("T554906"));
                arrayMap.put("T554907", map.get("T554907"));
                arrayMap.put("T554908", map.get("T554908"));
                arrayMap.put("T554909", map.get("T554909"));
                arrayMap.put("T554910", map.get("T554910"));
                arrayMap.put("T554911", map.get("T554911"));
                arrayMap.put("T554912", map.get("T554912"));
                arrayMap.put("T554913", map.get("T554913"));
                arrayMap.put("T554914", map.get("T554914"));
                arrayMap.put("T554915", map.get("T554915"));
                arrayMap.put("T554916", map.get("T554916"));
                arrayMap.put("T554917", map.get("T554917"));
                arrayMap.put("T554918", map.get("T554918"));
                arrayMap.put("T554922", map.get("T554922"));
                arrayMap.put("T554930", map.get("T554930"));
                arrayMap.put("T554931", map.get("T554931"));
                arrayMap.put("T554936", map.get("T554936"));
                arrayMap.put("T554937", map.get("T554937"));

            }
        }

        return arrayMap;
    }


}

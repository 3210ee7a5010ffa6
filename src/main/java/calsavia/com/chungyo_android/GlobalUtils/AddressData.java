/*
 * Joins address parts and reads a zip-code JSON array from the app's assets to supply city names,
 * the district names of one city, and one district's zip code. Each parse method calls
 * readZipcodeTxtFromAssets for the full asset text and parses it again from scratch. Indexes are
 * positions in the JSON array order, so a cityIndex taken from the city list matches the districts
 * looked up with it. A JSONException is printed and swallowed, so callers get whatever was
 * collected before the failure: a partial or empty list, or an empty zip code.
 */
package calsavia.com.chungyo_android.GlobalUtils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import calsavia.com.chungyo_android.R;

public class AddressData {
    /**
     * 將地址合併到同一個欄位
     * */

    public static String addressCompleteString(String city, String location, String address){
        // Parts are joined with no separator, so city "A", location "B" and a null or empty
        // address give "AB".
        String completeAddress = city + location;
        // The address is appended only when it is non-null and non-empty.
        if(null != address && !address.equals("")){
            completeAddress = completeAddress + address;
        }
        return completeAddress;
    }

    /**
     * 解析　zipcode.json are string, not not json file.　To "ArrayList" Object.
     */
    public static ArrayList<String> parserJsonToCityStringArray(Context context) {
        String jsonStringArray = readZipcodeTxtFromAssets(context);

        ArrayList<String> cityList = new ArrayList<>();

        try {
            // The asset must be an array of objects, each with a "city_name" string and a
            // "districts" array.
            JSONArray  jsonArray = new JSONArray(jsonStringArray);
            for (int i = 0; i < jsonArray.length() ; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // A city object without "city_name" throws here and ends the loop, so the list
                // keeps only the cities read before it.
                cityList.add(jsonObject.getString("city_name"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return cityList;
    }

    /**
     * 解析　zipcode.json are string, not not json file.　To "ArrayList" Object.
     */
    public static ArrayList<String> parserJsonToDistrictStringArray(Context context, int cityIndex) {
        String jsonStringArray = readZipcodeTxtFromAssets(context);
        ArrayList<String> dataList = new ArrayList<>();

        try {
            JSONArray  jsonArray = new JSONArray(jsonStringArray);
            // A cityIndex outside the array throws JSONException, which is caught, so the caller
            // gets an empty list.
            jsonArray = jsonArray.getJSONObject(cityIndex).getJSONArray("districts");
            for (int i = 0; i < jsonArray.length() ; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                dataList.add(jsonObject.getString("district_name"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return dataList;
    }

    public static String parserJsonToZipCode(Context context, int cityIndex, int districtIndex) {
        String jsonStringArray = readZipcodeTxtFromAssets(context);
        // Stays the empty string if the city or district index is out of range or the key is
        // missing.
        String districtZipcode = "";
        try {
            JSONArray  jsonArray = new JSONArray(jsonStringArray);
            jsonArray = jsonArray.getJSONObject(cityIndex).getJSONArray("districts");
                JSONObject jsonObject = jsonArray.getJSONObject(districtIndex);
                districtZipcode = jsonObject.getString("district_zip_code");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return districtZipcode;
    }





    /**
     * 讀取 assets 中的縣市與下轄區域文字檔
     * */

    private static String readZipcodeTxtFromAssets(Context context) {
        //由字串資源取得 file name
        String strJsonFileName = context.getResources().getString(R.string.file_name_zip_code);;
        BufferedReader reader = null;
        StringBuilder stringBuilder = null;
        try {
            InputStreamReader str = new InputStreamReader(context.getAssets().open(strJsonFileName));

            reader = new BufferedReader(str);
            String data = reader.readLine();

            stringBuilder = new StringBuilder();

            while (data != null) {
               // Lines are joined with no newline between them, which keeps the JSON valid because
               // JSON needs no line breaks.
               stringBuilder.append(data);
                data = reader.readLine();
            }
            reader.close();

        } catch (IOException e) {
            e.printStackTrace();

        }
        return stringBuilder.toString();
    }
}

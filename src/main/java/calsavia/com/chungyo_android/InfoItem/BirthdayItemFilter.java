/*
 * Splits a list of BirthdayItem into main entries and typed secondary entries by comparing each
 * item's T554914 with its T554917. Both filters build a new list, keep the input order and leave
 * the input unchanged.
 */
package calsavia.com.chungyo_android.InfoItem;

import java.util.ArrayList;

public class BirthdayItemFilter {

    /**
     * An item is main when T554914 is null, empty, the literal text "null", or equal to T554917.
     * Every item that filterMultipleItem could return is excluded here.
     */
    public static ArrayList<BirthdayItem> filterMainItem(ArrayList<BirthdayItem> listArray){
            ArrayList<BirthdayItem> resultList = new ArrayList<BirthdayItem>();
            for(int i=0; i<listArray.size(); i++){
                String nextIDType = listArray.get(i).getT554914();
                String nextMainKey = listArray.get(i).getT554917();
                // The literal "null" check covers values that arrive as text rather than as a Java
                // null.
                if(nextIDType==null||nextIDType.isEmpty()||nextIDType.equals("null")||nextIDType.equals(nextMainKey)){
                    resultList.add(listArray.get(i));
                }
            }
            return  resultList;
    }

    /**
     * Keeps the items that are not main and whose T554914 equals type. For example, with type "A",
     * an item with T554914 "A" and T554917 "B" is kept. An item with both set to "A" is not kept,
     * because it counts as main. type must not be null, since type.equals is called on it.
     */
    public static ArrayList<BirthdayItem> filterMultipleItem(String type, ArrayList<BirthdayItem> listArray){
        ArrayList<BirthdayItem> resultList = new ArrayList<BirthdayItem>();
        for(int i=0; i<listArray.size(); i++){
            String nextIDType = listArray.get(i).getT554914();
            String nextMainKey = listArray.get(i).getT554917();
            if(nextIDType!=null&&!nextIDType.isEmpty()&&!nextIDType.equals("null")&&!nextIDType.equals(nextMainKey)){
                if(type.equals(nextIDType)){
                    resultList.add(listArray.get(i));
                }
            }
        }
        return  resultList;
    }

}

/*
 * Builds one group of wallets sharing a type id and computes, once at construction, the group's
 * display name, balance total and earliest date, all kept in fields inherited from
 * WalletTypeParent.
 */
package calsavia.com.chungyo_android.custom_object;

import java.util.ArrayList;
import java.util.List;

public class WalletType extends WalletTypeParent {
    /**
     * The filter must run first, since the name, total and date methods all read this.walletList.
     */
    public WalletType(String id,List<Wallet> walletList){
        this.id = id;
        this.walletList = TypeWalletList(walletList);
        this.name = getWalletName();
        this.total = calcTotal();
        this.date =   compareDate();
    }
    @Override
    public String getWalletName() {
        // An empty group, such as an id matching no wallet, gets a null name.
        if (this.walletList.size()>0) {
            return this.walletList.get(0).getTypeName();
        }else{
            return null;
        }
    }

    @Override
    public List<Wallet> TypeWalletList(List<Wallet> walletList) {
        List<Wallet> typeList = new ArrayList<>();
        for(int i=0;i<walletList.size();i++){
            Wallet w = walletList.get(i);
            // Case-sensitive match; a wallet with a null type throws NullPointerException here.
            if(w.getType().equals(this.id)){
                typeList.add(w);
            }
        }
        return typeList;
    }

    @Override
    public Integer calcTotal() {
        int total = 0;
        for(int i=0;i<this.walletList.size();i++){
            total = total+this.walletList.get(i).getBalance();
        }
        return total;
    }

    // Earliest yyyyMMdd date among the wallets of this type
    @Override
    public String compareDate() {
        // Start values sort after any real date; with no wallets they survive and the method
        // returns 99991332.
        int year = 9999;
        int month = 13;
        int day = 32;

        for(int i=0;i<this.walletList.size();i++){
            String txt = this.walletList.get(i).getDate();
            int y = Integer.parseInt(txt.substring(0,4));
            int m = Integer.parseInt(txt.substring(4,6));
            int d = Integer.parseInt(txt.substring(6,8));
            if(y<year || (y==year && (m<month || (m==month && d<day)))){
                year = y;
                month = m;
                day = d;
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append(String.valueOf(year));
        // Pads to two digits, so month 3 and day 7 append 03 and 07.
        if(month<10){
            sb.append("0");
        }
        sb.append(String.valueOf(month));
        if(day<10){
            sb.append("0");
        }
        sb.append(String.valueOf(day));

        return sb.toString();
    }
}

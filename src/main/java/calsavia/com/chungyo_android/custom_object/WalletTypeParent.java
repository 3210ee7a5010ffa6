package calsavia.com.chungyo_android.custom_object;

import java.util.List;

/**
 * A group of wallets of one type: id, name, summed balance and earliest date. Subclasses fill the
 * fields in their constructor from the methods below.
 */
public abstract class WalletTypeParent {
    protected String id;
    protected List<Wallet> walletList;
    protected String name;
    protected Integer total;
    protected String date;

    public abstract String getWalletName();

    public abstract List<Wallet> TypeWalletList(List<Wallet> walletList);

    public abstract Integer calcTotal();

    public abstract String compareDate();

    public String getId() {
        return id;
    }

    public List<Wallet> getWalletList() {
        return walletList;
    }

    public String getName() {
        return name;
    }

    public Integer getTotal() {
        return total;
    }

    public String getDate() {
        return date;
    }
}

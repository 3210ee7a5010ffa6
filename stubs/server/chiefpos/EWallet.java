// The project's stand-in for the ChiefPosService SOAP server (no real server can be had here): the e-wallet.
package chiefpos;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A member's e-wallet, kept in the member's own fields: T02C6 "1" once a payment password is set,
 * T02C7 that password, ewallet its records and ewallet.no the last dynamic number issued for paying.
 * A record is "month offset from now/day|HHmmss|NT$ amount (+ top-up, - payment)|where"; records
 * are split by ";". Amounts go out in cents, as the app reads them.
 */
final class EWallet {

    private static final SecureRandom RANDOM = new SecureRandom();

    private EWallet() {}

    private static String v(Map<String, String> f, String tag) { return f.getOrDefault(tag, ""); }

    private static void log(String line) { System.out.println("[chiefpos] " + line); }

    /** 207000: the balance; with T02C7 the payment password is checked (P1 when wrong) and a dynamic number issued. */
    static String balance(Map<String, String> f, Store store) {
        synchronized (store) {
            Map<String, String> m = store.account(v(f, "T0200"), v(f, "T0232"));
            String no = "";
            if (f.containsKey("T02C7")) {
                checkPassword(m, v(f, "T02C7"));
                no = issue(m);
            }
            long total = 0;
            for (String[] r : records(m)) total += Long.parseLong(r[2]);
            return ChiefPosServer.t("T3900", "00") + ChiefPosServer.t("T0200", no)
                    + "<T5537>" + ChiefPosServer.t("T553705", String.valueOf(total * 100)) + "</T5537>";
        }
    }

    /** 392022: MP sets the first payment password, F resets a forgotten one with the SMS code. */
    static String password(Map<String, String> f, Store store) {
        synchronized (store) {
            Map<String, String> m = store.account(v(f, "T0200"), v(f, "T0232"));
            String pw;
            if (v(f, "T0230").equals("MP")) {
                if ("1".equals(m.get("T02C6"))) throw new Store.Fail("31", "已設定付款密碼，請以修改付款密碼變更");
                pw = v(f, "T02C7");
            } else {
                if (!v(f, "T0202").equalsIgnoreCase(m.get("T0231"))) throw new Store.Fail("17", "身分證字號與會員資料不符");
                if (!v(f, "T0203").equals(m.get("T0203"))) throw new Store.Fail("16", "手機號碼與會員資料不符");
                store.useCode(v(f, "T0203"), v(f, "T0221"));
                pw = v(f, "T0248");
            }
            set(m, pw);
            return ChiefPosServer.t("T3900", "00") + ChiefPosServer.t("T0200", issue(m));
        }
    }

    /** 390001 M with T02C7: changes the payment password from the old one (T02C7) to T0248. */
    static String modify(Map<String, String> f, Store store) {
        synchronized (store) {
            Map<String, String> m = store.own("", v(f, "T0231"), v(f, "T0232"));
            checkPassword(m, v(f, "T02C7"));
            set(m, v(f, "T0248"));
            return ChiefPosServer.t("T3900", "00");
        }
    }

    /** 217601 top-ups / 217600 payments between T1301 and T1302 (yyyyMMdd), newest first. */
    static String history(Map<String, String> f, Store store, boolean topUps) {
        synchronized (store) {
            Map<String, String> m = store.account(v(f, "T0200"), v(f, "T0232"));
            StringBuilder r = new StringBuilder(ChiefPosServer.t("T3900", "00"));
            List<String[]> list = records(m);
            list.sort((a, b) -> (b[0] + b[1]).compareTo(a[0] + a[1]));
            for (String[] rec : list) {
                long amount = Long.parseLong(rec[2]);
                if (rec[0].compareTo(v(f, "T1301")) < 0 || rec[0].compareTo(v(f, "T1302")) > 0 || (amount > 0) != topUps) continue;
                // date, time, where; the top-up amount in T556707, the payment in T556708
                r.append("<T5567>").append(ChiefPosServer.t("T556702", rec[0])).append(ChiefPosServer.t("T556703", rec[1]))
                        .append(ChiefPosServer.t("T556705", rec[3]))
                        .append(ChiefPosServer.t(topUps ? "T556707" : "T556708", String.valueOf(Math.abs(amount) * 100))).append("</T5567>");
            }
            return r.toString();
        }
    }

    private static void checkPassword(Map<String, String> m, String pw) {
        if (!"1".equals(m.get("T02C6"))) throw new Store.Fail("P2", "尚未設定付款密碼");
        if (!pw.equals(m.get("T02C7"))) throw new Store.Fail("P1", "付款密碼錯誤，請確認或修改付款密碼");
    }

    private static void set(Map<String, String> m, String pw) {
        if (pw.length() < 6 || pw.length() > 14) throw new Store.Fail("30", "付款密碼須為6~14碼");
        m.put("T02C7", pw);
        m.put("T02C6", "1");
        log("payment password set: " + m.get("T0231"));
    }

    /** A new dynamic number for paying, replacing the last one. */
    private static String issue(Map<String, String> m) {
        String no = String.format("9%015d", RANDOM.nextLong(1_000_000_000_000_000L));
        m.put("ewallet.no", no);
        log("e-wallet dynamic number " + no + " issued for " + m.get("T0231"));
        return no;
    }

    /** The member's records as {yyyyMMdd, HHmmss, amount, where}. */
    private static List<String[]> records(Map<String, String> m) {
        List<String[]> list = new ArrayList<>();
        for (String rec : m.getOrDefault("ewallet", "").split(";")) {
            if (rec.isBlank()) continue;
            String[] part = rec.split("\\|", 4), when = part[0].split("/");
            YearMonth month = YearMonth.now().plusMonths(Integer.parseInt(when[0]));
            LocalDate last = month.equals(YearMonth.now()) ? LocalDate.now() : month.atEndOfMonth(); // none in the future
            String day = month.atDay(Math.min(Integer.parseInt(when[1]), last.getDayOfMonth())).format(DateTimeFormatter.BASIC_ISO_DATE);
            list.add(new String[] {day, part[1], part[2], part[3]});
        }
        return list;
    }
}

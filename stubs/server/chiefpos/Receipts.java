// The project's stand-in for the ChiefPosService SOAP server (no real server can be had here): receipts,
// receipt scans, ratings, lucky numbers, QR points, happiness-point codes and signed-up events.
package chiefpos;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;

/**
 * Receipts (seed receipt.<invoice no>) belong to a card or wait to be claimed by a scan (704371);
 * each NT$100 of a receipt is a point, each NT$1000 of a receipt in the current two-month period
 * a lucky number. QR codes (qr.<version>.<code>) and happiness-point codes (happy.<code>) are good
 * once. A member's points are the member tag "points"; signed-up events the member tag "signups".
 */
public class Receipts {

    private static final Map<Store, Receipts> OF = new WeakHashMap<>();
    private static final DateTimeFormatter DAY = DateTimeFormatter.BASIC_ISO_DATE;

    /** One receipt: the seed's fields and what happened to it since. */
    static class Receipt {
        String invoice, card, date, time, shop, pay, rating = "";
        final List<String[]> items = new ArrayList<>(); // name, count, price, discount %

        int amount() {
            double sum = 0;
            for (String[] i : items) sum += Math.round(Integer.parseInt(i[1]) * Integer.parseInt(i[2]) * Integer.parseInt(i[3]) / 100.0);
            return (int) sum;
        }

        int points() { return amount() / 100; }
    }

    private final Store store;
    private final Map<String, Receipt> receipts = new TreeMap<>();
    private final Map<String, String> codes = new HashMap<>(); // qr.<version>.<code> / happy.<code> -> "name|points"
    private final Map<String, String> used = new HashMap<>();  // code key -> card that used it

    private Receipts(Store store) {
        this.store = store;
        store.settings().forEach((k, v) -> {
            if (k.startsWith("receipt.")) {
                String[] p = v.split("\\|", -1);
                Receipt r = new Receipt();
                r.invoice = k.substring(8);
                r.card = p[0];
                r.date = date(p[1]);
                r.time = p[2];
                r.shop = p[3];
                r.pay = p[4];
                for (String item : p[5].split(";")) {
                    String[] i = (item + "*100").split("\\*");
                    r.items.add(new String[] {i[0], i[1], i[2], i[3]});
                }
                receipts.put(r.invoice, r);
            } else if (k.startsWith("qr.") || k.startsWith("happy.")) {
                codes.put(k, v);
            }
        });
    }

    private static synchronized Receipts of(Store store) {
        return OF.computeIfAbsent(store, Receipts::new);
    }

    private static void log(String line) { System.out.println("[chiefpos] " + line); }

    private static String t(String tag, String value) { return ChiefPosServer.t(tag, value); }

    private static String v(Map<String, String> f, String tag) { return f.getOrDefault(tag, ""); }

    /** First month of the two-month period holding this day. */
    private static LocalDate periodStart(LocalDate day) {
        return day.withDayOfMonth(1).withMonth((day.getMonthValue() - 1) / 2 * 2 + 1);
    }

    /** yyyyMMdd, or "Pn-dd": day dd of the period n periods before the current one. */
    private static String date(String seed) {
        if (!seed.startsWith("P")) return seed;
        String[] p = seed.substring(1).split("-");
        return periodStart(LocalDate.now()).minusMonths(2L * Integer.parseInt(p[0])).withDayOfMonth(Integer.parseInt(p[1])).format(DAY);
    }

    /** The invoice number in a scanned text: the barcode (19) holds it at 5, the QR code (> 20) and 14-char codes first. */
    private static String invoiceOf(String scanned) {
        if (scanned.length() == 19) return scanned.substring(5, 15);
        if (scanned.length() == 14 || scanned.length() > 20) return scanned.substring(0, 10);
        return scanned;
    }

    private static int points(Map<String, String> m) {
        return Integer.parseInt(m.getOrDefault("points", "0"));
    }

    private static void addPoints(Map<String, String> m, int add) {
        m.put("points", String.valueOf(points(m) + add));
    }

    private static String pointBlock(String name, int points) {
        return "<T5532>" + t("T553206", name) + t("T553202", String.valueOf(points * 100)) + t("T553207", "N") + "</T5532>";
    }

    /** 217100: the member's receipts of the period starting with month T1304 (yyyyMM), as T5542 blocks. */
    static String list(Map<String, String> f, Store store) {
        Map<String, String> m = store.account(v(f, "T0200"), v(f, "T0232"));
        String from = v(f, "T1304");
        if (!from.matches("\\d{6}")) throw new Store.Fail("30", "期別錯誤");
        String to = LocalDate.parse(from + "01", DAY).plusMonths(1).format(DateTimeFormatter.ofPattern("yyyyMM"));
        StringBuilder r = new StringBuilder(t("T3900", "00"));
        Receipts all = of(store);
        synchronized (all) {
            for (Receipt x : all.receipts.values()) {
                String month = x.date.substring(0, 6);
                if (!x.card.equals(m.get("T0200")) || month.compareTo(from) < 0 || month.compareTo(to) > 0) continue;
                r.append(block(x));
            }
        }
        return r.toString();
    }

    /** A receipt as the app reads it: amounts in cents; item, payment and point rows in fixed columns. */
    private static String block(Receipt x) {
        StringBuilder b = new StringBuilder("<T5542>");
        String cents = String.valueOf(x.amount() * 100);
        b.append(t("T554201", "0")).append(t("T554202", x.date)).append(t("T554203", x.time)).append(t("T554204", "TW"))
                .append(t("T554205", x.shop)).append(t("T554207", cents)).append(t("T554208", x.shop))
                .append(t("T554209", x.invoice)).append(t("T554210", cents));
        // payment row: total at column 10, kind from 20
        b.append(t("T554211", String.format("%-10s%10d%s", "", x.amount(), x.pay)));
        // item row: count at 20, unit price at 30, discount % at 40, name from 66 (the last column is cut)
        for (String[] i : x.items) {
            b.append(t("T554212", String.format("%-20s%10s%10s%5s%21s%s ", "", i[1], i[2], i[3], "", i[0])));
        }
        for (String tag : new String[] {"T554213", "T554214", "T554217"}) b.append(t(tag, ""));
        // points row: gained at column 20, used at 30, total at 40
        b.append(t("T554218", String.format("%-20s%10d%10d%10d", x.date + x.time, x.points(), 0, x.points())));
        for (String tag : new String[] {"T554219", "T554220", "T554221", "T554222", "T554223", "T554224", "T554225"}) b.append(t(tag, ""));
        return b.append(t("T554226", x.rating)).append("</T5542>").toString();
    }

    /** 390001 M with a T5542 block: the member's rating (T554226, 1-5) of the receipt T554209. */
    static String rate(Map<String, String> f, Store store) {
        Map<String, String> m = store.account(v(f, "T0200"), v(f, "T0232"));
        String degree = v(f, "T554226");
        if (!degree.matches("[1-5]")) throw new Store.Fail("30", "評分錯誤");
        Receipts all = of(store);
        synchronized (all) {
            Receipt x = all.receipts.get(v(f, "T554209"));
            if (x == null || !x.card.equals(m.get("T0200"))) throw new Store.Fail("41", "查無此發票");
            x.rating = degree;
        }
        log("receipt " + v(f, "T554209") + " rated " + degree + " by " + m.get("T0200"));
        return t("T3900", "00");
    }

    /** 704371: a scanned receipt not claimed yet becomes the member's, with its points. */
    static String claim(Map<String, String> f, Store store) {
        Map<String, String> m = store.account(v(f, "T0200"), v(f, "T0232"));
        String invoice = invoiceOf(v(f, "T5546"));
        Receipts all = of(store);
        int gained;
        synchronized (all) {
            Receipt x = all.receipts.get(invoice);
            if (x == null) throw new Store.Fail("41", "查無此發票");
            if (!x.card.isEmpty()) throw new Store.Fail("42", "此發票已登錄");
            x.card = m.get("T0200");
            gained = x.points();
            synchronized (store) {
                addPoints(m, gained);
            }
        }
        log("receipt " + invoice + " claimed by " + m.get("T0200") + ": +" + gained + " points, now " + points(m));
        return t("T3900", "00") + pointBlock("發票補登", gained);
    }

    /** 207100, lucky-number part: the member's lucky numbers (T5590) of the current period. */
    static String lucky(Map<String, String> f, Store store) {
        Map<String, String> m = store.account(v(f, "T0200"), v(f, "T0232"));
        String from = periodStart(LocalDate.now()).format(DAY);
        String to = periodStart(LocalDate.now()).plusMonths(2).format(DAY);
        List<Receipt> period = new ArrayList<>();
        Receipts all = of(store);
        synchronized (all) {
            for (Receipt x : all.receipts.values()) {
                if (x.date.compareTo(from) >= 0 && x.date.compareTo(to) < 0) period.add(x);
            }
        }
        period.sort((a, b) -> (a.date + a.time + a.invoice).compareTo(b.date + b.time + b.invoice));
        StringBuilder r = new StringBuilder();
        int no = 0;
        for (Receipt x : period) {
            for (int i = 0; i < x.amount() / 1000; i++) {
                no++;
                if (!x.card.equals(m.get("T0200"))) continue;
                r.append("<T5590>").append(t("T559001", String.format("%06d", no))).append(t("T559002", x.invoice))
                        .append(t("T559003", x.date)).append("</T5590>");
            }
        }
        return r.toString();
    }

    /** A code of the store used once: its name and points go to the member. */
    private static String use(Map<String, String> m, Store store, String key, String what) {
        Receipts all = of(store);
        String[] prize;
        synchronized (all) {
            String v = all.codes.get(key);
            if (v == null) throw new Store.Fail("51", "查無此" + what);
            if (all.used.containsKey(key)) throw new Store.Fail("52", "此" + what + "已使用過");
            all.used.put(key, m.get("T0200"));
            prize = v.split("\\|");
            synchronized (store) {
                addPoints(m, Integer.parseInt(prize[1]));
            }
        }
        log(what + " " + key + " used by " + m.get("T0200") + ": +" + prize[1] + " points, now " + points(m));
        return t("T3900", "00") + pointBlock(prize[0], Integer.parseInt(prize[1]));
    }

    /** 249271, QR part (T5575 version, T5503 code). */
    static String qr(Map<String, String> f, Store store) {
        Map<String, String> m = store.account(v(f, "T0200"), v(f, "T0232"));
        return use(m, store, "qr." + v(f, "T5575") + "." + v(f, "T5503"), "QRCODE");
    }

    /** 528050: a happiness-point code (T0231), for members whose T0271 starts with Y. */
    static String gift(Map<String, String> f, Store store) {
        Map<String, String> m = store.account(v(f, "T0200"), v(f, "T0232"));
        if (!m.getOrDefault("T0271", "").startsWith("Y")) throw new Store.Fail("53", "無幸福點數贈與權限");
        return use(m, store, "happy." + v(f, "T0231"), "幸福點數條碼");
    }

    /** 272500 I without an event type: the events the member signed up for (T5568 blocks), seeded and signed up here. */
    static String signedUp(Map<String, String> f, Store store) {
        Map<String, String> m = store.account(v(f, "T0200"), v(f, "T0232"));
        return t("T3900", "00") + m.getOrDefault("signups", "") + Events.signedUpBy(store, m.get("T0200"));
    }
}

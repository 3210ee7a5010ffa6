// The project's stand-in for the ChiefPosService SOAP server (no real server can be had here): coupons, cash
// coupons and points (balances, gift list and exchange, using and giving coupons, histories by month).
package chiefpos;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;

import static chiefpos.ChiefPosServer.t;

/**
 * One per store, fed from the seed's cp.* keys ({m}, {m-1}, {m-2}: this month and the two before it in this year, yyyyMM):
 * cp.coupon.serial.(owner|used|Txxxxxx) owned coupons, cp.gift.id.Txxxxxx the gift list, cp.wallet.n.(owner|got|
 * counter|amount|Txxxxxx) cash coupons, cp.walletuse.n = wallet|yyyyMMddHHmmss|counter|amount, cp.point.n =
 * card|yyyyMMdd|shop|spent|gained|used points, cp.promo.card. Txxxxxx values are as sent (amounts and T554922
 * points in cents); the others are whole dollars and points. The member tag "points" holds the point balance.
 */
final class Coupons {

    static final String[] COUPON = {"T554901", "T554902", "T554903", "T554904", "T554905", "T554906", "T554907",
            "T554908", "T554909", "T554910", "T554911", "T554912", "T554913", "T554914", "T554915", "T554916", "T554917",
            "T554918", "T554922", "T554930", "T554931", "T554936", "T554937", "T554938", "T554940", "T554941"};
    private static final String[] WALLET = {"T553801", "T553802", "T553803", "T553804", "T553805", "T553806", "T553807",
            "T553808", "T553809", "T553810", "T553811", "T553812", "T553813", "T553814", "T553821", "T553822"};
    private static final int[] BAND_START = {1, 50, 100, 150, 200, 250, 300, 400, 500, 600, 800, 1000};
    private static final int PAGE = 10;
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    private static final Map<Store, Coupons> AREAS = new WeakHashMap<>();

    private final Store store;
    private final Map<String, Map<String, String>> coupons = new TreeMap<>();
    private final Map<String, Map<String, String>> gifts = new TreeMap<>();
    private final Map<String, Map<String, String>> wallets = new TreeMap<>();
    private final List<String[]> walletUses = new ArrayList<>();
    private final List<String[]> points = new ArrayList<>();
    /** card, "got" or "used", yyyyMMddHHmmss, coupon serial */
    private final List<String[]> events = new ArrayList<>();
    private final Set<String> exchanged = new HashSet<>();
    private final Map<String, String> promos = new TreeMap<>();

    private Coupons(Store store) {
        this.store = store;
        // Earlier months stay within this year, as the app's month pager does
        YearMonth now = YearMonth.now(), before = now.getMonthValue() > 1 ? now.minusMonths(1) : now;
        YearMonth twoBefore = before.getMonthValue() > 1 ? before.minusMonths(1) : before;
        DateTimeFormatter ym = DateTimeFormatter.ofPattern("yyyyMM");
        store.settings().forEach((k, raw) -> {
            if (!k.startsWith("cp.")) return;
            String v = raw.replace("{m}", now.format(ym)).replace("{m-1}", before.format(ym)).replace("{m-2}", twoBefore.format(ym));
            String[] part = k.split("\\.");
            switch (part[1]) {
                case "coupon": coupons.computeIfAbsent(part[2], n -> new TreeMap<>(Map.of("T554901", n))).put(part[3], v); break;
                case "gift": gifts.computeIfAbsent(part[2], n -> new TreeMap<>(Map.of("T554901", n))).put(part[3], v); break;
                case "wallet": wallets.computeIfAbsent(part[2], n -> new TreeMap<>()).put(part[3], v); break;
                case "walletuse": walletUses.add(v.split("\\|", -1)); break;
                case "point": points.add(v.split("\\|", -1)); break;
                case "promo": promos.put(part[2], v); break;
                default: break;
            }
        });
        coupons.forEach((serial, c) -> {
            events.add(new String[] {c.get("owner"), "got", c.get("T554930"), serial});
            if (c.containsKey("used")) events.add(new String[] {c.get("owner"), "used", c.get("used"), serial});
        });
    }

    static Coupons of(Store store) {
        synchronized (AREAS) {
            return AREAS.computeIfAbsent(store, Coupons::new);
        }
    }

    private static void log(String line) { System.out.println("[chiefpos] " + line); }

    private static String v(Map<String, String> f, String tag) { return f.getOrDefault(tag, ""); }

    /** A whole number, 0 when there is none. */
    static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String ok() { return t("T3900", "00"); }

    private static String block(String tag, String[] tags, Map<String, String> values) {
        StringBuilder r = new StringBuilder("<" + tag + ">");
        for (String each : tags) r.append(t(each, values.getOrDefault(each, "")));
        return r.append("</").append(tag).append(">").toString();
    }

    private Map<String, String> account(Map<String, String> f) { return store.account(v(f, "T0200"), v(f, "T0232")); }

    /** The cash left on a cash coupon, in dollars. */
    private int left(String n) {
        int left = num(wallets.get(n).get("amount"));
        for (String[] use : walletUses) if (use[0].equals(n)) left -= num(use[3]);
        return left;
    }

    /** Points by expiry date (Dec 31 of the year after they were earned): the balance, newest earnings first. */
    private TreeMap<String, Integer> lots(String card, int balance) {
        TreeMap<String, Integer> lots = new TreeMap<>();
        List<String[]> earned = new ArrayList<>();
        for (String[] p : points) if (p[0].equals(card) && num(p[4]) > 0) earned.add(p);
        earned.sort((a, b) -> b[1].compareTo(a[1]));
        for (String[] p : earned) {
            if (balance <= 0) break;
            int take = Math.min(balance, num(p[4]));
            lots.merge((num(p[1].substring(0, 4)) + 1) + "1231", take, Integer::sum);
            balance -= take;
        }
        if (balance > 0) lots.merge((LocalDate.now().getYear() + 1) + "1231", balance, Integer::sum);
        return lots;
    }

    private String pointLots(String card, int balance) {
        StringBuilder r = new StringBuilder();
        lots(card, balance).forEach((date, n) -> r.append("<T5532>").append(t("T553201", "")).append(t("T553202", ""))
                .append(t("T553203", "")).append(t("T553204", String.valueOf(n * 100))).append(t("T553205", date))
                .append(t("T553206", "")).append(t("T553207", "")).append(t("T553208", ""))
                .append(t("T553209", "購物累積點數，可於 APP 兌換折價券，" + date.substring(0, 4) + " 年底到期")).append(t("T553210", date))
                .append("</T5532>"));
        return r.toString();
    }

    /** 207100: the member's cash coupons with cash left, unused coupons, points by expiry and promotion text. */
    synchronized String balance(Map<String, String> f) {
        Map<String, String> m = account(f);
        String card = m.get("T0200");
        StringBuilder r = new StringBuilder(ok());
        wallets.forEach((n, w) -> {
            if (!card.equals(w.get("owner")) || left(n) <= 0) return;
            Map<String, String> values = new TreeMap<>(w);
            values.put("T553801", card);
            values.put("T553807", String.valueOf(left(n) * 100));
            values.putIfAbsent("T553810", "0");
            values.putIfAbsent("T553811", "0");
            r.append(block("T5538", WALLET, values));
        });
        coupons.values().forEach(c -> {
            if (card.equals(c.get("owner")) && !c.containsKey("used")) r.append(block("T5549", COUPON, c));
        });
        r.append(pointLots(card, num(m.getOrDefault("points", "0"))));
        if (promos.containsKey(card)) r.append(t("T5572", promos.get(card)));
        return r.toString();
    }

    /** Gifts not yet exchanged by this card, of the group asked (if any), priced within [from, to] cents. */
    private List<Map<String, String>> giftsFor(String card, String group, int from, int to) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> g : gifts.values()) {
            int cost = num(g.getOrDefault("T554922", "0"));
            if (exchanged.contains(card + "|" + g.get("T554901")) || cost < from || cost > to) continue;
            if (group.isEmpty() || group.equals(g.get("T554907"))) list.add(g);
        }
        return list;
    }

    /** 247100: one page of the gift list in the point band T0483-T0484 (cents; 0-0 = free), after T559603 sent. */
    synchronized String giftList(Map<String, String> f) {
        String card = account(f).get("T0200");
        List<Map<String, String>> list = giftsFor(card, v(f, "T554907"), num(v(f, "T0483")), num(v(f, "T0484")));
        int from = Math.min(num(v(f, "T559603")), list.size()), to = Math.min(from + PAGE, list.size());
        StringBuilder r = new StringBuilder(ok());
        for (Map<String, String> g : list.subList(from, to)) r.append(block("T5549", COUPON, g));
        return r.append("<T5596>").append(t("T559601", String.valueOf(list.size()))).append(t("T559602", String.valueOf(to)))
                .append(t("T559603", String.valueOf(to))).append(t("T559604", String.valueOf(to - from))).append("</T5596>").toString();
    }

    /** 247103: the first points-priced gift of each point band, as the band's sample. */
    synchronized String bands(Map<String, String> f) {
        String card = account(f).get("T0200");
        StringBuilder r = new StringBuilder(ok());
        for (int i = 0; i < BAND_START.length; i++) {
            int to = i + 1 < BAND_START.length ? BAND_START[i + 1] - 1 : 99999999;
            List<Map<String, String>> list = giftsFor(card, "N", BAND_START[i] * 100, to * 100);
            if (!list.isEmpty()) r.append(block("T5549", COUPON, list.get(0)));
        }
        return r.toString();
    }

    private String newSerial() {
        long last = 554900000000L;
        for (String serial : coupons.keySet()) last = Math.max(last, Long.parseLong(serial));
        return String.valueOf(last + 1);
    }

    /** 607090: the gift of the request (the listed one, else the request's own fields) for its points, once per card. */
    synchronized String exchange(Map<String, String> f) {
        Map<String, String> m = account(f);
        String card = m.get("T0200"), id = v(f, "T554901");
        if (id.isEmpty()) throw new Store.Fail("30", "兌換資料不完整");
        if (exchanged.contains(card + "|" + id)) throw new Store.Fail("42", "此優惠券已兌換過");
        Map<String, String> gift = new TreeMap<>();
        for (String tag : COUPON) if (!v(f, tag).isEmpty()) gift.put(tag, v(f, tag));
        gift.putAll(gifts.getOrDefault(id, Map.of()));
        int cost = num(gift.getOrDefault("T554922", "0")) / 100, balance = num(m.getOrDefault("points", "0"));
        if (cost > balance) throw new Store.Fail("51", "點數不足，無法兌換");
        String now = LocalDateTime.now().format(STAMP), serial = newSerial();
        if (cost > 0) {
            m.put("points", String.valueOf(balance - cost));
            points.add(new String[] {card, now.substring(0, 8), "點數兌換 " + gift.getOrDefault("T554913", ""), "0", "0", String.valueOf(cost)});
        }
        Map<String, String> c = new TreeMap<>(gift);
        c.put("T554901", serial);
        c.put("T554922", "");
        c.put("T554930", now);
        c.put("owner", card);
        coupons.put(serial, c);
        events.add(new String[] {card, "got", now, serial});
        exchanged.add(card + "|" + id);
        log("gift " + id + " " + gift.get("T554913") + " exchanged by " + card + " for " + cost + " points (" + m.get("points")
                + " left): coupon " + serial);
        return ok();
    }

    /** The member's unused coupon of the request's T554901. */
    private Map<String, String> owned(String card, Map<String, String> f) {
        Map<String, String> c = coupons.get(v(f, "T554901"));
        if (c == null || !card.equals(c.get("owner")) || c.containsKey("used")) throw new Store.Fail("41", "此優惠券已使用或不存在");
        return c;
    }

    /** 390001 M with a T5549 coupon: it is spent and the use recorded. */
    synchronized String use(Map<String, String> f) {
        String card = account(f).get("T0200"), now = LocalDateTime.now().format(STAMP);
        Map<String, String> c = owned(card, f);
        c.put("used", now);
        events.add(new String[] {card, "used", now, c.get("T554901")});
        log("coupon " + c.get("T554901") + " " + c.get("T554913") + " used by " + card);
        return ok();
    }

    /** 250115: the members with the phone T0203 (none is still a success). */
    String lookup(Map<String, String> f) {
        StringBuilder r = new StringBuilder(ok());
        for (Map<String, String> m : store.members("T0203", v(f, "T0203"))) {
            String name = m.getOrDefault("T0233", "");
            if (name.length() > 1) name = name.charAt(0) + "O" + (name.length() > 2 ? name.substring(2) : "");
            String gender = m.getOrDefault("T0234", "");
            r.append("<T0299>").append(t("T029901", m.get("T0200"))).append(t("T029903", name))
                    .append(t("T029907", gender.equals("M") ? "男" : gender.equals("F") ? "女" : "")).append("</T0299>");
        }
        return r.toString();
    }

    /** 515050: the coupon moves to the card T554929: the giver's use and the friend's gain are recorded. */
    synchronized String give(Map<String, String> f) {
        String card = account(f).get("T0200"), to = v(f, "T554929"), now = LocalDateTime.now().format(STAMP);
        Map<String, String> c = owned(card, f);
        if (!"1".equals(c.get("T554938"))) throw new Store.Fail("43", "此優惠券不可轉贈");
        if (to.equals(card) || store.members("T0200", to).isEmpty()) throw new Store.Fail("17", "查無受贈會員");
        c.put("owner", to);
        c.put("T554930", now);
        events.add(new String[] {card, "used", now, c.get("T554901")});
        events.add(new String[] {to, "got", now, c.get("T554901")});
        log("coupon " + c.get("T554901") + " " + c.get("T554913") + " given by " + card + " to " + to);
        return ok();
    }

    /** 200174 / 200173: the coupons this card got / used in the month T1304 (yyyyMM), by time. */
    synchronized String couponHistory(Map<String, String> f, String kind) {
        String card = account(f).get("T0200"), month = v(f, "T1304");
        List<String[]> found = new ArrayList<>();
        for (String[] e : events) if (card.equals(e[0]) && e[1].equals(kind) && e[2].startsWith(month) && !month.isEmpty()) found.add(e);
        found.sort((a, b) -> a[2].compareTo(b[2]));
        StringBuilder r = new StringBuilder(ok());
        for (String[] e : found) {
            Map<String, String> c = new TreeMap<>(coupons.get(e[3]));
            c.put(kind.equals("got") ? "T554930" : "T554931", e[2]);
            r.append(block("T5549", COUPON, c));
        }
        return r.toString();
    }

    private static String record(String amountTag, String stamp, String counter, String name, int cents) {
        StringBuilder r = new StringBuilder("<T5567>");
        for (int i = 1; i <= 10; i++) {
            String tag = String.format("T5567%02d", i);
            String value = tag.equals("T556702") ? stamp.substring(0, 8) : tag.equals("T556703") ? stamp.substring(8, 14)
                    : tag.equals("T556705") ? counter : tag.equals("T556706") ? name : tag.equals(amountTag) ? String.valueOf(cents) : "";
            r.append(t(tag, value));
        }
        return r.append("</T5567>").toString();
    }

    /** 217603 / 217602: cash coupons got (amount T556708) / used (amount T556707) from T1301 to T1302 (yyyyMMdd). */
    synchronized String cashHistory(Map<String, String> f, boolean got) {
        String card = account(f).get("T0200"), from = v(f, "T1301"), to = v(f, "T1302") + "999999";
        StringBuilder r = new StringBuilder(ok());
        TreeMap<String, String> found = new TreeMap<>();
        wallets.forEach((n, w) -> {
            if (!card.equals(w.get("owner"))) return;
            if (got) found.put(w.get("got") + n, record("T556708", w.get("got"), w.getOrDefault("counter", ""), w.get("T553804"), num(w.get("amount")) * 100));
            for (String[] use : walletUses) {
                if (!got && use[0].equals(n)) found.put(use[1] + n, record("T556707", use[1], use[2], w.get("T553804"), num(use[3]) * 100));
            }
        });
        found.forEach((key, rec) -> {
            if (key.compareTo(from) >= 0 && key.compareTo(to) <= 0) r.append(rec);
        });
        return r.toString();
    }

    /** 200171: the points by expiry and the point records of the month T1304 (yyyyMM). */
    synchronized String pointHistory(Map<String, String> f) {
        Map<String, String> m = account(f);
        String card = m.get("T0200"), month = v(f, "T1304");
        StringBuilder r = new StringBuilder(ok()).append(pointLots(card, num(m.getOrDefault("points", "0"))));
        List<String[]> found = new ArrayList<>();
        for (String[] p : points) if (p[0].equals(card) && p[1].startsWith(month) && !month.isEmpty()) found.add(p);
        found.sort((a, b) -> a[1].compareTo(b[1]));
        for (String[] p : found) {
            r.append("<T5567>").append(t("T556701", String.valueOf(num(p[3]) * 100))).append(t("T556702", p[1]))
                    .append(t("T556703", "")).append(t("T556704", "")).append(t("T556705", p[2])).append(t("T556706", ""))
                    .append(t("T556707", String.valueOf(num(p[5]) * 100))).append(t("T556708", String.valueOf(num(p[4]) * 100)))
                    .append(t("T556709", "")).append(t("T556710", "")).append("</T5567>");
        }
        return r.toString();
    }
}

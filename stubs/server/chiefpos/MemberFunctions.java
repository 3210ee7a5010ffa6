// The project's stand-in for the ChiefPosService SOAP server (no real server can be had here): the member tab's
// handlers (lucky game, parking, exchanged-gift history, birthday gifts, membership cancel).
package chiefpos;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static chiefpos.ChiefPosServer.t;
import static chiefpos.Coupons.num;

/**
 * Works on the members' live fields (Store.account) and on the seed's game.prize.n, park.n and
 * bday.id.Txxxxxx keys. Member tags of this area: points, car, parkfree, orders, bdaytaken, prizes.
 */
final class MemberFunctions {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    private static final String[] GIFT = {"T554901", "T554902", "T554903", "T554904", "T554905", "T554906", "T554907",
            "T554908", "T554909", "T554910", "T554911", "T554912", "T554913", "T554914", "T554915", "T554916", "T554917",
            "T554918", "T554922", "T554930", "T554931", "T554936", "T554937"};
    private static final int PAGE = 10;

    private MemberFunctions() {}

    private static String v(Map<String, String> f, String tag) { return f.getOrDefault(tag, ""); }

    /** Counts and amounts travel in hundredths (the app divides them by 100). */
    private static String hundredths(String n) { return String.valueOf(num(n) * 100); }

    private static void log(String line) { System.out.println("[chiefpos] " + line); }

    /** Seed keys under prefix ("bday." ...) grouped by their middle part, in key order. */
    private static Map<String, Map<String, String>> group(Store store, String prefix) {
        Map<String, Map<String, String>> g = new TreeMap<>();
        store.settings().forEach((k, val) -> {
            String[] part = k.split("\\.", 3);
            if (k.startsWith(prefix) && part.length == 3) g.computeIfAbsent(part[1], n -> new TreeMap<>()).put(part[2], val);
        });
        return g;
    }

    /** 249271, the slot game (no T5575): a free play (T5599 empty) while plays are left, or a paid one (T5599=Y) for APP45 points; a prize drawn from game.prize.n is given to the member. */
    static String game(Map<String, String> f, Store store) {
        synchronized (store) {
            Map<String, String> m = store.account(v(f, "T0200"), v(f, "T0232"));
            Map<String, String> s = store.settings();
            if (v(f, "T5599").equals("Y")) {
                int cost = num(s.getOrDefault("app.APP45", "0")), points = num(m.getOrDefault("points", "0"));
                if (points < cost) throw new Store.Fail("51", "點數不足，無法再玩一次");
                m.put("points", String.valueOf(points - cost));
                log("game: " + m.get("T0231") + " paid " + cost + " points, " + m.get("points") + " left");
            } else {
                String[] app02 = s.getOrDefault("app.APP02", "0").split("\\|");
                int played = num(m.getOrDefault("T0422", "0"));
                if (played >= num(app02[0])) throw new Store.Fail("52", "今日遊戲次數已用完");
                m.put("T0422", String.valueOf(played + 1));
                log("game: " + m.get("T0231") + " free play " + (played + 1) + " of " + app02[0]);
            }
            // weight|tag|text|value: T5532 points, T5538 cash coupon, T5549 coupon, - nothing
            List<String[]> prizes = new ArrayList<>();
            int total = 0;
            for (Map.Entry<String, String> e : s.entrySet()) {
                if (e.getKey().startsWith("game.prize.")) {
                    String[] p = (e.getValue() + "|").split("\\|", -1);
                    prizes.add(p);
                    total += num(p[0]);
                }
            }
            if (total == 0) throw new Store.Fail("53", "目前沒有獎項");
            int draw = RANDOM.nextInt(total);
            String[] p = prizes.get(0);
            for (String[] q : prizes) {
                p = q;
                if ((draw -= num(q[0])) < 0) break;
            }
            String tag = p[1], text = p[2], value = p[3], wire = hundredths(value);
            if (tag.equals("-")) {
                log("game: " + m.get("T0231") + " won nothing");
                return t("T3900", "00") + t("T3920", text);
            }
            if (tag.equals("T5532")) {
                m.put("points", String.valueOf(num(m.getOrDefault("points", "0")) + num(value)));
            }
            String date = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
            m.merge("prizes", date + "|" + tag + "|" + text + "|" + value, (a, b) -> a + ";" + b);
            log("game prize to " + m.get("T0231") + ": " + text + " " + value + (tag.equals("T5532") ? " (points now " + m.get("points") + ")" : ""));
            String block;
            switch (tag) {
                case "T5532":
                    block = t("T553206", text) + t("T553202", wire) + t("T553205", LocalDate.now().withDayOfYear(1).plusYears(1).minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE));
                    break;
                case "T5538":
                    block = t("T553805", wire) + t("T553809", "") + t("T553810", "") + t("T553811", "") + t("T553814", text);
                    break;
                default:
                    block = t("T554913", text);
                    break;
            }
            return t("T3900", "00") + "<" + tag + ">" + block + "</" + tag + ">" + t("T5574", text);
        }
    }

    /** 274100: the lots (park.n = name|lat,lng|car spaces|moto spaces|yuan an hour|discount page); the lot holding the member's car (car = lot|plate|HHmm in) gets its fee. */
    static String parkingLots(Map<String, String> f, Store store) {
        synchronized (store) {
            Map<String, String> m = store.account(v(f, "T0200"), v(f, "T0232"));
            String[] car = m.getOrDefault("car", "").split("\\|");
            StringBuilder r = new StringBuilder(t("T3900", "00"));
            store.settings().forEach((k, val) -> {
                if (!k.startsWith("park.")) return;
                String[] p = val.split("\\|");
                String lot = k.substring(5), plate = "", in = "", fee = "每小時 " + p[4] + " 元";
                if (car.length == 3 && car[0].equals(lot)) {
                    LocalDateTime since = LocalDate.now().atTime(LocalTime.parse(car[2], DateTimeFormatter.ofPattern("HHmm")));
                    if (since.isAfter(LocalDateTime.now())) since = since.minusDays(1);
                    long hours = Math.max(1, (java.time.Duration.between(since, LocalDateTime.now()).toMinutes() + 59) / 60);
                    long free = Math.min(6, freeMinutes(m, "PARK") / 60);
                    plate = car[1];
                    in = since.format(STAMP);
                    fee = plate + " 已停 " + hours + " 小時，折抵 " + Math.min(free, hours) + " 小時，應繳 " + Math.max(0, hours - free) * num(p[4]) + " 元";
                }
                r.append("<T4212>").append(t("T421201", plate)).append(t("T421202", in)).append(t("T421203", p[0]))
                        .append(t("T421204", "")).append(t("T421205", "")).append(t("T421206", "")).append(t("T421207", ""))
                        .append(t("T421208", hundredths(p[2]))).append(t("T421209", hundredths(p[3]))).append(t("T421210", "")).append(t("T421211", p[1]))
                        .append(t("T421212", "")).append(t("T421214", p.length > 5 ? p[5] : "")).append(t("T421224", fee)).append("</T4212>");
            });
            return r.toString();
        }
    }

    /** Free parking minutes of one kind (PARK inside cars, PARK1 outside cars, PARKM motorbikes): from receipts (parkfree) and grade. */
    private static int freeMinutes(Map<String, String> m, String kind) {
        int minutes = 0;
        for (String part : m.getOrDefault("parkfree", "").split(",")) {
            if (part.startsWith(kind + ":")) minutes += num(part.substring(kind.length() + 1));
        }
        return minutes + gradeMinutes(m, kind);
    }

    private static int gradeMinutes(Map<String, String> m, String kind) {
        if (kind.equals("PARKM")) return 0;
        switch (m.getOrDefault("T0251", "")) {
            case "D": return 120;
            case "G": return 60;
            case "S": return 30;
            default: return 0;
        }
    }

    /** 274103: the member's parking discounts by kind: T556612 from receipts, T556613 from the member grade, T556609 none yet. */
    static String parkingDiscounts(Map<String, String> f, Store store) {
        synchronized (store) {
            Map<String, String> m = store.account(v(f, "T0200"), v(f, "T0232"));
            StringBuilder r = new StringBuilder(t("T3900", "00"));
            for (String kind : new String[] {"PARK", "PARK1", "PARKM"}) {
                int grade = gradeMinutes(m, kind);
                r.append("<T5566>").append(t("T556602", kind)).append(t("T556609", "0"))
                        .append(t("T556612", hundredths(String.valueOf(freeMinutes(m, kind) - grade)))).append(t("T556613", hundredths(String.valueOf(grade)))).append("</T5566>");
            }
            return r.toString();
        }
    }

    /** 249071: the member's exchanged gifts (orders = yyyyMMddHHmmss|name|qty;...) of the month T1304 (yyyyMM). */
    static String orders(Map<String, String> f, Store store) {
        synchronized (store) {
            Map<String, String> m = store.account(v(f, "T0200"), v(f, "T0232"));
            StringBuilder r = new StringBuilder(t("T3900", "00"));
            for (String order : m.getOrDefault("orders", "").split(";")) {
                String[] o = order.split("\\|");
                if (o.length < 3 || !o[0].startsWith(v(f, "T1304"))) continue;
                r.append("<T5579>");
                for (int i = 1; i <= 13; i++) {
                    String tag = String.format("T5579%02d", i);
                    r.append(t(tag, tag.equals("T557909") ? o[0] : tag.equals("T557904") ? o[1] : tag.equals("T557903") ? hundredths(o[2]) : ""));
                }
                r.append("</T5579>");
            }
            return r.toString();
        }
    }

    /** The birthday gifts (bday.id.Txxxxxx) the member has not exchanged yet (bdaytaken = id,id...). */
    private static List<Map<String, String>> giftsLeft(Map<String, String> m, Store store) {
        List<String> taken = List.of(m.getOrDefault("bdaytaken", "").split(","));
        List<Map<String, String>> left = new ArrayList<>();
        group(store, "bday.").forEach((id, g) -> {
            if (!taken.contains(id)) left.add(g);
        });
        // a group's main item (T554914 = T554917) goes once none of its sub-items is left
        left.removeIf(g -> !g.getOrDefault("T554914", "").isEmpty() && g.get("T554914").equals(g.get("T554917"))
                && left.stream().noneMatch(o -> g.get("T554914").equals(o.get("T554914")) && !g.get("T554917").equals(o.get("T554917"))));
        return left;
    }

    /** 249170: a page of the member's birthday gifts; T5596 asks for the next page (T559603 = how many came before). */
    static String birthdayGifts(Map<String, String> f, Store store) {
        synchronized (store) {
            Map<String, String> m = store.account(v(f, "T0200"), v(f, "T0232"));
            List<Map<String, String>> left = giftsLeft(m, store);
            int from = Math.min(num(v(f, "T559603")), left.size()), to = Math.min(left.size(), from + PAGE);
            StringBuilder r = new StringBuilder(t("T3900", "00"));
            for (Map<String, String> g : left.subList(from, to)) {
                r.append("<T5549>");
                for (String tag : GIFT) r.append(t(tag, g.getOrDefault(tag, "")));
                r.append("</T5549>");
            }
            return r.append("<T5596>").append(t("T559601", String.valueOf(left.size()))).append(t("T559602", String.valueOf(to)))
                    .append(t("T559603", String.valueOf(from))).append(t("T559604", String.valueOf(left.size() - to))).append("</T5596>").toString();
        }
    }

    /** The bday.id whose gift number is T554903, or null. */
    private static String birthdayGift(Map<String, String> f, Store store) {
        for (Map.Entry<String, Map<String, String>> g : group(store, "bday.").entrySet()) {
            if (v(f, "T554903").equals(g.getValue().get("T554903"))) return g.getKey();
        }
        return null;
    }

    /** Whether a 607090 carries a birthday gift (other 607090 requests are another part's). */
    static boolean isBirthdayGift(Map<String, String> f, Store store) { return birthdayGift(f, store) != null; }

    /** 607090 with a birthday gift: its points (T554922) are taken, it leaves the member's list and joins the exchanged orders. */
    static String exchangeBirthdayGift(Map<String, String> f, Store store) {
        synchronized (store) {
            String no = v(f, "T554903"), id = birthdayGift(f, store);
            if (id == null) throw new Store.Fail("56", "查無此生日禮");
            Map<String, String> m = store.account(v(f, "T0200"), v(f, "T0232"));
            if (List.of(m.getOrDefault("bdaytaken", "").split(",")).contains(id)) throw new Store.Fail("54", "此生日禮已兌換");
            Map<String, String> g = group(store, "bday.").get(id);
            int cost = num(g.getOrDefault("T554922", "0")) / 100, points = num(m.getOrDefault("points", "0"));
            if (points < cost) throw new Store.Fail("51", "點數不足，無法兌換");
            m.put("points", String.valueOf(points - cost));
            m.merge("bdaytaken", id, (a, b) -> a + "," + b);
            m.merge("orders", LocalDateTime.now().format(STAMP) + "|" + g.get("T554913") + "|1", (a, b) -> a + ";" + b);
            log("birthday gift " + no + " " + g.get("T554913") + " exchanged by " + m.get("T0231") + " for " + cost + " points, " + m.get("points") + " left");
            return t("T3900", "00");
        }
    }

    /** 390001 DM: the cancel application is recorded; login answers it in T0244. */
    static String cancelMembership(Map<String, String> f, Store store) {
        synchronized (store) {
            Map<String, String> m = store.account(v(f, "T0200"), v(f, "T0232"));
            if (!v(f, "T0231").isEmpty() && !v(f, "T0231").equalsIgnoreCase(m.get("T0231"))) throw new Store.Fail("17", "查無此會員");
            if ("1".equals(m.get("T0244"))) throw new Store.Fail("55", "已申請取消會員");
            m.put("T0244", "1");
            log("cancel membership applied: " + m.get("T0231") + " on " + LocalDate.now());
            return t("T3900", "00");
        }
    }
}

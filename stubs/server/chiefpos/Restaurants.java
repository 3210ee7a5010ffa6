// The project's stand-in for the ChiefPosService SOAP server (no real server can be had here): restaurants.
package chiefpos;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;

import static chiefpos.ChiefPosServer.t;

/**
 * Restaurants (restaurant.<n>.T4237xx, with .times the day's slots, .tables tables a slot, .party the
 * largest party, .closed a closed weekday, .waiting groups already waiting, .minutes a group's wait)
 * seeded from seed.properties; bookings take a table of a slot, waiting entries get the next number.
 * One set per store. 279500 restaurants / free times, 340000 booking (556301 "1") or waiting ("2").
 */
public class Restaurants {

    private static final Map<Store, Restaurants> BY_STORE = new WeakHashMap<>();
    private static final DateTimeFormatter DAY = DateTimeFormatter.BASIC_ISO_DATE;

    /** restaurant id (T423702) -> its settings */
    private final Map<String, Map<String, String>> restaurants = new LinkedHashMap<>();
    /** "id date time" -> bookings of that slot */
    private final Map<String, List<Map<String, String>>> bookings = new HashMap<>();
    /** "id date" -> waiting entries of that day */
    private final Map<String, List<Map<String, String>>> waiting = new HashMap<>();

    private Restaurants(Store store) {
        Map<String, Map<String, String>> byNo = new TreeMap<>();
        store.settings().forEach((k, v) -> {
            String[] part = k.split("\\.");
            if (part.length == 3 && part[0].equals("restaurant")) byNo.computeIfAbsent(part[1], n -> new TreeMap<>()).put(part[2], v);
        });
        for (Map<String, String> r : byNo.values()) restaurants.put(r.get("T423702"), r);
    }

    private static synchronized Restaurants of(Store store) {
        return BY_STORE.computeIfAbsent(store, Restaurants::new);
    }

    private static String v(Map<String, String> f, String tag) { return f.getOrDefault(tag, ""); }

    private static int n(String value) {
        try {
            return value.isEmpty() ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new Store.Fail("R4", "用餐人數錯誤");
        }
    }

    /** Groups waiting today: the seeded ones plus those who joined. */
    private int waitingCount(Map<String, String> r) {
        return n(r.getOrDefault("waiting", "0")) + waiting.getOrDefault(r.get("T423702") + " " + LocalDate.now().format(DAY), List.of()).size();
    }

    /** 279500: without a restaurant id the restaurants (T4237); with one, its free times (T5563/T556303) for the date and party. */
    static String answer(Map<String, String> f, Store store, String base) {
        Restaurants rs = of(store);
        String id = v(f, "T423702");
        synchronized (rs) {
            if (id.isEmpty()) {
                StringBuilder r = new StringBuilder(t("T3900", "00"));
                for (Map<String, String> rest : rs.restaurants.values()) {
                    r.append("<T4237>");
                    rest.forEach((tag, value) -> {
                        if (tag.startsWith("T")) r.append(t(tag, value.replace("{base}", base)));
                    });
                    int count = rs.waitingCount(rest);
                    r.append(t("T423720", String.valueOf(count)))
                            .append(t("T423719", String.valueOf(count * n(rest.getOrDefault("minutes", "0"))))).append("</T4237>");
                }
                return r.toString();
            }
            Map<String, String> rest = rs.restaurant(id);
            return t("T3900", "00") + "<T5563>" + t("T556303", String.join(",", rs.freeTimes(rest, v(f, "T556302"),
                    n(v(f, "T556308")) + n(v(f, "T556309"))))) + "</T5563>";
        }
    }

    private Map<String, String> restaurant(String id) {
        Map<String, String> rest = restaurants.get(id);
        if (rest == null) throw new Store.Fail("R1", "查無此餐廳");
        return rest;
    }

    /** The slots of that date with a table left, for a party that fits; none on the closed weekday or before now. */
    private List<String> freeTimes(Map<String, String> rest, String date, int party) {
        List<String> free = new ArrayList<>();
        LocalDate day;
        try {
            day = LocalDate.parse(date, DAY);
        } catch (DateTimeParseException e) {
            throw new Store.Fail("R2", "用餐日期錯誤");
        }
        if (party < 1 || party > n(rest.getOrDefault("party", "0")) || day.getDayOfWeek().name().equals(rest.get("closed"))) return free;
        for (String time : rest.getOrDefault("times", "").split(",")) {
            if (day.atTime(LocalTime.parse(time)).isBefore(LocalDateTime.now())) continue;
            if (bookings.getOrDefault(rest.get("T423702") + " " + date + " " + time, List.of()).size() < n(rest.getOrDefault("tables", "0"))) free.add(time);
        }
        return free;
    }

    /** 340000: a booking takes a table of a free slot; a waiting entry gets today's next number (T556313). */
    static String bookOrWait(Map<String, String> f, Store store) {
        Map<String, String> m = store.member(v(f, "T0200"), v(f, "T0232"));
        Restaurants rs = of(store);
        synchronized (rs) {
            Map<String, String> rest = rs.restaurant(v(f, "T423702"));
            String date = v(f, "T556302"), time = v(f, "T556303"), phone = v(f, "T556312");
            int party = n(v(f, "T556308")) + n(v(f, "T556309"));
            if (v(f, "T556310").isEmpty() || !phone.matches("09\\d{8}")) throw new Store.Fail("R3", "訂位資料不完整");
            Map<String, String> entry = new LinkedHashMap<>();
            for (String tag : new String[] {"T556302", "T556303", "T556308", "T556309", "T556310", "T556311", "T556312", "T556314"}) entry.put(tag, v(f, tag));
            entry.put("T0200", m.get("T0200"));
            String name = rest.get("T423703");
            if (v(f, "T556301").equals("1")) {
                if (!rs.freeTimes(rest, date, party).contains(time)) throw new Store.Fail("R5", "此時段已無空位，請選擇其他時段");
                rs.bookings.computeIfAbsent(rest.get("T423702") + " " + date + " " + time, k -> new ArrayList<>()).add(entry);
                System.out.println("[chiefpos] booking " + name + " " + date + " " + time + " x" + party + " for " + v(f, "T556310") + " " + phone);
                return t("T3900", "00") + "<T5563>" + t("T556302", date) + t("T556303", time) + "</T5563>";
            }
            if (!v(f, "T556301").equals("2")) throw new Store.Fail("R6", "交易類別錯誤");
            if (party < 1 || party > n(rest.getOrDefault("party", "0"))) throw new Store.Fail("R4", "用餐人數錯誤");
            String number = String.valueOf(rs.waitingCount(rest) + 1);
            entry.put("T556313", number);
            rs.waiting.computeIfAbsent(rest.get("T423702") + " " + LocalDate.now().format(DAY), k -> new ArrayList<>()).add(entry);
            System.out.println("[chiefpos] waiting " + name + " number " + number + " x" + party + " for " + v(f, "T556310") + " " + phone);
            return t("T3900", "00") + "<T5563>" + t("T556313", number) + "</T5563>";
        }
    }
}

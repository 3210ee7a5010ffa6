// The project's stand-in for the ChiefPosService SOAP server (no real server can be had here): events.
package chiefpos;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;

import static chiefpos.ChiefPosServer.t;

/**
 * Event types (eventtype.<n>.Txxxxxx) and events (event.<n>.Txxxxxx, T556809 = places) seeded from
 * seed.properties; sign-ups are kept per event and fill its places. One set per store.
 * 272501 types, 272500 I with T5568/T556818 the events of a type, 272500 A a sign-up, 272502 the
 * member's data for the event page.
 */
public class Events {

    private static final Map<Store, Events> BY_STORE = new WeakHashMap<>();

    private final Map<String, Map<String, String>> types = new TreeMap<>();
    /** event id (T556801) -> its fields */
    private final Map<String, Map<String, String>> events = new LinkedHashMap<>();
    /** event id -> card -> the sign-up block */
    private final Map<String, Map<String, Map<String, String>>> signUps = new TreeMap<>();
    private int serial;

    private Events(Store store) {
        Map<String, Map<String, String>> byNo = new TreeMap<>();
        store.settings().forEach((k, v) -> {
            String[] part = k.split("\\.");
            if (part.length != 3) return;
            if (part[0].equals("eventtype")) types.computeIfAbsent(part[1], n -> new LinkedHashMap<>()).put(part[2], v);
            if (part[0].equals("event")) byNo.computeIfAbsent(part[1], n -> new TreeMap<>()).put(part[2], v);
        });
        for (Map<String, String> e : byNo.values()) events.put(e.get("T556801"), e);
    }

    private static synchronized Events of(Store store) {
        return BY_STORE.computeIfAbsent(store, Events::new);
    }

    private static String v(Map<String, String> f, String tag) { return f.getOrDefault(tag, ""); }

    private static Map<String, String> member(Map<String, String> f, Store store) {
        return store.member(v(f, "T0200"), v(f, "T0232"));
    }

    /** 272501: the event types. */
    static String types(Map<String, String> f, Store store) {
        member(f, store);
        Events ev = of(store);
        StringBuilder r = new StringBuilder(t("T3900", "00"));
        synchronized (ev) {
            for (Map<String, String> type : ev.types.values()) {
                r.append("<T5568>").append(t("T556803", type.get("T556803"))).append(t("T556818", type.get("T556818"))).append("</T5568>");
            }
        }
        return r.toString();
    }

    /** 272500 I with an event type: its events not yet over, with places left and this member's sign-up. */
    static String byType(Map<String, String> f, Store store) {
        String card = member(f, store).get("T0200"), type = v(f, "T556818");
        String today = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        Events ev = of(store);
        StringBuilder r = new StringBuilder(t("T3900", "00"));
        synchronized (ev) {
            for (Map<String, String> e : ev.events.values()) {
                if (!type.equals(e.get("T556818")) || e.getOrDefault("T556802", "").compareTo(today) < 0) continue;
                r.append(ev.block(e, card));
            }
        }
        return r.toString();
    }

    private int left(Map<String, String> e) {
        int taken = 0;
        for (Map<String, String> s : signUps.getOrDefault(e.get("T556801"), Map.of()).values()) taken += Integer.parseInt(s.get("T556816"));
        return Integer.parseInt(e.getOrDefault("T556809", "0")) - taken;
    }

    /** The event's fields, T556810 places left, and T556806/14/15/16 of this card's sign-up ("S" signed up). */
    private String block(Map<String, String> e, String card) {
        StringBuilder r = new StringBuilder("<T5568>");
        e.forEach((tag, value) -> r.append(t(tag, value)));
        r.append(t("T556810", String.valueOf(left(e))));
        Map<String, String> mine = signUps.getOrDefault(e.get("T556801"), Map.of()).get(card);
        if (mine != null) mine.forEach((tag, value) -> r.append(t(tag, value)));
        return r.append("</T5568>").toString();
    }

    /** 272500 A: the page's T5568 block (T556801 event, T556814 name, T556815 phone, T556816 people) signs the member up. */
    static String signUp(Map<String, String> f, Store store) {
        Map<String, String> m = member(f, store);
        String card = m.get("T0200");
        Events ev = of(store);
        synchronized (ev) {
            Map<String, String> e = ev.events.get(v(f, "T556801"));
            if (e == null) throw new Store.Fail("E1", "查無此活動");
            if (e.getOrDefault("T556802", "").compareTo(LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE)) < 0)
                throw new Store.Fail("E2", "活動已結束");
            Map<String, Map<String, String>> list = ev.signUps.computeIfAbsent(e.get("T556801"), k -> new LinkedHashMap<>());
            if (list.containsKey(card)) throw new Store.Fail("E3", "您已報名此活動");
            int people;
            try {
                people = Integer.parseInt(v(f, "T556816").isEmpty() ? "1" : v(f, "T556816"));
            } catch (NumberFormatException x) {
                throw new Store.Fail("E4", "報名人數錯誤");
            }
            if (people < 1) throw new Store.Fail("E4", "報名人數錯誤");
            if (people > ev.left(e)) throw new Store.Fail("E5", "活動名額已滿");
            Map<String, String> s = new LinkedHashMap<>();
            s.put("T556806", "S");
            s.put("T556814", v(f, "T556814").isEmpty() ? m.get("T0233") : v(f, "T556814"));
            s.put("T556815", v(f, "T556815").isEmpty() ? m.get("T0203") : v(f, "T556815"));
            s.put("T556816", String.valueOf(people));
            s.put("T556817", LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
            list.put(card, s);
            String serial = String.format("EV%08d", ++ev.serial);
            System.out.println("[chiefpos] event " + e.get("T556801") + " sign-up " + serial + ": " + m.get("T0231") + " x" + people
                    + ", places left " + ev.left(e));
            return t("T3900", "00") + t("T3700", serial) + ev.block(e, card);
        }
    }

    /** The events this card signed up for, in the blocks of the list by type. */
    static String signedUpBy(Store store, String card) {
        Events ev = of(store);
        StringBuilder r = new StringBuilder();
        synchronized (ev) {
            for (Map<String, String> e : ev.events.values()) {
                if (ev.signUps.getOrDefault(e.get("T556801"), Map.of()).containsKey(card)) r.append(ev.block(e, card));
            }
        }
        return r.toString();
    }

    /** 272502: the member's data the event page fills its form with. */
    static String userInfo(Map<String, String> f, Store store) {
        Map<String, String> m = member(f, store);
        StringBuilder r = new StringBuilder(t("T3900", "00"));
        for (String tag : new String[] {"T0200", "T0233", "T0234", "T0204", "T0203", "T0237", "T0251"}) r.append(t(tag, m.getOrDefault(tag, "")));
        return r.toString();
    }
}

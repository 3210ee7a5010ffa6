// The project's stand-in for the ChiefPosService SOAP server (no real server can be had here): the main screen's
// requests (member-card hint 207100, EC token 390018, the member's messages 270123 / 952301 / 372301).
package chiefpos;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Messages are member fields "msg.<id>.T5562xx" (T556202 "1" once read); the hint texts are settings
 * "sweet.<n>" = "from|to|text" (yyyyMMdd, {name} = the member's name).
 */
final class MainScreen {

    private static final String[] MSG = {"T556201", "T556202", "T556203", "T556204", "T556205", "T556206", "T556207", "T556208"};

    private MainScreen() {}

    private static void log(String line) { System.out.println("[chiefpos] " + line); }

    private static String v(Map<String, String> f, String tag) { return f.getOrDefault(tag, ""); }

    /** The stored member of the request's card (T0200). */
    private static Map<String, String> byCard(Map<String, String> f, Store store) {
        Map<String, String> m = store.fields(v(f, "T0200"));
        if (m == null) throw new Store.Fail("17", "查無此會員");
        return m;
    }

    /** 207100, sweet-message part: one T5572 per hint text valid today, for the member of card and password. */
    static String sweetMessage(Map<String, String> f, Store store) {
        String name = store.member(v(f, "T0200"), v(f, "T0232")).getOrDefault("T0233", "");
        String today = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        StringBuilder r = new StringBuilder();
        store.settings().forEach((k, text) -> {
            String[] part = text.split("\\|", 3);
            if (k.startsWith("sweet.") && part.length == 3 && today.compareTo(part[0]) >= 0 && today.compareTo(part[1]) <= 0) {
                r.append(ChiefPosServer.t("T5572", part[2].replace("{name}", name)));
            }
        });
        return r.toString();
    }

    /** 390018: a new EC token for the member of card and password; T4100 is the terminal it is bound to. */
    static String ecToken(Map<String, String> f, Store store) {
        String token = UUID.randomUUID().toString().replace("-", "");
        synchronized (store) {
            store.account(v(f, "T0200"), v(f, "T0232")).put("ec.token", token + "|" + v(f, "T4100"));
        }
        log("EC token issued for card " + v(f, "T0200"));
        return ChiefPosServer.t("T3700", token) + ChiefPosServer.t("T4100", v(f, "T4100"));
    }

    /** The member's message ids, newest first (by T556205, then id). */
    private static List<String> messageIds(Map<String, String> m) {
        TreeMap<String, String> ids = new TreeMap<>();
        m.forEach((k, val) -> {
            if (k.startsWith("msg.") && k.endsWith(".T556201")) ids.put(m.getOrDefault(k.replace("T556201", "T556205"), "") + val, val);
        });
        return new ArrayList<>(ids.descendingMap().values());
    }

    /** 270123: the card's messages, one T5562 block each; also the unread count (APP36). */
    static String messages(Map<String, String> f, Store store) {
        StringBuilder r = new StringBuilder();
        synchronized (store) {
            Map<String, String> m = byCard(f, store);
            for (String id : messageIds(m)) {
                r.append("<T5562>");
                for (String tag : MSG) r.append(ChiefPosServer.t(tag, m.getOrDefault("msg." + id + "." + tag, "")));
                r.append("</T5562>");
            }
        }
        return r.toString();
    }

    /** Unread messages of the request's card, for 920171's APP36 (the news tab's badge); else the setting. */
    static String unread(Map<String, String> f, Store store, String setting) {
        synchronized (store) {
            Map<String, String> m = store.fields(v(f, "T0200"));
            if (m == null) return setting;
            return String.valueOf(messageIds(m).stream().filter(id -> !"1".equals(m.get("msg." + id + ".T556202"))).count());
        }
    }

    /** 952301 (mark read) and 372301 (delete): each T556201 sent must be one of the card's messages. */
    static String readOrDelete(Map<String, String> f, Store store, boolean delete) {
        String[] ids = v(f, "T556201*").isEmpty() ? new String[0] : v(f, "T556201*").split("\n");
        if (ids.length == 0) throw new Store.Fail("30", "請先勾選訊息");
        synchronized (store) {
            Map<String, String> m = byCard(f, store);
            for (String id : ids) {
                if (!m.containsKey("msg." + id + ".T556201")) throw new Store.Fail("31", "查無此訊息(" + id + ")");
            }
            for (String id : ids) {
                if (delete) {
                    m.keySet().removeIf(k -> k.startsWith("msg." + id + "."));
                } else {
                    m.put("msg." + id + ".T556202", "1");
                }
            }
        }
        log("messages " + (delete ? "deleted" : "read") + " for card " + v(f, "T0200") + ": " + String.join(",", ids));
        return "";
    }
}

// The project's stand-in for the ChiefPosService SOAP server (no real server can be had here): its in-memory store.
package chiefpos;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Members (by ID number, fields keyed by the login reply's tags, T0231 = ID), issued SMS codes
 * (phone -> code) and settings (version, maintain.*, app.APPnn), seeded from seed.properties.
 */
public class Store {

    /** A refused request: T3900 code and T3920 text. */
    static class Fail extends RuntimeException {
        final String code;
        Fail(String code, String text) { super(text); this.code = code; }
    }

    static final String[] PROFILE = {"T0204", "T0233", "T0234", "T0237", "T0239", "T0243", "T0247", "T0259", "T02D1"};
    private static final DateTimeFormatter DAY = DateTimeFormatter.BASIC_ISO_DATE;

    private final Map<String, String> settings = new TreeMap<>();
    private final Map<String, Map<String, String>> members = new LinkedHashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    Store(InputStream seed) throws IOException {
        Properties p = new Properties();
        p.load(new InputStreamReader(seed, StandardCharsets.UTF_8));
        Map<String, Map<String, String>> byNo = new TreeMap<>();
        for (String k : p.stringPropertyNames()) {
            String[] part = k.split("\\.", 3);
            if (part[0].equals("member") && part.length == 3) {
                byNo.computeIfAbsent(part[1], n -> new HashMap<>()).put(part[2], p.getProperty(k));
            } else {
                settings.put(k, p.getProperty(k));
            }
        }
        for (Map<String, String> m : byNo.values()) members.put(m.get("T0231").toUpperCase(), m);
    }

    private static void log(String line) { System.out.println("[chiefpos] " + line); }

    private static String v(Map<String, String> f, String tag) { return f.getOrDefault(tag, ""); }

    /** A copy of the member with this ID number, or null. */
    public synchronized Map<String, String> member(String id) {
        Map<String, String> m = members.get(id.toUpperCase());
        return m == null ? null : new TreeMap<>(m);
    }

    /** The SMS code last issued for this phone, or null. */
    public synchronized String code(String phone) { return codes.get(phone); }

    public synchronized Map<String, String> settings() { return new TreeMap<>(settings); }

    /** Changes a setting, e.g. maintain.start/maintain.close to open a maintenance window. */
    public synchronized void set(String key, String value) {
        settings.put(key, value);
        log("setting " + key + " = " + value);
    }

    synchronized String issueCode(String phone) {
        if (!phone.matches("09\\d{8}")) throw new Fail("12", "手機號碼格式錯誤");
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(phone, code);
        log("code " + code + " issued for " + phone);
        return code;
    }

    private Map<String, String> byCard(String card) {
        return members.values().stream().filter(o -> card.equals(o.get("T0200"))).findFirst().orElse(null);
    }

    /** The stored fields (no copy: lock the store) of the member with this card number, or null. */
    Map<String, String> fields(String card) { return byCard(card); }

    /** The member with this card number and password. */
    synchronized Map<String, String> member(String card, String pw) {
        return new HashMap<>(account(card, pw));
    }

    /** The live fields of the member with this card number and password, for the area handlers to change. */
    synchronized Map<String, String> account(String card, String pw) {
        return own(card, "", pw);
    }

    /** Copies of the members whose field tag holds this value (e.g. T0203 phone, T0200 card). */
    synchronized List<Map<String, String>> members(String tag, String value) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> m : members.values()) if (value.equals(m.get(tag))) found.add(new HashMap<>(m));
        return found;
    }

    /** The member's fields for the login reply; gift blocks are handed out once. */
    synchronized Map<String, String> login(String id, String pw) {
        Map<String, String> m = members.get(id.toUpperCase());
        if (m == null || pw.isEmpty() || !pw.equals(m.get("T0232"))) throw new Fail("N1", "帳號或密碼錯誤");
        Map<String, String> copy = new HashMap<>(m);
        if (m.remove("gifts") != null) log("login gifts handed to " + m.get("T0231"));
        return copy;
    }

    private void checkCode(String phone, String code) {
        if (code.isEmpty() || !code.equals(codes.get(phone))) throw new Fail("13", "驗證碼錯誤");
    }

    /** Checks the SMS code issued for this phone and uses it up. */
    synchronized void useCode(String phone, String code) {
        checkCode(phone, code);
        codes.remove(phone);
    }

    /** The stored member itself (not a copy), by card number or else ID number, with its password; for area handlers. */
    synchronized Map<String, String> own(String card, String id, String pw) {
        Map<String, String> m = card.isEmpty() ? members.get(id.toUpperCase()) : byCard(card);
        if (m == null) throw new Fail("17", "查無此會員");
        if (!pw.equals(m.get("T0232"))) throw new Fail("N1", "帳號或密碼錯誤");
        return m;
    }

    synchronized String addMember(Map<String, String> f) {
        String id = v(f, "T0202").toUpperCase(), phone = v(f, "T0203");
        if (id.isEmpty() || phone.isEmpty() || v(f, "T0232").isEmpty() || v(f, "T0233").isEmpty())
            throw new Fail("30", "申辦資料不完整");
        checkCode(phone, v(f, "T0221"));
        if (members.containsKey(id)) throw new Fail("15", "此身分證字號已是會員");
        long card = 880000000000L;
        for (Map<String, String> o : members.values()) card = Math.max(card, Long.parseLong(o.get("T0200")));
        Map<String, String> m = new HashMap<>();
        for (String tag : PROFILE) m.put(tag, v(f, tag));
        m.putIfAbsent("T0259", "N");
        LocalDate today = LocalDate.now();
        m.putAll(Map.of("T0231", id, "T0200", String.format("%012d", card + 1), "T0203", phone,
                "T0232", v(f, "T0232"), "T0422", "0", "T0251", "N", "T0277", "0", "T0244", "0", "T0271", "N", "T02C6", "0"));
        m.put("T1403", today.format(DAY));
        m.put("T1402", today.plusYears(1).format(DAY));
        members.put(id, m);
        codes.remove(phone);
        log("member added: " + id + " card " + m.get("T0200") + " " + m.get("T0233") + " " + phone);
        return m.get("T0200");
    }

    synchronized void resetPassword(Map<String, String> f) {
        Map<String, String> m = members.get(v(f, "T0231").toUpperCase());
        if (m == null) throw new Fail("17", "查無此會員");
        String phone = v(f, "T0203");
        if (!phone.equals(m.get("T0203"))) throw new Fail("16", "手機號碼與會員資料不符");
        checkCode(phone, v(f, "T0221"));
        if (v(f, "T0248").isEmpty()) throw new Fail("30", "請輸入新密碼");
        m.put("T0232", v(f, "T0248"));
        codes.remove(phone);
        log("password changed (forgotten): " + m.get("T0231"));
    }

    /** Finds the member by card (T0200) or ID (T0231), checks T0232 and sets the fields sent. */
    synchronized void modify(Map<String, String> f) {
        String card = v(f, "T0200"), id = v(f, "T0231").toUpperCase();
        Map<String, String> m = members.get(id);
        if (!card.isEmpty()) m = byCard(card);
        if (m == null || (!id.isEmpty() && !id.equals(m.get("T0231")))) throw new Fail("17", "查無此會員");
        if (!v(f, "T0232").equals(m.get("T0232"))) throw new Fail("N1", "帳號或密碼錯誤");
        StringBuilder changed = new StringBuilder();
        for (String tag : PROFILE) {
            if (!v(f, tag).isEmpty() && !v(f, tag).equals(m.get(tag))) {
                m.put(tag, v(f, tag));
                changed.append(' ').append(tag).append('=').append(v(f, tag));
            }
        }
        if (changed.length() > 0) log("profile updated: " + m.get("T0231") + changed);
        if (!v(f, "T0248").isEmpty()) {
            m.put("T0232", v(f, "T0248"));
            log("password changed: " + m.get("T0231"));
        }
    }
}

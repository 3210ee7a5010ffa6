// The project's stand-in for the ChiefPosService SOAP server (no real server can be had here).
package chiefpos;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Answers POSTs to /WSChiefPos.asmx: a SOAP envelope whose receiveData holds the URL-encoded
 * <Trans>; the reply is ConnectData.responseHead (with the request's namespace), the URL-encoded
 * <TransXML> and responseBottom.
 */
public class ChiefPosServer {

    private static final String NS = "http://chiefpay.com/";
    private static final String HEAD = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\"><ChiefPosServiceResult>";
    private static final String BOTTOM = "</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>";
    private static final String[] LOGIN = {"T0200", "T0232", "T0233", "T0234", "T0204", "T0203", "T0239", "T0237", "T0247",
            "T0243", "T0259", "T0422", "T02D1", "T0251", "T0277", "T1403", "T1402", "T0244", "T0271", "T02C6"};

    private final HttpServer http;
    private final Store store;
    private volatile int latency;
    private volatile Runnable beforeAnswer = () -> { };

    private ChiefPosServer(HttpServer http, Store store) {
        this.http = http;
        this.store = store;
    }

    /** Starts on 127.0.0.1 (port 0 = a free one) with the store seeded from seed.properties. */
    public static ChiefPosServer start(int port) throws IOException {
        Store store;
        try (InputStream in = ChiefPosServer.class.getResourceAsStream("seed.properties")) {
            if (in == null) throw new IOException("chiefpos/seed.properties not on the class path");
            store = new Store(in);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ChiefPosServer server = new ChiefPosServer(http, store);
        http.createContext("/", server::exchange);
        http.start();
        return server;
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    public void stop() { http.stop(0); }

    public Store store() { return store; }

    /** Each answer leaves this much later, as over a phone's network (0: at once). */
    public void latency(int millis) { latency = millis; }

    /** Runs on the server's thread before each answer leaves (the host: until the app's main thread has caught up). */
    public void beforeAnswer(Runnable wait) { beforeAnswer = wait; }

    public static void main(String[] args) throws IOException {
        ChiefPosServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("[chiefpos] ChiefPosService stand-in at " + server.baseUrl() + "/WSChiefPos.asmx");
    }

    private void exchange(HttpExchange ex) throws IOException {
        try (ex) {
            if (!ex.getRequestMethod().equals("POST") || !ex.getRequestURI().getPath().equals("/WSChiefPos.asmx")) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            String ns = NS, trans;
            try {
                Document env = parse(ex.getRequestBody().readAllBytes(), true);
                Node service = env.getElementsByTagNameNS("*", "ChiefPosService").item(0);
                if (service.getNamespaceURI() != null) ns = service.getNamespaceURI();
                String data = env.getElementsByTagNameNS("*", "receiveData").item(0).getTextContent();
                Element root = parse(URLDecoder.decode(data, StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8), false).getDocumentElement();
                Map<String, String> f = fields(root);
                trans = answer(f);
                System.out.println("[chiefpos] " + f.get("T0300") + " " + f.getOrDefault("T0230", "") + " -> T3900="
                        + trans.replaceAll("^<T3900>([^<]*)</T3900>.*", "$1"));
            } catch (Exception e) {
                trans = t("T3900", "96") + t("T3920", "電文格式錯誤");
            }
            byte[] body = (HEAD.replace(NS, ns) + URLEncoder.encode("<TransXML>" + trans + "</TransXML>", StandardCharsets.UTF_8) + BOTTOM)
                    .getBytes(StandardCharsets.UTF_8);
            try {
                Thread.sleep(latency);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            beforeAnswer.run();
            ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static Document parse(byte[] xml, boolean namespaces) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(namespaces);
        DocumentBuilder b = f.newDocumentBuilder();
        b.setErrorHandler(new DefaultHandler()); // no "[Fatal Error]" lines on stderr
        return b.parse(new ByteArrayInputStream(xml));
    }

    /** Leaf elements of the request by tag; the first one of a tag wins; "tag*" holds all of a tag, a line each. */
    private static Map<String, String> fields(Element root) {
        Map<String, String> f = new HashMap<>();
        NodeList all = root.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            if (e.getElementsByTagName("*").getLength() == 0) {
                f.putIfAbsent(e.getTagName(), e.getTextContent().trim());
                f.merge(e.getTagName() + "*", e.getTextContent().trim(), (a, b) -> a + "\n" + b);
            }
        }
        return f;
    }

    static String t(String tag, String value) {
        String v = value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + tag + ">" + v + "</" + tag + ">";
    }

    private String answer(Map<String, String> f) {
        String process = f.getOrDefault("T0300", ""), sub = f.getOrDefault("T0230", "");
        try {
            switch (process) {
                case "920170": return maintenance();
                case "920171": return appData(f);
                case "260000": return goods(f);
                case "207100": return Coupons.of(store).balance(f) + MainScreen.sweetMessage(f, store) + Receipts.lucky(f, store);
                case "390018": return ok() + MainScreen.ecToken(f, store);
                case "270123": return ok() + MainScreen.messages(f, store);
                case "952301": return ok() + MainScreen.readOrDelete(f, store, false);
                case "372301": return ok() + MainScreen.readOrDelete(f, store, true);
                case "247100": return Coupons.of(store).giftList(f);
                case "247103": return Coupons.of(store).bands(f);
                case "607090":
                    if (MemberFunctions.isBirthdayGift(f, store)) return MemberFunctions.exchangeBirthdayGift(f, store);
                    return Coupons.of(store).exchange(f);
                case "250115": return Coupons.of(store).lookup(f);
                case "515050": return Coupons.of(store).give(f);
                case "200171": return Coupons.of(store).pointHistory(f);
                case "200173": return Coupons.of(store).couponHistory(f, "used");
                case "200174": return Coupons.of(store).couponHistory(f, "got");
                case "217602": return Coupons.of(store).cashHistory(f, false);
                case "217603": return Coupons.of(store).cashHistory(f, true);
                case "274100": return MemberFunctions.parkingLots(f, store);
                case "274103": return MemberFunctions.parkingDiscounts(f, store);
                case "249071": return MemberFunctions.orders(f, store);
                case "249170": return MemberFunctions.birthdayGifts(f, store);
                case "272501": return Events.types(f, store);
                case "272502": return Events.userInfo(f, store);
                case "272500":
                    if (sub.equals("A")) return Events.signUp(f, store);
                    if (!f.getOrDefault("T556818", "").isEmpty()) return Events.byType(f, store);
                    if (sub.equals("I")) return Receipts.signedUp(f, store);
                    break;
                case "279500": return Restaurants.answer(f, store, baseUrl());
                case "340000": return Restaurants.bookOrWait(f, store);
                case "390001":
                    switch (sub) {
                        case "A": return ok() + t("T0221", store.issueCode(f.getOrDefault("T0203", "")));
                        case "I": return login(f);
                        case "B": return ok() + t("T0200", store.addMember(f));
                        case "F": store.resetPassword(f); return ok();
                        case "M":
                            if (f.containsKey("T02C7")) return EWallet.modify(f, store);
                            if (f.containsKey("T554226")) return Receipts.rate(f, store);
                            if (f.containsKey("T554901")) return Coupons.of(store).use(f);
                            store.modify(f); return ok();
                        case "DM": return MemberFunctions.cancelMembership(f, store);
                        default: break;
                    }
                    break;
                case "392022": return EWallet.password(f, store);
                case "207000": return EWallet.balance(f, store);
                case "217600": return EWallet.history(f, store, false);
                case "217601": return EWallet.history(f, store, true);
                case "217100": return Receipts.list(f, store);
                case "704371": return Receipts.claim(f, store);
                case "249271": return f.containsKey("T5575") ? Receipts.qr(f, store) : MemberFunctions.game(f, store);
                case "528050": return Receipts.gift(f, store);
                default: break;
            }
            throw new Store.Fail("96", "系統不支援此交易(" + process + (sub.isEmpty() ? "" : "/" + sub) + ")");
        } catch (Store.Fail e) {
            return t("T3900", e.code) + t("T3920", e.getMessage());
        }
    }

    private static String ok() { return t("T3900", "00"); }

    private String maintenance() {
        Map<String, String> s = store.settings();
        String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        String start = s.getOrDefault("maintain.start", ""), close = s.getOrDefault("maintain.close", "");
        boolean on = !start.isEmpty() && now.compareTo(start) >= 0 && now.compareTo(close) <= 0;
        return ok() + t("T5580", on ? "1" : "0") + t("T5581", start) + t("T5582", close) + t("T5583", s.get("maintain.url"));
    }

    /** Version block, then one T5595 per app.APPnn: "|" splits values, "Txxxxxx=v" names another tag, {base} = this server. */
    private String appData(Map<String, String> f) {
        StringBuilder r = new StringBuilder(ok()).append("<T5588>").append(t("T558899", store.settings().get("version"))).append("</T5588>");
        store.settings().forEach((k, v) -> {
            if (!k.startsWith("app.")) return;
            if (k.equals("app.APP36")) v = MainScreen.unread(f, store, v);
            r.append("<T5595>").append(t("T559502", k.substring(4)));
            for (String part : v.replace("{base}", baseUrl()).split("\\|")) {
                r.append(part.matches("T\\d{6}=.*") ? t(part.substring(0, 7), part.substring(8)) : t("T559503", part));
            }
            r.append("</T5595>");
        });
        return r.toString();
    }

    /** The EC goods (goods.<n>.Txxxxxx) for a member, valid for an hour (T1465). */
    private String goods(Map<String, String> f) {
        store.member(f.getOrDefault("T0200", ""), f.getOrDefault("T0232", ""));
        StringBuilder r = new StringBuilder(ok()).append(t("T1465", LocalDateTime.now().plusHours(1).format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))));
        Map<String, Map<String, String>> goods = new java.util.TreeMap<>();
        store.settings().forEach((k, v) -> {
            String[] part = k.split("\\.");
            if (part[0].equals("goods") && part.length == 3) goods.computeIfAbsent(part[1], n -> new java.util.TreeMap<>()).put(part[2], v);
        });
        for (Map<String, String> g : goods.values()) {
            r.append("<T5571>");
            g.forEach((tag, v) -> r.append(t(tag, v.replace("{base}", baseUrl()))));
            r.append("</T5571>");
        }
        return r.toString();
    }

    /** 00, or N3 while name, birthday, address or email is missing; gift blocks come from the store. */
    private String login(Map<String, String> f) {
        Map<String, String> m = store.login(f.getOrDefault("T0231", ""), f.getOrDefault("T0232", ""));
        boolean incomplete = false;
        for (String tag : new String[] {"T0233", "T0204", "T0239", "T0237"}) incomplete |= m.getOrDefault(tag, "").isEmpty();
        StringBuilder r = new StringBuilder(t("T3900", incomplete ? "N3" : "00"));
        for (String tag : LOGIN) r.append(t(tag, m.getOrDefault(tag, "")));
        String id = m.get("T0231");
        r.append(t("T0202", id.substring(0, 3) + "*".repeat(Math.max(0, id.length() - 5)) + id.substring(Math.max(3, id.length() - 2))));
        return r.append(m.getOrDefault("gifts", "")).toString();
    }
}

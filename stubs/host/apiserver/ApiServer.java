/*
 * ApiServer: a stand-in for the app's own HTTP/XML API server (the one evviVel.Controllers.MobileAPI talks to),
 * which can't be had here. Plain JDK (com.sun.net.httpserver), bound to 127.0.0.1, state in memory.
 *
 * It answers the 27 endpoints by the last segment of the request path (AppSettings.asp, ..., IntlSmsSend.aspx),
 * takes parameters from the query string and from a form body (names matched without regard to case), and
 * always answers 200 with the XML the app's callers read (no XML declaration, root <Response>). A request it
 * can't serve gets that endpoint's error form (its result code and message elements), never a crash.
 * Every answer is computed from its state and the request; the data it ships beside this file are the texts
 * (AppResources.xml), the calling rates (Rates.csv) and the top-up operators (TopupOperators.csv).
 *
 * Stand-in choices: SMS and calls are printed (the last SMS per number is kept, see lastSms); card payments
 * are declined unless setAcceptPayments(true); a new account starts with WELCOME_CREDIT; ResourcesVer and
 * InterfaceVer default to the app's stored 20160101, so nothing is fetched until a test changes them;
 * LatestAndroidVersion defaults to the app's own version 2.0.20230321, which is not newer.
 *
 * Run alone: java stubs/host/apiserver/ApiServer.java 8080   (prints its base URL)
 * In tests:  ApiServer s = ApiServer.start(0); ... s.baseUrl() ... s.stop();
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.Year;
import java.time.YearMonth;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class ApiServer {

    // ---------------------------------------------------------------------------------------------------
    // Settings of this server
    // ---------------------------------------------------------------------------------------------------

    static final String BRAND = "Pelvoria";
    static final String API_FOLDER = "mobi/app/";
    static final double WELCOME_CREDIT = 5.00;
    static final double INVITE_FEE = 0.02;        // per newly invited number
    static final int PIN_TRIES = 3;
    static final String LOGIN_NO = "^(1?([2-9][0-9]{2}[2-9][0-9]{6})|(([0-9]{9})([0-9])*))$";   // ActivityLogin
    static final String SMS_NO = "^(1?([2-9][0-8][0-9][2-9][0-9]{6})|((011|00)([0-9]{9})([0-9])*))$";

    /** Access numbers by country code of the caller: the first is speed dial 99, the others are per destination. */
    static final Map<String, String> ACCESS_FIRST = Map.of("1", "14165550100", "44", "442079460100", "91", "912261230100");
    static final int ACCESS_POOL = 10;

    /** The theme AppInterface.aspx answers (RRGGBB), different from the app's built-in colours. */
    static final String[][] COLORS = {
            {"TitleBar", "2E7D6B"}, {"SubTitle", "8CC7B8"}, {"Canvas", "F4F8F7"}, {"SideBarBg", "EEF3F2"},
            {"InputBg", "D5DEDC"}, {"InputButton", "3FA98F"}, {"LoginButton", "1F5C4E"}, {"TabsBg", "F2A33A"},
            {"TabsSelectedBg", "D98A2B"}, {"MsgInBg", "D2EFE7"}, {"MsgOutBg", "E3EEF9"}, {"Highlight", "CFE3DE"},
            {"TextColor", "1E2A28"}, {"TextLight", "FFFFFF"}, {"MsgSuccBg", "C7E5C1"}, {"MsgSuccBrd", "176A41"},
            {"MsgFailBg", "FAD8DA"}, {"MsgFailBrd", "860006"}, {"DialpadText", "F8F8FF"}, {"DialpadBg", "24695A"}};

    // ---------------------------------------------------------------------------------------------------
    // State
    // ---------------------------------------------------------------------------------------------------

    public record Credentials(String telNo, String username, String password, String lineNo, String clientId, String userKey) {}

    record Rate(String country, String prefix, String area, double[] perMin) {
        double forCallType(int callType) { return perMin[Math.max(1, Math.min(3, callType)) - 1]; }
    }

    record Operator(int id, String country, String countryCode, String name, List<String> prefixes, String currency,
                    double lRate, double currencyRate, double taxRate, double markupFixed, double markupPercent,
                    double min, double max, List<Double> fixed, String custService) {
        boolean serves(String intl) { return prefixes.stream().anyMatch(intl::startsWith); }
    }

    record Msg(boolean in, String text, long time) {}

    record Cdr(long id, String lineNo, long start, String callerId, String calledNo, int minutes, String status, int callType) {}

    static final class Topup {
        long id, time;
        String mobileNo, recipient = "", status = "Incomplete";
        Operator op;
        double sender, posted, tax;
        int statusId = 10;   // 10 quoted, 0 failed, 100 done (the ids TopupHistory displays)
    }

    static final class Pin {
        final String code;
        int tries;
        Pin(String code) { this.code = code; }
    }

    static final class Account {
        String telNo, intl, clientId, lineNo, username, password, key, sipPwd, clientName, deviceToken = "";
        double balance = WELCOME_CREDIT, minPay = 5, maxPay = 100;
        int callType = 1;
        boolean wifi, playBal, playMin, sip;
        final Map<String, String> billing = new LinkedHashMap<>();
        List<String> contacts = List.of();
        final LinkedHashMap<String, Integer> speedDials = new LinkedHashMap<>(16, 0.75f, true);   // destination -> slot, LRU
        final Map<String, List<Msg>> chats = new LinkedHashMap<>();         // peer -> messages, the most recent last
        final List<Cdr> cdrs = new ArrayList<>();
        final List<Topup> topups = new ArrayList<>();
        final Set<String> invited = new LinkedHashSet<>();
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>();     // by international number
    private final Map<String, Pin> pins = new HashMap<>();
    private final Map<String, String> sms = new HashMap<>();
    private final List<String> accessLog = new ArrayList<>();
    private final List<Rate> rates;
    private final List<Operator> operators;
    private final Map<String, String> texts;
    private int nextClientId = 5001, nextLineNo = 1001;
    private long nextCdrId = 9001, nextPaymentId = 7001;
    private boolean acceptPayments;
    private String resourcesVer = "20160101", interfaceVer = "20160101", latestAndroidVersion = "2.0.20230321";

    private final HttpServer http;
    private final ExecutorService pool;
    private final Map<String, Endpoint> routes = new HashMap<>();

    // ---------------------------------------------------------------------------------------------------
    // Life cycle and the public methods tests may use
    // ---------------------------------------------------------------------------------------------------

    public static void main(String[] args) throws IOException {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(server.baseUrl());
    }

    /** Starts a server on 127.0.0.1:port (0 = a free port). */
    public static ApiServer start(int port) throws IOException {
        ApiServer server = new ApiServer(port);
        server.http.start();
        return server;
    }

    private ApiServer(int port) throws IOException {
        Path dir = dataDir();
        rates = readTable(dir.resolve("Rates.csv")).stream().map(f -> new Rate(f[0], f[1], f[2],
                new double[]{Double.parseDouble(f[3]), Double.parseDouble(f[4]), Double.parseDouble(f[5])})).toList();
        operators = readTable(dir.resolve("TopupOperators.csv")).stream().map(f -> new Operator(Integer.parseInt(f[0]),
                f[1], f[2], f[3], List.of(f[4].trim().split("\\s+")), f[5], dbl(f[6]), dbl(f[7]), dbl(f[8]), dbl(f[9]),
                dbl(f[10]), dbl(f[11]), dbl(f[12]),
                f[13].isBlank() ? List.of() : Arrays.stream(f[13].split(",")).map(Double::valueOf).toList(), f[14])).toList();
        texts = readTexts(dir.resolve("AppResources.xml"));
        registerRoutes();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "ApiServer"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::exchange);
    }

    public String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The request lines served so far (method, path and query), as a web server's access log keeps them. */
    public synchronized List<String> accessLog() { return new ArrayList<>(accessLog); }

    /** The last SMS text "sent" to this number (PIN, message or invitation), or null. */
    public synchronized String lastSms(String telNo) { return sms.get(intl(telNo)); }

    /** Billing stand-in: card charges are declined unless this is set (default false). */
    public synchronized void setAcceptPayments(boolean accept) { acceptPayments = accept; }

    /** AppSettings ResourcesVer; a value other than the app's stored one makes it fetch AppResources. */
    public synchronized void setResourcesVersion(String version) { resourcesVer = version; }

    /** AppSettings InterfaceVer; a value other than the app's stored one makes it fetch AppInterface. */
    public synchronized void setInterfaceVersion(String version) { interfaceVer = version; }

    /** AppSettings LatestAndroidVersion ("a.b.c"); one newer than the app's version triggers its update dialog. */
    public synchronized void setLatestAndroidVersion(String version) { latestAndroidVersion = version; }

    /** Creates (or returns) the account of a number directly, as ClientSetup with the right PIN would, and signs it in. */
    public synchronized Credentials register(String telNo) {
        if (telNo == null || !telNo.trim().matches(LOGIN_NO)) throw new IllegalArgumentException("Invalid number: " + telNo);
        Account a = account(telNo.trim());
        return new Credentials(a.telNo, a.username, a.password, a.lineNo, a.clientId, a.key);
    }

    // ---------------------------------------------------------------------------------------------------
    // HTTP plumbing
    // ---------------------------------------------------------------------------------------------------

    interface Handler { void handle(Req r, Xml x) throws Exception; }

    /** An endpoint and the elements of its error form: code element, failure code, message element. */
    record Endpoint(Handler handler, String codeTag, String failCode, String msgTag) {}

    /** A request the endpoint refuses; answered with the endpoint's error form. */
    static final class Refused extends RuntimeException {
        Refused(String message) { super(message); }
    }

    static final class Req {
        final Map<String, String> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        /** The first of these parameters that is present, or "". */
        String get(String... names) {
            for (String n : names) if (params.get(n) != null) return params.get(n);
            return "";
        }

        String need(String name, String what) {
            String v = get(name).trim();
            if (v.isEmpty()) throw new Refused(what + " is required");
            return v;
        }

        long num(String name, long def) {
            String v = get(name).trim();
            try { return v.isEmpty() ? def : Long.parseLong(v); }
            catch (NumberFormatException e) { throw new Refused(name + " must be a whole number"); }
        }

        double amount(String name) {
            try { return Double.parseDouble(need(name, name)); }
            catch (NumberFormatException e) { throw new Refused(name + " must be an amount"); }
        }

        boolean bool(String name, boolean def) {
            String v = get(name).trim();
            if (v.isEmpty()) return def;
            if (!v.equalsIgnoreCase("true") && !v.equalsIgnoreCase("false")) throw new Refused(name + " must be true or false");
            return Boolean.parseBoolean(v);
        }
    }

    static final class Xml {
        final StringBuilder sb = new StringBuilder();
        Xml open(String tag) { sb.append('<').append(tag).append('>'); return this; }
        Xml close(String tag) { sb.append("</").append(tag).append('>'); return this; }
        Xml el(String tag, Object value) { return open(tag).text(value).close(tag); }
        Xml text(Object value) { sb.append(esc(String.valueOf(value))); return this; }
        Xml raw(String s) { sb.append(s); return this; }
    }

    private void route(String file, Handler h) { route(file, h, "ResultId", "0", "ResultStr"); }

    private void route(String file, Handler h, String codeTag, String failCode, String msgTag) {
        routes.put(file.toLowerCase(Locale.ROOT), new Endpoint(h, codeTag, failCode, msgTag));
    }

    private void registerRoutes() {
        route("AppSettings.asp", this::appSettings);
        route("AppResources.aspx", this::appResources);
        route("AppInterface.aspx", this::appInterface);
        route("ClientSetup.asp", this::clientSetup, "ResultId", "4", "Result");
        route("UserLogin.asp", this::userLogin, "ID", "0", "Description");
        route("ClientPinGet.asp", this::clientPinGet);
        route("CallbackLinesList.asp", this::lineInfoGet);
        route("LineInfoSet.asp", this::lineInfoSet);
        route("DirectDialSet.asp", this::directDialSet);
        route("EnableSipCalling.asp", this::enableSipCalling);
        route("ContactsPost.aspx", this::contactsPost);
        route("ContactsList.aspx", this::contactsList);
        route("CallMeBack.asp", this::callMeBack, "ResultID", "1", "ResultStr");
        route("SmsConversationList.aspx", this::conversationList);
        route("SmsConversationGet.asp", this::conversationGet);
        route("IntlSmsSend.aspx", this::smsSend);
        route("TopupHistory.asp", this::topupHistory);
        route("TopupOperatorList.asp", this::topupOperatorList);
        route("TopupCharge.asp", this::topupCharge);
        route("CallingCountryList.asp", this::countryList);
        route("ClientInfoGet.asp", this::clientInfoGet);
        route("ClientInfoSet.asp", this::clientInfoSet);
        route("CCChargeMobi.asp", this::creditCardCharge);
        route("CallingRates.asp", this::callingRates);
        route("PhoneAreaGet.asp", this::phoneAreaGet);
        route("InviteFriends.asp", this::inviteFriends);
        route("CallLogList.asp", this::callLogList);
    }

    private void exchange(HttpExchange ex) {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            String file = path.substring(path.lastIndexOf('/') + 1);
            Endpoint ep = routes.get(file.toLowerCase(Locale.ROOT));
            synchronized (this) { accessLog.add(ex.getRequestMethod() + " " + ex.getRequestURI()); }
            Req r = new Req();
            parseForm(ex.getRequestURI().getRawQuery(), r);
            parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), r);
            Xml x = new Xml();
            try {
                if (ep == null) throw new Refused("Unknown endpoint: " + file);
                if (r.get("APIusr").isBlank() || r.get("APIpwd").isBlank()) throw new Refused("Invalid API user");
                synchronized (this) { ep.handler().handle(r, x); }
            } catch (Exception e) {
                String msg = e instanceof Refused ? e.getMessage() : "Server error: " + e;
                if (!(e instanceof Refused)) e.printStackTrace();
                x = new Xml();
                if (ep != null) x.el(ep.codeTag(), ep.failCode()).el(ep.msgTag(), msg);
                else x.el("ResultId", 0).el("ResultStr", msg);
                if (file.equalsIgnoreCase("InviteFriends.asp")) x.el("Amount", "0.00");
            }
            byte[] body = ("<Response>" + x.sb + "</Response>").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
        } catch (IOException e) {
            // the client went away
        }
    }

    private static void parseForm(String form, Req r) {
        if (form == null || form.isBlank()) return;
        for (String pair : form.trim().split("&")) {
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq)), v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            if (!k.isEmpty()) r.params.putIfAbsent(k, v);
        }
    }

    private static String decode(String s) {
        try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    // ---------------------------------------------------------------------------------------------------
    // App set-up: AppSettings, AppResources, AppInterface
    // ---------------------------------------------------------------------------------------------------

    private void appSettings(Req r, Xml x) {
        x.el("ResellerId", "1").el("AppDescription", BRAND + " Dialer")
                .el("ApiUrl", baseUrl()).el("ApiFolder", API_FOLDER)
                .el("WebSite", "www." + BRAND.toLowerCase() + ".example")
                .el("CopyRight", "&copy; " + Year.now() + " " + BRAND)
                .el("AboutText", "<p>" + BRAND + " Dialer: low-cost international calls, messages and mobile top-ups.</p>")
                .el("PrivacyPolicyUrl", "https://www." + BRAND.toLowerCase() + ".example/privacy")
                .el("CS_Email", "support@" + BRAND.toLowerCase() + ".example").el("CS_Phone", "18005550199")
                .el("ResourcesVer", resourcesVer).el("InterfaceVer", interfaceVer)
                .el("LatestAndroidVersion", latestAndroidVersion)
                .el("ShowAddFunds", true).el("AllowFreeCall", true).el("AppSignature", "");
    }

    private void appResources(Req r, Xml x) {
        texts.forEach(x::el);   // one language: the app's English texts, whatever Lang asks for
    }

    private void appInterface(Req r, Xml x) {
        for (String[] c : COLORS) x.el(c[0], c[1]);
    }

    // ---------------------------------------------------------------------------------------------------
    // Sign-in: ClientSetup, UserLogin, ClientPinGet
    // ---------------------------------------------------------------------------------------------------

    private void clientSetup(Req r, Xml x) {
        String tel = r.get("TelNo").trim(), pin = r.get("Pin").trim(), no = intl(tel);
        if (!tel.matches(LOGIN_NO)) throw new Refused("Please enter your mobile number with its area code");
        if (pin.isEmpty()) {
            String code = String.format("%04d", random.nextInt(10000));
            pins.put(no, new Pin(code));
            sendSms(tel, "Your " + BRAND + " PIN is \"" + code + "\". Txt STOP to stop");
            x.el("ResultId", 2).el("Result", "Your PIN has been sent by SMS to " + tel);
            return;
        }
        Pin expected = pins.get(no);
        if (expected == null) throw new Refused("No PIN was requested for " + tel + ". Please request a new PIN.");
        if (!expected.code.equals(pin)) {
            boolean spent = ++expected.tries >= PIN_TRIES;
            if (spent) pins.remove(no);
            throw new Refused(spent ? "Wrong PIN. Please request a new PIN." : "Wrong PIN. Please try again.");
        }
        pins.remove(no);
        Account a = account(tel);
        if (!r.get("DeviceToken").isBlank()) a.deviceToken = r.get("DeviceToken");
        x.el("ResultId", 1).el("Result", "Welcome to " + BRAND)
                .el("Username", a.username).el("Password", a.password).el("LineNo", a.lineNo);
    }

    private void userLogin(Req r, Xml x) {
        Account a = find(acc -> acc.username.equals(r.get("LoginUsr")));
        String tel = r.get("TelNo").trim();
        if (a == null || !a.password.equals(r.get("LoginPwd")) || (!tel.isEmpty() && !intl(tel).equals(a.intl))) {
            x.el("ID", 1).el("ResultID", 1).el("ResultStr", "Wrong user name or password");
            return;
        }
        x.el("ID", 1).el("ResultID", 0).el("ResultStr", "Signed in").el("UserKey", a.key).el("UserType", 1)
                .el("ClientId", a.clientId).el("ClientName", a.clientName);
    }

    private void clientPinGet(Req r, Xml x) {
        String tel = r.get("TelNo").trim();
        if (!tel.matches(LOGIN_NO)) throw new Refused("Please enter your mobile number with its area code");
        Pin pin = pins.get(intl(tel));
        if (pin == null) throw new Refused("Please request a PIN by SMS first");
        System.out.println("ApiServer: CALL to " + tel + ": \"Your " + BRAND + " PIN is " + String.join(" ", pin.code.split("")) + "\"");
        x.el("ResultId", 1).el("ResultStr", "We are calling " + tel + " now to tell you your PIN");
    }

    // ---------------------------------------------------------------------------------------------------
    // Line: CallbackLinesList, LineInfoSet, DirectDialSet, EnableSipCalling
    // ---------------------------------------------------------------------------------------------------

    private void lineInfoGet(Req r, Xml x) {
        Account a = auth(r, true);
        String owner = r.get("OwnerName").trim();
        if (!owner.isEmpty() && !owner.equals("null") && a.clientName.equals("Client " + a.clientId)) a.clientName = owner;
        if (!r.get("DeviceToken").isBlank()) a.deviceToken = r.get("DeviceToken");
        x.open("Line").el("DID", a.intl).el("LineNo", a.lineNo).el("Balance", money(a.balance))
                .el("PlayMinutes", a.playMin).el("PlayBalance", a.playBal).el("CallTypeId", a.callType)
                .el("UseWifiEnabled", a.wifi).el("MinPayment", money(a.minPay)).el("MaxPayment", money(a.maxPay))
                .close("Line");
    }

    private void lineInfoSet(Req r, Xml x) {
        Account a = auth(r, true);
        int callType = (int) r.num("CallTypeId", a.callType);
        if (callType < 1 || callType > 3) throw new Refused("CallTypeId must be 1, 2 or 3");
        boolean wifi = r.bool("UseWifiEnabled", a.wifi), bal = r.bool("PlayBalance", a.playBal), min = r.bool("PlayMinutes", a.playMin);
        if ((callType == 2 || wifi) && !a.sip) throw new Refused("VoIP calling is not enabled on this line");   // EnableSipCalling first
        a.callType = callType;
        a.wifi = wifi;
        a.playBal = bal;
        a.playMin = min;
        x.el("ResultId", 1).el("ResultStr", "Line settings saved");
    }

    private void directDialSet(Req r, Xml x) {
        Account a = auth(r, true);
        if (!r.get("Action").trim().equalsIgnoreCase("ADD")) throw new Refused("Unsupported action: " + r.get("Action"));
        String dest = digits(r.need("DestNo", "DestNo")), speedDial = r.get("SpeedDialNo").trim();
        List<String> access = accessNumbers(a.intl);
        if (speedDial.equals("99")) {
            if (!intl(dest).equals(a.intl)) throw new Refused("Speed dial 99 is the registered number's own access");
            x.open("DirectDial").el("SpeedDialNo", 99).el("DestNo", a.intl).el("AccessNumber", access.get(0)).close("DirectDial");
            return;
        }
        checkCallable(a, dest);
        int slot;
        if (speedDial.isEmpty()) {
            Integer known = a.speedDials.get(dest);
            if (known != null) slot = known;
            else if (a.speedDials.size() < ACCESS_POOL - 1) {
                slot = 1;
                while (a.speedDials.containsValue(slot)) slot++;
            } else {
                String eldest = a.speedDials.keySet().iterator().next();
                slot = a.speedDials.remove(eldest);
            }
        } else {
            slot = (int) r.num("SpeedDialNo", 0);
            if (slot < 1 || slot >= ACCESS_POOL) throw new Refused("SpeedDialNo must be 99, 1 to " + (ACCESS_POOL - 1) + " or empty");
            int s = slot;
            a.speedDials.values().removeIf(v -> v == s);
        }
        a.speedDials.put(dest, slot);
        x.open("DirectDial").el("SpeedDialNo", slot).el("DestNo", dest).el("AccessNumber", access.get(slot)).close("DirectDial");
    }

    private void enableSipCalling(Req r, Xml x) {
        Account a = auth(r, true);
        a.sip = r.bool("Enable", true);
        if (!a.sip) {
            x.el("ResultId", 1).el("ResultStr", "VoIP calling disabled");
            return;
        }
        x.el("ResultId", 1).el("ResultStr", "VoIP calling enabled").el("UserId", a.lineNo).el("Pwd", a.sipPwd)
                .el("Proxy", http.getAddress().getAddress().getHostAddress()).el("RegisterationTimeout", 3600);
    }

    // ---------------------------------------------------------------------------------------------------
    // Contacts: ContactsPost, ContactsList
    // ---------------------------------------------------------------------------------------------------

    private void contactsPost(Req r, Xml x) throws Exception {
        Account a = auth(r, false);
        String xml = r.need("XML", "The phone list");
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        Document doc;
        try {
            doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml.trim())));
        } catch (Exception e) {
            throw new Refused("The phone list is not well-formed XML");
        }
        NodeList nodes = doc.getElementsByTagName("PhoneNo");
        Set<String> numbers = new LinkedHashSet<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            String no = nodes.item(i).getTextContent().trim();
            if (!digits(no).isEmpty()) numbers.add(no);
        }
        a.contacts = List.copyOf(numbers);
        x.el("ResultId", 1).el("ResultStr", numbers.size() + " phone numbers received");
    }

    /** Test API: the phone numbers the account of this number last sent with ContactsPost (none yet: empty). */
    public synchronized List<String> contacts(String telNo) {
        Account a = accounts.get(intl(telNo));
        return a == null ? List.of() : a.contacts;
    }

    private void contactsList(Req r, Xml x) {
        Account a = auth(r, false);
        x.el("ResultId", 1).el("ResultStr", a.contacts.size() + " phone numbers").open("PhoneNos");
        for (String no : a.contacts) {
            String i = intl(no);
            boolean onNet = accounts.containsKey(i);
            Rate rate = rateOf(i);
            x.raw("<PhoneNo on_net=\"" + onNet + "\" rate=\"" + (rate == null ? "0" : fmt4(rate.forCallType(a.callType)))
                    + "\" dial=\"" + (onNet ? "999" + i : dialForm(i)) + "\">").text(no).close("PhoneNo");
        }
        x.close("PhoneNos");
    }

    // ---------------------------------------------------------------------------------------------------
    // Calls: CallMeBack, CallLogList
    // ---------------------------------------------------------------------------------------------------

    private void callMeBack(Req r, Xml x) {
        Account a = auth(r, true);
        String back = digits(r.get("CallBackNo")), dest = digits(r.get("DestNo"));
        if (intl(back).length() < 9) throw new Refused("Invalid call-back number");
        if (intl(dest).length() < 9) throw new Refused("Invalid destination number");
        if (intl(dest).equals(intl(back))) throw new Refused("The destination is the call-back number");
        checkCallable(a, dest);
        a.cdrs.add(new Cdr(nextCdrId++, a.lineNo, System.currentTimeMillis(), back, dest, 0, "Dial Out", 1));
        System.out.println("ApiServer: CALL-BACK to " + back + ", then connecting " + dest);
        x.el("ResultID", 0).el("ResultStr", "Please wait: we are calling you on " + back + " to connect you to " + dest);
    }

    private void callLogList(Req r, Xml x) {
        Account a = auth(r, true);
        long after = r.num("CdrId", 0);
        int rows = (int) Math.max(1, Math.min(100, r.num("NoOfRows", 30)));
        a.cdrs.stream().filter(c -> c.id() > after).limit(rows).forEach(c -> x.open("CDR")
                .el("CDRID", c.id()).el("LineNo", c.lineNo()).el("StartTime", apiDate(c.start()))
                .el("CallerID", c.callerId()).el("CalledNo", c.calledNo())
                .el("FormattedDate", new SimpleDateFormat("MMM d, yyyy h:mm a", Locale.US).format(new Date(c.start())))
                .el("Duration", c.minutes()).el("ConnectStatus", c.status()).el("CallType", c.callType()).close("CDR"));
    }

    // ---------------------------------------------------------------------------------------------------
    // Messages: SmsConversationList, SmsConversationGet, IntlSmsSend
    // ---------------------------------------------------------------------------------------------------

    private void conversationList(Req r, Xml x) {
        Account a = auth(r, true);
        x.el("ResultId", 1).el("ResultStr", a.chats.size() + " conversations");
        List<String> peers = new ArrayList<>(a.chats.keySet());
        Collections.reverse(peers);   // the most recent first
        for (String peer : peers) {
            Msg m = last(a.chats.get(peer));
            x.open("Conversation").el("PhoneNo", dialForm(peer)).el("LastMsg", m.text()).el("Clock", apiDate(m.time())).close("Conversation");
        }
    }

    private void conversationGet(Req r, Xml x) {
        Account a = auth(r, true);
        List<Msg> msgs = a.chats.getOrDefault(intl(r.need("PhoneNo", "PhoneNo")), List.of());
        x.el("ResultId", 1).el("ResultStr", msgs.size() + " messages");
        for (Msg m : msgs)
            x.open("Message").el("Direction", m.in() ? "IN" : "OUT").el("MsgText", m.text()).el("Clock", apiDate(m.time())).close("Message");
    }

    private void smsSend(Req r, Xml x) {
        Account a = auth(r, true);
        String to = digits(r.need("IntSmsNo", "The destination number")), text = r.get("IntSmsText");
        if (!to.matches(SMS_NO)) throw new Refused("Invalid destination number: " + to);
        if (text.isBlank()) throw new Refused("The message is empty");
        if (text.length() > 1000) throw new Refused("The message is longer than 1000 characters");
        String peer = intl(to);
        long now = System.currentTimeMillis();
        addMsg(a, peer, new Msg(false, text, now));
        Account recipient = accounts.get(peer);
        if (recipient != null && recipient != a) addMsg(recipient, a.intl, new Msg(true, text, now));
        sendSms(to, text);
        x.el("ResultId", 1).el("ResultStr", "Message sent to " + to);
    }

    /** Adds a message to a conversation and moves that conversation to the end (the most recent). */
    private static void addMsg(Account a, String peer, Msg m) {
        List<Msg> msgs = a.chats.remove(peer);
        if (msgs == null) msgs = new ArrayList<>();
        msgs.add(m);
        a.chats.put(peer, msgs);
    }

    // ---------------------------------------------------------------------------------------------------
    // Mobile top-up: TopupHistory, TopupOperatorList, TopupCharge
    // ---------------------------------------------------------------------------------------------------

    private void topupHistory(Req r, Xml x) {
        Account a = auth(r, true);
        long after = r.num("LastPaymentId", 0);
        String phone = intl(r.get("PhoneNo"));
        for (Topup t : a.topups) {
            if (t.id <= after || t.statusId == 10 || (!phone.isEmpty() && !phone.equals(intl(t.mobileNo)))) continue;
            x.open("MobileTopup").el("MobilePaymentID", t.id).el("RequestDate", apiDate(t.time)).el("MobileTelNo", t.mobileNo)
                    .el("Amount", money(t.sender)).el("PostedCurrencyCode", t.op.currency()).el("PostedAmount", money(t.posted))
                    .el("RecepientsName", t.recipient).el("ProcessStatusID", t.statusId).el("Status", t.status).close("MobileTopup");
        }
    }

    private void topupOperatorList(Req r, Xml x) {
        auth(r, true);
        String mobile = r.need("MobileNo", "The mobile number"), no = intl(mobile);
        if (no.length() < 10) throw new Refused("Invalid mobile number: " + mobile);
        List<Operator> found = operators.stream().filter(o -> o.serves(no)).toList();
        if (found.isEmpty()) throw new Refused("No top-up operator serves " + mobile);
        for (Operator o : found)
            x.open("MobileOperator").el("MobileOperatorID", o.id()).el("L_Rate", num(o.lRate())).el("MinAmount", num(o.min()))
                    .el("MaxAmount", num(o.max())).el("CurrencyRate", num(o.currencyRate())).el("TaxRate", num(o.taxRate()))
                    .el("MarkupFixed", num(o.markupFixed())).el("MarkupPercent", num(o.markupPercent()))
                    .el("Country", o.country()).el("CountryCode", o.countryCode()).el("Operator", o.name())
                    .el("CurrencyCode", o.currency())
                    .el("FixedAmounts", o.fixed().stream().map(ApiServer::num).collect(Collectors.joining(",")))
                    .close("MobileOperator");
    }

    private void topupCharge(Req r, Xml x) {
        Account a = auth(r, true);
        long opId = r.num("MobileOperatorID", -1);
        Operator op = operators.stream().filter(o -> o.id() == opId).findFirst()
                .orElseThrow(() -> new Refused("Unknown operator " + r.get("MobileOperatorID")));
        String mobile = digits(r.need("MobileNo", "The mobile number")), no = intl(mobile);
        if (!op.serves(no)) throw new Refused(op.name() + " does not serve " + mobile);
        double sender = r.amount("SenderAmount"), amount = r.amount("Amount"), trans = sender / op.lRate();
        boolean fits = op.fixed().isEmpty() ? sender >= op.min() - 0.005 && sender <= op.max() + 0.005
                : op.fixed().stream().anyMatch(f -> Math.abs(f - sender) < 0.005);
        if (!fits) throw new Refused(op.fixed().isEmpty() ? "The amount must be from $" + money(op.min()) + " to $" + money(op.max())
                : "The amount must be one of $" + op.fixed().stream().map(ApiServer::money).collect(Collectors.joining(", $")));
        if (Math.abs(trans - amount) > 0.01) throw new Refused("Amount does not match the operator's rate");
        long paymentId = r.num("PaymentId", 0);
        Topup t = a.topups.stream().filter(p -> p.id == paymentId).findFirst().orElse(null);
        if (!r.bool("ConfirmedOrder", false)) {
            if (t == null || t.statusId != 10) {
                t = new Topup();
                t.id = nextPaymentId++;
                a.topups.add(t);
            }
            double destination = round2(trans * op.currencyRate());
            t.op = op;
            t.mobileNo = mobile;
            t.sender = round2(sender);
            t.posted = round2(destination / (1 + op.taxRate()));
            t.tax = round2(destination - t.posted);
            t.time = System.currentTimeMillis();
            Account recipient = accounts.get(no);
            t.recipient = recipient == null ? "" : recipient.clientName;
            posted(x.el("ResultId", -1).el("ResultStr", "Please confirm: " + op.currency() + " " + money(t.posted) + " to "
                    + mobile + " for $" + money(t.sender)), t);
            return;
        }
        if (t == null || t.statusId != 10) throw new Refused("Top-up " + paymentId + " is unknown or already processed");
        if (t.op != op || !intl(t.mobileNo).equals(no) || Math.abs(t.sender - sender) > 0.005)
            throw new Refused("The order does not match quote " + paymentId);
        if (!billingComplete(a)) throw new Refused("Please complete your billing information first");
        t.time = System.currentTimeMillis();
        if (!acceptPayments) {
            t.statusId = 0;
            t.status = "Payment declined";
            throw new Refused("Your card payment of $" + money(t.sender) + " was declined. The top-up was not sent.");
        }
        t.statusId = 100;
        t.status = "Successful";
        System.out.println("ApiServer: TOP-UP " + op.currency() + " " + money(t.posted) + " to " + mobile + " (" + op.name() + ")");
        posted(x.el("ResultId", 1).el("ResultStr", "Top-up Successful. " + op.currency() + " " + money(t.posted) + " sent to "
                + mobile + ". Tax " + op.currency() + " " + money(t.tax)), t);
    }

    private static void posted(Xml x, Topup t) {
        x.el("MobilePaymentID", t.id).el("PostedAmount", money(t.posted)).el("PostedTax", money(t.tax))
                .el("PostedOperatorTelNo", t.op.custService()).el("PostedCountry", t.op.country())
                .el("PostedCountryCode", t.op.countryCode()).el("PostedOperator", t.op.name())
                .el("PostedCurrencyCode", t.op.currency());
    }

    // ---------------------------------------------------------------------------------------------------
    // Billing: ClientInfoGet, ClientInfoSet, CCChargeMobi
    // ---------------------------------------------------------------------------------------------------

    private static final List<String> BILLING = List.of("CC_Name", "CC_No", "CC_Exp", "B_Address1", "B_Address2", "B_City",
            "B_Province", "B_PostalCode", "B_Country", "Email");

    private void clientInfoGet(Req r, Xml x) {
        Account a = auth(r, true);
        for (String tag : BILLING) {
            String v = a.billing.getOrDefault(tag, "");
            x.el(tag, tag.equals("CC_No") ? mask(v) : v);
            if (tag.equals("CC_Name")) x.el("ContactName", a.clientName).el("ClientName", a.clientName);
        }
    }

    private void clientInfoSet(Req r, Xml x) {
        Account a = auth(r, true);
        String name = r.get("CC_Name", "ClientName").trim(), card = r.get("CC_No").replaceAll("[ -]", ""), stored = a.billing.get("CC_No");
        if (name.isEmpty()) throw new Refused("The name on the card is required");
        if (card.isEmpty() || card.contains("*")) {
            boolean sameCard = card.isEmpty() || (stored != null && card.matches(stored.charAt(0) + "\\*+" + stored.substring(stored.length() - 4)));
            if (stored == null || !sameCard) throw new Refused("The card number is required");
            card = stored;
        } else if (!card.matches("\\d{13,19}") || !luhn(card)) throw new Refused("The card number is not valid");
        String exp = r.get("CC_Exp").trim();
        if (!exp.matches("(0[1-9]|1[0-2])\\d\\d") || YearMonth.of(2000 + Integer.parseInt(exp.substring(2)),
                Integer.parseInt(exp.substring(0, 2))).isBefore(YearMonth.now())) throw new Refused("The card has expired or its expiry (MMYY) is invalid");
        if (!r.get("CC_CVV").trim().matches("\\d{3,4}")) throw new Refused("The security code (CVV) is required");
        Map<String, String> b = new LinkedHashMap<>();
        for (String tag : BILLING) b.put(tag, r.get(tag, tag.replace("B_", "")).trim());
        b.put("CC_Name", name);
        b.put("CC_No", card);
        b.put("CC_Exp", exp);
        for (String tag : List.of("B_Address1", "B_City", "B_PostalCode", "B_Country"))
            if (b.get(tag).isEmpty()) throw new Refused(tag.substring(2) + " is required");
        if (rates.stream().noneMatch(rt -> rt.country().equals(b.get("B_Country")))) throw new Refused("Unknown country: " + b.get("B_Country"));
        if (!b.get("Email").isEmpty() && !b.get("Email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Refused("Invalid email address");
        a.billing.putAll(b);
        a.clientName = name;
        x.el("ResultId", 1).el("ResultStr", "Billing information saved");
    }

    private void creditCardCharge(Req r, Xml x) {
        Account a = auth(r, true);
        if (!r.get("LoginUsr").isEmpty() && !r.get("LoginUsr").equals(a.username)) throw new Refused("Invalid login, please sign in again");
        double amount = round2(r.amount("Amount"));
        if (amount < a.minPay || amount > a.maxPay) throw new Refused("The amount must be from $" + money(a.minPay) + " to $" + money(a.maxPay));
        if (!billingComplete(a)) throw new Refused("Please complete your billing information first");
        if (!acceptPayments) throw new Refused("Your card payment of $" + money(amount) + " was declined");
        a.balance = round2(a.balance + amount);
        x.el("ResultId", 1).el("ResultStr", "Payment of $" + money(amount) + " accepted. Your balance is $" + money(a.balance))
                .el("Balance", money(a.balance));
    }

    // ---------------------------------------------------------------------------------------------------
    // Rates: CallingCountryList, CallingRates, PhoneAreaGet
    // ---------------------------------------------------------------------------------------------------

    private void countryList(Req r, Xml x) {
        auth(r, true);
        rates.stream().map(Rate::country).distinct().sorted()
                .forEach(c -> x.open("Country").el("CountryName", c).close("Country"));
    }

    private void callingRates(Req r, Xml x) {
        Account a = auth(r, true);
        String country = r.need("CountryName", "The country");
        int callType = (int) r.num("CallType", a.callType);
        List<Rate> areas = rates.stream().filter(rt -> rt.country().equalsIgnoreCase(country)).toList();
        if (areas.isEmpty()) throw new Refused("No rates for " + country);
        Set<String> seen = new HashSet<>();
        for (Rate rt : areas)
            if (seen.add(rt.area())) x.open("RateArea").el("Area", rt.area()).el("Rate", fmt4(rt.forCallType(callType))).close("RateArea");
    }

    private void phoneAreaGet(Req r, Xml x) {
        auth(r, true);
        String phone = r.need("PhoneNo", "The phone number");
        Rate rt = intl(phone).length() < 9 ? null : rateOf(intl(phone));
        if (rt == null) throw new Refused("No calling area found for " + phone);
        x.open("CallArea").el("Country", rt.country()).el("Area", rt.area()).close("CallArea");
    }

    // ---------------------------------------------------------------------------------------------------
    // Invite Friends: InviteFriends
    // ---------------------------------------------------------------------------------------------------

    private void inviteFriends(Req r, Xml x) {
        Account a = auth(r, true);
        List<String> given = Arrays.stream(r.get("selContacts").split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
        if (given.isEmpty()) throw new Refused("Please select the contacts to invite");
        List<String> valid = given.stream().filter(n -> n.matches("\\d{9,18}")).toList();   // digits only, country code first
        List<String> numbers = valid.stream().distinct().toList();
        if (numbers.isEmpty()) throw new Refused("None of the selected numbers is a full international number");
        List<String> fresh = numbers.stream().filter(n -> !a.invited.contains(intl(n))).toList();
        double fee = round2(INVITE_FEE * fresh.size());
        if (fee > a.balance) throw new Refused("Your balance is too low to send " + fresh.size() + " invitations");
        String owner = r.get("ownername").isBlank() || r.get("ownername").equals("null") ? a.clientName : r.get("ownername").trim();
        for (String n : fresh) {
            a.invited.add(intl(n));
            sendSms(n, owner + " invites you to " + BRAND + " Dialer for low-cost calls. Reply STOP to opt out.");
        }
        a.balance = round2(a.balance - fee);
        int old = numbers.size() - fresh.size(), bad = given.size() - valid.size();
        x.el("ResultId", 1).el("ResultStr", fresh.size() + " invitation(s) sent" + (old > 0 ? ", " + old + " already invited" : "")
                + (bad > 0 ? ", " + bad + " not a full international number" : ""))
                .el("Amount", money(fee));
    }

    // ---------------------------------------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------------------------------------

    /** The account of the client id and key (CLID / ClientId / ClientID, Key) on its line (LineNo / No) and number. */
    private Account auth(Req r, boolean needsKey) {
        String id = r.get("CLID", "ClientId");
        Account a = find(acc -> acc.clientId.equals(id));
        if (a == null || (needsKey && !a.key.equals(r.get("Key")))) throw new Refused("Invalid login, please sign in again");
        String line = r.get("LineNo", "No").trim();
        if (!line.isEmpty() && !line.equals(a.lineNo)) throw new Refused("Line " + line + " is not a line of this account");
        String tel = r.get("TelNo", "FromNo").trim();
        if (!tel.isEmpty() && !intl(tel).equals(a.intl)) throw new Refused(tel + " is not the registered number of this line");
        return a;
    }

    private Account find(java.util.function.Predicate<Account> test) {
        return accounts.values().stream().filter(test).findFirst().orElse(null);
    }

    private Account account(String tel) {
        return accounts.computeIfAbsent(intl(tel), no -> {
            Account a = new Account();
            a.telNo = tel;
            a.intl = no;
            a.clientId = String.valueOf(nextClientId++);
            a.lineNo = String.valueOf(nextLineNo++);
            a.username = "u" + a.lineNo;
            a.password = token(10);
            a.key = token(24);
            a.sipPwd = token(12);
            a.clientName = "Client " + a.clientId;
            return a;
        });
    }

    /** A destination this line may call: a free call (999 + member's number), a member, or a rated number with credit. */
    private void checkCallable(Account a, String dest) {
        if (dest.startsWith("999")) {
            if (!accounts.containsKey(intl(dest.substring(3)))) throw new Refused("Free calls are only to " + BRAND + " members");
            return;
        }
        if (dest.length() < 9) throw new Refused("Invalid destination number: " + dest);
        if (accounts.containsKey(intl(dest))) return;
        if (rateOf(intl(dest)) == null) throw new Refused("Calls to " + dest + " are not supported");
        if (a.balance <= 0) throw new Refused("Your balance is too low for this call");
    }

    private List<String> accessNumbers(String intl) {
        String cc = ACCESS_FIRST.keySet().stream().filter(intl::startsWith).max(Comparator.comparingInt(String::length)).orElse("1");
        long first = Long.parseLong(ACCESS_FIRST.get(cc));
        List<String> list = new ArrayList<>();
        for (int i = 0; i < ACCESS_POOL; i++) list.add(String.valueOf(first + i));
        return list;
    }

    private Rate rateOf(String intl) {
        return rates.stream().filter(rt -> intl.startsWith(rt.prefix())).max(Comparator.comparingInt(rt -> rt.prefix().length())).orElse(null);
    }

    private boolean billingComplete(Account a) {
        return List.of("CC_Name", "CC_No", "CC_Exp", "B_Address1", "B_City", "B_PostalCode", "B_Country").stream()
                .noneMatch(k -> a.billing.getOrDefault(k, "").isEmpty());
    }

    private void sendSms(String to, String text) {
        sms.put(intl(to), text);
        System.out.println("ApiServer: SMS to " + to + ": " + text);
    }

    private String token(int length) {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    /** A number's international form, country code first: "+44 20..." / "01144 20..." / "0044..." -> "4420...", "416..." -> "1416...". */
    static String intl(String raw) {
        if (raw == null) return "";
        String d = digits(raw);
        if (raw.trim().startsWith("+")) return d;
        if (d.startsWith("011")) return d.substring(3);
        if (d.startsWith("00")) return d.substring(2);
        if (d.length() == 10 && d.charAt(0) >= '2') return "1" + d;
        return d;
    }

    /** How the app dials an international number: "1..." for North America, else "011...". */
    static String dialForm(String intl) { return intl.startsWith("1") && intl.length() == 11 ? intl : "011" + intl; }

    static String digits(String s) { return s == null ? "" : s.replaceAll("[^0-9]", ""); }

    static String mask(String card) {
        return card.length() < 5 ? card : card.charAt(0) + "*".repeat(card.length() - 5) + card.substring(card.length() - 4);
    }

    static boolean luhn(String card) {
        int sum = 0;
        for (int i = 0; i < card.length(); i++) {
            int d = card.charAt(card.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }

    /** The agreed API date format (Utils.parseApiDate reads it; its first 9 characters are the day). */
    static String apiDate(long millis) { return new SimpleDateFormat("dd-MMM-yy HH:mm:ss", Locale.US).format(new Date(millis)); }

    static Msg last(List<Msg> msgs) { return msgs.get(msgs.size() - 1); }

    static double round2(double v) { return Math.round(v * 100) / 100.0; }

    static double dbl(String s) { return s.isBlank() ? 0 : Double.parseDouble(s.trim()); }

    static String money(double v) { return String.format(Locale.US, "%.2f", v); }

    static String fmt4(double v) { return String.format(Locale.US, "%.4f", v); }

    static String num(double v) { return java.math.BigDecimal.valueOf(v).stripTrailingZeros().toPlainString(); }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The folder of the data files: beside this source file (java ApiServer.java) or class, else stubs/host/apiserver. */
    private static Path dataDir() {
        try {
            Path p = Path.of(ApiServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            Path dir = Files.isDirectory(p) ? p.resolve("apiserver") : p.getParent();
            if (Files.exists(dir.resolve("Rates.csv"))) return dir;
        } catch (Exception e) {
            // no usable code source: fall back to the project root
        }
        return Path.of("stubs", "host", "apiserver");
    }

    /** The rows of a ';'-separated table; lines starting with '#' are comments. */
    private static List<String[]> readTable(Path file) throws IOException {
        return Files.readAllLines(file, StandardCharsets.UTF_8).stream().map(String::trim)
                .filter(l -> !l.isEmpty() && !l.startsWith("#")).map(l -> l.split(";", -1)).toList();
    }

    /** The texts of AppResources.xml, in order: tag name -> text. */
    private static Map<String, String> readTexts(Path file) throws IOException {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile()).getDocumentElement();
            Map<String, String> map = new LinkedHashMap<>();
            for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
                if (n.getNodeType() == Node.ELEMENT_NODE) map.put(n.getNodeName(), n.getTextContent());
            return map;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot read " + file + ": " + e, e);
        }
    }
}

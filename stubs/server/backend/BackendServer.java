/*
 * handle passes each request's method, path, query, body and Authorization header to route, which
 * shares the instance lock with seed and the other test methods, so users, clinics, tokens and
 * outbox see one call at a time. POST oauth2/token issues tokens after the Basic client check; a
 * Bearer token maps to a user key or to the empty key, which among patient paths only registration
 * and password retrieval accept. apply checks every field before storing any, and store skips
 * readings whose key the user already holds. Malformed input in route gives 400, other runtime
 * errors 500.
 */
package backend;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import backend.Stats.Reading;

/**
 * Stands for the app's backend: the API and verification host of every ServerConfig (OAuth tokens,
 * patient profile, registration, password retrieval, readings, statistics, uploads, the appcast)
 * and the document hosts (terms PDF, quick-guide PDFs). HTTPS on 127.0.0.1 with the
 * self-signed certificate in server.p12; everything is held in memory.
 * Alone: java -cp CLASSES backend.BackendServer [--port 8443] [--seed FILE] [--mandatory-version 1.0.0]
 * In-process: BackendServer.start(0, seedFile, "1.0.0"), then set the system property
 * fenlevio.server to baseUrl() before the app starts.
 */
public final class BackendServer {
    public static final String CLIENT_ID = "fenlevio-android", CLIENT_SECRET = "fenlevio-android-secret";
    /** The insulin brands a pen upload may name, with the flag of their doses (1101 bolus, 1102/1103 basal). */
    static final Map<String, Object> BRANDS = Json.obj("NovoRapid", 1101, "Fiasp", 1101, "Actrapid", 1101, "Tresiba", 1102,
            "Levemir", 1102, "Insulatard", 1103);
    static final int MAX_PENS = 2;
    static final List<String> REQUIRED = Arrays.asList("username", "password", "country", "date_of_birth", "first_name",
            "last_name", "gender", "weight", "height", "diabetes_type", "diabetes_debut", "hba1c");
    static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"), LEADING_INT = Pattern.compile("\\s*(\\d+).*");

    static final class User {
        final String username;
        String password;
        /** Profile fields as GET patient returns them, goals aside. */
        final Map<String, Object> profile = Json.obj("uom", "mmol_l", "first_name", "", "last_name", "", "height", 0, "weight", 0,
                "gender", "", "diabetes_type", "", "selected_insulin_therapy", "", "country", "", "hba1c", "no_value",
                "diabetes_debut", LocalDate.now().getYear(), "treatment", "");
        double goalMin = 4.0, goalMax = 10.0; // mmol/L
        final List<Map<String, Object>> consents = new ArrayList<>();
        final List<String> clinics = new ArrayList<>();
        final Map<String, String> pens = new LinkedHashMap<>();
        final List<Reading> readings = new ArrayList<>();

        User(String username, String password) {
            this.username = username;
            this.password = password;
        }

        /** Countries whose meters show mg/dL get it unless uom is given. */
        void defaultUom() {
            profile.put("uom", Arrays.asList("de", "es", "fr", "it").contains(profile.get("country")) ? "mg_dl" : "mmol_l");
        }
    }

    record Resp(int status, String type, byte[] body) {
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    /** Clinic id (upper case) to name. */
    private final Map<String, String> clinics = new LinkedHashMap<>();
    /** Access token to user key; "" for a registration/reset token (scope PATIENT PATIENT_CREATE). */
    private final Map<String, String> tokens = new HashMap<>();
    private final List<String> outbox = new ArrayList<>();
    private final String mandatoryVersion;
    private final SecureRandom random = new SecureRandom();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "backend-stand-in");
        t.setDaemon(true);
        return t;
    });
    private HttpsServer api, docs;

    private BackendServer(String mandatoryVersion) {
        this.mandatoryVersion = mandatoryVersion;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> o = new HashMap<>(Map.of("--port", "8443", "--mandatory-version", "1.0.0"));
        for (int k = 0; k + 1 < args.length; k += 2) o.put(args[k], args[k + 1]);
        if (args.length % 2 != 0 || !Set.of("--port", "--seed", "--mandatory-version").containsAll(o.keySet())) throw new IllegalArgumentException("options: --port N --seed FILE --mandatory-version X.Y.Z");
        BackendServer s = start(Integer.parseInt(o.get("--port")), o.get("--seed"), o.get("--mandatory-version"));
        System.out.println("Backend stand-in at " + s.baseUrl() + (s.docs != null ? ", documents on https://<host>:443/" : "")
                + "; start the app with -Dfenlevio.server=" + s.baseUrl());
    }

    /** Starts on the port (0: a free one), with the seed file (or null) and the appcast's mandatory version. */
    public static BackendServer start(int port, String seedFile, String mandatoryVersion) throws Exception {
        BackendServer b = new BackendServer(mandatoryVersion);
        if (seedFile != null) b.seed(new String(Files.readAllBytes(Paths.get(seedFile)), UTF_8));
        SSLContext ssl = ssl();
        b.api = b.listen(port, ssl);
        if (b.port() != 443) {
            try {
                b.docs = b.listen(443, ssl);
            } catch (IOException e) {
                // 443 is taken (e.g. by a stand-in already running) or not ours: documents are served there
            }
        }
        return b;
    }

    private int port() {
        return api.getAddress().getPort();
    }

    public String baseUrl() {
        return "https://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        api.stop(0);
        if (docs != null) docs.stop(0);
        pool.shutdown();
    }

    /** The key store beside the trust store the JVM is given, else stubs/server/server.p12. */
    private static SSLContext ssl() throws Exception {
        String trust = System.getProperty("javax.net.ssl.trustStore");
        File file = trust == null ? null : new File(new File(trust).getAbsoluteFile().getParentFile(), "server.p12");
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file != null && file.exists() ? file : new File("stubs/server/server.p12"))) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext c = SSLContext.getInstance("TLS");
        c.init(kmf.getKeyManagers(), null, null);
        // Sets up the JDK's TLS tables now: under Robolectric, Conscrypt is put first among the
        // providers later on, and the JDK's TLS cannot set them up with its EC parameters.
        c.createSSLEngine();
        return c;
    }

    private HttpsServer listen(int port, SSLContext ssl) throws IOException {
        HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), port), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", this::handle);
        s.setExecutor(pool);
        s.start();
        return s;
    }

    // ---- in-process API for tests -------------------------------------------------------------

    /**
     * Adds what a seed file holds: {"clinics":[{"clinic_id","name"}], "users":[{"username", "password",
     * profile fields as PUT patient takes them (goals in "unit", else uom), "readings":[{"type",
     * "created_at", "value" (glucose in mg/dL), "cgm", "flags"}]}]}.
     */
    public synchronized void seed(String json) {
        Map<String, Object> s = obj(Json.parse(json));
        for (Object c : list(s.get("clinics"))) addClinic(str(obj(c).get("clinic_id")), str(obj(c).get("name")));
        for (Object o : list(s.get("users"))) {
            Map<String, Object> m = new LinkedHashMap<>(obj(o));
            String name = str(m.remove("username"));
            addUser(name, str(m.get("password")));
            User u = users.get(key(name));
            Map<String, Object> bad = apply(u, m, null, new LinkedHashMap<>(), name);
            if (bad != null) throw new IllegalArgumentException("seed user " + name + ": " + Json.write(bad));
            if (!m.containsKey("uom")) u.defaultUom();
            for (Object r : list(m.get("readings"))) {
                Map<String, Object> e = obj(r);
                store(u, List.of(new Reading(str(e.get("type")), Stats.time(str(e.get("created_at")), null), num(e.get("value")),
                        Boolean.TRUE.equals(e.get("cgm")), list(e.get("flags")).stream().mapToInt(f -> (int) num(f)).toArray())));
            }
        }
    }

    public synchronized void addUser(String username, String password) {
        users.put(key(username), new User(username, password));
    }

    public synchronized void addClinic(String id, String name) {
        clinics.put(id.toUpperCase(Locale.ROOT), name);
    }

    /** Stores one reading (glucose in mg/dL) for the user; createdAt as "yyyy-MM-ddTHH:mm:ss". */
    public synchronized void addReading(String username, String type, String createdAt, double value, boolean cgm, int... flags) {
        store(users.get(key(username)), List.of(new Reading(type, Stats.time(createdAt, null), value, cgm, flags)));
    }

    /** The body a GET of path (e.g. "patient?api_version=R2w&extended=1") gives the user. */
    public synchronized String get(String username, String path) {
        String token = token(key(username));
        String[] p = path.split("\\?", 2);
        Resp r = route("GET", "/" + p[0], form(p.length > 1 ? p[1] : null), "", "Bearer " + token);
        tokens.remove(token);
        return new String(r.body(), UTF_8);
    }

    /** The password-retrieval mails sent so far, one line each. */
    public synchronized List<String> outbox() {
        return new ArrayList<>(outbox);
    }

    // ---- HTTP -------------------------------------------------------------------------------

    private void handle(HttpExchange x) throws IOException {
        Resp r;
        try {
            r = route(x.getRequestMethod(), x.getRequestURI().getPath(), form(x.getRequestURI().getRawQuery()),
                    new String(x.getRequestBody().readAllBytes(), UTF_8), x.getRequestHeaders().getFirst("Authorization"));
        } catch (IllegalArgumentException | ClassCastException | NullPointerException | IndexOutOfBoundsException e) {
            r = json(400, Json.obj("error", "invalid_request", "error_description", String.valueOf(e.getMessage())));
        } catch (RuntimeException e) {
            e.printStackTrace();
            r = json(500, Json.obj("error", "server_error"));
        }
        x.getResponseHeaders().set("Content-Type", r.type());
        x.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
        try (OutputStream os = x.getResponseBody()) {
            os.write(r.body());
        }
    }

    private synchronized Resp route(String method, String path, Map<String, String> q, String body, String auth) {
        String m = method + " " + path, type = String.valueOf(q.get("type"));
        Matcher guide = Pattern.compile("GET /docs/quickguides/mobile/([A-Za-z0-9_.-]+)\\.pdf").matcher(m);
        if (m.equals("POST /oauth2/token")) return token(form(body), auth);
        if (m.equals("DELETE /oauth2/token")) {
            if (auth != null && auth.startsWith("Bearer ")) tokens.remove(auth.substring(7).trim());
            return json(200, Json.obj());
        }
        if (m.equals("GET /update/A14030_android_appcast.xml")) {
            if (!client(auth)) return json(401, Json.obj("error", "invalid_client"));
            return new Resp(200, "application/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<rss version=\"2.0\"><channel><item>"
                    + "<enclosure last_mandatory_version=\"" + mandatoryVersion + "\"/></item></channel></rss>\n").getBytes(UTF_8));
        }
        if (m.equals("GET /docs/gtc.pdf")) return pdf("General Terms and Conditions", "Terms of use of the Fenlevio app and service.");
        if (guide.matches()) return pdf("Quick guide: uploading from your meter", guide.group(1));
        if (!path.startsWith("/patient")) return json(404, Json.obj("error", "not_found"));
        String owner = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
        if (owner == null) return json(401, Json.obj("error", "invalid_token"));
        if (m.equals("POST /patient")) return register(type, obj(Json.parse(body)));
        if (m.equals("POST /patient/passwordretrieval")) {
            Map<String, Object> b = obj(Json.parse(body));
            User u = users.get(key(String.valueOf(b.get("username"))));
            if (u == null) return json(404, Json.obj("error", "not_found", "details", Json.obj("username", Json.obj("code", 1005, "desc", "No account with this e-mail address"))));
            outbox.add("To: " + u.username + " (" + b.get("lang") + "): reset your password");
            return json(200, Json.obj());
        }
        User u = users.get(owner);
        if (u == null) return json(401, Json.obj("error", "invalid_token")); // a registration token
        Stats st = new Stats(u.readings, q, u.goalMin, u.goalMax);
        switch (m) {
            case "GET /patient":
                return json(200, patient(u));
            case "PUT /patient": {
                Map<String, Object> bad = apply(u, obj(Json.parse(body)), q.get("unit"), new LinkedHashMap<>(), u.username);
                return bad != null ? json(400, bad) : json(200, patient(u));
            }
            case "GET /patient/data":
                if (type.equals("span")) return json(200, st.span());
                if (type.equals("combined")) return json(200, st.combined());
                if (type.equals("standardday")) return json(200, st.standardDay());
                break;
            case "GET /patient/statistics":
                if (type.equals("score_card")) return json(200, st.scorecard());
                if (type.equals("bg_pie_chart") || type.equals("cgm_pie_chart")) return json(200, st.glucosePie(type.startsWith("cgm")));
                if (type.equals("insulin_pie_chart")) return json(200, st.insulinPie());
                if (type.equals("cgm")) return json(200, st.profile());
                break;
            case "POST /patient/data":
            case "POST /patient/pendata":
                return upload(u, path.endsWith("pendata"), obj(Json.parse(body)));
            default:
                return json(405, Json.obj("error", "method_not_allowed"));
        }
        return json(400, Json.obj("error", "invalid_request", "details", Json.obj("type", Json.obj("code", 1004, "desc", "Unknown type " + type))));
    }

    /** POST oauth2/token: client authentication, then the password grant or a registration token. */
    private Resp token(Map<String, String> f, String auth) {
        if (!client(auth)) return json(401, Json.obj("error", "invalid_client"));
        String grant = String.valueOf(f.get("grant_type")), name = f.getOrDefault("username", ""), password = f.getOrDefault("password", "");
        if (grant.equals("client_credentials") || grant.equals("password") && f.getOrDefault("scope", "").contains("PATIENT_CREATE")
                && name.isEmpty() && password.isEmpty()) {
            return json(200, Json.obj("access_token", token(""), "scope", "PATIENT PATIENT_CREATE"));
        }
        if (!grant.equals("password")) return json(400, Json.obj("error", "unsupported_grant_type"));
        User u = users.get(key(name));
        if (u == null || !u.password.equals(password)) return json(400, Json.obj("error", "invalid_grant", "error_description", "Bad credentials"));
        return json(200, Json.obj("access_token", token(key(name)), "scope", "PATIENT FENLEVIO_MOBILE_DEVICE_DATA_RW"));
    }

    private String token(String owner) {
        String t = new java.math.BigInteger(160, random).toString(36);
        tokens.put(t, owner);
        return t;
    }

    private static boolean client(String auth) {
        return auth != null && auth.startsWith("Basic ")
                && new String(Base64.getDecoder().decode(auth.substring(6).trim()), UTF_8).equals(CLIENT_ID + ":" + CLIENT_SECRET);
    }

    // ---- accounts -----------------------------------------------------------------------------

    private static String key(String username) {
        return username.trim().toLowerCase(Locale.ROOT);
    }

    /** POST patient type=validate (the fields sent so far) or type=create (all fields). */
    private Resp register(String type, Map<String, Object> b) {
        if (!type.equals("validate") && !type.equals("create")) return json(400, Json.obj("error", "invalid_request"));
        Map<String, Object> err = new LinkedHashMap<>(), fields = new LinkedHashMap<>(b);
        String name = b.get("username") == null ? "" : str(fields.remove("username")).trim();
        if (b.containsKey("username") && !EMAIL.matcher(name).matches()) fail(err, "username", 1001, "Not a valid e-mail address");
        else if (users.containsKey(key(name))) fail(err, "username", 1000, "This e-mail address is already registered");
        if (type.equals("create")) {
            for (String k : REQUIRED) {
                // without diabetes the app hides the debut year and HbA1c, so neither is needed
                if ("no_diabetes".equals(b.get("diabetes_type")) && (k.equals("diabetes_debut") || k.equals("hba1c"))) continue;
                if (b.get(k) == null || str(b.get(k)).trim().isEmpty()) fail(err, k, 1003, "Required");
            }
            try {
                if (Period.between(LocalDate.parse(str(b.get("date_of_birth"))), LocalDate.now()).getYears() < 16 && b.get("guardianemail") == null) {
                    fail(err, "guardianemail", 1010, "A guardian's e-mail address is required under 16");
                }
            } catch (RuntimeException e) {
                // an unreadable date is reported by apply
            }
        }
        User u = new User(name, "");
        Map<String, Object> bad = apply(u, fields, null, err, name);
        if (bad != null) return json(400, bad);
        if (type.equals("validate")) return json(200, Json.obj("valid", true));
        if (!b.containsKey("uom")) u.defaultUom();
        users.put(key(name), u);
        return json(201, Json.obj("username", name));
    }

    /**
     * Checks every field of a PUT patient body (or a registration or seed), then stores them all,
     * or none: returns null when stored, else the error body the app reads. Goals come in `unit`
     * (the body's, else the query's, else the user's uom).
     */
    private Map<String, Object> apply(User u, Map<String, Object> b, String queryUnit, Map<String, Object> err, String username) {
        Map<String, Object> set = new LinkedHashMap<>();
        Object unit = b.get("unit") != null ? b.get("unit") : queryUnit != null ? queryUnit : u.profile.get("uom");
        for (Map.Entry<String, Object> e : b.entrySet()) {
            String k = e.getKey(), s = e.getValue() == null ? null : str(e.getValue()).trim();
            Object v = e.getValue();
            Integer n = leadingInt(s);
            Double d = number(v);
            switch (k) {
                case "first_name": case "last_name": case "lang":
                    check(err, set, k, s, s != null && !s.isEmpty(), 1003, "Required");
                    break;
                case "country": check(err, set, k, s, s != null && s.matches("[a-z]{2}"), 1004, "Unknown country"); break;
                case "gender": check(err, set, k, s, "M".equals(s) || "F".equals(s), 1004, "M or F"); break;
                case "uom": check(err, set, k, s, "mmol_l".equals(s) || "mg_dl".equals(s), 1004, "mmol_l or mg_dl"); break;
                case "diabetes_type":
                    check(err, set, k, s, s != null && s.matches("type_1|type_2|gestational|other|no_diabetes"), 1004, "Unknown diabetes type");
                    break;
                case "selected_insulin_therapy": check(err, set, k, s, "pump".equals(s) || "pen".equals(s), 1004, "pump or pen"); break;
                case "date_of_birth": {
                    LocalDate day = null;
                    try {
                        day = LocalDate.parse(s);
                    } catch (RuntimeException x) {
                        // reported below
                    }
                    check(err, set, k, s, day != null && !day.isAfter(LocalDate.now()), 1004, "Not a valid date");
                    break;
                }
                case "weight": case "height":
                    check(err, set, k, d == null ? null : (int) Math.round(d), d != null && d > 0, 1004, "Not a valid number");
                    break;
                case "diabetes_debut":
                    check(err, set, k, n, n != null && n >= 1900 && n <= LocalDate.now().getYear(), 1004, "Not a valid year");
                    break;
                case "hba1c":
                    check(err, set, k, "no_value".equals(s) ? s : n, "no_value".equals(s) || n != null && n >= 20 && n <= 120, 1004, "Not a valid HbA1c");
                    break;
                case "treatment":
                    check(err, set, k, s == null ? "" : s, s == null || s.matches("((insulin|oral|diet|other)(,|$))*"), 1004, "Unknown treatment");
                    break;
                case "goal_min": case "goal_max":
                    check(err, set, k, d == null ? null : "mg_dl".equals(unit) ? d / Stats.MGDL : d, d != null && d > 0, 1004, "Not a valid number");
                    break;
                case "password": check(err, set, k, v, s != null && s.length() >= 8, 1002, "At least 8 characters"); break;
                case "guardianemail":
                    if (s != null && s.equalsIgnoreCase(username)) fail(err, k, 1014, "The guardian's e-mail address must differ from your own");
                    check(err, set, k, s, s != null && EMAIL.matcher(s).matches(), 1010, "Not a valid e-mail address");
                    break;
                case "consents":
                    for (Object c : list(v)) {
                        if (obj(c).get("name") == null || !Arrays.asList("none", "waiting", "agreed", "disagreed").contains(obj(c).get("consent"))) {
                            fail(err, k, 1004, "Unknown consent");
                        }
                    }
                    set.put(k, v);
                    break;
                case "shared_clinics": {
                    List<String> ids = new ArrayList<>();
                    for (Object c : list(obj(v).get("linked_clinics"))) {
                        String id = str(obj(c).get("clinic_id")).trim().toUpperCase(Locale.ROOT);
                        if (!clinics.containsKey(id)) {
                            return Json.obj("error", "not_found", "details", Json.obj("400", Json.obj("code", 400, "desc", "No clinic matches the id " + id)));
                        }
                        if (ids.contains(id)) return Json.obj("error", "invalid_request");
                        ids.add(id);
                    }
                    set.put(k, ids);
                    break;
                }
                default:
                    break; // "unit", "readings" and keys this backend does not keep
            }
        }
        double min = (Double) set.getOrDefault("goal_min", u.goalMin), max = (Double) set.getOrDefault("goal_max", u.goalMax);
        if (min >= max) fail(err, "goal_min", 1004, "The lower goal must be below the upper goal");
        if (!err.isEmpty()) return Json.obj("error", "invalid_request", "details", err);
        u.goalMin = min;
        u.goalMax = max;
        for (Map.Entry<String, Object> e : set.entrySet()) {
            if (e.getKey().equals("password")) {
                u.password = str(e.getValue());
            } else if (e.getKey().equals("shared_clinics")) {
                u.clinics.clear();
                for (Object id : list(e.getValue())) u.clinics.add((String) id);
            } else if (e.getKey().equals("consents")) {
                for (Object c : list(e.getValue())) {
                    Map<String, Object> sent = obj(c), have = null;
                    for (Map<String, Object> x : u.consents) if (x.get("name").equals(sent.get("name"))) have = x;
                    if (have == null) {
                        u.consents.add(have = Json.obj("name", str(sent.get("name")), "required", Boolean.TRUE.equals(sent.get("required")), "consent", "", "date", ""));
                    }
                    have.put("consent", sent.get("consent"));
                    have.put("date", LocalDateTime.now().format(Stats.T));
                }
            } else if (!e.getKey().startsWith("goal_")) {
                u.profile.put(e.getKey(), e.getValue());
            }
        }
        return null;
    }

    private static void check(Map<String, Object> err, Map<String, Object> set, String k, Object value, boolean ok, int code, String desc) {
        if (ok) set.put(k, value);
        else fail(err, k, code, desc);
    }

    private static void fail(Map<String, Object> err, String field, int code, String desc) {
        err.putIfAbsent(field, Json.obj("code", code, "desc", desc));
    }

    /** GET patient: every key the app reads, goals in the user's unit. */
    private Map<String, Object> patient(User u) {
        Map<String, Object> m = new LinkedHashMap<>(u.profile);
        boolean mmol = "mmol_l".equals(m.get("uom"));
        m.put("goal_min", mmol ? Math.round(u.goalMin * 10) / 10.0 : (double) Math.round(u.goalMin * Stats.MGDL));
        m.put("goal_max", mmol ? Math.round(u.goalMax * 10) / 10.0 : (double) Math.round(u.goalMax * Stats.MGDL));
        List<Object> linked = new ArrayList<>();
        for (String id : u.clinics) linked.add(Json.obj("clinic_id", id, "name", clinics.get(id)));
        m.put("consents", new ArrayList<>(u.consents));
        m.put("shared_clinics", Json.obj("linked_clinics", linked));
        return m;
    }

    // ---- uploads ------------------------------------------------------------------------------

    /** POST patient/data (meters) and patient/pendata (pens): decode, check the pen, store. */
    private Resp upload(User u, boolean pen, Map<String, Object> b) {
        String deviceType = b.get("device_type") == null ? "" : str(b.get("device_type"));
        byte[] raw = Base64.getMimeDecoder().decode(str(b.get("payload")));
        Uploads.Decoded d = pen ? Uploads.pen(raw) : Uploads.meter(deviceType, raw);
        if (d == null) {
            return json(400, Json.obj("error", "invalid_request", "details", Json.obj("payload",
                    Json.obj("code", 1004, "desc", "Cannot read a payload of device type '" + deviceType + "'"))));
        }
        if (pen) {
            String brand = b.get("insulin_brand") == null ? "" : str(b.get("insulin_brand"));
            if (d.serial.isEmpty() && b.get("pen_serial") != null) d.serial = str(b.get("pen_serial"));
            if (brand.isEmpty() && u.pens.containsKey(d.serial)) brand = u.pens.get(d.serial);
            if (!BRANDS.containsKey(brand)) {
                return json(400, Json.obj("error", "invalid_request", "details", Json.obj("code", 1015, "desc", "Unsupported insulin brand",
                        "pen_serial", d.serial, "available_insulin_brands", new ArrayList<>(BRANDS.keySet()))));
            }
            if (!u.pens.containsKey(d.serial) && u.pens.size() >= MAX_PENS) {
                return json(400, Json.obj("error", "invalid_request", "details", Json.obj("code", 1016, "desc", "Too many pens")));
            }
            u.pens.put(d.serial, brand);
            for (Reading r : d.readings) r.flags.add((Integer) BRANDS.get(brand));
        }
        return json(200, Json.obj("serial", d.serial, "readings", d.readings.size(), "stored", store(u, d.readings)));
    }

    /** Adds the readings the user does not hold yet (a meter sends its whole memory each time). */
    private static int store(User u, List<Reading> readings) {
        int n = 0;
        for (Reading r : readings) {
            if (u.readings.stream().noneMatch(x -> x.key().equals(r.key()))) {
                u.readings.add(r);
                n++;
            }
        }
        return n;
    }

    // ---- helpers ------------------------------------------------------------------------------

    /** A one-page PDF showing the lines. */
    private static Resp pdf(String... lines) {
        StringBuilder text = new StringBuilder("BT /F1 18 Tf 56 780 Td");
        for (String l : lines) text.append(" (").append(l.replaceAll("([()\\\\])", "\\\\$1")).append(") Tj 0 -28 Td /F1 12 Tf");
        text.append(" ET");
        String[] objs = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder b = new StringBuilder("%PDF-1.4\n"), xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int k = 0; k < objs.length; k++) {
            xref.append(String.format("%010d 00000 n \n", b.length()));
            b.append(k + 1).append(" 0 obj\n").append(objs[k]).append("\nendobj\n");
        }
        int start = b.length();
        b.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return new Resp(200, "application/pdf", b.toString().getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
    }

    private static Resp json(int status, Object body) {
        return new Resp(status, "application/json; charset=utf-8", Json.write(body).getBytes(UTF_8));
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            m.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> obj(Object o) {
        if (!(o instanceof Map)) throw new IllegalArgumentException("expected a JSON object");
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) {
        return o == null ? new ArrayList<>() : (List<Object>) o;
    }

    /** A JSON value as text; numbers as JSON writes them (whole ones without ".0"). */
    private static String str(Object o) {
        return o instanceof Double ? Json.write(o) : String.valueOf(o);
    }

    private static double num(Object o) {
        Double d = number(o);
        if (d == null) throw new IllegalArgumentException("not a number: " + o);
        return d;
    }

    /** A number, numeric string or float string ("70000.0"), or null. */
    private static Double number(Object o) {
        try {
            return o instanceof Number ? Double.valueOf(((Number) o).doubleValue()) : o == null ? null : Double.valueOf(o.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Integer leadingInt(String s) {
        Matcher m = LEADING_INT.matcher(s == null ? "" : s);
        return m.matches() ? Integer.valueOf(m.group(1)) : null;
    }
}

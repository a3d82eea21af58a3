/*
 * Stand-in for the app's cloud service (accounts, sync of sessions and journal entries, deleted
 * items, awards), which is not part of this project. It serves the paths of IBAPIInterface on this
 * machine with the JDK's HTTP server and keeps everything in memory.
 *
 * Its answers follow how the app's callers read them: reads succeed with 302 and carry their JSON
 * in that answer's body (with no Location header, so nothing follows them); uploads answer 201
 * (new), 403 (already there) or 302 (updated); a bad token gets the code each caller survives.
 * Times are epoch seconds and the items' own values (LastModified too) are echoed as uploaded.
 *
 * Run: java -cp <compiled classes and gson> com.renbevo.cloudstub.CloudServer [port]  (18080 is
 * the port the app's "api_base_url" setting names).
 */
package com.renbevo.cloudstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudServer implements HttpHandler {

    public static final int DEFAULT_PORT = 18080;

    // The app has no award rules, only 24 slots: ids 1-6 practice, 7-12 coherence and 13-24
    // achievement. These thresholds fill them, in id order.
    private static final String[] AWARD_FAMILY = {"practice", "coherence", "achievement"};
    private static final String[] AWARD_TEXT = {"Sessions completed: %d",
            "Average coherence in one session: %d", "Achievement points in total: %d"};
    private static final long[][] AWARD_THRESHOLD = {
            {1, 5, 10, 25, 50, 100},
            {1, 2, 3, 4, 5, 6},
            {100, 250, 500, 1000, 2500, 5000, 10000, 25000, 50000, 100000, 250000, 500000}};

    private static class Account {
        String uuid, email, password, firstName = "", lastName = "";
        long dob, dateCreated, dateUpdated;
        int gender = -1, challengeLevel = 1;
        // A removed (erased) account is refused with 403 at the existence check and at login.
        boolean removed;
        final Set<String> tokens = new HashSet<>();
        // The uploaded JSON of each item, without its Token, by uuid in upload order.
        final Map<String, JsonObject> sessions = new LinkedHashMap<>();
        final Map<String, JsonObject> journals = new LinkedHashMap<>();
        // When each item was deleted, for the deleted-items call.
        final Map<String, Long> deletedSessions = new HashMap<>();
        final Map<String, Long> deletedJournals = new HashMap<>();
        // When each award was won; an award is "new" until it has been reported once.
        final Map<Long, Long> awards = new HashMap<>();
        final Set<Long> awardsReported = new HashSet<>();
    }

    private final Map<String, Account> accountsByUuid = new HashMap<>();
    private final Map<String, Account> accountsByEmail = new HashMap<>();
    // The latest push token of each install, by the install's uuid the app sends it under.
    private final Map<String, String> pushTokens = new HashMap<>();
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new CloudServer().start(port);
        System.out.println("Cloud stand-in listening on http://127.0.0.1:" + port + "/");
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Creates a verified account, as if it had signed up elsewhere, and returns its user uuid.
     */
    public synchronized String addAccount(String email, String password) {
        Account a = newAccount(email, password);
        a.dateCreated = a.dateUpdated = now();
        return a.uuid;
    }

    /**
     * The push token last sent for an install, or null.
     */
    public synchronized String pushToken(String installUuid) {
        return pushTokens.get(installUuid);
    }

    /**
     * Marks an account as erased, which the app learns through 403 answers.
     */
    public synchronized void removeAccount(String email) {
        accountsByEmail.get(email.toLowerCase(Locale.ROOT)).removed = true;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        // One existence check (HeartCloudFragment) sends no Content-Type, so every body is read as JSON.
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject body = text.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        Reply reply = route(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath(), body);

        byte[] bytes = reply.json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private Reply route(String call, JsonObject body) {
        Matcher m;
        if (call.equals("POST /users/exists")) return exists(body);
        if (call.equals("POST /users")) return register(body);
        // Login is keyed by the install's uuid; accounts are found by email, so it is not needed.
        if (call.matches("POST /devices/[^/]+/login")) return login(body);
        if ((m = match("(POST|PUT) /users/([^/]+)(/.*)?", call)) == null) return message(404, "No such call");

        // Every other call is made for one account and carries one of its tokens in the body.
        Account a = accountsByUuid.get(m.group(2));
        String token = string(body, "Token");
        boolean tokenOk = a != null && !a.removed && a.tokens.contains(token);
        String rest = m.group(1) + " " + (m.group(3) == null ? "" : m.group(3));
        switch (rest) {
            case "PUT ":
                return updateUser(m.group(2), a, tokenOk, body);
            case "POST /read":
                // The app reads this body whatever the code; on 401 it just finds no DOB.
                return tokenOk ? new Reply(302, userJson(a)) : message(401, "Invalid token");
            case "POST /logout":
                if (a != null) a.tokens.remove(token);
                return message(200, "Logged out");
            case "POST /awards":
                return tokenOk ? awards(a) : message(500, "Invalid token");
            // A bad token on a list, a batch read or an upload gets 401, so the app retries later.
            // Never 403 on an upload: the app takes that as "already stored" and marks its copy
            // synced.
            case "POST /sessions/list":
                return tokenOk ? list(a.sessions, "SessionUuids", body) : message(401, "Invalid token");
            case "POST /journals/list":
                return tokenOk ? list(a.journals, "JournalUuids", body) : message(401, "Invalid token");
            case "POST /sessions":
                return tokenOk ? writeNew(a.sessions, a.deletedSessions, string(body, "SessionUuid"), body) : message(401, "Invalid token");
            case "POST /journals":
                return tokenOk ? writeNew(a.journals, a.deletedJournals, string(body, "JournalUuid"), body) : message(401, "Invalid token");
            case "POST /sessions/read":
                return tokenOk ? readSessions(a, string(body, "SessionUuids")) : message(401, "Invalid token");
            case "POST /journals/read":
                return tokenOk ? readJournals(a, string(body, "JournalUuids")) : message(401, "Invalid token");
            case "POST /deleted":
                return tokenOk ? deleted(a, Long.parseLong(string(body, "Since"))) : message(401, "Invalid token");
        }
        if ((m = match("POST /sessions/([^/]+)/read", rest)) != null) {
            JsonObject session = tokenOk ? a.sessions.get(m.group(1)) : null;
            // The single read stores every array as rows, so here even empty arrays are kept.
            return session != null ? new Reply(302, sessionForApp(a, session, true)) : message(500, "No such session");
        }
        if ((m = match("PUT /sessions/([^/]+)", rest)) != null) {
            return tokenOk ? updateSession(a, m.group(1), body) : message(401, "Invalid token");
        }
        if ((m = match("PUT /journals/([^/]+)", rest)) != null) {
            if (!tokenOk) return message(401, "Invalid token");
            // An update may be the first upload of an entry, so it stores it either way.
            store(a.journals, a.deletedJournals, m.group(1), body);
            return message(302, "Updated");
        }
        return message(404, "No such call");
    }

    private Reply exists(JsonObject body) {
        Account a = accountsByEmail.get(string(body, "email").toLowerCase(Locale.ROOT));
        if (a == null) return message(404, "Unknown");
        return a.removed ? message(403, "Account removed") : message(302, "Exists");
    }

    private Reply register(JsonObject body) {
        if (accountsByEmail.containsKey(string(body, "Email").toLowerCase(Locale.ROOT))) {
            return message(403, "Already registered");
        }
        Account a = newAccount(string(body, "Email"), string(body, "Password"));
        a.firstName = string(body, "FirstName");
        a.lastName = string(body, "LastName");
        a.gender = (int) number(body, "Gender");
        a.dob = number(body, "DOB");
        // The client's creation time is kept: the app later asks for deletions since that time.
        a.dateCreated = number(body, "DateCreated");
        a.dateUpdated = number(body, "DateUpdated");
        a.challengeLevel = (int) number(body, "DefaultChallengeLevel");
        JsonObject reply = new JsonObject();
        reply.addProperty("UserUuid", a.uuid);
        reply.addProperty("Token", newToken(a));
        reply.addProperty("Email", a.email);
        reply.addProperty("Response", "Created");
        return new Reply(201, reply);
    }

    private Reply login(JsonObject body) {
        Account a = accountsByEmail.get(string(body, "Email").toLowerCase(Locale.ROOT));
        // 404 sends the app to sign-up with the email filled in.
        if (a == null) return message(404, "Unknown");
        if (a.removed) return message(403, "Account removed");
        if (!a.password.equals(string(body, "Password"))) return message(401, "Wrong password");
        JsonObject user = userJson(a);
        user.addProperty("Token", newToken(a));
        return new Reply(200, user);
    }

    private Reply updateUser(String uuid, Account a, boolean tokenOk, JsonObject body) {
        // The push-token updates come keyed by the install's uuid and carry no token.
        if (body.has("FcmToken")) {
            pushTokens.put(uuid, string(body, "FcmToken"));
            return message(200, "Updated");
        }
        if (!tokenOk) return message(401, "Invalid token");
        a.challengeLevel = (int) number(body, "DefaultChallengeLevel");
        a.dateUpdated = now();
        return message(200, "Updated");
    }

    private Reply list(Map<String, JsonObject> items, String uuidsName, JsonObject body) {
        // Deleted items are left out, so the count matches the app's count of live entries.
        int limit = body.has("Limit") ? Integer.parseInt(string(body, "Limit")) : Integer.MAX_VALUE;
        JsonArray uuids = new JsonArray();
        JsonArray lastModified = new JsonArray();
        for (Map.Entry<String, JsonObject> item : items.entrySet()) {
            if (uuids.size() == limit) break;
            if (isDeleted(item.getValue())) continue;
            uuids.add(item.getKey());
            lastModified.add(item.getValue().get("LastModified"));
        }
        JsonObject reply = new JsonObject();
        // The app walks Count entries of both arrays, so Count must be their length.
        reply.addProperty("Count", uuids.size());
        reply.add(uuidsName, uuids);
        reply.add("LastModified", lastModified);
        return new Reply(302, reply);
    }

    private Reply writeNew(Map<String, JsonObject> items, Map<String, Long> deleted, String uuid, JsonObject body) {
        // 403 tells the app the item is already stored; it then marks its copy synced.
        if (items.containsKey(uuid)) return message(403, "Exists");
        store(items, deleted, uuid, body);
        return message(201, "Created");
    }

    private Reply updateSession(Account a, String uuid, JsonObject body) {
        JsonObject old = a.sessions.get(uuid);
        // A deleted session comes as {Token, DeleteFlag} only. On 302 the app drops its row.
        if (!body.has("SessionUuid")) {
            if (old != null) {
                old.addProperty("DeleteFlag", 1);
                old.addProperty("LastModified", now());
            }
            a.deletedSessions.putIfAbsent(uuid, now());
            return message(302, "Updated");
        }
        // A full session body has no DeleteFlag; a deletion already stored stands.
        if (old != null) body.add("DeleteFlag", old.get("DeleteFlag"));
        store(a.sessions, a.deletedSessions, uuid, body);
        return message(302, "Updated");
    }

    private Reply readSessions(Account a, String uuids) {
        JsonArray reply = new JsonArray();
        for (String uuid : uuids.split(",")) {
            JsonObject session = a.sessions.get(uuid);
            if (session != null) reply.add(sessionForApp(a, session, false));
        }
        return new Reply(302, reply);
    }

    private Reply readJournals(Account a, String uuids) {
        JsonArray reply = new JsonArray();
        for (String uuid : uuids.split(",")) {
            JsonObject journal = a.journals.get(uuid);
            if (journal == null) continue;
            reply.add(journal);
        }
        return new Reply(302, reply);
    }

    private Reply deleted(Account a, long since) {
        JsonObject reply = new JsonObject();
        reply.add("DeletedSessionUuids", deletedSince(a.deletedSessions, since));
        reply.add("DeletedJournalUuids", deletedSince(a.deletedJournals, since));
        return new Reply(302, reply);
    }

    private Reply awards(Account a) {
        long sessions = 0, lifetime = 0;
        double bestCoherence = 0;
        for (JsonObject session : a.sessions.values()) {
            if (isDeleted(session)) continue;
            sessions++;
            lifetime += number(session, "Achievement");
            bestCoherence = Math.max(bestCoherence, session.get("AvgCoherence").getAsDouble());
        }
        double[] measure = {sessions, bestCoherence, lifetime};
        JsonArray list = new JsonArray();
        long id = 1;
        for (int family = 0; family < AWARD_THRESHOLD.length; family++) {
            for (int i = 0; i < AWARD_THRESHOLD[family].length; i++, id++) {
                long threshold = AWARD_THRESHOLD[family][i];
                // Once won, an award stays, even if its sessions are deleted later.
                if (measure[family] >= threshold) a.awards.putIfAbsent(id, now());
                if (!a.awards.containsKey(id)) continue;
                JsonObject award = new JsonObject();
                award.addProperty("AwardId", id);
                award.addProperty("AwardKey", String.format(Locale.ROOT, "%s_%02d", AWARD_FAMILY[family], i + 1));
                award.addProperty("AwardedAt", a.awards.get(id));
                award.addProperty("NewAward", a.awardsReported.add(id) ? 1 : 0);
                award.addProperty("AwardDesc", String.format(Locale.ROOT, AWARD_TEXT[family], threshold));
                list.add(award);
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("LifetimeAchievement", lifetime);
        reply.add("Awards", list);
        return new Reply(302, reply);
    }

    /**
     * A stored session as the app reads it back.
     */
    private JsonObject sessionForApp(Account a, JsonObject session, boolean keepEmptyArrays) {
        JsonObject copy = session.deepCopy();
        // The app reads these as strings and drops the whole batch on a null one.
        for (String key : new String[]{"CoreModuleVersion", "SensorVersion", "DevDescr", "OSDescr", "SoftwareVer"}) {
            copy.addProperty(key, string(copy, key));
        }
        // The report parses the stored LiveIBI text number by number and fails on "[]", so the
        // batch read leaves empty arrays out.
        if (!keepEmptyArrays) {
            for (String key : new HashSet<>(copy.keySet())) {
                if (copy.get(key).isJsonArray() && copy.getAsJsonArray(key).size() == 0) copy.remove(key);
            }
        }
        // Uploads never carry the journal link; it comes from the journals that name this session.
        String journalUuid = null;
        long newest = Long.MIN_VALUE;
        for (JsonObject journal : a.journals.values()) {
            if (isDeleted(journal) || !string(copy, "SessionUuid").equals(string(journal, "SessionUuid"))) continue;
            if (number(journal, "DateCreated") >= newest) {
                newest = number(journal, "DateCreated");
                journalUuid = string(journal, "JournalUuid");
            }
        }
        if (journalUuid != null) copy.addProperty("JournalUuid", journalUuid);
        return copy;
    }

    private void store(Map<String, JsonObject> items, Map<String, Long> deleted, String uuid, JsonObject body) {
        body.remove("Token");
        // Session uploads carry no DeleteFlag; a new session is live.
        if (!body.has("DeleteFlag")) body.addProperty("DeleteFlag", 0);
        items.put(uuid, body);
        if (isDeleted(body)) {
            deleted.putIfAbsent(uuid, now());
        } else {
            deleted.remove(uuid);
        }
    }

    private Account newAccount(String email, String password) {
        Account a = new Account();
        a.uuid = UUID.randomUUID().toString();
        a.email = email;
        a.password = password;
        accountsByUuid.put(a.uuid, a);
        accountsByEmail.put(email.toLowerCase(Locale.ROOT), a);
        return a;
    }

    private static JsonObject userJson(Account a) {
        JsonObject user = new JsonObject();
        user.addProperty("UserUuid", a.uuid);
        user.addProperty("Email", a.email);
        user.addProperty("FirstName", a.firstName);
        user.addProperty("LastName", a.lastName);
        user.addProperty("DOB", a.dob);
        user.addProperty("Gender", a.gender);
        user.addProperty("DateCreated", a.dateCreated);
        user.addProperty("DateUpdated", a.dateUpdated);
        user.addProperty("DefaultChallengeLevel", a.challengeLevel);
        return user;
    }

    private static String newToken(Account a) {
        String token = UUID.randomUUID().toString();
        a.tokens.add(token);
        return token;
    }

    private static JsonArray deletedSince(Map<String, Long> deleted, long since) {
        JsonArray uuids = new JsonArray();
        for (Map.Entry<String, Long> item : deleted.entrySet()) {
            if (item.getValue() >= since) uuids.add(item.getKey());
        }
        return uuids;
    }

    private static boolean isDeleted(JsonObject item) {
        return number(item, "DeleteFlag") == 1;
    }

    /**
     * The value of a key as text; "" when it is missing or JSON null (the app sends nulls).
     */
    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static long number(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static Matcher match(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.matches() ? m : null;
    }

    private static Reply message(int code, String text) {
        // Every answer is a JSON object with a "Response" text, which the app's 500 handlers need.
        JsonObject o = new JsonObject();
        o.addProperty("Response", text);
        return new Reply(code, o);
    }

    private static class Reply {
        final int code;
        final JsonElement json;

        Reply(int code, JsonElement json) {
            this.code = code;
            this.json = json;
        }
    }
}

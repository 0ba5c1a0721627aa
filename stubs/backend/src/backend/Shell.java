package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The main shell and the account: the promotion event, log-in (the one call the login screen and
 * this stand-in agree on), device registration, SMS sign-up codes, sign-up,
 * password reset from the e-mail link, push settings, and the buyer's quote returns (the
 * requirements the buyer posted with the quotes that match them) and favourites.
 */
class Shell {

    static final String[] ROLES = {"進出口公司", "海空貨運代理", "報關行", "卡車公司"};

    static void register() {
        BackendServer.route("GET", "/api/odata/Server_PromoEvents/Func\\.GetLastestEvent\\(\\)", request -> {
            JsonArray events = BackendServer.table("shell_events");
            JsonArray latest = new JsonArray();
            if (events.size() > 0)
                latest.add(events.get(events.size() - 1));
            return BackendServer.value(latest);
        });
        // The installer file that AppVersions' FileUrl names: a placeholder of a few bytes.
        BackendServer.route("GET", "/download/[\\w.-]+\\.apk", request -> {
            BackendServer.Reply reply = new BackendServer.Reply(200, "");
            reply.bytes = "placeholder installer".getBytes(java.nio.charset.StandardCharsets.US_ASCII);
            reply.type = "application/vnd.android.package-archive";
            return reply;
        });
        // {"account","password"} -> the user the app keeps: 404 unknown account, 401 wrong password.
        BackendServer.route("POST", "/api/odata/aspnet_Users/Func\\.Login", request -> {
            JsonObject body = Search.body(request);
            String account = body.get("account").getAsString().trim();
            for (JsonObject row : Search.rows("accounts"))
                if (row.get("UserName").getAsString().equalsIgnoreCase(account) || row.get("UserAccount").getAsString().equalsIgnoreCase(account)) {
                    if (!row.get("Password").getAsString().equals(body.get("password").getAsString()))
                        return new BackendServer.Reply(401, "{}");
                    JsonObject user = new JsonObject();
                    for (String key : new String[]{"UserId", "UserName", "UserAccount", "UserRole", "UserEmail"})
                        user.add(key, row.get(key));
                    return BackendServer.json(user);
                }
            return new BackendServer.Reply(404, "{}");
        });
        // Binds (DoRegister true) or unbinds a push device id to the caller's account.
        BackendServer.route("POST", "/api/odata/Installation/Func\\.RegisterDevice", request -> {
            JsonObject body = Search.body(request);
            JsonArray devices = BackendServer.table("shell_devices");
            JsonObject device = null;
            for (JsonElement row : devices)
                if (row.getAsJsonObject().get("DeviceId").equals(body.get("DeviceId")))
                    device = row.getAsJsonObject();
            if (device == null) {
                device = new JsonObject();
                device.add("DeviceId", body.get("DeviceId"));
                devices.add(device);
            }
            device.add("UserId", request.account == null || !body.get("DoRegister").getAsBoolean() ? JsonNull.INSTANCE : request.account.get("UserId"));
            device.add("ClientVersion", body.get("ClientVersion"));
            return BackendServer.json(new JsonObject());
        });
        // The SMS code: the stand-in's "SMS" carries the last four digits of the number.
        BackendServer.route("POST", "/api/odata/aspnet_Users/Func\\.AuthMobile_Send", request -> {
            JsonObject body = Search.body(request);
            String country = body.get("CountryCode").getAsString();
            String mobile = body.get("MobileNum").getAsString();
            if (!country.equals("886") && !country.equals("86"))
                return new BackendServer.Reply(415, "{}");
            if (!mobile.matches("\\d{8,11}"))
                return new BackendServer.Reply(406, "{}");
            if (mobileInUse(country + " " + mobile))
                return new BackendServer.Reply(410, "{}");
            JsonObject code = mobileCode(country, mobile);
            if (code == null) {
                code = new JsonObject();
                code.addProperty("CountryCode", country);
                code.addProperty("MobileNum", mobile);
                code.addProperty("Sends", 0);
                BackendServer.table("shell_mobile_codes").add(code);
            }
            if (code.get("Sends").getAsInt() >= 5)
                return new BackendServer.Reply(413, "{}");
            code.addProperty("Sends", code.get("Sends").getAsInt() + 1);
            code.addProperty("AuthCode", mobile.substring(mobile.length() - 4));
            code.addProperty("SentAt", System.currentTimeMillis());
            code.addProperty("Validated", false);
            return BackendServer.json(new JsonObject());
        });
        // 403 "Invalid" for a wrong code, "Expired" for one older than ten minutes.
        BackendServer.route("POST", "/api/odata/aspnet_Users/Func\\.AuthMobile_Validate", request -> {
            JsonObject body = Search.body(request);
            String country = body.get("CountryCode").getAsString();
            String mobile = body.get("MobileNum").getAsString();
            if (!mobile.matches("\\d{8,11}"))
                return new BackendServer.Reply(406, "{}");
            if (mobileInUse(country + " " + mobile))
                return new BackendServer.Reply(410, "{}");
            JsonObject code = mobileCode(country, mobile);
            if (code == null)
                return new BackendServer.Reply(404, "{}");
            if (!code.get("AuthCode").getAsString().equals(body.get("AuthCode").getAsString()))
                return new BackendServer.Reply(403, "Invalid", "{}");
            if (System.currentTimeMillis() - code.get("SentAt").getAsLong() > 10 * 60 * 1000)
                return new BackendServer.Reply(403, "Expired", "{}");
            code.addProperty("Validated", true);
            return BackendServer.json(new JsonObject());
        });
        // A new account after a validated mobile number; the status codes name what is wrong.
        BackendServer.route("POST", "/api/odata/aspnet_Users/Func\\.SignUpNow", request -> {
            JsonObject body = Search.body(request);
            for (String key : new String[]{"account", "password", "email", "mobile", "referee", "userName", "companyName"})
                if (!body.has(key))
                    return new BackendServer.Reply(400, "{}");
            String account = body.get("account").getAsString();
            String email = body.get("email").getAsString();
            String mobile = body.get("mobile").getAsString();
            String[] parts = mobile.split(" ");
            JsonObject code = parts.length == 2 ? mobileCode(parts[0], parts[1]) : null;
            if (code == null || !code.get("Validated").getAsBoolean())
                return new BackendServer.Reply(412, "Mobile Auth Required", "{}");
            int role = body.has("roleName") ? Integer.parseInt(body.get("roleName").getAsString()) : 0;
            String referee = body.get("referee").getAsString();
            int status = 0;
            if (account(account) != null)
                status = 416;
            else if (accountByEmail(email) != null)
                status = 417;
            else if (account.length() < 3 || account.matches(".*\\s.*"))
                status = 418;
            else if (body.get("password").getAsString().length() < 6)
                status = 419;
            else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
                status = 421;
            else if (body.get("userName").getAsString().trim().isEmpty())
                status = 422;
            else if (!referee.isEmpty() && account(referee) == null)
                status = 423;
            else if (mobileInUse(mobile))
                status = 431;
            else if (role < 1 || role > 4)
                status = 432;
            else if (role > 1 && body.get("companyName").getAsString().trim().isEmpty())
                status = 415;
            if (status != 0)
                return new BackendServer.Reply(status, status == 415 ? "Empty Company" : "Refused", "{}");
            JsonArray accounts = BackendServer.table("accounts");
            JsonObject row = new JsonObject();
            row.addProperty("UserId", String.valueOf(3001 + accounts.size()));
            row.addProperty("UserName", account);
            row.addProperty("UserAccount", account);
            row.add("Password", body.get("password"));
            row.addProperty("UserRole", ROLES[role - 1]);
            row.addProperty("UserEmail", email);
            row.add("Name", body.get("userName"));
            row.add("Company", body.get("companyName"));
            row.addProperty("Mobile", mobile);
            accounts.add(row);
            // a new member: no points, no orders, no rating yet
            JsonObject member = new JsonObject();
            member.add("UserId", row.get("UserId"));
            member.addProperty("Rating", "0");
            for (String key : new String[]{"RewardPointsTotal", "OrdersCompletedTotal", "OrdersCompletedCurrentMonth"})
                member.addProperty(key, 0);
            BackendServer.table("bonus_members").add(member);
            return BackendServer.json(new JsonObject());
        });
        // The e-mail link's uid names the account; the new password replaces the old one.
        BackendServer.route("POST", "/api/odata/aspnet_Users\\(([^)]*)\\)/Func\\.ResetPassword", request -> {
            String password = Search.body(request).get("newPassword").getAsString();
            for (JsonObject row : Search.rows("accounts"))
                if (row.get("UserId").getAsString().equals(request.match.group(1))) {
                    if (password.length() < 6)
                        return new BackendServer.Reply(406, "{}");
                    row.addProperty("Password", password);
                    return BackendServer.json(new JsonObject());
                }
            return new BackendServer.Reply(404, "{}");
        });
        // AllowTransport null means the user never saved settings.
        BackendServer.route("GET", "/api/odata/User_Profile/Func\\.GetPushSetting\\(\\)", request -> {
            if (request.account == null)
                return new BackendServer.Reply(401, "{}");
            JsonArray settings = new JsonArray();
            settings.add(pushSetting(request, false));
            return BackendServer.value(settings);
        });
        BackendServer.route("POST", "/api/odata/User_Profile/Func\\.UpdatePushSetting", request -> {
            if (request.account == null)
                return new BackendServer.Reply(401, "{}");
            JsonObject setting = pushSetting(request, true);
            for (Map.Entry<String, JsonElement> entry : Search.body(request).entrySet())
                setting.add(entry.getKey(), entry.getValue());
            return BackendServer.json(new JsonObject());
        });
        for (String kind : new String[]{"Air", "Sea"})
            register(kind);
        // Drops whole requests, or single returned quotes of one request.
        BackendServer.route("POST", "/api/odata/Freight/Func\\.Requirement_Drop", request -> {
            if (request.account == null)
                return new BackendServer.Reply(401, "{}");
            JsonArray ids = Search.body(request).getAsJsonArray("RequestId");
            for (JsonObject row : requirements(request, 0))
                if (ids.contains(row.get("RequestId")))
                    BackendServer.table("pickers_requirements").remove(row);
            return BackendServer.json(new JsonObject());
        });
        BackendServer.route("POST", "/api/odata/Freight/Func\\.Requirement_DropMatch", request -> {
            if (request.account == null)
                return new BackendServer.Reply(401, "{}");
            JsonObject body = Search.body(request);
            for (JsonObject row : requirements(request, 0))
                if (row.get("RequestId").equals(body.get("RequestId"))) {
                    JsonArray dropped = row.has("DroppedSerials") ? row.getAsJsonArray("DroppedSerials") : new JsonArray();
                    dropped.addAll(body.getAsJsonArray("Serial"));
                    row.add("DroppedSerials", dropped);
                    return BackendServer.json(new JsonObject());
                }
            return new BackendServer.Reply(404, "{}");
        });
    }

    static void register(String kind) {
        String table = kind.equals("Air") ? "search_air" : "search_ocean";
        int method = kind.equals("Air") ? 2 : 1;
        // The buyer's requests, newest first, each with the quotes on its route.
        BackendServer.route("GET", "/api/odata/Freight/Func\\.Requirement_Get_" + kind + "\\(\\)", request -> {
            if (request.account == null)
                return new BackendServer.Reply(401, "{}");
            List<JsonObject> rows = requirements(request, method);
            rows.sort((a, b) -> b.get("PostedDate").getAsString().compareTo(a.get("PostedDate").getAsString()));
            JsonArray out = new JsonArray();
            for (JsonObject row : rows) {
                JsonObject requirement = row.deepCopy();
                // the app reads these dates with "yyyy-MM-dd'T'HH:mm:ss.SSSz", which takes "+0800" but not "+08:00"
                String posted = OffsetDateTime.parse(row.get("PostedDate").getAsString()).format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxx"));
                requirement.addProperty("PostedDate", posted);
                JsonArray details = new JsonArray();
                for (JsonObject quote : quotes(request, row, method)) {
                    JsonObject detail = quote.deepCopy();
                    if (!detail.has("ConsignType"))
                        detail.addProperty("ConsignType", "");
                    detail.addProperty("isValid", valid(quote));
                    detail.addProperty("isNew", true);
                    detail.addProperty("MatchedDate", posted);
                    details.add(detail);
                }
                requirement.add("RequirementDetail", details);
                out.add(requirement);
            }
            return BackendServer.value(out);
        });
        // The caller's favourites of this kind, grouped by route, newest first.
        BackendServer.route("GET", "/api/odata/Freight/Func\\.Favorite_Get_" + kind + "\\(\\)", request -> {
            if (request.account == null)
                return new BackendServer.Reply(401, "{}");
            List<JsonObject> favourites = new ArrayList<>();
            for (JsonObject row : Search.rows("search_favorites"))
                if (row.get("UserId").equals(request.account.get("UserId")) && Search.quote(table, row.get("Serial").getAsInt()) != null)
                    favourites.add(row);
            favourites.sort((a, b) -> b.get("FavoredDate").getAsString().compareTo(a.get("FavoredDate").getAsString()));
            Map<String, JsonObject> groups = new LinkedHashMap<>();
            for (JsonObject favourite : favourites) {
                JsonObject quote = Search.quote(table, favourite.get("Serial").getAsInt());
                String route = quote.get("LocationDeparture").getAsString() + "|" + quote.get("LocationArrival").getAsString();
                JsonObject group = groups.get(route);
                if (group == null) {
                    group = new JsonObject();
                    group.add("LocationDeparture", quote.get("LocationDeparture"));
                    group.add("LocationArrival", quote.get("LocationArrival"));
                    group.add("FavoredDate", favourite.get("FavoredDate"));
                    group.add("FavoriteDetail", new JsonArray());
                    groups.put(route, group);
                }
                JsonObject detail = quote.deepCopy();
                if (!detail.has("ConsignType"))
                    detail.addProperty("ConsignType", "");
                detail.addProperty("isValid", valid(quote));
                detail.add("FavoredDate", favourite.get("FavoredDate"));
                group.getAsJsonArray("FavoriteDetail").add(detail);
            }
            JsonArray out = new JsonArray();
            groups.values().forEach(out::add);
            return BackendServer.value(out);
        });
    }

    /** The caller's requirement rows (those posted through Requirement_Post), of one delivery method or all (0). */
    static List<JsonObject> requirements(BackendServer.Request request, int method) throws IOException {
        List<JsonObject> rows = new ArrayList<>();
        JsonArray table;
        try {
            table = BackendServer.table("pickers_requirements");
        } catch (java.nio.file.NoSuchFileException e) {
            return rows;
        }
        for (JsonElement row : table)
            if (row.getAsJsonObject().get("UserId").equals(request.account.get("UserId"))
                    && (method == 0 || row.getAsJsonObject().get("DeliveryMethod").getAsInt() == method))
                rows.add(row.getAsJsonObject());
        return rows;
    }

    /** The quotes that the buyer's search lists on a request's route (and consignment) and that the buyer has not dropped. */
    static List<JsonObject> quotes(BackendServer.Request request, JsonObject row, int method) throws Exception {
        List<JsonObject> quotes = new ArrayList<>();
        for (JsonObject quote : Search.listed(method == 2 ? "search_air" : "search_ocean", request)) {
            boolean dropped = row.has("DroppedSerials") && row.getAsJsonArray("DroppedSerials").contains(quote.get("Serial"));
            if (!dropped && Search.english(quote, "LocationDeparture").equals(Search.english(row, "LocationDeparture"))
                    && Search.english(quote, "LocationArrival").equals(Search.english(row, "LocationArrival"))
                    && (method == 2 || quote.get("ConsignType").equals(row.get("ConsignType"))))
                quotes.add(quote);
        }
        return quotes;
    }

    static boolean valid(JsonObject quote) {
        String date = quote.get("ValidDate").getAsString();
        return OffsetDateTime.parse(date, java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx")).isAfter(OffsetDateTime.now());
    }

    static JsonObject account(String name) throws IOException {
        for (JsonObject row : Search.rows("accounts"))
            if (row.get("UserName").getAsString().equalsIgnoreCase(name))
                return row;
        return null;
    }

    static JsonObject accountByEmail(String email) throws IOException {
        for (JsonObject row : Search.rows("accounts"))
            if (row.get("UserEmail").getAsString().equalsIgnoreCase(email))
                return row;
        return null;
    }

    static boolean mobileInUse(String mobile) throws IOException {
        for (JsonObject row : Search.rows("accounts"))
            if (row.has("Mobile") && row.get("Mobile").getAsString().equals(mobile))
                return true;
        return false;
    }

    static JsonObject mobileCode(String country, String mobile) throws IOException {
        for (JsonObject row : Search.rows("shell_mobile_codes"))
            if (row.get("CountryCode").getAsString().equals(country) && row.get("MobileNum").getAsString().equals(mobile))
                return row;
        return null;
    }

    static JsonObject pushSetting(BackendServer.Request request, boolean create) throws IOException {
        for (JsonObject row : Search.rows("shell_push_settings"))
            if (row.get("UserId").equals(request.account.get("UserId")))
                return row;
        JsonObject row = new JsonObject();
        row.add("UserId", request.account.get("UserId"));
        row.add("AllowTransport", JsonNull.INSTANCE);
        row.add("PreferredLang", JsonNull.INSTANCE);
        if (create)
            BackendServer.table("shell_push_settings").add(row);
        return row;
    }
}

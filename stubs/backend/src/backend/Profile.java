package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.SecureRandom;

/**
 * The member's own profile and password: User_Profile with its expand, its updates, the password
 * change, the forgotten-password mail and the contact-us form. The profile is the account's row
 * (Name, UserEmail, Company) with the phone numbers kept in profile_phones.json.
 */
class Profile {

    private static final SecureRandom random = new SecureRandom();

    static void register() {
        BackendServer.route("GET", "/api/odata/User_Profile", request -> {
            if (request.account == null)
                return new BackendServer.Reply(401, "{}");
            // Only the signed-in user's own row is shown, with or without a UserId filter.
            String filter = BackendServer.param(request, "$filter");
            JsonArray rows = new JsonArray();
            if (filter == null || filter.equals("UserId eq " + request.account.get("UserId").getAsString()))
                rows.add(profile(request.account));
            return BackendServer.value(rows);
        });
        BackendServer.route("POST", "/api/odata/User_Profile/Func\\.Update", request -> {
            if (request.account == null)
                return new BackendServer.Reply(401, "{}");
            JsonObject body = JsonParser.parseString(request.body).getAsJsonObject();
            for (String key : new String[]{"Contact", "Mobile", "Phone", "Email"})
                if (text(body, key).isEmpty())
                    return new BackendServer.Reply(400, "{}");
            request.account.addProperty("Name", text(body, "Contact"));
            request.account.addProperty("UserEmail", text(body, "Email"));
            JsonObject phones = phones(request.account);
            phones.addProperty("Mobile", text(body, "Mobile"));
            phones.addProperty("Phone", text(body, "Phone"));
            return new BackendServer.Reply(200, "{}");
        });
        BackendServer.route("POST", "/api/odata/User_Profile/Func\\.UpdateCompanyName", request -> {
            if (request.account == null)
                return new BackendServer.Reply(401, "{}");
            String name = text(JsonParser.parseString(request.body).getAsJsonObject(), "CompanyName");
            if (name.trim().isEmpty())
                return new BackendServer.Reply(403, "{}");
            request.account.addProperty("Company", name);
            return new BackendServer.Reply(200, "{}");
        });
        // Basic auth carries the old password; a sign-in that matches no one finds no user.
        BackendServer.route("POST", "/api/odata/aspnet_Users/Func\\.ChangePassword", request -> {
            if (request.account == null)
                return new BackendServer.Reply(404, "{}");
            JsonObject body = JsonParser.parseString(request.body).getAsJsonObject();
            if (!text(body, "oldPassword").equals(request.account.get("Password").getAsString()))
                return new BackendServer.Reply(406, "{}");
            if (text(body, "newPassword").isEmpty())
                return new BackendServer.Reply(400, "{}");
            request.account.addProperty("Password", text(body, "newPassword"));
            return new BackendServer.Reply(200, "{}");
        });
        // A known e-mail gets a new password, sent back as "OK,<password>"; any other answer is a
        // message the app shows as it is.
        BackendServer.route("POST", "/api/odata/aspnet_Users/Func\\.ForgetPassword", request -> {
            String email = text(JsonParser.parseString(request.body).getAsJsonObject(), "email").trim();
            if (email.isEmpty())
                return new BackendServer.Reply(400, "{}");
            JsonObject account = find("UserEmail", email);
            JsonObject reply = new JsonObject();
            if (account == null) {
                reply.addProperty("value", "No member uses the e-mail address " + email + ".");
            } else {
                String password = String.format("%08d", random.nextInt(100000000));
                account.addProperty("Password", password);
                reply.addProperty("value", "OK," + password);
            }
            return BackendServer.json(reply);
        });
        BackendServer.route("POST", "/api/odata/Service/Func\\.ContactUs", request -> {
            JsonObject body = JsonParser.parseString(request.body).getAsJsonObject();
            for (String key : new String[]{"Email", "Name", "Phone", "Topic", "Message"})
                if (text(body, key).trim().isEmpty())
                    return new BackendServer.Reply(400, "{}");
            BackendServer.table("profile_messages").add(body);
            return new BackendServer.Reply(200, "{}");
        });
    }

    static JsonObject profile(JsonObject account) throws Exception {
        JsonObject phones = phones(account);
        JsonObject row = new JsonObject();
        row.add("Contact", account.get("Name"));
        row.add("Mobile", phones.get("Mobile"));
        row.add("Phone", phones.get("Phone"));
        row.add("Email", account.get("UserEmail"));
        JsonObject user = new JsonObject();
        user.add("UserName", account.get("UserName"));
        row.add("aspnet_Users", user);
        String company = account.has("Company") ? account.get("Company").getAsString() : "";
        if (company.isEmpty()) {
            row.add("Company_Info", JsonNull.INSTANCE);
        } else {
            JsonObject info = new JsonObject();
            info.addProperty("CorpName", company);
            row.add("Company_Info", info);
        }
        return row;
    }

    /** The account's phone row, made (with no numbers) the first time it is asked for. */
    static JsonObject phones(JsonObject account) throws Exception {
        for (JsonElement row : BackendServer.table("profile_phones"))
            if (row.getAsJsonObject().get("UserName").getAsString().equals(account.get("UserName").getAsString()))
                return row.getAsJsonObject();
        JsonObject row = new JsonObject();
        row.add("UserName", account.get("UserName"));
        row.addProperty("Mobile", "");
        row.add("Phone", JsonNull.INSTANCE);
        BackendServer.table("profile_phones").add(row);
        return row;
    }

    static JsonObject find(String key, String value) throws Exception {
        for (JsonElement row : BackendServer.table("accounts"))
            if (row.getAsJsonObject().has(key) && row.getAsJsonObject().get(key).getAsString().equalsIgnoreCase(value))
                return row.getAsJsonObject();
        return null;
    }

    static String text(JsonObject body, String key) {
        return body.has(key) && !body.get(key).isJsonNull() ? body.get(key).getAsString() : "";
    }
}

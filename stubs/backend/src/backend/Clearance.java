package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Customs clearance: the signed-in user's declarations (paged, with the OData filter the status
 * screen builds) and a declaration's inspection detail. The profile that the apply and sponsor
 * screens read is Profile's User_Profile.
 */
class Clearance {

    /** One clause of the filter the app builds: Field eq|ne 'value' (quotes doubled inside). */
    private static final Pattern CLAUSE = Pattern.compile("(\\w+) (eq|ne) '((?:[^']|'')*)'");

    static void register() {
        BackendServer.route("GET", "/api/odata/vw_InEx_Statement/Func\\.GetDeclarationStatus\\(uid=([^,]*),period=(\\d+)\\)",
                request -> {
                    if (request.account == null)
                        return new BackendServer.Reply(401, "");
                    List<String[]> clauses = clauses(BackendServer.param(request, "$filter"));
                    if (clauses == null)
                        return new BackendServer.Reply(400, "{\"error\":\"malformed $filter\"}");
                    List<JsonObject> rows = new ArrayList<>();
                    for (JsonElement element : BackendServer.table("clearance_declarations")) {
                        JsonObject row = element.getAsJsonObject();
                        if (row.get("UserId").getAsString().equals(request.account.get("UserId").getAsString())
                                && matches(row, clauses))
                            rows.add(row);
                    }
                    rows.sort((a, b) -> b.get("LastUpdate").getAsString().compareTo(a.get("LastUpdate").getAsString()));
                    int skip = number(BackendServer.param(request, "$skip"), 0);
                    int top = number(BackendServer.param(request, "$top"), rows.size());
                    JsonArray page = new JsonArray();
                    for (int i = skip; i < rows.size() && i < skip + top; i++)
                        page.add(rows.get(i));
                    return BackendServer.value(page);
                });
        // A bare array, keyed DelareNum (sic) as the app reads it; 404 when the declaration has none.
        BackendServer.route("GET", "/api/odata/vw_InEx_Statement/Func\\.GetInspectionDetail\\(declareNum='(.*)'\\)",
                request -> {
                    if (request.account == null)
                        return new BackendServer.Reply(401, "");
                    String declareNum = URLDecoder.decode(request.match.group(1), StandardCharsets.UTF_8).replace("''", "'");
                    boolean own = false;
                    for (JsonElement element : BackendServer.table("clearance_declarations")) {
                        JsonObject row = element.getAsJsonObject();
                        own |= row.get("DeclareNum").getAsString().equals(declareNum)
                                && row.get("UserId").getAsString().equals(request.account.get("UserId").getAsString());
                    }
                    JsonArray rows = new JsonArray();
                    for (JsonElement element : BackendServer.table("clearance_inspections"))
                        if (own && element.getAsJsonObject().get("DelareNum").getAsString().equals(declareNum))
                            rows.add(element);
                    return rows.size() == 0 ? new BackendServer.Reply(404, "") : BackendServer.json(rows);
                });
    }

    /** The clauses of "A eq 'x' and B ne ''"; null when the text is not made of such clauses. */
    static List<String[]> clauses(String filter) {
        List<String[]> clauses = new ArrayList<>();
        if (filter == null)
            return clauses;
        Matcher m = CLAUSE.matcher(filter);
        int at = 0;
        while (m.find() && m.start() == at) {
            clauses.add(new String[]{m.group(1), m.group(2), m.group(3).replace("''", "'")});
            at = m.end();
            if (filter.startsWith(" and ", at))
                at += 5;
            else
                break;
        }
        return at == filter.length() ? clauses : null;
    }

    static boolean matches(JsonObject row, List<String[]> clauses) {
        for (String[] clause : clauses) {
            JsonElement field = row.get(clause[0]);
            String value = field == null || field.isJsonNull() ? null : field.getAsString();
            if (clause[1].equals("eq") != clause[2].equals(value))
                return false;
        }
        return true;
    }

    static int number(String text, int otherwise) {
        return text == null ? otherwise : Integer.parseInt(text);
    }
}

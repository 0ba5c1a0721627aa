package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The small pickers of the truck search (districts, container yards, the road table) and the
 * freight request a buyer posts when no quote fits (kept with the buyer's account).
 */
class Pickers {

    static void register() {
        // Districts by county, as in the reference data; a region type other than DEP/ARR is refused.
        BackendServer.route("GET", "/api/odata/Transportation_Request/Func\\.GetDistricts\\(regionType='([^']*)'\\)",
                request -> {
                    if (!isRegionType(request.match.group(1)))
                        return new BackendServer.Reply(400, "{\"error\":\"regionType\"}");
                    Map<String, JsonArray> counties = new LinkedHashMap<>();
                    for (JsonElement row : BackendServer.table("districts")) {
                        JsonObject district = new JsonObject();
                        district.addProperty("District", row.getAsJsonObject().get("District").getAsString());
                        counties.computeIfAbsent(row.getAsJsonObject().get("City").getAsString(), k -> new JsonArray()).add(district);
                    }
                    return BackendServer.json(groups("County", "Districts", counties));
                });
        // Container yards by customs office, those open to the region type.
        BackendServer.route("GET", "/api/odata/Transportation_Request/Func\\.GetContainerYards\\(regionType='([^']*)'\\)",
                request -> {
                    String regionType = request.match.group(1);
                    if (!isRegionType(regionType))
                        return new BackendServer.Reply(400, "{\"error\":\"regionType\"}");
                    Map<String, JsonArray> customs = new LinkedHashMap<>();
                    for (JsonElement row : BackendServer.table("pickers_yards")) {
                        JsonObject yard = row.getAsJsonObject();
                        if (!yard.getAsJsonArray("RegionType").toString().contains("\"" + regionType + "\""))
                            continue;
                        JsonObject out = new JsonObject();
                        for (String key : new String[]{"CustomsName", "Name", "Address"})
                            out.addProperty(key, yard.get(key).getAsString());
                        customs.computeIfAbsent(yard.get("CustomsName").getAsString(), k -> new JsonArray()).add(out);
                    }
                    return BackendServer.json(groups("CustomsName", "Yards", customs));
                });
        BackendServer.route("GET", "/api/odata/Transportation_Request/Func\\.GetAllRoads\\(\\)",
                request -> BackendServer.json(BackendServer.table("pickers_roads")));
        // A request for quotes: the buyer's own, once per route, delivery method and consign type.
        BackendServer.route("POST", "/api/odata/Freight/Func\\.Requirement_Post",
                request -> {
                    if (request.account == null)
                        return new BackendServer.Reply(401, "{\"error\":\"unauthorized\"}");
                    JsonObject body = JsonParser.parseString(request.body).getAsJsonObject();
                    int method = body.get("DeliveryMethod").getAsInt();
                    String from = body.get("LocationDeparture").getAsString();
                    String to = body.get("LocationArrival").getAsString();
                    if ((method != 1 && method != 2) || from.isEmpty() || to.isEmpty())
                        return new BackendServer.Reply(406, "{\"error\":\"requirement\"}");
                    String userId = request.account.get("UserId").getAsString();
                    JsonArray requirements = BackendServer.table("pickers_requirements");
                    String location = (method == 1 ? "ports" : "airports");
                    from = location(location, from);
                    to = location(location, to);
                    for (JsonElement row : requirements) {
                        JsonObject old = row.getAsJsonObject();
                        if (old.get("UserId").getAsString().equals(userId) && old.get("LocationDeparture").getAsString().equals(from)
                                && old.get("LocationArrival").getAsString().equals(to) && old.get("DeliveryMethod").getAsInt() == method
                                && old.get("ConsignType").equals(body.get("ConsignType")))
                            return new BackendServer.Reply(409, "{\"error\":\"same requirement\"}");
                    }
                    JsonObject row = new JsonObject();
                    row.addProperty("RequestId", String.valueOf(5001 + requirements.size()));
                    row.addProperty("UserId", userId);
                    row.addProperty("LocationDeparture", from);
                    row.addProperty("LocationArrival", to);
                    for (String key : new String[]{"UserMessage", "Vol", "CBM", "DeliveryMethod", "ConsignType"})
                        row.add(key, body.get(key));
                    row.addProperty("PostedDate", OffsetDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxxx")));
                    row.addProperty("isNew", false);
                    row.add("RequirementDetail", new JsonArray());
                    requirements.add(row);
                    return BackendServer.json(row);
                });
    }

    static boolean isRegionType(String regionType) {
        return regionType.equals("DEP") || regionType.equals("ARR");
    }

    /** [{key: name, items: [...]}, ...] in the order the names first came. */
    static JsonArray groups(String key, String items, Map<String, JsonArray> groups) {
        JsonArray out = new JsonArray();
        groups.forEach((name, rows) -> {
            JsonObject group = new JsonObject();
            group.addProperty(key, name);
            group.add(items, rows);
            out.add(group);
        });
        return out;
    }

    /** "EN city;EN country" as the lists show it: "TW city;TW country/EN city;EN country". */
    static String location(String table, String english) throws java.io.IOException {
        for (JsonElement row : BackendServer.table(table)) {
            JsonObject loc = row.getAsJsonObject();
            if ((loc.get("CityEn").getAsString() + ";" + loc.get("CountryEn").getAsString()).equals(english))
                return loc.get("City").getAsString() + ";" + loc.get("Country").getAsString() + "/" + english;
        }
        return english + "/" + english;
    }
}

package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The reference data the app downloads at start and from its settings: app version, geo-IP,
 * districts, ports, airports, carriers and other expenses.
 */
class Reference {

    static void register() {
        // The geo-IP route below gives every caller the first stored geoip row, whatever address
        // the request comes from, whereas ip-api.com's /json/ looks up the caller's IP.
        BackendServer.route("GET", "/api/odata/AppVersions/Func\\.GetLastest\\(\\)",
                request -> BackendServer.json(BackendServer.table("app_version").get(0)));
        // ip-api.com: the geo-IP answer for this machine (the picker asks for "/json/").
        BackendServer.route("GET", "/json/?", request -> BackendServer.json(BackendServer.table("geoip").get(0)));
        BackendServer.route("GET", "/api/odata/Freight/Func\\.GetDistricts\\(\\)",
                request -> BackendServer.value(BackendServer.table("districts")));
        BackendServer.route("GET", "/api/odata/Freight/Func\\.GetPorts\\(\\)",
                request -> BackendServer.value(locations(BackendServer.table("ports"))));
        BackendServer.route("GET", "/api/odata/Freight/Func\\.GetAirports\\(\\)",
                request -> BackendServer.value(locations(BackendServer.table("airports"))));
        BackendServer.route("GET", "/api/odata/Freight/Func\\.Quotation_GetCarrier\\(DeliveryMethod=(\\d)\\)",
                request -> {
                    JsonArray names = new JsonArray();
                    for (JsonElement row : BackendServer.table("carriers")) {
                        JsonObject carrier = row.getAsJsonObject();
                        if (carrier.get("DeliveryMethod").getAsString().equals(request.match.group(1)))
                            names.add(carrier.get("Name").getAsString() + " - " + carrier.get("Name_Tw").getAsString() + "/"
                                    + carrier.get("Name").getAsString() + " - " + carrier.get("Name_Cn").getAsString() + "/"
                                    + carrier.get("Abbreviation").getAsString());
                    }
                    return BackendServer.value(names);
                });
        BackendServer.route("GET", "/api/odata/Freight/Func\\.Quotation_GetExpenseList\\(\\)",
                request -> {
                    List<JsonObject> rows = new ArrayList<>();
                    for (JsonElement row : BackendServer.table("expenses"))
                        rows.add(row.getAsJsonObject());
                    // Only an $orderby of exactly "DisplayOrder" sorts here, and any other value
                    // leaves stored order, whereas an OData service sorts by whatever properties
                    // the option names.
                    if ("DisplayOrder".equals(BackendServer.param(request, "$orderby")))
                        rows.sort(Comparator.comparingInt(row -> row.get("DisplayOrder").getAsInt()));
                    JsonArray sorted = new JsonArray();
                    rows.forEach(sorted::add);
                    return BackendServer.value(sorted);
                });
    }

    /**
     * A location row as the app reads it: "TW city;TW country/EN city;EN country/code/route/CN
     * city;CN country".
     */
    static JsonArray locations(JsonArray rows) {
        JsonArray names = new JsonArray();
        for (JsonElement row : rows) {
            JsonObject loc = row.getAsJsonObject();
            names.add(loc.get("City").getAsString() + ";" + loc.get("Country").getAsString() + "/"
                    + loc.get("CityEn").getAsString() + ";" + loc.get("CountryEn").getAsString() + "/"
                    + loc.get("Code").getAsString() + "/" + loc.get("Route").getAsString() + "/"
                    + loc.get("CityCn").getAsString() + ";" + loc.get("CountryCn").getAsString());
        }
        return names;
    }
}

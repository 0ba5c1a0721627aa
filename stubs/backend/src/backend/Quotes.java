package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The forwarders' own quotes: verify, post (new or edited) and read one back, the buyer-account
 * check for a quote shown to one buyer, and the quoted ports and airports the location picker
 * offers. Rows live in quotes_air / quotes_sea: the posted fields, the locations as
 * "TW city;TW country/EN city;EN country", plus Serial, Owner (UserId), PostDate, Line,
 * ClickCount, TotalMatched and TotalFavored. Also the forwarder's own lists: on shelf (ValidDate not
 * yet passed) and off shelf, with their filters and order, and taking a quote down.
 */
class Quotes {

    static void register() {
        registerManagement();
        BackendServer.route("POST", "/api/odata/Freight/Func\\.Quotation_Verify(Air|Sea)", request -> verify(request, air(request)));
        BackendServer.route("POST", "/api/odata/Freight/Func\\.Quotation_Post(Air|Sea)", request -> post(request, air(request)));
        BackendServer.route("GET", "/api/odata/Freight/Func\\.Quotation_Get(Air|Sea)\\(Serial=(-?\\d+)\\)", request -> {
            JsonArray rows = new JsonArray();
            JsonObject quote = find(air(request), Integer.parseInt(request.match.group(2)));
            if (quote != null && owns(request, quote))
                rows.add(quote);
            return BackendServer.value(rows);
        });
        BackendServer.route("GET", "/api/odata/Freight/Func\\.Quotation_CheckBuyerExists\\(.*\\)", request -> {
            Matcher m = Pattern.compile("ID='(.*)'\\)$").matcher(decode(request.path));
            if (request.account == null || !m.find())
                return new BackendServer.Reply(406, "{}");
            JsonObject root = new JsonObject();
            root.addProperty("value", buyer(m.group(1).replace("''", "'")));
            return BackendServer.json(root);
        });
        BackendServer.route("GET", "/api/odata/Freight/Func\\.Get(Ports|Airports)_Quoted\\(.*\\)", request -> {
            Matcher m = Pattern.compile("currentCriteria='([FT])',queryLocation='(.*)'\\)$").matcher(decode(request.path));
            if (!m.find())
                return new BackendServer.Reply(406, "{}");
            boolean isAir = request.match.group(1).equals("Airports");
            boolean from = m.group(1).equals("F");
            Set<String> names = new LinkedHashSet<>();
            // the live quotes that the search lists to this caller
            for (JsonObject quote : Search.listed(isAir ? "search_air" : "search_ocean", request)) {
                String other = english(quote.get(from ? "LocationArrival" : "LocationDeparture").getAsString());
                if (m.group(2).isEmpty() || other.equalsIgnoreCase(m.group(2))) {
                    JsonObject loc = location(isAir, english(quote.get(from ? "LocationDeparture" : "LocationArrival").getAsString()));
                    JsonArray one = new JsonArray();
                    one.add(loc);
                    names.add(Reference.locations(one).get(0).getAsString());
                }
            }
            JsonArray value = new JsonArray();
            names.forEach(value::add);
            return BackendServer.value(value);
        });
    }

    static void registerManagement() {
        BackendServer.route("GET", "/api/odata/Freight/Func\\.Quotation_GetList\\(.*\\)", request -> {
            Matcher m = Pattern.compile("^DeliveryMethod=([12]),NearExpired=(true|null),IsExpired=(true|false),Carriers='(.*)',Lines='(.*)'$")
                    .matcher(decode(request.path.substring(request.path.indexOf('(') + 1, request.path.length() - 1)));
            if (request.account == null || !m.find())
                return new BackendServer.Reply(406, "{}");
            boolean isAir = m.group(1).equals("2");
            String soon = new SimpleDateFormat("yyyy/MM/dd").format(new Date(System.currentTimeMillis() + 30L * 86400000L));
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject quote : mine(request, isAir)) {
                String valid = quote.get("ValidDate").getAsString();
                if (expired(quote) == m.group(3).equals("true") && (m.group(2).equals("null") || valid.compareTo(soon) <= 0)
                        && (m.group(4).isEmpty() || m.group(4).equals(quote.get("Carrier").getAsString()))
                        && (m.group(5).isEmpty() || !quote.get("Line").isJsonNull() && m.group(5).equals(quote.get("Line").getAsString())))
                    rows.add(quote);
            }
            String order = BackendServer.param(request, "$orderby");
            if (order != null) {
                String key = order.split(" ")[0];
                Comparator<JsonObject> by = key.equals("ClickCount") ? Comparator.comparingInt(q -> q.get(key).getAsInt())
                        : Comparator.comparing(q -> q.get(key).getAsString());
                rows.sort(order.endsWith(" desc") ? by.reversed() : by);
            }
            JsonArray value = new JsonArray();
            for (JsonObject quote : rows) {
                JsonObject item = new JsonObject();
                for (String name : new String[]{"Serial", "Carrier", "PostDate", "ValidDate", "LocationDeparture", "LocationArrival",
                        "ClickCount", "Line", "TotalMatched", "TotalFavored"})
                    item.add(name, quote.get(name));
                item.addProperty("hasACL", !quote.get("ACL").getAsString().isEmpty());
                if (isAir) {
                    JsonArray bands = new JsonArray();
                    for (JsonElement band : quote.get("Freight").getAsJsonArray()) {
                        JsonObject b = new JsonObject();
                        b.add("MinKGs", band.getAsJsonObject().get("MinKGs"));
                        b.add("MaxKGs", band.getAsJsonObject().get("MaxKGs"));
                        bands.add(b);
                    }
                    item.add("Freight_Air", bands);
                } else {
                    item.add("CY_CFS", quote.get("ConsignType"));
                    item.add("Freight_Sea", quote.get("Freight"));
                }
                value.add(item);
            }
            return BackendServer.value(value);
        });
        BackendServer.route("GET", "/api/odata/Freight/Func\\.Quotation_GetFilters\\(DeliveryMethod=([12])\\)", request -> {
            if (request.account == null)
                return new BackendServer.Reply(401, "{}");
            Set<String> carriers = new TreeSet<>(), lines = new TreeSet<>();
            for (JsonObject quote : mine(request, request.match.group(1).equals("2"))) {
                carriers.add(quote.get("Carrier").getAsString());
                if (!quote.get("Line").isJsonNull())
                    lines.add(quote.get("Line").getAsString());
            }
            JsonObject filters = new JsonObject();
            filters.add("Carriers", BackendServer.gson.toJsonTree(carriers));
            filters.add("Lines", BackendServer.gson.toJsonTree(lines));
            JsonArray value = new JsonArray();
            value.add(filters);
            return BackendServer.value(value);
        });
        // Takes the forwarder's quotes down: 400 when one of them is not theirs.
        BackendServer.route("POST", "/api/odata/Freight/Func\\.Quotation_Drop", request -> {
            if (request.account == null)
                return new BackendServer.Reply(401, "{}");
            List<JsonObject> drop = new ArrayList<>();
            for (JsonElement serial : BackendServer.gson.fromJson(request.body, JsonObject.class).get("Serial").getAsJsonArray()) {
                JsonObject quote = find(true, serial.getAsInt());
                quote = quote != null ? quote : find(false, serial.getAsInt());
                if (quote == null || !owns(request, quote))
                    return new BackendServer.Reply(400, "{}");
                drop.add(quote);
            }
            for (JsonObject quote : drop)
                if (!BackendServer.table("quotes_air").remove(quote))
                    BackendServer.table("quotes_sea").remove(quote);
            return BackendServer.json(new JsonObject());
        });
    }

    /** A forwarder's quote that is still on shelf (the PDF export sends these too). */
    static boolean onShelf(int serial) throws Exception {
        JsonObject quote = find(true, serial);
        quote = quote != null ? quote : find(false, serial);
        return quote != null && !expired(quote);
    }

    /** The account's quotes of one delivery method. */
    static List<JsonObject> mine(BackendServer.Request request, boolean isAir) throws Exception {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement row : BackendServer.table(isAir ? "quotes_air" : "quotes_sea"))
            if (owns(request, row.getAsJsonObject()))
                rows.add(row.getAsJsonObject());
        return rows;
    }

    /** Off shelf: the valid date ("yyyy/MM/dd") has passed. */
    static boolean expired(JsonObject quote) {
        return quote.get("ValidDate").getAsString().replace('-', '/').compareTo(new SimpleDateFormat("yyyy/MM/dd").format(new Date())) < 0;
    }

    static boolean air(BackendServer.Request request) {
        return request.match.group(1).equals("Air");
    }

    static String decode(String path) {
        return URLDecoder.decode(path.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    static String english(String location) {
        return location.substring(location.indexOf('/') + 1);
    }

    static boolean owns(BackendServer.Request request, JsonObject quote) {
        return request.account != null && quote.get("Owner").getAsString().equals(request.account.get("UserId").getAsString());
    }

    static boolean buyer(String account) throws Exception {
        for (JsonElement row : BackendServer.table("accounts")) {
            JsonObject a = row.getAsJsonObject();
            if (a.get("UserRole").getAsString().equals("進出口公司") && a.get("UserAccount").getAsString().equalsIgnoreCase(account.trim()))
                return true;
        }
        return false;
    }

    static JsonObject find(boolean isAir, int serial) throws Exception {
        for (JsonElement row : BackendServer.table(isAir ? "quotes_air" : "quotes_sea"))
            if (row.getAsJsonObject().get("Serial").getAsInt() == serial)
                return row.getAsJsonObject();
        return null;
    }

    /** The reference row of a port or airport named "EN city;EN country", or null. */
    static JsonObject location(boolean isAir, String english) throws Exception {
        for (JsonElement row : BackendServer.table(isAir ? "airports" : "ports")) {
            JsonObject loc = row.getAsJsonObject();
            if ((loc.get("CityEn").getAsString() + ";" + loc.get("CountryEn").getAsString()).equalsIgnoreCase(english.trim()))
                return loc;
        }
        return null;
    }

    static boolean carrier(boolean isAir, String carrier) throws Exception {
        for (JsonElement row : BackendServer.table("carriers")) {
            JsonObject c = row.getAsJsonObject();
            if (c.get("DeliveryMethod").getAsInt() == (isAir ? 2 : 1)
                    && (carrier.equals(c.get("Name").getAsString() + " - " + c.get("Name_Tw").getAsString())
                    || carrier.equals(c.get("Name").getAsString() + " - " + c.get("Name_Cn").getAsString())))
                return true;
        }
        return false;
    }

    static String full(JsonObject loc) {
        return loc.get("City").getAsString() + ";" + loc.get("Country").getAsString() + "/"
                + loc.get("CityEn").getAsString() + ";" + loc.get("CountryEn").getAsString();
    }

    /** The route, carrier and (ocean) consign type that make two quotes the same quote. */
    static String key(JsonObject quote) {
        return english(quote.get("LocationDeparture").getAsString()) + "|" + english(quote.get("LocationArrival").getAsString())
                + "|" + quote.get("Carrier").getAsString() + "|" + (quote.has("ConsignType") ? quote.get("ConsignType").getAsString() : "");
    }

    /** Air bands as "min-max:price" with numbers or numeric strings alike; ocean prices as doubles. */
    static String prices(JsonElement freight) {
        StringBuilder out = new StringBuilder();
        if (freight.isJsonArray()) {
            for (JsonElement band : freight.getAsJsonArray()) {
                JsonObject b = band.getAsJsonObject();
                out.append(b.get("MinKGs").getAsInt()).append('-').append(b.get("MaxKGs").getAsInt()).append(':')
                        .append(b.get("Price").getAsDouble()).append(',');
            }
        } else {
            for (String name : new String[]{"Price_20", "Price_40", "Price_40HQ", "Price_45", "Price_CBM"})
                out.append(freight.getAsJsonObject().get(name).getAsDouble()).append(',');
        }
        return out.toString();
    }

    /** The posted quote with its locations resolved, or null when its route or carrier is unknown. */
    static JsonObject resolve(boolean isAir, JsonObject body) throws Exception {
        JsonObject from = location(isAir, body.get("LocationDeparture").getAsString());
        JsonObject to = location(isAir, body.get("LocationArrival").getAsString());
        if (from == null || to == null || from == to || !carrier(isAir, body.get("Carrier").getAsString()))
            return null;
        JsonObject quote = body.deepCopy();
        quote.addProperty("LocationDeparture", full(from));
        quote.addProperty("LocationArrival", full(to));
        quote.addProperty("Line", to.get("Route").getAsString());
        return quote;
    }

    static BackendServer.Reply verify(BackendServer.Request request, boolean isAir) throws Exception {
        if (request.account == null)
            return new BackendServer.Reply(401, "{}");
        JsonObject quote = resolve(isAir, BackendServer.gson.fromJson(request.body, JsonObject.class));
        if (quote == null || (!isAir && !quote.get("ConsignType").getAsString().matches("CY|CFS")))
            return new BackendServer.Reply(406, "{}");
        int serial = quote.get("Serial").getAsInt();
        if (serial > 0) {
            JsonObject old = find(isAir, serial);
            if (old == null || !owns(request, old))
                return new BackendServer.Reply(404, "{}");
            if (key(old).equals(key(quote)) && old.get("ACL").getAsString().equalsIgnoreCase(quote.get("ACL").getAsString())
                    && (quote.get("Freight").toString().equals("[]") || prices(old.get("Freight")).equals(prices(quote.get("Freight")))))
                return new BackendServer.Reply(416, "{}");
        }
        for (JsonElement row : BackendServer.table(isAir ? "quotes_air" : "quotes_sea")) {
            JsonObject other = row.getAsJsonObject();
            if (other.get("Serial").getAsInt() != serial && key(other).equals(key(quote)))
                return new BackendServer.Reply(owns(request, other) ? 409 : 410, "{}");
        }
        return new BackendServer.Reply(417, "{}");
    }

    static BackendServer.Reply post(BackendServer.Request request, boolean isAir) throws Exception {
        if (request.account == null || !request.account.get("UserRole").getAsString().equals("海空貨運代理"))
            return new BackendServer.Reply(401, "{}");
        JsonObject quote = resolve(isAir, BackendServer.gson.fromJson(request.body, JsonObject.class));
        if (quote == null)
            return new BackendServer.Reply(406, "{}");
        // Prices: at least one band (air), or a price of the consign type (ocean).
        boolean priced = false;
        if (isAir) {
            for (JsonElement band : quote.get("Freight").getAsJsonArray())
                priced |= band.getAsJsonObject().get("Price").getAsDouble() > 0;
            priced &= !quote.get("Currency").getAsString().isEmpty();
        } else {
            JsonObject freight = quote.get("Freight").getAsJsonObject();
            String type = quote.get("ConsignType").getAsString();
            priced = type.equals("CFS") ? freight.get("Price_CBM").getAsDouble() > 0
                    : type.equals("CY") && freight.get("Price_20").getAsDouble() + freight.get("Price_40").getAsDouble()
                    + freight.get("Price_40HQ").getAsDouble() + freight.get("Price_45").getAsDouble() > 0;
        }
        String date = quote.get("ValidDate").getAsString().replace('-', '/');
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
        format.setLenient(false);
        Date valid = date.length() >= 10 ? format.parse(date.substring(0, 10), new java.text.ParsePosition(0)) : null;
        if (!priced || valid == null || !quote.get("ClosingDay").getAsString().matches("[01](,[01]){6}")
                || !quote.get("ClosingDay").getAsString().contains("1"))
            return new BackendServer.Reply(406, "{}");
        quote.addProperty("ValidDate", format.format(valid));
        String acl = quote.get("ACL").getAsString();
        if (!acl.isEmpty() && !buyer(acl))
            return new BackendServer.Reply(404, "{}");

        JsonArray rows = BackendServer.table(isAir ? "quotes_air" : "quotes_sea");
        int serial = quote.get("Serial").getAsInt();
        JsonObject old = serial > 0 ? find(isAir, serial) : null;
        if (serial > 0 && (old == null || !owns(request, old)))
            return new BackendServer.Reply(406, "{}");
        for (JsonElement row : rows) {
            JsonObject other = row.getAsJsonObject();
            if (other != old && owns(request, other) && key(other).equals(key(quote)))
                return new BackendServer.Reply(409, "{}");
        }
        if (old == null) {
            int next = isAir ? 500 : 600;
            for (JsonElement row : rows)
                next = Math.max(next, row.getAsJsonObject().get("Serial").getAsInt());
            quote.addProperty("Serial", next + 1);
            quote.addProperty("Owner", request.account.get("UserId").getAsString());
            quote.addProperty("ClickCount", 0);
            quote.addProperty("TotalMatched", 0);
            quote.addProperty("TotalFavored", 0);
            rows.add(quote);
        } else {
            for (String name : quote.keySet())
                old.add(name, quote.get(name));
            quote = old;
        }
        quote.addProperty("PostDate", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
        return BackendServer.json(new JsonObject());
    }
}

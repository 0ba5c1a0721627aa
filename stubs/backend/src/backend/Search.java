package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The freight search: the forwarders' air and ocean quotes (search by route, by line, by vendor,
 * one quote's detail), favourites, contacting the seller, the quote as PDF by e-mail, and the
 * truck quotes with the truck order. A buyer's favourites and orders are kept with the account.
 */
class Search {

    static final DateTimeFormatter MILLIS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxxx");

    static void register() {
        BackendServer.route("GET", "/api/odata/Freight/Func\\.Quotation_GetAvailableLines\\(DeliveryMethod=(\\d),ConsignType='([^']*)'\\)",
                request -> {
                    JsonArray lines = new JsonArray();
                    Set<String> seen = new LinkedHashSet<>();
                    for (JsonObject row : rows(quotes(request.match.group(1)))) {
                        String consign = request.match.group(2);
                        if (!consign.isEmpty() && !consign.equals(row.get("ConsignType").getAsString()))
                            continue;
                        if (!seen.add(row.get("DepartureCountry").getAsString() + "/" + row.get("Line").getAsString()))
                            continue;
                        JsonObject line = new JsonObject();
                        for (String key : new String[]{"Line", "Line_Cn", "DepartureCountry"})
                            line.add(key, row.get(key));
                        lines.add(line);
                    }
                    return BackendServer.value(lines);
                });
        for (String kind : new String[]{"Air", "Sea"}) {
            String table = kind.equals("Air") ? "search_air" : "search_ocean";
            // Quotes between two places ("EN city;EN country"), of one consign type for the sea.
            BackendServer.route("POST", "/api/odata/Freight/Func\\.Query_" + kind, request -> {
                JsonObject body = body(request);
                List<JsonObject> found = new ArrayList<>();
                for (JsonObject row : rows(table))
                    if (english(row, "LocationDeparture").equalsIgnoreCase(body.get("LocationDeparture").getAsString())
                            && english(row, "LocationArrival").equalsIgnoreCase(body.get("LocationArrival").getAsString())
                            && (!body.has("ConsignType") || body.get("ConsignType").getAsString().equals(row.get("ConsignType").getAsString())))
                        found.add(row);
                return answer(request, found);
            });
            BackendServer.route("POST", "/api/odata/Freight/Func\\.Query_ByLine_" + kind, request -> {
                JsonObject body = body(request);
                List<JsonObject> found = new ArrayList<>();
                for (JsonObject row : rows(table))
                    if (row.get("DepartureCountry").getAsString().equals(body.get("CountryFrom").getAsString())
                            && row.get("Line").getAsString().equals(body.get("Line").getAsString()))
                        found.add(row);
                return answer(request, found);
            });
            // By the forwarder's account (exact) and company (part of the name); an empty one is no condition.
            BackendServer.route("POST", "/api/odata/Freight/Func\\.Query_ByVendor_" + kind, request -> {
                JsonObject body = body(request);
                String account = body.get("AccountIs").getAsString().trim();
                String company = body.get("CompanyLike").getAsString().trim().toLowerCase();
                List<JsonObject> found = new ArrayList<>();
                for (JsonObject row : rows(table))
                    if ((account.isEmpty() || row.get("ID").getAsString().equalsIgnoreCase(account))
                            && (company.isEmpty() || row.get("CompanyName").getAsString().toLowerCase().contains(company)))
                        found.add(row);
                return answer(request, found);
            });
            // One quote with its seller and fees; a quote no longer listed is 404.
            BackendServer.route("POST", "/api/odata/Freight/Func\\.Query_" + kind + "_Detail(?:%20)*", request -> {
                JsonObject row = quote(table, body(request).get("Serial").getAsInt());
                if (row == null)
                    return new BackendServer.Reply(404, "{\"error\":\"quote off the shelf\"}");
                List<JsonObject> found = new ArrayList<>();
                found.add(row);
                return answer(request, found);
            });
        }
        BackendServer.route("POST", "/api/odata/Freight/Func\\.Favorite_Add", request -> {
            if (request.account == null)
                return new BackendServer.Reply(401, "{}");
            int serial = body(request).get("Serial").getAsInt();
            if (quote("search_air", serial) == null && quote("search_ocean", serial) == null)
                return new BackendServer.Reply(404, "{}");
            if (favourite(request, serial) != null)
                return new BackendServer.Reply(409, "{}");
            JsonObject row = new JsonObject();
            row.add("UserId", request.account.get("UserId"));
            row.addProperty("Serial", serial);
            row.addProperty("FavoredDate", OffsetDateTime.now().format(MILLIS));
            BackendServer.table("search_favorites").add(row);
            return BackendServer.json(row);
        });
        BackendServer.route("POST", "/api/odata/Freight/Func\\.Favorite_Remove", request -> {
            if (request.account == null)
                return new BackendServer.Reply(401, "{}");
            JsonObject row = favourite(request, body(request).get("Serial").getAsInt());
            if (row == null)
                return new BackendServer.Reply(404, "{}");
            BackendServer.table("search_favorites").remove(row);
            return BackendServer.json(new JsonObject());
        });
        // Contacting the seller opens an order for the buyer; a buyer without a company is 417.
        BackendServer.route("POST", "/api/odata/User_Order/Func\\.Add", request -> {
            if (request.account == null)
                return new BackendServer.Reply(401, "{}");
            JsonObject body = body(request);
            int serial = body.get("Serial").getAsInt();
            boolean air = quote("search_air", serial) != null;
            if (!air && quote("search_ocean", serial) == null)
                return new BackendServer.Reply(404, "{}");
            if (!request.account.has("Company") || request.account.get("Company").getAsString().isEmpty())
                return new BackendServer.Reply(417, "{}");
            JsonArray orders = BackendServer.table("search_orders");
            JsonObject order = new JsonObject();
            order.addProperty("OrderId", String.valueOf(30001 + orders.size()));
            order.add("UserId", request.account.get("UserId"));
            order.addProperty("Serial", serial);
            order.addProperty("DeliveryMethod", air ? 2 : 1);
            order.add("LocationArrival", body.get("LocationArrival"));
            order.addProperty("OrderDate", OffsetDateTime.now().format(MILLIS));
            orders.add(order);
            return BackendServer.json(order);
        });
        // The quote as PDF to at most five valid addresses; each sending is kept.
        BackendServer.route("POST", "/api/odata/Freight/Func\\.Query_GetPDF", request -> {
            JsonObject body = body(request);
            int serial = body.get("Serial").getAsInt();
            if (quote("search_air", serial) == null && quote("search_ocean", serial) == null && !Quotes.onShelf(serial))
                return new BackendServer.Reply(404, "{}");
            JsonArray mails = body.getAsJsonArray("DestEmail");
            if (mails.size() > 5)
                return new BackendServer.Reply(406, "{}");
            for (JsonElement mail : mails)
                if (!mail.getAsString().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
                    return new BackendServer.Reply(406, "{}");
            JsonObject sent = new JsonObject();
            sent.addProperty("Serial", serial);
            sent.add("DestEmail", mails);
            BackendServer.table("search_pdf_mails").add(sent);
            return BackendServer.json(new JsonObject());
        });
        // Truck prices between two addresses, for import (I) or export (E).
        BackendServer.route("GET", "/api/odata/Transportation_Request/Func\\.Query_Truck\\(addressDEP='(.*)',addressARR='(.*)',tradeType='([^']*)'\\)",
                request -> {
                    String from = URLDecoder.decode(request.match.group(1), StandardCharsets.UTF_8).trim();
                    String to = URLDecoder.decode(request.match.group(2), StandardCharsets.UTF_8).trim();
                    String tradeType = request.match.group(3);
                    if (!tradeType.equals("I") && !tradeType.equals("E"))
                        return new BackendServer.Reply(400, "{}");
                    if (from.isEmpty() || to.isEmpty() || from.equals(to))
                        return new BackendServer.Reply(404, "{}");
                    JsonObject prices = new JsonObject();
                    prices.add("Prices", BackendServer.table("search_truck_prices"));
                    return BackendServer.json(prices);
                });
        // A truck order: only an import/export company with a company name, with a vehicle chosen.
        BackendServer.route("POST", "/api/odata/Transportation_Request/Func\\.Send", request -> {
            if (request.account == null)
                return new BackendServer.Reply(401, "{}");
            if (!request.account.get("UserRole").getAsString().equals("進出口公司"))
                return new BackendServer.Reply(411, "{}");
            if (!request.account.has("Company") || request.account.get("Company").getAsString().isEmpty())
                return new BackendServer.Reply(412, "{}");
            JsonObject body = body(request);
            JsonObject model = null;
            for (JsonObject price : rows("search_truck_prices"))
                if (body.has("modelId") && price.get("modelId").getAsString().equals(body.get("modelId").getAsString()))
                    model = price;
            if (model == null)
                return new BackendServer.Reply(413, "{}");
            JsonArray requests = BackendServer.table("search_truck_requests");
            JsonObject row = body.deepCopy();
            row.addProperty("OrderId", String.valueOf(40001 + requests.size()));
            row.add("UserId", request.account.get("UserId"));
            row.add("modelName", model.get("modelName"));
            requests.add(row);
            return BackendServer.json(row);
        });
    }

    static String quotes(String deliveryMethod) {
        return deliveryMethod.equals("2") ? "search_air" : "search_ocean";
    }

    static JsonObject body(BackendServer.Request request) {
        return JsonParser.parseString(request.body).getAsJsonObject();
    }

    static List<JsonObject> rows(String table) throws java.io.IOException {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement row : BackendServer.table(table))
            rows.add(row.getAsJsonObject());
        return rows;
    }

    static JsonObject quote(String table, int serial) throws java.io.IOException {
        for (JsonObject row : rows(table))
            if (row.get("Serial").getAsInt() == serial)
                return row;
        return null;
    }

    static JsonObject favourite(BackendServer.Request request, int serial) throws java.io.IOException {
        for (JsonObject row : rows("search_favorites"))
            if (request.account != null && row.get("UserId").equals(request.account.get("UserId")) && row.get("Serial").getAsInt() == serial)
                return row;
        return null;
    }

    /** The English half of a "TW city;TW country/EN city;EN country" field. */
    static String english(JsonObject row, String key) {
        String text = row.get(key).getAsString();
        return text.substring(text.indexOf('/') + 1);
    }

    /** The rows with the caller's favourite mark, filtered and sorted as $filter and $orderby say. */
    static BackendServer.Reply answer(BackendServer.Request request, List<JsonObject> found) throws java.io.IOException {
        String filter = BackendServer.param(request, "$filter");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject row : found) {
            // the only filter form the app sends: "<path> ne 0"
            if (filter != null && filter.endsWith(" ne 0") && number(row, filter.substring(0, filter.length() - 5).trim()) == 0)
                continue;
            JsonObject copy = row.deepCopy();
            copy.addProperty("isFavorite", favourite(request, row.get("Serial").getAsInt()) != null);
            rows.add(copy);
        }
        String orderBy = BackendServer.param(request, "$orderby");
        if (orderBy != null) {
            Comparator<JsonObject> order = null;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split(" +");
                Comparator<JsonObject> next = Comparator.comparingDouble(row -> number(row, words[0]));
                if (words.length > 1 && words[1].equalsIgnoreCase("desc"))
                    next = next.reversed();
                order = order == null ? next : order.thenComparing(next);
            }
            rows.sort(order);
        }
        JsonArray out = new JsonArray();
        rows.forEach(out::add);
        return BackendServer.value(out);
    }

    /** A number at a path such as "Above45KG/Value"; true counts as 1. */
    static double number(JsonObject row, String path) {
        JsonElement element = row;
        for (String key : path.split("/"))
            element = element.getAsJsonObject().get(key);
        if (element.getAsJsonPrimitive().isBoolean())
            return element.getAsBoolean() ? 1 : 0;
        return element.getAsDouble();
    }
}

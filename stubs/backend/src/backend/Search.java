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

    static final java.util.Map<String, String> CONTAINERS = java.util.Map.of("f0a3b1e6-dbe5-44a5-82fc-361f0c27aec8", "整櫃(20')",
            "9f25d061-d512-4858-8b21-e9c5e4059eba", "整櫃(40')", "11d004c3-75a9-4f9d-9568-5ae242971be8", "整櫃(40'HQ)");
    static int requests;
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
                for (JsonObject row : listed(table, request))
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
                    // the lines are the CY lines (the app shows and sorts CY prices on them)
                    if (row.get("DepartureCountry").getAsString().equals(body.get("CountryFrom").getAsString())
                            && row.get("Line").getAsString().equals(body.get("Line").getAsString())
                            && (!row.has("ConsignType") || row.get("ConsignType").getAsString().equals("CY")))
                        found.add(row);
                return answer(request, found);
            });
            // By the forwarder's account (exact) and company (part of the name); an empty one is no condition.
            BackendServer.route("POST", "/api/odata/Freight/Func\\.Query_ByVendor_" + kind, request -> {
                JsonObject body = body(request);
                String account = body.get("AccountIs").getAsString().trim();
                String company = body.get("CompanyLike").getAsString().trim().toLowerCase();
                List<JsonObject> found = new ArrayList<>();
                for (JsonObject row : listed(table, request))
                    if ((account.isEmpty() || row.get("ID").getAsString().equalsIgnoreCase(account))
                            && (company.isEmpty() || row.get("CompanyName").getAsString().toLowerCase().contains(company)))
                        found.add(row);
                return answer(request, found);
            });
            // One quote with its seller and fees; a quote no longer listed is 404.
            BackendServer.route("POST", "/api/odata/Freight/Func\\.Query_" + kind + "_Detail(?:%20)*", request -> {
                JsonObject row = null;
                for (JsonObject listed : listed(table, request))
                    if (listed.get("Serial").getAsInt() == body(request).get("Serial").getAsInt())
                        row = listed;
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
            // the app sends the English half; kept whole ("TW;TW/EN;EN") as the orders list shows it
            order.add("LocationArrival", quote(air ? "search_air" : "search_ocean", serial).get("LocationArrival"));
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
        // The prices of the route between the two addresses' areas, for import (I) or export (E); 404 for a route without prices.
        BackendServer.route("GET", "/api/odata/Transportation_Request/Func\\.Query_Truck\\(addressDEP='(.*)',addressARR='(.*)',tradeType='([^']*)'\\)",
                request -> {
                    String from = URLDecoder.decode(request.match.group(1), StandardCharsets.UTF_8).trim();
                    String to = URLDecoder.decode(request.match.group(2), StandardCharsets.UTF_8).trim();
                    String tradeType = request.match.group(3);
                    if (!tradeType.equals("I") && !tradeType.equals("E"))
                        return new BackendServer.Reply(400, "{}");
                    JsonArray route = truckPrices(from, to, tradeType);
                    if (route == null)
                        return new BackendServer.Reply(404, "{}");
                    JsonObject prices = new JsonObject();
                    prices.add("Prices", route);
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
            String modelId = body.has("modelId") ? body.get("modelId").getAsString() : "";
            // a full container is booked by size, each with its own fixed model id
            String size = CONTAINERS.get(modelId);
            String from = body.get("departAddr").getAsString(), to = body.get("arriveAddr").getAsString();
            JsonArray route = truckPrices(from, to, null);
            if (route == null)
                return new BackendServer.Reply(417, "{}");
            // an ordinary model's own id names its row on the import or the export route
            if (size == null) {
                route = new JsonArray();
                for (String tradeType : new String[] {"I", "E"})
                    if (truckPrices(from, to, tradeType) != null)
                        route.addAll(truckPrices(from, to, tradeType));
            }
            JsonObject model = null;
            for (JsonElement e : route) {
                JsonObject price = e.getAsJsonObject();
                if (price.get("modelId").getAsString().equals(modelId) || (size != null && price.get("modelName").getAsString().equals("整櫃")))
                    model = price;
            }
            if (model == null)
                return new BackendServer.Reply(413, "{}");
            // kept as the truck orders list shows it: grouped by the pick-up day
            String depart = body.get("departDate").getAsString(), arrive = body.get("arriveDate").getAsString();
            JsonArray groups = BackendServer.table("truck_requests");
            JsonObject group = null;
            for (JsonElement e : groups)
                if (e.getAsJsonObject().get("UserId").equals(request.account.get("UserId"))
                        && e.getAsJsonObject().get("deliveryDay").getAsString().equals(depart.substring(0, 10)))
                    group = e.getAsJsonObject();
            if (group == null) {
                group = new JsonObject();
                group.add("UserId", request.account.get("UserId"));
                group.addProperty("deliveryDay", depart.substring(0, 10));
                group.add("Orders", new JsonArray());
                groups.add(group);
            }
            group.addProperty("isNew", true);
            JsonObject row = new JsonObject();
            row.addProperty("OrderId", "RQ-" + (40001 + requests++));
            row.add("Amount", model.get("Price"));
            row.add("departAddress", body.get("departAddr"));
            row.addProperty("departRegionName", "");
            row.add("arriveAddress", body.get("arriveAddr"));
            row.addProperty("arriveRegionName", "");
            row.addProperty("modelName", size != null ? size : model.get("modelName").getAsString());
            row.addProperty("departTime", depart.substring(11, 13));
            row.addProperty("arriveTime", arrive.substring(11, 13));
            row.add("containerNum", body.get("containerNum"));
            row.add("Memo", body.get("Memo"));
            group.getAsJsonArray("Orders").add(row);
            return BackendServer.json(row);
        });
    }

    static String quotes(String deliveryMethod) {
        return deliveryMethod.equals("2") ? "search_air" : "search_ocean";
    }

    /** The truck prices of the route whose pick-up and drop-off areas begin the two addresses, of this trade type (any when null); null when none. */
    static JsonArray truckPrices(String from, String to, String tradeType) throws java.io.IOException {
        for (JsonObject route : rows("search_truck_prices"))
            if (from.startsWith(route.get("depArea").getAsString()) && to.startsWith(route.get("arrArea").getAsString())
                    && (tradeType == null || tradeType.equals(route.get("tradeType").getAsString())))
                return route.getAsJsonArray("Prices");
        return null;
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

    /** A quote by its serial: a listed one, or a forwarder's posted one on shelf. */
    static JsonObject quote(String table, int serial) throws java.io.IOException {
        try {
            for (JsonObject row : listed(table, null))
                if (row.get("Serial").getAsInt() == serial)
                    return row;
        } catch (java.io.IOException e) {
            throw e;
        } catch (Exception e) {
            throw new java.io.IOException(e);
        }
        return null;
    }

    static JsonObject favourite(BackendServer.Request request, int serial) throws java.io.IOException {
        for (JsonObject row : rows("search_favorites"))
            if (request.account != null && row.get("UserId").equals(request.account.get("UserId")) && row.get("Serial").getAsInt() == serial)
                return row;
        return null;
    }

    /** The quotes a search finds: these rows, and the forwarders' posted quotes on shelf that this caller (any, when null) may see. */
    static List<JsonObject> listed(String table, BackendServer.Request request) throws Exception {
        List<JsonObject> rows = rows(table);
        boolean air = table.equals("search_air");
        for (JsonElement e : BackendServer.table(air ? "quotes_air" : "quotes_sea")) {
            JsonObject quote = e.getAsJsonObject();
            String acl = quote.get("ACL").isJsonNull() ? "" : quote.get("ACL").getAsString();
            if (!quote.get("IsShow").getAsBoolean() || Quotes.expired(quote) || !acl.isEmpty() && request != null
                    && (request.account == null || !acl.toLowerCase().contains(request.account.get("UserAccount").getAsString().toLowerCase())))
                continue;
            JsonObject row = new JsonObject();
            for (String key : new String[]{"Serial", "Carrier", "LocationDeparture", "LocationArrival", "ClosingDay", "ConsignType", "Voyage"})
                if (quote.has(key))
                    row.add(key, quote.get(key));
            for (JsonElement a : BackendServer.table("accounts"))
                if (a.getAsJsonObject().get("UserId").getAsString().equals(quote.get("Owner").getAsString())) {
                    row.add("CompanyName", a.getAsJsonObject().get("Company"));
                    row.add("Contact", a.getAsJsonObject().get("Name"));
                    row.add("ID", a.getAsJsonObject().get("UserAccount"));
                    row.add("Email", a.getAsJsonObject().get("UserEmail"));
                }
            row.addProperty("Phone", "");
            row.addProperty("Rating", 0);
            row.addProperty("hasPointReward", false);
            row.addProperty("ValidDate", quote.get("ValidDate").getAsString().replace('/', '-') + "T12:00:00+0800"); // noon: the same day in any zone
            String currency = quote.get("Currency").getAsString();
            if (air) {
                for (int kg : new int[]{45, 100, 300, 500, 1000}) {
                    double price = 0;
                    for (JsonElement tier : quote.getAsJsonArray("Freight"))
                        if (tier.getAsJsonObject().get("MinKGs").getAsInt() == kg)
                            price = tier.getAsJsonObject().get("Price").getAsDouble();
                    row.add("Above" + kg + "KG", tier(price > 0 ? "+" + kg + " kg" : "", price, currency));
                }
            } else {
                JsonObject freight = quote.getAsJsonObject("Freight");
                String[][] sizes = {{"20", "20"}, {"40", "40"}, {"40HQ", "40HQ"}, {"45HQ", "45"}, {"CBM", "CBM"}};
                for (String[] size : sizes) {
                    double price = freight.get("Price_" + size[1]).getAsDouble();
                    row.add("Freight" + size[0], tier(price > 0 ? size[0] : "", price, currency));
                }
            }
            JsonArray fees = new JsonArray();
            for (JsonElement fee : quote.getAsJsonArray("OtherExpenses"))
                for (JsonElement expense : BackendServer.table("expenses"))
                    if (expense.getAsJsonObject().get("ExpenseId").equals(fee.getAsJsonObject().get("ExpenseId")))
                        fees.add(tier(expense.getAsJsonObject().get("Name").getAsString(),
                                fee.getAsJsonObject().get("Amount").getAsDouble(), fee.getAsJsonObject().get("Currency").getAsString()));
            row.add("FreightFees", fees);
            rows.add(row);
        }
        return rows;
    }

    static JsonObject tier(String name, double value, String currency) {
        JsonObject tier = new JsonObject();
        tier.addProperty("Name", name);
        tier.addProperty("Value", value);
        tier.addProperty("Currency", currency);
        return tier;
    }

    /** The English half of a "TW city;TW country/EN city;EN country" field. */
    static String english(JsonObject row, String key) {
        String text = row.get(key).getAsString();
        return text.substring(text.indexOf('/') + 1);
    }

    /** The rows with the caller's favourite mark, filtered and sorted as $filter and $orderby say. */
    static BackendServer.Reply answer(BackendServer.Request request, List<JsonObject> found) throws java.io.IOException {
        // OData's $filter accepts a full expression language, but here only a filter ending in "
        // ne 0" is applied. It drops rows whose value at the path before that suffix is zero, and
        // any other filter is ignored, so every found row comes back.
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
        // OData's $orderby also orders strings and dates, but here each key is read through
        // number(), so only numeric or boolean values sort. A string that does not parse as a
        // number throws. Keys are split on commas, and a following "desc" reverses that key.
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

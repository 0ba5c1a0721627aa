package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * The bargain calls of an order's cargo detail (User_Order/Func.Bargain_*): the buyer's cargo rows,
 * the forwarder's currency and extra fees, and booking, revoking and confirming. Orders are in
 * data/bargain_orders.json and, made by contacting the seller, data/search_orders.json (see
 * Orders, which also answers hasNewPrice once the price is confirmed), exchange rates (value of one unit in USD) in
 * data/bargain_currencies.json. The total is worked out from the order's rate table; it is -1
 * while the order has no cargo or a row falls where there is no rate.
 */
class Bargain {

    static final String FUNC = "/api/odata/User_Order/Func\\.Bargain_";
    static final String[] AIR_BANDS = {"Above45KG", "Above100KG", "Above300KG", "Above500KG", "Above1000KG"};
    static final double[] AIR_FROM = {45, 100, 300, 500, 1000};

    static void register() {
        BackendServer.route("GET", FUNC + "GetSpecDetail\\(OrderId=(\\w+)\\)", request -> {
            JsonObject order = order(request, request.match.group(1));
            if (order == null)
                return missing(request);
            JsonObject detail = new JsonObject();
            for (String key : new String[]{"DeliveryMethod", "ConsignType", "Status", "Specs", "FreightRange"})
                detail.add(key, order.get(key));
            detail.add("Price", price(order));
            JsonArray fees = new JsonArray();
            for (JsonElement element : order.getAsJsonArray("Fees")) {
                JsonObject fee = element.getAsJsonObject().deepCopy();
                fee.addProperty("Name", expense(fee.get("ExpenseId").getAsInt()).get("Name").getAsString());
                fees.add(fee);
            }
            detail.add("Fees", fees);
            return BackendServer.json(detail);
        });
        BackendServer.route("GET", FUNC + "hasNewPrice\\(OrderId=(\\w+)\\)", request -> {
            JsonObject order = order(request, request.match.group(1));
            if (order == null)
                return missing(request);
            JsonObject root = new JsonObject();
            int turn = order.get("Status").getAsInt() >= 2 ? 0 : order.get("Booked").getAsBoolean() ? -1 : 1;
            root.addProperty("value", Orders.progress(request, order, isBuyer(request, order) ? turn : -turn));
            return BackendServer.json(root);
        });
        BackendServer.route("POST", FUNC + "RenewCurrency", request -> {
            JsonObject body = JsonParser.parseString(request.body).getAsJsonObject();
            JsonObject order = order(request, body.get("OrderId").getAsString());
            if (order == null)
                return missing(request);
            if (!mayEdit(request, order, false))
                return new BackendServer.Reply(403, "{}");
            if (rate(body.get("Currency").getAsString()) == null)
                return new BackendServer.Reply(406, "{}");
            order.add("Currency", body.get("Currency"));
            return changed(order);
        });
        BackendServer.route("POST", FUNC + "RenewSpec", request -> {
            JsonObject body = JsonParser.parseString(request.body).getAsJsonObject();
            JsonObject order = order(request, body.get("OrderId").getAsString());
            if (order == null)
                return missing(request);
            if (!mayEdit(request, order, true))
                return new BackendServer.Reply(403, "{}");
            int serial = body.get("Serial").getAsInt();
            JsonObject spec = new JsonObject();
            spec.addProperty("Serial", serial == -1 ? order.get("NextSerial").getAsInt() : serial);
            for (String key : new String[]{"H", "W", "L", "QuotationType", "Weight", "Pack"})
                spec.add(key, body.has(key) ? body.get(key) : JsonNull.INSTANCE);
            if (spec.get("Pack").getAsInt() <= 0 || charge(order, spec) < 0)
                return new BackendServer.Reply(406, "{}");
            JsonArray specs = order.getAsJsonArray("Specs");
            if (serial == -1) {
                specs.add(spec);
                order.addProperty("NextSerial", serial(spec) + 1);
            } else {
                int index = indexOf(specs, "Serial", serial);
                if (index < 0)
                    return new BackendServer.Reply(404, "{}");
                specs.set(index, spec);
            }
            BackendServer.Reply reply = changed(order);
            JsonObject result = JsonParser.parseString(reply.body).getAsJsonObject();
            result.addProperty("Serial", serial(spec));
            return BackendServer.json(result);
        });
        BackendServer.route("POST", FUNC + "DelSpec", request -> {
            JsonObject body = JsonParser.parseString(request.body).getAsJsonObject();
            JsonObject order = order(request, body.get("OrderId").getAsString());
            if (order == null)
                return missing(request);
            if (!mayEdit(request, order, true))
                return new BackendServer.Reply(403, "{}");
            int index = indexOf(order.getAsJsonArray("Specs"), "Serial", body.get("Serial").getAsInt());
            if (index < 0)
                return new BackendServer.Reply(404, "{}");
            order.getAsJsonArray("Specs").remove(index);
            return changed(order);
        });
        BackendServer.route("POST", FUNC + "RenewFee", request -> {
            JsonObject body = JsonParser.parseString(request.body).getAsJsonObject();
            JsonObject order = order(request, body.get("OrderId").getAsString());
            if (order == null)
                return missing(request);
            if (!mayEdit(request, order, false))
                return new BackendServer.Reply(403, "{}");
            JsonObject expense = expense(body.get("ExpenseId").getAsInt());
            if (expense == null || expense.get("DeliveryMethod").getAsInt() != order.get("DeliveryMethod").getAsInt()
                    || rate(body.get("Currency").getAsString()) == null || body.get("Amount").getAsDouble() < 0)
                return new BackendServer.Reply(406, "{}");
            JsonObject fee = new JsonObject();
            for (String key : new String[]{"ExpenseId", "Currency", "Amount"})
                fee.add(key, body.get(key));
            JsonArray fees = order.getAsJsonArray("Fees");
            int index = indexOf(fees, "ExpenseId", fee.get("ExpenseId").getAsInt());
            if (index < 0)
                fees.add(fee);
            else
                fees.set(index, fee);
            return changed(order);
        });
        BackendServer.route("POST", FUNC + "DelFee", request -> {
            JsonObject body = JsonParser.parseString(request.body).getAsJsonObject();
            JsonObject order = order(request, body.get("OrderId").getAsString());
            if (order == null)
                return missing(request);
            if (!mayEdit(request, order, false))
                return new BackendServer.Reply(403, "{}");
            int index = indexOf(order.getAsJsonArray("Fees"), "ExpenseId", body.get("ExpenseId").getAsInt());
            if (index < 0)
                return new BackendServer.Reply(404, "{}");
            order.getAsJsonArray("Fees").remove(index);
            return changed(order);
        });
        // Action true: the buyer books, then the forwarder confirms (the order is then closed,
        // Status 2); Action false: the buyer revokes the booking. The price sent must be the
        // current one.
        BackendServer.route("POST", FUNC + "BookOrder", request -> {
            JsonObject body = JsonParser.parseString(request.body).getAsJsonObject();
            JsonObject order = order(request, body.get("OrderId").getAsString());
            if (order == null)
                return missing(request);
            boolean action = body.get("Action").getAsBoolean();
            boolean booked = order.get("Booked").getAsBoolean();
            if (order.get("Status").getAsInt() >= 2)
                return new BackendServer.Reply(405, "{}");
            if (!isBuyer(request, order) && !action)
                return new BackendServer.Reply(403, "{}");
            if (isBuyer(request, order) && action == booked)
                return new BackendServer.Reply(304, "");
            if (!isBuyer(request, order) && !booked || action && amount(order) < 0)
                return new BackendServer.Reply(405, "{}");
            JsonObject price = price(order);
            if (action && (!price.get("Date").getAsString().equals(body.get("Date").getAsString())
                    || !price.get("Currency").getAsString().equals(body.get("Currency").getAsString())
                    || Math.abs(price.get("Amount").getAsDouble() - body.get("Amount").getAsDouble()) > 0.005))
                return new BackendServer.Reply(412, "{}");
            if (isBuyer(request, order))
                order.addProperty("Booked", action);
            else
                order.addProperty("Status", 2);
            return new BackendServer.Reply(200, "{}");
        });
    }

    /** The order with that id, when the caller is its buyer or its forwarder. */
    static JsonObject order(BackendServer.Request request, String orderId) throws Exception {
        if (request.account == null)
            return null;
        String user = request.account.get("UserId").getAsString();
        for (JsonObject order : Orders.all()) {
            if (order.get("OrderId").getAsString().equals(orderId)
                    && (order.get("BuyerId").getAsString().equals(user) || order.get("VendorId").getAsString().equals(user)))
                return order;
        }
        return null;
    }

    static BackendServer.Reply missing(BackendServer.Request request) {
        return new BackendServer.Reply(request.account == null ? 401 : 404, "{}");
    }

    static boolean isBuyer(BackendServer.Request request, JsonObject order) {
        return order.get("BuyerId").getAsString().equals(request.account.get("UserId").getAsString());
    }

    /** Cargo rows are the buyer's, currency and fees the forwarder's; both only before booking. */
    static boolean mayEdit(BackendServer.Request request, JsonObject order, boolean buyerPart) {
        return isBuyer(request, order) == buyerPart && order.get("Status").getAsInt() < 2
                && !order.get("Booked").getAsBoolean();
    }

    static BackendServer.Reply changed(JsonObject order) throws Exception {
        order.addProperty("Date", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS")));
        return BackendServer.json(price(order));
    }

    static JsonObject price(JsonObject order) throws Exception {
        JsonObject price = new JsonObject();
        price.addProperty("Amount", amount(order));
        price.add("Currency", order.get("Currency"));
        price.add("Date", order.get("Date"));
        return price;
    }

    /** The total in the order's currency, rounded to cents; -1 without cargo or with an unrated row. */
    static double amount(JsonObject order) throws Exception {
        JsonArray specs = order.getAsJsonArray("Specs");
        if (specs.size() == 0)
            return -1;
        double usd = 0;
        for (JsonElement spec : specs) {
            double charge = charge(order, spec.getAsJsonObject());
            if (charge < 0)
                return -1;
            usd += charge * rate(rateCurrency(order));
        }
        for (JsonElement element : order.getAsJsonArray("Fees")) {
            JsonObject fee = element.getAsJsonObject();
            usd += fee.get("Amount").getAsDouble() * rate(fee.get("Currency").getAsString());
        }
        return round(usd / rate(order.get("Currency").getAsString()));
    }

    /** One row's freight in the rate currency, or -1 when no rate covers it. */
    static double charge(JsonObject order, JsonObject spec) {
        JsonObject range = order.getAsJsonObject("FreightRange");
        int pack = spec.get("Pack").getAsInt();
        if (order.get("DeliveryMethod").getAsInt() == 2) {
            double weight = round(Math.max(volume(spec) / 6000, number(spec, "Weight")));
            for (int i = AIR_FROM.length - 1; i >= 0; i--)
                if (weight >= AIR_FROM[i]) {
                    double value = range.getAsJsonObject(AIR_BANDS[i]).get("Value").getAsDouble();
                    return value > 0 ? value * weight * pack : -1;
                }
            return -1;
        }
        if ("CFS".equals(order.get("ConsignType").getAsString())) {
            double cbm = round(Math.max(volume(spec) / 1000000, number(spec, "Weight")));
            double value = range.getAsJsonObject("FreightCBM").get("Value").getAsDouble();
            return value > 0 && cbm > 0 ? value * cbm * pack : -1;
        }
        String type = spec.get("QuotationType").isJsonNull() ? "" : spec.get("QuotationType").getAsString();
        String key = type.equals("45") ? "Freight45HQ" : "Freight" + type;
        if (!range.has(key) || type.equals("CBM"))
            return -1;
        double value = range.getAsJsonObject(key).get("Value").getAsDouble();
        return value > 0 ? value * pack : -1;
    }

    static double volume(JsonObject spec) {
        return number(spec, "L") * number(spec, "W") * number(spec, "H");
    }

    static double number(JsonObject spec, String key) {
        return spec.get(key) == null || spec.get(key).isJsonNull() ? 0 : spec.get(key).getAsDouble();
    }

    static String rateCurrency(JsonObject order) {
        for (java.util.Map.Entry<String, JsonElement> band : order.getAsJsonObject("FreightRange").entrySet())
            if (!band.getValue().getAsJsonObject().get("Name").getAsString().isEmpty())
                return band.getValue().getAsJsonObject().get("Currency").getAsString();
        return "USD";
    }

    /** Value of one unit of the currency in USD; null for an unknown currency. */
    static Double rate(String currency) throws Exception {
        for (JsonElement row : BackendServer.table("bargain_currencies"))
            if (row.getAsJsonObject().get("Currency").getAsString().equals(currency))
                return row.getAsJsonObject().get("USD").getAsDouble();
        return null;
    }

    static JsonObject expense(int expenseId) throws Exception {
        for (JsonElement row : BackendServer.table("expenses"))
            if (row.getAsJsonObject().get("ExpenseId").getAsInt() == expenseId)
                return row.getAsJsonObject();
        return null;
    }

    static int indexOf(JsonArray rows, String key, int id) {
        for (int i = 0; i < rows.size(); i++)
            if (rows.get(i).getAsJsonObject().get(key).getAsInt() == id)
                return i;
        return -1;
    }

    static int serial(JsonObject spec) {
        return spec.get("Serial").getAsInt();
    }

    static double round(double value) {
        return new BigDecimal(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }
}

package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * My orders (air and ocean) and their chat: the per-status lists, the unread/new flags per status,
 * ratings, cancelling and the messages (User_Order/Func.GetLastestStatus, Get_Orders, Give_Rating,
 * Set_Status, Chat_Get, Chat_Send). An order is a row of data/bargain_orders.json or of
 * data/search_orders.json (made by contacting the seller), linked by Serial to its quote in
 * search_air/search_ocean. A search order gets the bargain fields (buyer, forwarder, rate table)
 * from its quote when first read. Stage is the list it shows in: 1 in progress, 10 payment,
 * 20 booking, 30 waiting for ratings, 5 completed, -1 cancelled; without one, an order is in
 * progress until its price is confirmed (Status 2), then waits for payment. Messages are in
 * data/orders_messages.json.
 */
class Orders {

    static final String FUNC = "/api/odata/User_Order/Func\\.";
    static final DateTimeFormatter SECONDS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    /** The index of each stage in the Unread and HasNew arrays. */
    static final int[][] FLAG_INDEX = {{1, 2}, {5, 3}, {10, 4}, {20, 5}, {30, 6}};

    static void register() {
        BackendServer.route("GET", FUNC + "GetLastestStatus\\(DeliveryMethod=(\\d)\\)", request -> {
            if (request.account == null)
                return new BackendServer.Reply(401, "{}");
            JsonArray unread = new JsonArray(), hasNew = new JsonArray();
            for (int i = 0; i < 7; i++) {
                unread.add(false);
                hasNew.add(false);
            }
            for (JsonObject order : mine(request, Integer.parseInt(request.match.group(1))))
                for (int[] index : FLAG_INDEX)
                    if (stage(order) == index[0]) {
                        if (unread(request, order))
                            unread.set(index[1], new com.google.gson.JsonPrimitive(true));
                        if (isNew(request, order))
                            hasNew.set(index[1], new com.google.gson.JsonPrimitive(true));
                    }
            JsonObject flags = new JsonObject();
            flags.add("Unread", unread);
            flags.add("HasNew", hasNew);
            JsonArray rows = new JsonArray();
            rows.add(flags);
            return BackendServer.value(rows);
        });
        // One group per route, one detail per order, the latest chat first.
        BackendServer.route("GET", FUNC + "Get_Orders\\(DeliveryMethod=(\\d),Status=(-?\\d+)\\)", request -> {
            if (request.account == null)
                return new BackendServer.Reply(401, "{}");
            int status = Integer.parseInt(request.match.group(2));
            List<JsonObject> orders = new ArrayList<>();
            for (JsonObject order : mine(request, Integer.parseInt(request.match.group(1))))
                if (stage(order) == status)
                    orders.add(order);
            Map<JsonObject, String> lastChat = new java.util.HashMap<>();
            for (JsonObject order : orders)
                lastChat.put(order, lastChat(order));
            orders.sort(Comparator.comparing((JsonObject order) -> lastChat.get(order)).reversed());
            Map<String, JsonObject> groups = new LinkedHashMap<>();
            for (JsonObject order : orders) {
                JsonObject quote = quote(order);
                String from = quote.get("LocationDeparture").getAsString();
                String to = order.has("LocationArrival") ? order.get("LocationArrival").getAsString()
                        : quote.get("LocationArrival").getAsString();
                JsonObject group = groups.get(from + "|" + to);
                if (group == null) {
                    group = new JsonObject();
                    group.addProperty("LocationDeparture", from);
                    group.addProperty("LocationArrival", to);
                    for (String flag : new String[]{"hasUnreadMessage", "isNew", "isCanRate", "isUnderConfirm"})
                        group.addProperty(flag, false);
                    group.add("OrderDetail", new JsonArray());
                    groups.put(from + "|" + to, group);
                }
                JsonObject detail = detail(request, order, quote);
                group.getAsJsonArray("OrderDetail").add(detail);
                for (String flag : new String[]{"hasUnreadMessage", "isNew", "isUnderConfirm"})
                    if (detail.get(flag).getAsBoolean())
                        group.addProperty(flag, true);
                if (canRate(request, order))
                    group.addProperty("isCanRate", true);
            }
            JsonArray rows = new JsonArray();
            groups.values().forEach(rows::add);
            return BackendServer.value(rows);
        });
        // A score of 1 to 5, once per party, while the order waits for ratings; both given, it is
        // completed.
        BackendServer.route("POST", FUNC + "Give_Rating", request -> {
            JsonObject body = Search.body(request);
            JsonObject order = Bargain.order(request, body.get("OrderId").getAsString());
            if (order == null)
                return Bargain.missing(request);
            int rating = body.get("Rating").getAsInt();
            if (rating < 1 || rating > 5)
                return new BackendServer.Reply(406, "{}");
            if (!canRate(request, order))
                return new BackendServer.Reply(403, "{}");
            order.addProperty(Bargain.isBuyer(request, order) ? "BuyerRating" : "VendorRating", rating);
            if (rated(order, true) && rated(order, false)) {
                order.addProperty("Stage", 5);
                order.addProperty("CompleteDate", LocalDateTime.now().format(SECONDS));
            }
            return new BackendServer.Reply(200, "{}");
        });
        // The forwarder cancels an order in progress (Status=-1 is the only change asked for).
        BackendServer.route("GET", FUNC + "Set_Status\\(OrderId=(\\w+),Status=(-?\\d+)\\)", request -> {
            JsonObject order = Bargain.order(request, request.match.group(1));
            if (order == null)
                return Bargain.missing(request);
            if (!request.match.group(2).equals("-1"))
                return new BackendServer.Reply(406, "{}");
            if (Bargain.isBuyer(request, order) || stage(order) != 1)
                return new BackendServer.Reply(403, "{}");
            order.addProperty("Stage", -1);
            JsonObject root = new JsonObject();
            root.addProperty("value", "OK");
            return BackendServer.json(root);
        });
        BackendServer.route("GET", FUNC + "Chat_Get\\(OrderId=(\\w+)\\)", Orders::chat);
        // A message to the other party; the resend form also names the receiver and the sender.
        BackendServer.route("POST", FUNC + "Chat_Send", request -> {
            JsonObject body = Search.body(request);
            JsonObject order = Bargain.order(request, body.get("OrderId").getAsString());
            if (order == null)
                return Bargain.missing(request);
            if (body.has("SenderId") && !body.get("SenderId").getAsString().equals(request.account.get("UserId").getAsString())
                    || body.has("Receiver") && !body.get("Receiver").getAsString().equals(account(other(request, order)).get("UserAccount").getAsString()))
                return new BackendServer.Reply(403, "{}");
            if (!body.has("Message") || body.get("Message").getAsString().trim().isEmpty())
                return new BackendServer.Reply(406, "{}");
            JsonArray messages = BackendServer.table("orders_messages");
            int id = 0;
            for (JsonElement row : messages)
                id = Math.max(id, row.getAsJsonObject().get("MeggageId").getAsInt());
            JsonObject message = new JsonObject();
            message.addProperty("MeggageId", id + 1);
            message.addProperty("OrderId", order.get("OrderId").getAsString());
            message.add("SenderId", request.account.get("UserId"));
            message.addProperty("ReceiverId", other(request, order));
            message.addProperty("SendDate", LocalDateTime.now().format(SECONDS));
            message.add("OpenDate", JsonNull.INSTANCE);
            message.add("MessageContent", body.get("Message"));
            messages.add(message);
            return new BackendServer.Reply(200, "{}");
        });
    }

    /** Every order, the search ones given their bargain fields from the quote. */
    static List<JsonObject> all() throws Exception {
        List<JsonObject> orders = new ArrayList<>();
        for (JsonElement row : BackendServer.table("bargain_orders"))
            orders.add(row.getAsJsonObject());
        for (JsonElement row : BackendServer.table("search_orders")) {
            JsonObject order = row.getAsJsonObject();
            if (!order.has("BuyerId"))
                fromQuote(order);
            orders.add(order);
        }
        return orders;
    }

    static void fromQuote(JsonObject order) throws Exception {
        JsonObject quote = quote(order);
        JsonObject vendor = null;
        for (JsonElement row : BackendServer.table("accounts"))
            if (row.getAsJsonObject().get("UserAccount").getAsString().equals(quote.get("ID").getAsString()))
                vendor = row.getAsJsonObject();
        order.add("BuyerId", order.get("UserId"));
        order.addProperty("VendorId", vendor == null ? "" : vendor.get("UserId").getAsString());
        order.add("ConsignType", quote.has("ConsignType") ? quote.get("ConsignType") : JsonNull.INSTANCE);
        if (!order.has("NewFor") && !order.has("Stage"))
            order.add("NewFor", BackendServer.gson.toJsonTree(new String[]{order.get("VendorId").getAsString()}));
        order.addProperty("Status", 1);
        order.addProperty("Booked", false);
        order.addProperty("NextSerial", order.has("Specs") ? order.getAsJsonArray("Specs").size() + 1 : 1);
        if (!order.has("Specs"))
            order.add("Specs", new JsonArray());
        order.add("Fees", new JsonArray());
        JsonObject range = new JsonObject();
        for (String band : order.get("DeliveryMethod").getAsInt() == 2 ? Bargain.AIR_BANDS
                : new String[]{"Freight20", "Freight40", "Freight40HQ", "Freight45HQ", "FreightCBM"})
            range.add(band, quote.get(band));
        order.add("FreightRange", range);
        order.addProperty("Currency", Bargain.rateCurrency(order));
        order.addProperty("Date", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS")));
    }

    static JsonObject quote(JsonObject order) throws Exception {
        return Search.quote(order.get("DeliveryMethod").getAsInt() == 2 ? "search_air" : "search_ocean", order.get("Serial").getAsInt());
    }

    /** The caller's orders of one delivery method (those linked to a quote). */
    static List<JsonObject> mine(BackendServer.Request request, int deliveryMethod) throws Exception {
        List<JsonObject> orders = new ArrayList<>();
        String user = request.account.get("UserId").getAsString();
        for (JsonObject order : all())
            if (order.has("Serial") && order.get("DeliveryMethod").getAsInt() == deliveryMethod
                    && (order.get("BuyerId").getAsString().equals(user) || order.get("VendorId").getAsString().equals(user)))
                orders.add(order);
        return orders;
    }

    static int stage(JsonObject order) {
        if (order.has("Stage"))
            return order.get("Stage").getAsInt();
        return order.get("Status").getAsInt() >= 2 ? 10 : 1;
    }

    /**
     * Bargain_hasNewPrice past the bargaining: 5 the buyer pays, 6 the forwarder confirms the
     * booking, 10 the caller has a rating to give, 20 the caller has given it, 0 completed.
     */
    static int progress(BackendServer.Request request, JsonObject order, int bargaining) {
        switch (stage(order)) {
            case 10: return 5;
            case 20: return 6;
            case 30: return rated(order, Bargain.isBuyer(request, order)) ? 20 : 10;
            case 5: return 0;
            default: return bargaining;
        }
    }

    static boolean rated(JsonObject order, boolean buyer) {
        String key = buyer ? "BuyerRating" : "VendorRating";
        return order.has(key) && !order.get(key).isJsonNull();
    }

    static boolean canRate(BackendServer.Request request, JsonObject order) {
        return stage(order) == 30 && !rated(order, Bargain.isBuyer(request, order));
    }

    /** The user id of the caller's other party. */
    static String other(BackendServer.Request request, JsonObject order) {
        return order.get(Bargain.isBuyer(request, order) ? "VendorId" : "BuyerId").getAsString();
    }

    static JsonObject account(String userId) throws Exception {
        for (JsonElement row : BackendServer.table("accounts"))
            if (row.getAsJsonObject().get("UserId").getAsString().equals(userId))
                return row.getAsJsonObject();
        JsonObject nobody = new JsonObject();
        nobody.addProperty("UserAccount", "");
        return nobody;
    }

    static List<JsonObject> messages(JsonObject order) throws Exception {
        List<JsonObject> messages = new ArrayList<>();
        for (JsonElement row : BackendServer.table("orders_messages"))
            if (row.getAsJsonObject().get("OrderId").getAsString().equals(order.get("OrderId").getAsString()))
                messages.add(row.getAsJsonObject());
        return messages;
    }

    static boolean unread(BackendServer.Request request, JsonObject order) throws Exception {
        for (JsonObject message : messages(order))
            if (message.get("ReceiverId").getAsString().equals(request.account.get("UserId").getAsString()) && message.get("OpenDate").isJsonNull())
                return true;
        return false;
    }

    /** New to the caller until the caller first opens its chat. */
    static boolean isNew(BackendServer.Request request, JsonObject order) {
        return order.has("NewFor") && order.getAsJsonArray("NewFor").contains(request.account.get("UserId"));
    }

    static String lastChat(JsonObject order) throws Exception {
        String last = (order.has("OrderDate") ? order.get("OrderDate") : order.get("Date")).getAsString().substring(0, 19);
        for (JsonObject message : messages(order))
            if (message.get("SendDate").getAsString().compareTo(last) > 0)
                last = message.get("SendDate").getAsString();
        return last;
    }

    /** One order as the caller's list shows it: the other party, the price and the flags. */
    static JsonObject detail(BackendServer.Request request, JsonObject order, JsonObject quote) throws Exception {
        boolean buyer = Bargain.isBuyer(request, order);
        JsonObject detail = new JsonObject();
        detail.add("Carrier", quote.get("Carrier"));
        if (buyer) {
            for (String key : new String[]{"CompanyName", "Contact", "Phone", "ID", "Email"})
                detail.add(key, quote.get(key));
        } else {
            JsonObject customer = account(order.get("BuyerId").getAsString());
            detail.add("CompanyName", customer.get("Company"));
            detail.add("Contact", customer.get("Name"));
            detail.addProperty("Phone", "");
            detail.add("ID", customer.get("UserAccount"));
            detail.add("Email", customer.get("UserEmail"));
        }
        detail.add("Rating", quote.get("Rating"));
        detail.add("hasPointReward", quote.get("hasPointReward"));
        JsonObject freight = new JsonObject();
        freight.addProperty("Value", Bargain.amount(order));
        freight.add("Currency", order.get("Currency"));
        detail.add("TotalFreight", freight);
        detail.addProperty("OrderId", order.get("OrderId").getAsString());
        detail.addProperty("hasUnreadMessage", unread(request, order));
        detail.addProperty("isNew", isNew(request, order));
        detail.addProperty("isUnderConfirm", order.get("Booked").getAsBoolean() && order.get("Status").getAsInt() < 2);
        // On the rating lists: 3 the buyer has a rating to give, 2 the forwarder has; 5 both gave.
        int stage = stage(order);
        int status = stage;
        if (stage == 30)
            status = rated(order, buyer) == buyer ? 2 : 3;
        else if (stage == 5)
            status = 5;
        detail.addProperty("Status", status);
        detail.add("OrderCompleteDate", order.has("CompleteDate") ? order.get("CompleteDate") : JsonNull.INSTANCE);
        detail.addProperty("OrderNumber", order.has("OrderNumber") ? order.get("OrderNumber").getAsString() : "");
        return detail;
    }

    static final Pattern NEWER = Pattern.compile("Sender ne 'ME' and MeggageId gt (-?\\d+)");

    /**
     * The order's messages: newest first with $orderby=SendDate desc ($skip, $top), or, with the
     * $filter, the other party's messages after a given one, oldest first. The caller's own come
     * back with Sender "ME"; those it receives are then opened.
     */
    static BackendServer.Reply chat(BackendServer.Request request) throws Exception {
        JsonObject order = Bargain.order(request, request.match.group(1));
        if (order == null)
            return Bargain.missing(request);
        JsonObject me = request.account;
        List<JsonObject> messages = messages(order);
        messages.sort(Comparator.comparingInt(message -> message.get("MeggageId").getAsInt()));
        String filter = BackendServer.param(request, "$filter");
        if (filter != null) {
            Matcher newer = NEWER.matcher(filter);
            if (!newer.matches())
                return new BackendServer.Reply(400, "{}");
            messages.removeIf(message -> message.get("SenderId").equals(me.get("UserId"))
                    || message.get("MeggageId").getAsInt() <= Integer.parseInt(newer.group(1)));
        } else if ("SendDate desc".equals(BackendServer.param(request, "$orderby"))) {
            java.util.Collections.reverse(messages);
        }
        int skip = Integer.parseInt(paramOr(request, "$skip", "0"));
        int top = Integer.parseInt(paramOr(request, "$top", String.valueOf(Integer.MAX_VALUE)));
        JsonArray rows = new JsonArray();
        for (JsonObject message : messages.subList(Math.min(skip, messages.size()), (int) Math.min(messages.size(), (long) skip + top))) {
            boolean mine = message.get("SenderId").equals(me.get("UserId"));
            if (!mine && message.get("OpenDate").isJsonNull())
                message.addProperty("OpenDate", LocalDateTime.now().format(SECONDS));
            JsonObject row = new JsonObject();
            row.add("MeggageId", message.get("MeggageId"));
            row.addProperty("Sender", mine ? "ME" : account(message.get("SenderId").getAsString()).get("UserAccount").getAsString());
            row.addProperty("Receiver", mine ? account(message.get("ReceiverId").getAsString()).get("UserAccount").getAsString() : "ME");
            row.add("SendDate", message.get("SendDate"));
            row.add("OpenDate", message.get("OpenDate"));
            row.add("MessageContent", message.get("MessageContent"));
            rows.add(row);
        }
        if (order.has("NewFor"))
            order.getAsJsonArray("NewFor").remove(me.get("UserId"));
        return BackendServer.value(rows);
    }

    static String paramOr(BackendServer.Request request, String name, String otherwise) {
        String value = BackendServer.param(request, name);
        return value == null ? otherwise : value;
    }
}

package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The bonus shop and referral calls: gift list, member points, redeeming (points and stock go
 * down, the redemption is kept for the history), redemption history, referral summary and detail,
 * and the district list of the address screen.
 */
class Bonus {

    static void register() {
        BackendServer.route("GET", "/api/odata/RedeemGifts/Func\\.GetRedeemGiftList\\(Lang='(zh-TW|zh-CN)'\\)",
                request -> {
                    String type = BackendServer.param(request, "$filter");
                    JsonArray gifts = new JsonArray();
                    for (JsonElement row : BackendServer.table("bonus_gifts")) {
                        JsonObject gift = row.getAsJsonObject();
                        if (type != null && !type.equals("GiftType eq " + gift.get("GiftType").getAsInt()))
                            continue;
                        JsonObject shown = gift.deepCopy();
                        shown.add("Name", gift.get(request.match.group(1).equals("zh-CN") ? "Name_CN" : "Name"));
                        shown.remove("Name_CN");
                        gifts.add(shown);
                    }
                    return BackendServer.value(gifts);
                });
        BackendServer.route("GET", "/api/odata/User_Profile/Func\\.Get_UserRecord\\(\\)",
                request -> {
                    JsonObject member = member(request);
                    return member == null ? new BackendServer.Reply(401, "") : BackendServer.json(member);
                });
        BackendServer.route("POST", "/api/odata/RedeemGifts/Func\\.RedeemNow", Bonus::redeem);
        BackendServer.route("GET", "/api/odata/RedeemGifts/Func\\.GetRedeemHistory\\(\\)",
                request -> {
                    if (request.account == null)
                        return new BackendServer.Reply(401, "");
                    List<JsonObject> rows = new ArrayList<>();
                    for (JsonElement row : mine(request, "bonus_redemptions")) {
                        JsonObject redemption = row.getAsJsonObject().deepCopy();
                        JsonObject gift = gift(redemption.get("GiftId").getAsInt());
                        JsonObject expanded = new JsonObject();
                        expanded.add("Name", gift.get("Name"));
                        expanded.add("ImageUrl", gift.get("ImageUrl"));
                        redemption.add("Server_RedeemGifts", expanded);
                        rows.add(redemption);
                    }
                    if ("RedeemDate desc".equals(BackendServer.param(request, "$orderby")))
                        rows.sort(Comparator.comparing((JsonObject row) -> row.get("RedeemDate").getAsString()).reversed());
                    JsonArray sorted = new JsonArray();
                    rows.forEach(sorted::add);
                    return BackendServer.value(sorted);
                });
        BackendServer.route("GET", "/api/odata/RedeemGifts/Func\\.GetCurrentShareStatus_Summary\\(\\)",
                request -> {
                    if (request.account == null)
                        return new BackendServer.Reply(401, "");
                    int invited = 0, complete = 0, points = 0;
                    for (JsonElement row : mine(request, "bonus_invitations")) {
                        invited++;
                        if (row.getAsJsonObject().get("Status").getAsInt() == 4)
                            complete++;
                        points += row.getAsJsonObject().get("Points").getAsInt();
                    }
                    JsonObject summary = new JsonObject();
                    summary.addProperty("TotalInvited", invited);
                    summary.addProperty("TotalComplete", complete);
                    summary.addProperty("Percentage", invited == 0 ? 0 : complete * 100 / invited);
                    summary.addProperty("PointsReceived", points);
                    JsonArray rows = new JsonArray();
                    rows.add(summary);
                    return BackendServer.value(rows);
                });
        BackendServer.route("GET", "/api/odata/RedeemGifts/Func\\.GetCurrentShareStatus_Detail\\(\\)",
                request -> request.account == null ? new BackendServer.Reply(401, "")
                        : BackendServer.value(mine(request, "bonus_invitations")));
        BackendServer.route("GET", "/api/odata/RedeemGifts/Func\\.GetAllDistrict\\(\\)",
                request -> BackendServer.value(BackendServer.table("bonus_districts")));
    }

    /** RedeemNow: 406 for a missing field, 404 for an unknown gift, 416 short stock, 402 short points. */
    static BackendServer.Reply redeem(BackendServer.Request request) throws Exception {
        JsonObject member = member(request);
        if (member == null)
            return new BackendServer.Reply(401, "");
        JsonObject body = JsonParser.parseString(request.body).getAsJsonObject();
        for (String key : new String[]{"GiftId", "Quantity", "Recipient", "Mobile", "Address", "ShippingDay"})
            if (!body.has(key) || body.get(key).getAsString().trim().isEmpty())
                return new BackendServer.Reply(406, "");
        int quantity = body.get("Quantity").getAsInt();
        JsonObject gift = gift(body.get("GiftId").getAsInt());
        if (quantity < 1)
            return new BackendServer.Reply(406, "");
        if (gift == null)
            return new BackendServer.Reply(404, "");
        if (gift.get("InStock").getAsInt() < quantity)
            return new BackendServer.Reply(416, "");
        int cost = gift.get("PointsRequired").getAsInt() * quantity;
        if (member.get("RewardPointsTotal").getAsInt() < cost)
            return new BackendServer.Reply(402, "");

        member.addProperty("RewardPointsTotal", member.get("RewardPointsTotal").getAsInt() - cost);
        gift.addProperty("InStock", gift.get("InStock").getAsInt() - quantity);
        JsonObject redemption = body.deepCopy();
        redemption.addProperty("UserId", request.account.get("UserId").getAsString());
        redemption.addProperty("PointsUsed", cost);
        redemption.addProperty("Status", 0);
        redemption.addProperty("RedeemDate", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")));
        BackendServer.table("bonus_redemptions").add(redemption);
        return new BackendServer.Reply(200, "{}");
    }

    static JsonObject member(BackendServer.Request request) throws Exception {
        if (request.account == null)
            return null;
        JsonArray members = mine(request, "bonus_members");
        return members.size() == 0 ? null : members.get(0).getAsJsonObject();
    }

    static JsonObject gift(int giftId) throws Exception {
        for (JsonElement row : BackendServer.table("bonus_gifts"))
            if (row.getAsJsonObject().get("GiftId").getAsInt() == giftId)
                return row.getAsJsonObject();
        return null;
    }

    /** The rows of a table that belong to the request's account (their UserId). */
    static JsonArray mine(BackendServer.Request request, String table) throws Exception {
        JsonArray rows = new JsonArray();
        for (JsonElement row : BackendServer.table(table))
            if (row.getAsJsonObject().get("UserId").getAsString().equals(request.account.get("UserId").getAsString()))
                rows.add(row);
        return rows;
    }
}

package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Truck orders and shipment tracking: the requests and dispatched orders lists with their
 * cancels, a shipment's detail, trail and the paged status list, and the cargo photos (plain
 * placeholder images). Each row belongs to one user (UserId / CustomerId).
 */
class Truck {

    static void register() {
        BackendServer.route("GET", "/api/odata/Transportation_Request/Func\\.List\\(Status=1\\)",
                request -> request.account == null ? unauthorized() : BackendServer.value(mine(BackendServer.table("truck_requests"), request, -1)));
        BackendServer.route("GET", "/api/odata/Transportation_Orders/Func\\.List\\(Status=([012])\\)",
                request -> request.account == null ? unauthorized()
                        : BackendServer.value(mine(BackendServer.table("truck_orders"), request, Integer.parseInt(request.match.group(1)))));
        BackendServer.route("POST", "/api/odata/Transportation_Request/Func\\.Cancel", Truck::cancelRequest);
        BackendServer.route("POST", "/api/odata/Transportation_Orders/Func\\.Cancel", Truck::cancelOrder);
        BackendServer.route("GET", "/api/odata/vw_Transportation_Client/Func\\.GetTransportationDetail\\(tkn='(.*)'\\)",
                request -> {
                    JsonObject row = tracking(request);
                    if (row == null)
                        return new BackendServer.Reply(404, "{}");
                    JsonArray rows = new JsonArray();
                    rows.add(withoutTrail(row));
                    return BackendServer.value(rows);
                });
        BackendServer.route("GET", "/api/odata/Transportation_LocTracking/Func\\.GetTrackingTrail\\(tkn='(.*)'\\)",
                request -> {
                    JsonObject row = tracking(request);
                    if (row == null)
                        return new BackendServer.Reply(404, "{}");
                    JsonArray points = new JsonArray();
                    for (JsonElement p : row.getAsJsonArray("Trail")) {
                        JsonObject point = new JsonObject();
                        point.add("Latitude", p.getAsJsonArray().get(0));
                        point.add("Longitude", p.getAsJsonArray().get(1));
                        points.add(point);
                    }
                    return BackendServer.value(points);
                });
        BackendServer.route("GET", "/api/odata/vw_Transportation_Client/Func\\.GetTransportationStatus\\(uid=(\\w*),period=(\\d+)\\)",
                request -> {
                    if (request.account == null || !request.account.get("UserId").getAsString().equals(request.match.group(1)))
                        return unauthorized();
                    String filter = BackendServer.param(request, "$filter");
                    Matcher status = Pattern.compile("Status eq '(\\d)'").matcher(filter == null ? "" : filter);
                    if (filter != null && !status.matches())
                        return new BackendServer.Reply(400, "{}");
                    int skip = Integer.parseInt(paramOr(request, "$skip", "0"));
                    int top = Integer.parseInt(paramOr(request, "$top", "1000"));
                    JsonArray rows = new JsonArray();
                    int seen = 0;
                    for (JsonElement e : BackendServer.table("truck_tracking")) {
                        JsonObject row = e.getAsJsonObject();
                        if (!row.get("CustomerId").getAsString().equals(request.match.group(1))
                                || (filter != null && !row.get("Status").getAsString().equals(status.group(1))))
                            continue;
                        if (seen++ >= skip && rows.size() < top)
                            rows.add(withoutTrail(row));
                    }
                    return BackendServer.value(rows);
                });
        // The cargo and inspection photos and the gifts' pictures: a small solid image whose colour follows the name.
        BackendServer.route("GET", "/(?:api/photos|images/gifts)/([\\w-]+)\\.png", request -> {
            BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
            int rgb = request.match.group(1).hashCode() & 0x7f7f7f;
            for (int y = 0; y < 48; y++)
                for (int x = 0; x < 64; x++)
                    image.setRGB(x, y, rgb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            BackendServer.Reply reply = new BackendServer.Reply(200, "");
            reply.bytes = out.toByteArray();
            reply.type = "image/png";
            return reply;
        });
    }

    static BackendServer.Reply unauthorized() {
        return new BackendServer.Reply(401, "{}");
    }

    static String paramOr(BackendServer.Request request, String name, String otherwise) {
        String value = BackendServer.param(request, name);
        return value == null ? otherwise : value;
    }

    /**
     * The user's groups (of one list when list >= 0), without the stand-in's own fields, newest
     * delivery day first when asked.
     */
    static JsonArray mine(JsonArray groups, BackendServer.Request request, int list) {
        JsonArray rows = new JsonArray();
        List<JsonElement> ordered = new ArrayList<>(groups.asList());
        if ("deliveryDay desc".equals(BackendServer.param(request, "$orderby")))
            ordered.sort(Comparator.comparing((JsonElement e) -> e.getAsJsonObject().get("deliveryDay").getAsString()).reversed());
        for (JsonElement e : ordered) {
            JsonObject group = e.getAsJsonObject();
            if (!group.get("UserId").equals(request.account.get("UserId"))
                    || (list >= 0 && group.get("List").getAsInt() != list) || group.getAsJsonArray("Orders").size() == 0)
                continue;
            JsonObject row = group.deepCopy();
            row.remove("UserId");
            row.remove("List");
            rows.add(row);
        }
        return rows;
    }

    /** The group (of any user) and the order in it whose key has this value; null when none. */
    static JsonObject[] find(String table, String key, String value) throws Exception {
        for (JsonElement e : BackendServer.table(table))
            for (JsonElement o : e.getAsJsonObject().getAsJsonArray("Orders"))
                if (o.getAsJsonObject().get(key).getAsString().equals(value))
                    return new JsonObject[]{e.getAsJsonObject(), o.getAsJsonObject()};
        return null;
    }

    static BackendServer.Reply cancelRequest(BackendServer.Request request) throws Exception {
        if (request.account == null)
            return unauthorized();
        JsonObject body = BackendServer.gson.fromJson(request.body, JsonObject.class);
        if (body == null || !body.has("orderId"))
            return new BackendServer.Reply(400, "{}");
        JsonObject[] found = find("truck_requests", "OrderId", body.get("orderId").getAsString());
        if (found == null)
            return new BackendServer.Reply(404, "{}");
        if (!found[0].get("UserId").equals(request.account.get("UserId")))
            return new BackendServer.Reply(417, "{}");
        found[0].getAsJsonArray("Orders").remove(found[1]);
        return new BackendServer.Reply(200, "{}");
    }

    static BackendServer.Reply cancelOrder(BackendServer.Request request) throws Exception {
        if (request.account == null)
            return unauthorized();
        JsonObject body = BackendServer.gson.fromJson(request.body, JsonObject.class);
        if (body == null || !body.has("trackingNum"))
            return new BackendServer.Reply(400, "{}");
        JsonObject[] found = find("truck_orders", "trackingNum", body.get("trackingNum").getAsString());
        if (found == null)
            return new BackendServer.Reply(404, "{}");
        if (!found[0].get("UserId").equals(request.account.get("UserId")))
            return new BackendServer.Reply(417, "{}");
        // Only an order not yet picked up can be cancelled; it then waits as "cancelling" (-1).
        if (found[0].get("List").getAsInt() != 0 || !found[1].get("Status").getAsString().equals("0"))
            return new BackendServer.Reply(499, "{}");
        found[1].addProperty("Status", "-1");
        return new BackendServer.Reply(200, "{}");
    }

    /** The user's shipment named by the tkn key (URL-encoded, quotes doubled). */
    static JsonObject tracking(BackendServer.Request request) throws Exception {
        if (request.account == null)
            return null;
        String tkn = URLDecoder.decode(request.match.group(1), StandardCharsets.UTF_8).replace("''", "'");
        for (JsonElement e : BackendServer.table("truck_tracking")) {
            JsonObject row = e.getAsJsonObject();
            if (row.get("TrackingNumber").getAsString().equals(tkn)
                    && row.get("CustomerId").equals(request.account.get("UserId")))
                return row;
        }
        return null;
    }

    static JsonObject withoutTrail(JsonObject row) {
        JsonObject copy = row.deepCopy();
        copy.remove("Trail");
        return copy;
    }
}

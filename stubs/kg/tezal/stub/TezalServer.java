/*
 * STAND-IN, not the real Tezal service: a small HTTP JSON server for this machine that answers the
 * paths the operator app and the shared library kg.tezal.core call. Its state lives in memory,
 * loaded from the JSON data file named on the command line (stubs/sample.json is one); every
 * answer is computed from that state and every action changes it. The clock is the data file's
 * "now" (Kyrgyzstan time) when it sets one. It listens on the loopback address only.
 *
 *   java ... kg.tezal.stub.TezalServer stubs/sample.json [port]
 */
package kg.tezal.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TezalServer {
    static final ZoneOffset KG = ZoneOffset.ofHours(6);
    static final String[] WEEKDAYS = {"Понедельник", "Вторник", "Среда", "Четверг", "Пятница", "Суббота", "Воскресенье"};
    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    /** The whole state: operatorKey, mbankMode, promoFreeLimit, sellers, stores, couriers, orders, threads. */
    public JSONObject data;

    /** An answer other than 200: Api shows it as "[status] error". */
    static class Fail extends Exception {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    public TezalServer(String dataFile, int port) throws Exception {
        load(dataFile);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws Exception {
        TezalServer s = new TezalServer(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Tezal stand-in server: http://127.0.0.1:" + s.port() + " (data " + args[0] + ")");
    }

    public int port() { return http.getAddress().getPort(); }
    public void stop() { http.stop(0); }
    public synchronized void load(String dataFile) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
    }

    private synchronized void handle(HttpExchange ex) {
        int status = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = new HashMap<>();
            String rq = ex.getRequestURI().getRawQuery();
            if (rq != null) for (String kv : rq.split("&")) {
                String[] p = kv.split("=", 2);
                q.put(URLDecoder.decode(p[0], "UTF-8"), p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "");
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
            String opKey = ex.getRequestHeaders().getFirst("x-operator-key");
            if (path.startsWith("/api/orders/") && path.endsWith("/delivery-photo")) {
                out = photo(path.split("/")[3], bearer, opKey);
                type = "image/png";
            } else {
                JSONObject body;
                try (InputStream in = ex.getRequestBody()) {
                    String s = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
                    try { body = s.isEmpty() ? new JSONObject() : new JSONObject(s); }
                    catch (Exception e) { throw new Fail(400, "Неверный JSON"); }
                }
                out = String.valueOf(route(ex.getRequestMethod(), path, q, bearer, opKey, body))
                    .getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = e instanceof Fail ? ((Fail) e).status : 500;
            out = obj("error", String.valueOf(e.getMessage())).toString().getBytes(StandardCharsets.UTF_8);
        }
        try {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, out.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        } catch (Exception ignored) {}
        ex.close();
    }

    private Object route(String method, String path, Map<String, String> q, String bearer, String opKey, JSONObject b) throws Exception {
        if (path.equals("/api/seller/analytics") && method.equals("GET")) return analytics(seller(bearer).optString("storeId"));
        if (!path.startsWith("/api/operator/")) throw new Fail(404, "Не найдено");
        if (opKey == null || opKey.isEmpty()) throw new Fail(401, "Нужен ключ оператора");
        if (!opKey.equals(data.optString("operatorKey"))) throw new Fail(401, "Неверный ключ оператора");
        String[] s = path.substring("/api/operator/".length()).split("/");
        if (method.equals("GET")) {
            switch (path.substring("/api/operator/".length())) {
                case "dashboard": return dashboard();
                case "analytics": return analytics(null);
                case "couriers": return couriers();
                case "deliveries/pending-check": return deliveries("waiting");
                case "deliveries/held": return deliveries("held");
                case "stores": return stores();
                case "support/threads": return threads();
                case "orders": return orders();
                case "history": return history(q.getOrDefault("type", "all"), q.getOrDefault("q", "").trim());
            }
        } else if (method.equals("POST")) {
            String act = s[s.length - 1];
            if (s[0].equals("couriers") && s.length == 3) return courierAction(find("couriers", s[1], "Курьер не найден"), act, b);
            if (s[0].equals("orders") && s.length >= 3) return orderAction(find("orders", s[1], "Заказ не найден"), act, b);
            if (s[0].equals("stores") && s.length == 3) return storeAction(find("stores", s[1], "Магазин не найден"), act, b);
            if (s[0].equals("support") && s.length == 4) return threadAction(find("threads", s[2], "Обращение не найдено"), act, b);
            if (path.equals("/api/operator/seller-code")) {
                JSONObject st = find("stores", b.optString("storeId"), "Магазин не найден");
                if (!"approved".equals(st.optString("status"))) throw new Fail(409, "Магазин ещё не одобрен");
                st.put("sellerCode", code());
                return new JSONObject().put("code", st.getString("sellerCode"));
            }
        }
        throw new Fail(404, "Не найдено");
    }

    // ---------- state helpers ----------
    private List<JSONObject> all(String name) {
        List<JSONObject> l = new ArrayList<>();
        JSONArray a = data.optJSONArray(name);
        if (a != null) for (int i = 0; i < a.length(); i++) l.add(a.optJSONObject(i));
        return l;
    }
    private JSONObject byId(String name, String id) {
        for (JSONObject o : all(name)) if (o.optString("id").equals(id)) return o;
        return null;
    }
    private JSONObject find(String name, String id, String notFound) throws Fail {
        JSONObject o = byId(name, id);
        if (o == null) throw new Fail(404, notFound);
        return o;
    }
    private JSONObject seller(String token) throws Fail {
        for (JSONObject s : all("sellers")) if (token != null && token.equals(s.optString("token"))) return s;
        throw new Fail(401, "Войдите в приложение магазина заново");
    }
    private OffsetDateTime now() {
        return data.has("now") ? OffsetDateTime.parse(data.optString("now")).withOffsetSameInstant(KG) : OffsetDateTime.now(KG);
    }
    private OffsetDateTime created(JSONObject o) { return OffsetDateTime.parse(o.optString("createdAt")).withOffsetSameInstant(KG); }
    private String code() { return String.valueOf(100000 + random.nextInt(900000)); }
    private static String required(JSONObject b, String field, String message) throws Fail {
        String v = b.optString(field).trim();
        if (v.isEmpty()) throw new Fail(400, message);
        return v;
    }
    private static JSONObject ok() throws Exception { return new JSONObject().put("ok", true); }

    private String courierName(JSONObject c) { return c == null ? null : (c.optString("firstName") + " " + c.optString("lastName")).trim(); }
    private JSONObject courierOf(JSONObject o) { return byId("couriers", o.optString("courierId")); }
    private JSONObject storeOf(JSONObject o) { JSONObject s = byId("stores", o.optString("storeId")); return s == null ? new JSONObject() : s; }
    private int goods(JSONObject o) {
        int sum = 0;
        for (JSONObject it : listOf(o.optJSONArray("items"))) sum += it.optInt("qty") * it.optInt("price");
        return sum;
    }
    private int delivery(JSONObject o) { return o.optBoolean("promoFreeDelivery") ? 0 : o.optInt("deliveryCharge", 100); }
    private boolean paid(JSONObject o) {
        JSONObject p = o.optJSONObject("payment");
        return p != null && "paid".equals(p.optString("status"));
    }
    private static List<JSONObject> listOf(JSONArray a) {
        List<JSONObject> l = new ArrayList<>();
        if (a != null) for (int i = 0; i < a.length(); i++) l.add(a.optJSONObject(i));
        return l;
    }
    private static boolean active(JSONObject o) {
        String s = o.optString("status");
        return !s.equals("delivered") && !s.equals("cancelled") && !s.equals("not_delivered");
    }

    /** An order as the lists show it: names, sums, payment mode, photo flag and the ratings of its courier and shop. */
    private JSONObject orderView(JSONObject o) throws Exception {
        JSONObject v = new JSONObject(o.toString());
        v.remove("photo");
        v.put("hasDeliveryPhoto", o.has("photo"));
        v.put("storeName", storeOf(o).optString("name"));
        JSONObject c = courierOf(o);
        v.put("courierName", c == null ? JSONObject.NULL : courierName(c));
        v.put("goodsTotal", goods(o)).put("deliveryCharge", o.optInt("deliveryCharge", 100)).put("total", goods(o) + delivery(o));
        v.put("mbankMode", data.optString("mbankMode", "test"));
        rating(v, "", "courier", "courierId", o.optString("courierId"));
        rating(v, "shop", "shop", "storeId", o.optString("storeId"));
        return v;
    }
    private void rating(JSONObject v, String prefix, String who, String field, String id) throws Exception {
        int up = 0, down = 0;
        for (JSONObject o : all("orders")) {
            JSONObject r = o.optJSONObject("ratings");
            if (r == null || id.isEmpty() || !id.equals(o.optString(field))) continue;
            if ("up".equals(r.optString(who))) up++;
            if ("down".equals(r.optString(who))) down++;
        }
        if (up + down == 0) return;
        v.put(prefix.isEmpty() ? "positivePercent" : prefix + "PositivePercent", Math.round(100f * up / (up + down)));
        v.put(prefix.isEmpty() ? "ratingPositive" : prefix + "RatingPositive", up);
        v.put(prefix.isEmpty() ? "ratingNegative" : prefix + "RatingNegative", down);
    }

    // ---------- answers ----------
    private JSONObject dashboard() throws Exception {
        int today = 0, waiting = 0, held = 0, promo = 0, promoCost = 0, reserved = 0, reservedCost = 0;
        for (JSONObject o : all("orders")) {
            if (created(o).toLocalDate().equals(now().toLocalDate())) today++;
            if ("waiting".equals(o.optString("check"))) waiting++;
            if ("held".equals(o.optString("check"))) held++;
            if (!o.optBoolean("promoFreeDelivery")) continue;
            if ("delivered".equals(o.optString("status"))) { promo++; promoCost += o.optInt("deliveryCharge", 100); }
            else if (active(o)) { reserved++; reservedCost += o.optInt("deliveryCharge", 100); }
        }
        JSONObject d = new JSONObject().put("ordersToday", today).put("waitingChecks", waiting).put("heldChecks", held);
        for (String st : new String[]{"pending", "approved", "blocked"})
            d.put("couriers" + Character.toUpperCase(st.charAt(0)) + st.substring(1), count("couriers", st));
        d.put("stores", count("stores", "approved")).put("storesPending", count("stores", "pending"));
        d.put("supportOpen", count("threads", "open"));
        d.put("promoFreeLimit", data.optInt("promoFreeLimit", 2)).put("promoFreeDeliveries", promo).put("promoCostTotal", promoCost)
            .put("promoReservedCount", reserved).put("promoCostCommittedTotal", promoCost + reservedCost);
        return d.put("mbank", new JSONObject().put("mode", data.optString("mbankMode", "test")));
    }
    private int count(String name, String status) {
        int n = 0;
        for (JSONObject o : all(name)) if (status.equals(o.optString("status"))) n++;
        return n;
    }

    /** Paid orders, not cancelled, of one store or of all, in Kyrgyzstan time. */
    private JSONObject analytics(String storeId) throws Exception {
        JSONObject periods = new JSONObject();
        periods.put("today", period(storeId, 0)).put("last7Days", period(storeId, 7)).put("last30Days", period(storeId, 30));
        return new JSONObject().put("periods", periods);
    }
    private JSONObject period(String storeId, int days) throws Exception {
        OffsetDateTime now = now();
        int orders = 0, items = 0, goods = 0, delivery = 0;
        int[] hourOrders = new int[24], hourGoods = new int[24], dayOrders = new int[7], dayGoods = new int[7];
        Map<String, int[]> products = new LinkedHashMap<>(), stores = new LinkedHashMap<>();
        for (JSONObject o : all("orders")) {
            OffsetDateTime t = created(o);
            boolean in = days == 0 ? t.toLocalDate().equals(now.toLocalDate()) : t.isAfter(now.minusDays(days)) && !t.isAfter(now);
            if (!in || !paid(o) || "cancelled".equals(o.optString("status"))) continue;
            if (storeId != null && !storeId.equals(o.optString("storeId"))) continue;
            int g = goods(o);
            orders++; goods += g; delivery += delivery(o);
            hourOrders[t.getHour()]++; hourGoods[t.getHour()] += g;
            dayOrders[t.getDayOfWeek().getValue() - 1]++; dayGoods[t.getDayOfWeek().getValue() - 1] += g;
            for (JSONObject it : listOf(o.optJSONArray("items"))) {
                int[] p = products.computeIfAbsent(it.optString("name"), k -> new int[2]);
                p[0] += it.optInt("qty"); p[1] += it.optInt("qty") * it.optInt("price");
                items += it.optInt("qty");
            }
            int[] s = stores.computeIfAbsent(o.optString("storeId"), k -> new int[2]);
            s[0]++; s[1] += g;
        }
        JSONObject p = new JSONObject().put("orders", orders).put("itemsSold", items).put("goodsRevenue", goods)
            .put("deliveryRevenue", delivery).put("totalRevenue", goods + delivery)
            .put("avgOrder", orders == 0 ? 0 : (goods + delivery) / orders).put("avgGoods", orders == 0 ? 0 : goods / orders);
        JSONArray byHour = new JSONArray(), byWeekday = new JSONArray();
        int peakHour = 0, peakDay = 0;
        for (int h = 0; h < 24; h++) {
            byHour.put(new JSONObject().put("hour", h).put("orders", hourOrders[h]).put("goodsRevenue", hourGoods[h]));
            if (hourOrders[h] > hourOrders[peakHour]) peakHour = h;
        }
        for (int d = 0; d < 7; d++) {
            byWeekday.put(new JSONObject().put("name", WEEKDAYS[d]).put("orders", dayOrders[d]).put("goodsRevenue", dayGoods[d]));
            if (dayOrders[d] > dayOrders[peakDay]) peakDay = d;
        }
        p.put("byHour", byHour).put("byWeekday", byWeekday);
        if (orders > 0) {
            p.put("peakHour", new JSONObject().put("hour", peakHour).put("orders", hourOrders[peakHour]));
            p.put("peakWeekday", new JSONObject().put("name", WEEKDAYS[peakDay]).put("orders", dayOrders[peakDay]));
        }
        JSONArray top = new JSONArray(), topStores = new JSONArray();
        products.entrySet().stream().sorted(Comparator.comparingInt((Map.Entry<String, int[]> e) -> -e.getValue()[0])).limit(5)
            .forEach(e -> top.put(obj("name", e.getKey(), "qty", e.getValue()[0], "revenue", e.getValue()[1])));
        stores.entrySet().stream().sorted(Comparator.comparingInt((Map.Entry<String, int[]> e) -> -e.getValue()[1])).limit(5)
            .forEach(e -> topStores.put(obj("storeName", byId("stores", e.getKey()) == null ? e.getKey()
                : byId("stores", e.getKey()).optString("name"), "orders", e.getValue()[0], "goodsRevenue", e.getValue()[1])));
        return p.put("topProducts", top).put("topStores", topStores);
    }
    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        try { for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]); } catch (Exception ignored) {}
        return o;
    }

    private JSONArray couriers() throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject c : all("couriers")) {
            JSONObject v = new JSONObject(c.toString());
            String inn = v.optString("inn");
            v.remove("inn");
            v.put("innMasked", inn.length() > 4 ? "•••••••••" + inn.substring(inn.length() - 4) : inn);
            int delivered = 0, paidOut = 0;
            for (JSONObject o : all("orders")) {
                if (!c.optString("id").equals(o.optString("courierId"))) continue;
                if ("delivered".equals(o.optString("status"))) delivered++;
                if ("approved".equals(o.optString("check"))) paidOut += o.optInt("courierEarning", 100);
            }
            v.put("balance", new JSONObject().put("deliveredCount", delivered).put("paidOutTotal", paidOut));
            JSONObject loc = c.optJSONObject("location");
            if (loc != null) {
                long age = Math.max(0, java.time.Duration.between(OffsetDateTime.parse(loc.optString("at")), now()).getSeconds());
                v.put("location", new JSONObject().put("lat", loc.optDouble("lat")).put("lng", loc.optDouble("lng"))
                    .put("ageSec", age).put("fresh", age <= 600));
            }
            if (!v.has("rejectReason")) v.put("rejectReason", JSONObject.NULL);
            a.put(v);
        }
        return a;
    }
    private JSONObject courierAction(JSONObject c, String act, JSONObject b) throws Exception {
        String st = c.optString("status");
        switch (act) {
            case "approve":
                if (!st.equals("pending")) throw new Fail(409, "Заявка уже рассмотрена");
                c.put("status", "approved");
                return ok();
            case "reject":
                if (!st.equals("pending")) throw new Fail(409, "Заявка уже рассмотрена");
                c.put("status", "rejected").put("rejectReason", b.optString("reason").isEmpty() ? JSONObject.NULL : b.optString("reason"));
                return ok();
            case "block":
                if (st.equals("blocked")) throw new Fail(409, "Курьер уже заблокирован");
                c.put("status", "blocked").put("block", new JSONObject().put("reason", required(b, "reason", "Нужна причина")));
                return ok();
        }
        throw new Fail(404, "Не найдено");
    }

    private JSONArray deliveries(String check) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject o : all("orders")) {
            if (!check.equals(o.optString("check"))) continue;
            JSONObject c = courierOf(o), cu = o.optJSONObject("customer");
            if (cu == null) cu = new JSONObject();
            a.put(new JSONObject().put("orderId", o.optString("id")).put("storeName", storeOf(o).optString("name"))
                .put("courierName", courierName(c)).put("courierPhone", c == null ? "" : c.optString("phone"))
                .put("customerName", cu.optString("name")).put("customerPhone", cu.optString("phone"))
                .put("address", cu.optString("address")).put("amountToTransferMbank", o.optInt("courierEarning", 100))
                .put("earning", o.optInt("courierEarning", 100)).put("hasDeliveryPhoto", o.has("photo"))
                .put("holdReason", o.optString("holdReason")));
        }
        return a;
    }
    private byte[] photo(String orderId, String bearer, String opKey) throws Fail {
        JSONObject o = find("orders", orderId, "Заказ не найден");
        String key = data.optString("operatorKey");
        boolean seller = false;
        for (JSONObject s : all("sellers"))
            seller |= bearer != null && bearer.equals(s.optString("token")) && s.optString("storeId").equals(o.optString("storeId"));
        if (!key.equals(opKey) && !key.equals(bearer) && !seller) throw new Fail(403, "Нет доступа к фото");
        if (!o.has("photo")) throw new Fail(404, "Фото нет");
        return Base64.getDecoder().decode(o.optString("photo"));
    }

    private JSONObject orderAction(JSONObject o, String act, JSONObject b) throws Exception {
        String st = o.optString("status"), check = o.optString("check");
        switch (act) {
            case "approve-delivery":
                if (!b.optBoolean("confirmTransfer")) throw new Fail(400, "Подтвердите, что деньги переведены");
                if (!check.equals("waiting") && !check.equals("held")) throw new Fail(409, "Доставка уже проверена");
                o.put("check", "approved").remove("holdReason");
                return ok();
            case "reject-delivery":
                String reason = required(b, "reason", "Нужна причина");
                if (!check.equals("waiting")) throw new Fail(409, "Доставка не ждёт проверки");
                o.put("check", "held").put("holdReason", reason);
                return ok();
            case "simulate-paid":
                if ("live".equals(data.optString("mbankMode"))) throw new Fail(409, "Боевой режим: оплату подтверждает MBank");
                if (paid(o)) throw new Fail(409, "Заказ уже оплачен");
                if (!active(o)) throw new Fail(409, "Заказ уже закрыт");
                o.put("payment", new JSONObject().put("status", "paid"));
                return ok();
            case "release":
                if (!st.equals("accepted") && !st.equals("picked_up")) throw new Fail(409, "Заказ не у курьера");
                o.put("status", "ready").remove("courierId");
                return ok();
            case "cancel":
                if (!st.equals("new") && !st.equals("packing") && !st.equals("ready")) throw new Fail(409, "Этот заказ уже нельзя отменить");
                o.put("status", "cancelled").put("cancelReason", b.optString("reason"));
                return ok();
        }
        throw new Fail(404, "Не найдено");
    }

    private JSONArray stores() throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject s : all("stores")) {
            JSONObject v = new JSONObject(s.toString());
            v.remove("sellerCode");
            v.put("workersCount", listOf(s.optJSONArray("workers")).size());
            for (String k : new String[]{"lat", "lng", "rejectReason", "ownerName"}) if (!v.has(k)) v.put(k, JSONObject.NULL);
            a.put(v);
        }
        return a;
    }
    private JSONObject storeAction(JSONObject s, String act, JSONObject b) throws Exception {
        switch (act) {
            case "approve":
                if (!"pending".equals(s.optString("status"))) throw new Fail(409, "Заявка уже рассмотрена");
                s.put("status", "approved").put("sellerCode", code());
                return ok().put("sellerCode", s.getString("sellerCode"));
            case "reject":
                if (!"pending".equals(s.optString("status"))) throw new Fail(409, "Заявка уже рассмотрена");
                s.put("status", "rejected").put("rejectReason", b.optString("reason"));
                return ok();
            case "location":
                double lat = b.optDouble("lat"), lng = b.optDouble("lng");
                if (!(Math.abs(lat) <= 90 && Math.abs(lng) <= 180)) throw new Fail(400, "Неверные координаты");
                s.put("lat", lat).put("lng", lng);
                return ok();
        }
        throw new Fail(404, "Не найдено");
    }

    /** Open threads first, then answered, then closed. */
    private JSONArray threads() {
        List<String> order = List.of("open", "answered", "closed");
        JSONArray a = new JSONArray();
        all("threads").stream().sorted(Comparator.comparingInt(t -> order.indexOf(t.optString("status")))).forEach(a::put);
        return a;
    }
    private JSONObject threadAction(JSONObject t, String act, JSONObject b) throws Exception {
        if (act.equals("reply")) {
            String text = required(b, "message", "Пустой ответ");
            if (!t.has("messages")) t.put("messages", new JSONArray());
            t.getJSONArray("messages").put(new JSONObject().put("from", "operator").put("agentName", t.optString("agentName"))
                .put("text", text).put("lang", "ru").put("at", now().toString()));
            t.put("status", "answered");
            return ok();
        }
        if (act.equals("close")) { t.put("status", "closed"); return ok(); }
        throw new Fail(404, "Не найдено");
    }

    private JSONArray orders() throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject o : newestFirst(all("orders"))) a.put(orderView(o));
        return a;
    }
    private List<JSONObject> newestFirst(List<JSONObject> l) {
        l.sort(Comparator.comparing(this::created).reversed());
        return l;
    }

    /** Orders whose customer, store or courier (by type) matches q by name or phone digits, with per-party groups. */
    private JSONObject history(String type, String q) throws Exception {
        if (!List.of("all", "customer", "store", "courier").contains(type)) throw new Fail(400, "Неизвестный тип истории");
        String needle = q.toLowerCase(), digits = q.replaceAll("\\D", "");
        Map<String, Map<String, JSONObject>> groups = new LinkedHashMap<>();
        JSONArray found = new JSONArray();
        for (JSONObject o : newestFirst(all("orders"))) {
            JSONObject cu = o.optJSONObject("customer"), st = storeOf(o), c = courierOf(o);
            String[][] parties = {
                {"customer", "customers", cu == null ? "" : cu.optString("name"), cu == null ? "" : cu.optString("phone")},
                {"store", "stores", st.optString("name"), st.optString("phone")},
                {"courier", "couriers", c == null ? null : courierName(c), c == null ? "" : c.optString("phone")}};
            boolean match = false;
            for (String[] p : parties) {
                if (p[2] == null || !(type.equals("all") || type.equals(p[0]))) continue;
                match |= q.isEmpty() || p[2].toLowerCase().contains(needle)
                    || (digits.length() >= 3 && p[3].replaceAll("\\D", "").contains(digits));
            }
            if (!match) continue;
            found.put(orderView(o));
            for (String[] p : parties) {
                if (p[2] == null || !(type.equals("all") || type.equals(p[0]))) continue;
                JSONObject g = groups.computeIfAbsent(p[1], k -> new LinkedHashMap<>())
                    .computeIfAbsent(p[2] + "|" + p[3], k -> obj("name", p[2], "phone", p[3], "orders", 0, "delivered", 0, "totalRevenue", 0));
                g.put("orders", g.optInt("orders") + 1);
                if ("delivered".equals(o.optString("status"))) g.put("delivered", g.optInt("delivered") + 1);
                if (paid(o) && !"cancelled".equals(o.optString("status"))) g.put("totalRevenue", g.optInt("totalRevenue") + goods(o) + delivery(o));
            }
        }
        JSONObject g = new JSONObject();
        for (Map.Entry<String, Map<String, JSONObject>> e : groups.entrySet()) g.put(e.getKey(), new JSONArray(e.getValue().values()));
        return new JSONObject().put("type", type).put("q", q).put("groups", g).put("orders", found);
    }
}

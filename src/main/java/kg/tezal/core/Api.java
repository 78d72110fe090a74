/*
 * Thin HTTP client for a fixed server. It runs HttpURLConnection requests on a shared pool of four
 * background threads and delivers either parsed JSON or an error message to callbacks through
 * Ui.post. It also wraps the "tezal" SharedPreferences used for tokens and other strings. raw() is
 * the common path for JSON calls: it attaches Bearer, operator-key and order-token headers, sends
 * the body, reads a size-capped response, and turns HTTP codes of 400 and above into exceptions.
 * The byte downloads build their own connections with the same headers.
 */
package kg.tezal.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class Api {
    public static final String DEFAULT_BASE = System.getProperty("tezal.server", "https://tezal.kg");
    /**
     * The pool is static, so all Api instances share it: at most four requests run at once and the
     * rest queue.
     */
    private static final ExecutorService EX = Executors.newFixedThreadPool(4);
    private final SharedPreferences p;

    /**
     * Calling base() here rewrites any stored server value as soon as an instance is created.
     */
    public Api(Context c) { p = c.getSharedPreferences("tezal", Context.MODE_PRIVATE); base(); }

    // Сервер фиксирован (https://tezal.kg, либо свойство tezal.server при запуске) — сохранённый «server» всегда перезаписывается им.
    public String base() {
        // Writes only when the stored value differs, which avoids an edit on every request.
        if (!DEFAULT_BASE.equals(p.getString("server", null))) p.edit().putString("server", DEFAULT_BASE).apply();
        return DEFAULT_BASE;
    }
    public void setBase(String s) { p.edit().putString("server", DEFAULT_BASE).apply(); }

    /** Читает тело ответа с потолком размера — чтобы аномально большой/битый ответ не взорвал память. */
    static byte[] readAll(InputStream is, int maxBytes) throws Exception {
        // getErrorStream can return null when there is no error body; that case yields an empty
        // array.
        if (is == null) return new byte[0];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192]; int n;
        try {
            while ((n = is.read(buf)) != -1) {
                // The check runs before writing, so a body of exactly maxBytes passes. A read that
                // would cross the limit throws, for example past 4 MiB = 4194304 bytes in raw().
                if (out.size() + n > maxBytes) throw new Exception("Ответ сервера слишком большой");
                out.write(buf, 0, n);
            }
        } finally { try { is.close(); } catch (Exception ig) {} }
        return out.toByteArray();
    }

    public String get(String k) { return p.getString(k, null); }
    public void put(String k, String v) {
        // Сессионные данные (токены, ключ оператора, последний заказ, история, supportAccess_*)
        // пишем синхронно (commit), остальное — apply().
        if (k.equals("token") || k.equals("operatorKey") || k.equals("lastOrder") || k.equals("orderToken")
                || k.startsWith("supportAccess_") || k.equals("applicationToken") || k.equals("historyOrders"))
            p.edit().putString(k, v).commit();
        else p.edit().putString(k, v).apply();
    }

    private String raw(String method, String path, JSONObject body, String token) throws Exception {
        return raw(method, path, body, token, null);
    }
    /**
     * operatorKey and token are independent, and the operator wrappers pass token as null.
     */
    private String raw(String method, String path, JSONObject body, String token, String operatorKey) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base() + path).openConnection();
        c.setRequestMethod(method);
        // Timeouts of 8 s to connect and 30 s to read surface as exceptions and reach the
        // callback's err.
        c.setConnectTimeout(8000); c.setReadTimeout(30000);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        // Ключ оператора — только в заголовке x-operator-key, не в URL.
        if (operatorKey != null) c.setRequestProperty("x-operator-key", operatorKey);
        // Токен гостевого заказа шлём только на пути /api/orders/….
        String ot = p.getString("orderToken", null);
        // The stored order token goes out on any /api/orders/ request, together with a Bearer
        // token if one is set.
        if (ot != null && path.startsWith("/api/orders/")) c.setRequestProperty("x-order-token", ot);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            // The body is written as UTF-8 JSON; setDoOutput must come before getOutputStream.
            try (OutputStream os = c.getOutputStream()) { os.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        }
        int code = c.getResponseCode();
        // HttpURLConnection serves 4xx/5xx bodies only through the error stream.
        InputStream is = code < 400 ? c.getInputStream() : c.getErrorStream();
        String resp = new String(readAll(is, 4 * 1024 * 1024), StandardCharsets.UTF_8);   // битый/аномальный ответ не рушит память
        if (code >= 400) {
            // A JSON error body with an "error" field supplies the message; otherwise the raw body
            // is used. For example, 401 with {"error":"bad token"} gives "[401] bad token".
            String m = resp; try { m = new JSONObject(resp).optString("error", resp); } catch (Exception ig) {}
            throw new Exception("[" + code + "] " + m);
        }
        return resp;
    }

    // ---- async ----
    public interface Cb { void ok(JSONObject j); void err(String e); }
    public interface CbArr { void ok(JSONArray a); void err(String e); }

    /**
     * JSON parsing happens on the worker thread, so a malformed body also ends in err rather than
     * ok.
     */
    public void getObj(String path, String token, Cb cb) {
        EX.execute(() -> { try { JSONObject r = new JSONObject(raw("GET", path, null, token)); Ui.post(() -> cb.ok(r)); }
            catch (Exception e) { Ui.post(() -> cb.err(msg(e))); } });
    }
    public void getArr(String path, String token, CbArr cb) {
        EX.execute(() -> { try { JSONArray r = new JSONArray(raw("GET", path, null, token)); Ui.post(() -> cb.ok(r)); }
            catch (Exception e) { Ui.post(() -> cb.err(msg(e))); } });
    }
    public void post(String path, JSONObject body, String token, Cb cb) {
        EX.execute(() -> { try { JSONObject r = new JSONObject(raw("POST", path, body, token)); Ui.post(() -> cb.ok(r)); }
            catch (Exception e) { Ui.post(() -> cb.err(msg(e))); } });
    }
    public void postArr(String path, JSONObject body, String token, CbArr cb) {
        EX.execute(() -> { try { JSONArray r = new JSONArray(raw("POST", path, body, token)); Ui.post(() -> cb.ok(r)); }
            catch (Exception e) { Ui.post(() -> cb.err(msg(e))); } });
    }
    // Операторские эндпоинты — авторизация только по ключу (заголовок x-operator-key), без Bearer.
    public void getObjOp(String path, String operatorKey, Cb cb) {
        // The token is null here, so only the x-operator-key header authorizes the request.
        EX.execute(() -> { try { JSONObject r = new JSONObject(raw("GET", path, null, null, operatorKey)); Ui.post(() -> cb.ok(r)); }
            catch (Exception e) { Ui.post(() -> cb.err(msg(e))); } });
    }
    public void getArrOp(String path, String operatorKey, CbArr cb) {
        EX.execute(() -> { try { JSONArray r = new JSONArray(raw("GET", path, null, null, operatorKey)); Ui.post(() -> cb.ok(r)); }
            catch (Exception e) { Ui.post(() -> cb.err(msg(e))); } });
    }
    public void postOp(String path, JSONObject body, String operatorKey, Cb cb) {
        EX.execute(() -> { try { JSONObject r = new JSONObject(raw("POST", path, body, null, operatorKey)); Ui.post(() -> cb.ok(r)); }
            catch (Exception e) { Ui.post(() -> cb.err(msg(e))); } });
    }
    /** Отдаёт байты относительного пути — с Bearer либо operator-key. */
    public interface CbBytes { void ok(byte[] data); void err(String e); }
    public void getBytesOp(String path, String operatorKey, CbBytes cb) { getBytes(path, null, operatorKey, cb); }
    public void getBytes(String path, String token, CbBytes cb) { getBytes(path, token, null, cb); }
    public void getBytes(String path, String token, String operatorKey, CbBytes cb) {
        EX.execute(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(base() + path).openConnection();
                c.setConnectTimeout(8000); c.setReadTimeout(30000);
                if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
                if (operatorKey != null) c.setRequestProperty("x-operator-key", operatorKey);   // секрет — в заголовке, не в URL
                String ot = p.getString("orderToken", null);
                if (ot != null && path.startsWith("/api/orders/")) c.setRequestProperty("x-order-token", ot);
                // On an error code the body is not read, and the message carries only the status.
                int code = c.getResponseCode();
                if (code >= 400) throw new Exception("Фото недоступно (" + code + ")");
                // Потолок 8 МБ.
                byte[] data = readAll(c.getInputStream(), 8 * 1024 * 1024);
                Ui.post(() -> cb.ok(data));
            } catch (Exception e) { Ui.post(() -> cb.err(msg(e))); }
        });
    }
    /** Картинка по абсолютному URL. */
    public void getImageUrl(String url, CbBytes cb) {
        EX.execute(() -> {
            try {
                // An absolute URL gets no auth or order-token headers and a shorter 15 s read
                // timeout.
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(8000); c.setReadTimeout(15000);
                c.setRequestProperty("User-Agent", "Tezal/1.0 (dev@mail.example)");
                if (c.getResponseCode() >= 400) throw new Exception("Фото недоступно");
                // Потолок 8 МБ страхует от битых/длинных ответов.
                byte[] data = readAll(c.getInputStream(), 8 * 1024 * 1024);
                Ui.post(() -> cb.ok(data));
            } catch (Exception e) { Ui.post(() -> cb.err(msg(e))); }
        });
    }

    /**
     * When getMessage() is null, the generic no-connection text is returned.
     */
    private String msg(Exception e) {
        // Текст исключения; без него — общее сообщение о связи.
        return e.getMessage() != null ? e.getMessage() : "Нет связи с сервером. Проверьте интернет.";
    }

    // helper to build body
    public static JSONObject json(Object... kv) {
        JSONObject o = new JSONObject();
        // Arguments alternate key then value. With an odd count the last key is dropped, because
        // indexing past the end throws into the catch: json("a",1,"b") gives {"a":1}.
        try { for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]); } catch (Exception e) {}
        return o;
    }
}

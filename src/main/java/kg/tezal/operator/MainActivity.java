/*
 * Runs the operator's phone app as one activity that rebuilds its whole content view for every
 * screen and shares two fields, the Api client and the operator key. Startup and login decide
 * between the key form and the dashboard, and the key is saved only after the server accepts it.
 * Each screen first shows a loading placeholder, then requests data with the key and rebuilds its
 * layout from the JSON in the success callback. Every change action goes through post(), which
 * shows a toast and reruns the screen's loader. Every error callback goes through fail(), which
 * can drop the key and return to login.
 */
package kg.tezal.operator;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.Locale;

import kg.tezal.core.Analytics;
import kg.tezal.core.Api;
import kg.tezal.core.History;
import kg.tezal.core.Loc;
import kg.tezal.core.Ui;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Created once in onCreate and used by every screen, both for server requests and for reading
     * and writing the stored operatorKey value.
     */
    private Api api;
    /**
     * Sent with every operator request; null or empty means logged out. It is assigned only after
     * the server accepts it at login and is cleared by logout.
     */
    private String key;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        api = new Api(this);
        key = api.get("operatorKey");
        // A stored empty string, which is what logout writes, is treated the same as no key, so
        // the login form opens.
        if (key == null || key.isEmpty()) loginScreen(); else dashboard();
    }

    // ---------- ЛОГИН ----------
    private void loginScreen() {
        // Builds the login form; nothing is saved until the server answers the check request
        // below.
        LinearLayout root = Ui.col(this);
        root.addView(Ui.title(this, "🛠 Tezal Оператор"));
        Ui.serverField(this, root, api);
        root.addView(Ui.text(this,
            "Приложение владельца: курьеры, проверки доставок, магазины, заказы."));
        EditText keyField = Ui.field(this, "Ключ оператора");
        keyField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        root.addView(Ui.text(this, "Ключ оператора (тот же, что OPERATOR_KEY на сервере):"));
        root.addView(keyField);
        root.addView(Ui.btn(this, "Войти", b -> {
            api.base();
            // Trimmed so spaces picked up when pasting don't become part of the key; empty input
            // stops here without any request.
            String k = keyField.getText().toString().trim();
            if (k.isEmpty()) { Ui.toast(this, "Введите ключ оператора"); return; }
            // The key is validated by fetching the dashboard with it. Only the ok callback assigns
            // the field and persists it, so a rejected key is never stored. The returned data is
            // ignored, and dashboard() loads it again.
            api.getObjOp("/api/operator/dashboard", k, new Api.Cb() {
                public void ok(JSONObject r) { key = k; api.put("operatorKey", k); dashboard(); }
                public void err(String e) {
                    Ui.toast(MainActivity.this, "Не получилось: " + e);
                }
            });
        }));
        root.addView(Ui.text(this,
            "Ключ хранится только на этом телефоне. Никому его не давайте: с ключом можно "
          + "подключать и блокировать курьеров и подтверждать выплаты."));
        // The form is wrapped in a scroll container, like every screen, so the long warning text
        // below can still be reached on small displays.
        setContentView(Ui.scroll(this, root));
    }

    /**
     * Writes an empty string instead of a null, which onCreate and the login check both read as no
     * key, then shows the login form.
     */
    private void logout() { key = null; api.put("operatorKey", ""); loginScreen(); }

    // ---------- ЭКРАН С НАВИГАЦИЕЙ ----------
    private LinearLayout screen(String title) {
        LinearLayout root = Ui.col(this);
        root.addView(Ui.title(this, title));
        LinearLayout nav = new LinearLayout(this);
        nav.setOrientation(LinearLayout.HORIZONTAL);
        // Each row pairs a label with a route key that the switch below matches. A new tab needs
        // both a row here and a matching case, otherwise its button does nothing.
        String[][] tabs = {
            {"🏠 Главная", "home"}, {"🧑‍✈️ Курьеры", "couriers"}, {"📷 Проверки", "checks"},
            {"🏪 Магазины", "stores"}, {"🧾 Заказы", "orders"},
            {"💬 Поддержка", "support"}, {"📊 Продажи", "analytics"}, {"🧾 История", "history"}};
        for (String[] t : tabs) {
            // The lambda captures its own row t, so each button dispatches to its own route. The
            // history tab always opens with type all and an empty query.
            Button tb = Ui.btn(this, t[0], v -> {
                switch (t[1]) {
                    case "home": dashboard(); break;
                    case "couriers": couriers(); break;
                    case "checks": checks(); break;
                    case "stores": stores(); break;
                    case "orders": orders(); break;
                    case "support": support(); break;
                    case "analytics": analytics(); break;
                    case "history": history("all", ""); break;
                }
            });
            tb.setTextSize(13);
            // Zero width with weight 1 gives every tab an equal share of the row's width.
            nav.addView(tb, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        // A double-brace anonymous subclass whose instance initializer adds the tab row, so the
        // tabs scroll sideways when they don't fit.
        root.addView(new HorizontalScrollView(this) {{ addView(nav); }});
        return root;
    }

    /**
     * Every error callback in this activity ends here. The message is always shown, and when the
     * server's text contains the Russian phrase for operator key the stored key is dropped and the
     * login form opens. The match is a case-sensitive substring test, so any other wording keeps
     * the operator logged in.
     */
    private void fail(String e) {
        Ui.toast(this, e);
        if (e != null && e.contains("ключ оператора")) logout();
    }

    // ---------- ДАШБОРД ----------
    private void dashboard() {
        // The placeholder is shown at once; the real screen replaces it only when the request
        // succeeds, and on error it stays as is.
        LinearLayout root = screen("🛠 Оператор");
        root.addView(Ui.text(this, "Загружаю…"));
        setContentView(Ui.scroll(this, root));
        api.getObjOp("/api/operator/dashboard", key, new Api.Cb() {
            public void ok(JSONObject d) {
                // A fresh root is built because the placeholder tree is about to be replaced as a
                // whole.
                LinearLayout r = screen("🛠 Оператор");
                // optInt yields 0 for absent fields, so missing counters show as zero. The
                // held-deliveries and pending-stores lines appear only when their counts are above
                // 0, and the promo limit falls back to 2. Example: promoReservedCount 3 and
                // promoCostCommittedTotal 450 append "(ещё 3 в пути, всего с ними 450 сом)".
                String stat =
                    "🧾 Заказов сегодня: " + d.optInt("ordersToday") + "\n" +
                    "📷 Доставок ждёт проверки: " + d.optInt("waitingChecks") +
                        (d.optInt("heldChecks") > 0
                            ? "\n❄️ Заморожено доставок: " + d.optInt("heldChecks") : "") + "\n" +
                    "🧑‍✈️ Курьеров ждёт подключения: " + d.optInt("couriersPending") + "\n" +
                    "✅ Курьеров подключено: " + d.optInt("couriersApproved") + "\n" +
                    "⛔ Заблокировано навсегда: " + d.optInt("couriersBlocked") + "\n" +
                    "🏪 Магазинов работает: " + d.optInt("stores") +
                        (d.optInt("storesPending") > 0
                            ? "\n⏳ Заявок магазинов ждёт одобрения: " + d.optInt("storesPending") : "")
                        + "\n" +
                    "💬 Техподдержка ждёт ответа: " + d.optInt("supportOpen") + "\n" +
                    "🎁 Акция «первые " + d.optInt("promoFreeLimit", 2) + " доставки бесплатно»: "
                        + d.optInt("promoFreeDeliveries") + " доставлено, расходы владельца "
                        + d.optInt("promoCostTotal") + " сом" +
                        (d.optInt("promoReservedCount") > 0
                            ? " (ещё " + d.optInt("promoReservedCount") + " в пути, всего с ними "
                                + d.optInt("promoCostCommittedTotal") + " сом)" : "");
                r.addView(Ui.text(MainActivity.this, stat));
                // The mbank object is optional and no line is shown without it. Any mode other
                // than exactly "live", including a missing one, is labelled as test mode.
                JSONObject mb = d.optJSONObject("mbank");
                if (mb != null) {
                    boolean live = "live".equals(mb.optString("mode"));
                    r.addView(Ui.text(MainActivity.this,
                        "💳 MBank: " + (live
                            ? "боевой режим"
                            : "ТЕСТ-режим (деньги не ходят, нужен договор с банком)")));
                }
                // The shortcut buttons use the same counters as the text above and appear only
                // when there is something waiting, so a quiet day shows just analytics, refresh
                // and logout.
                if (d.optInt("waitingChecks") > 0)
                    r.addView(Ui.btn(MainActivity.this, "📷 Проверить доставки", x -> checks()));
                if (d.optInt("couriersPending") > 0)
                    r.addView(Ui.btn(MainActivity.this, "🧑‍✈️ Подключить курьеров", x -> couriers()));
                if (d.optInt("storesPending") > 0)
                    r.addView(Ui.btn(MainActivity.this, "🏪 Одобрить магазины", x -> stores()));
                if (d.optInt("supportOpen") > 0)
                    r.addView(Ui.btn(MainActivity.this,
                        "💬 Ответить в техподдержке", x -> support()));
                r.addView(Ui.btn(MainActivity.this,
                    "📊 Продажи: товары и время", x -> analytics()));
                r.addView(Ui.btn(MainActivity.this, "🔄 Обновить", x -> dashboard()));
                r.addView(Ui.btn(MainActivity.this,
                    "Выйти (убрать ключ с телефона)", x -> logout()));
                setContentView(Ui.scroll(MainActivity.this, r));
            }
            public void err(String e) { fail(e); }
        });
    }

    // ---------- АНАЛИТИКА: ЧТО ПРОДАЕТСЯ И ВО СКОЛЬКО (ОПЕРАТОР) ----------
    private void analytics() {
        // Hands the sales screen to the shared Analytics helper with the API client, the flag
        // true, the operator key and dashboard as its callback.
        Analytics.show(this, api, true, key, this::dashboard);
    }

    // ---------- КУРЬЕРЫ ----------
    private void couriers() {
        LinearLayout root = screen("🧑‍✈️ Курьеры");
        root.addView(Ui.text(this, "Загружаю…"));
        setContentView(Ui.scroll(this, root));
        // The courier list arrives as one flat array; the grouping by status happens on the phone
        // in section().
        api.getArrOp("/api/operator/couriers", key, new Api.CbArr() {
            public void ok(JSONArray list) {
                LinearLayout r = screen("🧑‍✈️ Курьеры");
                // The list is scanned four times in a fixed order, so a courier whose status
                // matches none of the four values is never shown. A malformed entry throws out of
                // getJSONObject and replaces the rest of the sections with a warning, but the
                // refresh button is still added.
                try {
                    section(r, list, "pending", "⏳ Ждут подключения (проверьте ID-карту)");
                    section(r, list, "approved", "✅ Подключены");
                    section(r, list, "rejected", "🚫 Заявки отклонены");
                    section(r, list, "blocked", "⛔ Заблокированы навсегда по ИНН");
                } catch (Exception e) { r.addView(Ui.warn(MainActivity.this, String.valueOf(e))); }
                r.addView(Ui.btn(MainActivity.this, "🔄 Обновить", x -> couriers()));
                setContentView(Ui.scroll(MainActivity.this, r));
            }
            public void err(String e) { fail(e); }
        });
    }

    /**
     * The heading is added lazily before the first match, so groups with no couriers produce no
     * heading at all. Only the pending group shows a placeholder text when it is empty.
     */
    private void section(LinearLayout r, JSONArray list, String status, String head) throws Exception {
        boolean any = false;
        for (int i = 0; i < list.length(); i++) {
            JSONObject c = list.getJSONObject(i);
            if (!status.equals(c.optString("status"))) continue;
            if (!any) { r.addView(Ui.title(this, head)); any = true; }
            courierCard(r, c);
        }
        if (!any && "pending".equals(status)) r.addView(Ui.text(this, "Новых заявок нет."));
    }

    /**
     * Renders one courier as a text block followed by the action buttons allowed for its status.
     * Every action reloads the courier list on success.
     */
    private void courierCard(LinearLayout r, JSONObject c) {
        String id = c.optString("id");
        StringBuilder sb = new StringBuilder();
        sb.append(c.optString("firstName")).append(' ').append(c.optString("lastName"))
          .append("\n📞 ").append(c.optString("phone")).append("\nИНН: ").append(c.optString("innMasked"));
        // The balance object is optional; without it the delivered count and payout total are left
        // out.
        JSONObject b = c.optJSONObject("balance");
        if (b != null) sb.append("\nДоставлено: ").append(b.optInt("deliveredCount"))
            .append(" · отправлено на MBank: ").append(b.optInt("paidOutTotal")).append(" сом");
        JSONObject loc = c.optJSONObject("location");
        // A location counts as present only if the object exists and lat isn't null. Age is whole
        // minutes by integer division, e.g. ageSec 150 gives 2, and fresh or stale is taken from
        // the server's flag.
        if (loc != null && !loc.isNull("lat")) {
            int min = loc.optInt("ageSec", 0) / 60;
            sb.append("\n📍 Локация: ").append(loc.optBoolean("fresh") ? "свежая (" : "устарела (")
              .append(min).append(" мин назад)");
        } else sb.append("\n📍 Локация: нет");
        JSONObject block = c.optJSONObject("block");
        if (block != null) sb.append("\n⛔ Причина: ").append(block.optString("reason"));
        // isNull is also true for a missing key, so couriers without a rejection reason get no
        // extra line.
        if (!c.isNull("rejectReason")) sb.append("\n🚫 Причина отклонения: ").append(c.optString("rejectReason"));
        r.addView(Ui.text(this, sb.toString()));

        // Pending couriers get approve, reject and block; approved ones get only block; rejected
        // and blocked ones get no buttons.
        String status = c.optString("status");
        if ("pending".equals(status)) {
            // Approval sends an empty JSON body; the courier's id in the path is all the server
            // gets.
            r.addView(Ui.btn(this, "✅ Подключить курьера", x ->
                post("/api/operator/couriers/" + id + "/approve", Api.json(),
                    "Курьер подключён", this::couriers)));
            // The rejection reason may be left empty and is sent as an empty string.
            r.addView(Ui.btn(this, "🚫 Отклонить заявку", x ->
                reasonDialog("Отклонить заявку?", "Причина (необязательно)", reason ->
                    post("/api/operator/couriers/" + id + "/reject",
                        Api.json("reason", reason), "Заявка отклонена", this::couriers))));
        }
        // An empty block reason is replaced by a default text meaning the courier did not deliver
        // an accepted order, so a block never goes out without a reason.
        if ("approved".equals(status) || "pending".equals(status))
            r.addView(Ui.btn(this, "⛔ Заблокировать навсегда по ИНН", x ->
                reasonDialog("Заблокировать НАВСЕГДА?",
                    "Курьер не сможет войти и зарегистрироваться заново с этим ИНН. Причина:",
                    reason -> post("/api/operator/couriers/" + id + "/block",
                        Api.json("reason", reason.isEmpty()
                            ? "Не доставил принятый заказ" : reason),
                        "Курьер заблокирован навсегда", this::couriers))));
    }

    // ---------- ПРОВЕРКИ ДОСТАВОК ----------
    private void checks() {
        LinearLayout root = screen("📷 Проверки доставок");
        root.addView(Ui.text(this, "Загружаю…"));
        setContentView(Ui.scroll(this, root));
        // Two requests are chained: deliveries waiting for a check first, then frozen ones. The
        // screen is built only when both succeed, and an error in either goes to fail() and leaves
        // the placeholder in place.
        api.getArrOp("/api/operator/deliveries/pending-check", key, new Api.CbArr() {
            public void ok(JSONArray list) {
                api.getArrOp("/api/operator/deliveries/held", key, new Api.CbArr() {
                    public void ok(JSONArray held) {
                    // Built inside the inner callback so both arrays are in scope when the cards
                    // are drawn.
                    LinearLayout r = screen("📷 Проверки доставок");
                    r.addView(Ui.text(MainActivity.this,
                        "Курьер доставил и сфотографировал пакеты. Посмотрите фото, " +
                        "переведите заработок на MBank курьера по его телефону — " +
                        "и только потом нажимайте подтверждение."));
                    try {
                        // An empty pending list still shows the frozen section below it if there
                        // are held deliveries.
                        if (list.length() == 0)
                            r.addView(Ui.text(MainActivity.this, "✅ Проверять нечего."));
                        for (int i = 0; i < list.length(); i++)
                            checkCard(r, list.getJSONObject(i), false);
                        // The frozen heading appears only when the held list isn't empty. Held
                        // cards are drawn with the flag true, which shows the hold reason and
                        // hides the freeze button.
                        if (held.length() > 0) {
                            r.addView(Ui.title(MainActivity.this, "❄️ Замороженные"));
                            for (int i = 0; i < held.length(); i++)
                                checkCard(r, held.getJSONObject(i), true);
                        }
                    } catch (Exception e) {
                        // Any malformed entry ends the card loop here; the cards already added
                        // stay and the warning follows them.
                        r.addView(Ui.warn(MainActivity.this, String.valueOf(e)));
                    }
                    r.addView(Ui.btn(MainActivity.this, "🔄 Обновить", x -> checks()));
                    setContentView(Ui.scroll(MainActivity.this, r));
                    }
                    public void err(String e) { fail(e); }
                });
            }
            public void err(String e) { fail(e); }
        });
    }

    /**
     * Draws one delivery for checking: details, the delivery photo when there is one, a confirm
     * button whose dialog posts confirmTransfer true, and for non-held items a freeze button.
     * Confirm and freeze both reload the checks screen on success.
     */
    private void checkCard(LinearLayout r, JSONObject d, boolean held) {
        String orderId = d.optString("orderId");
        // The payout amount falls back from amountToTransferMbank to earning and then to 100. The
        // same value is used in the text, the button label and the dialog, so all three always
        // agree.
        int amount = d.optInt("amountToTransferMbank", d.optInt("earning", 100));
        String courierPhone = d.optString("courierPhone");

        r.addView(Ui.text(this,
            "🧾 Заказ " + orderId + " · " + d.optString("storeName") + "\n" +
            "🧑‍✈️ Курьер: " + d.optString("courierName") + " · 📞 " + courierPhone + "\n" +
            "👤 Покупатель: " + d.optString("customerName") + " · " + d.optString("customerPhone") + "\n" +
            "📍 " + d.optString("address") + "\n" +
            "💰 Перевести курьеру на MBank: " + amount + " сом" +
            (held ? "\n❄️ Заморожено: " + d.optString("holdReason") : "")));

        // The image loads asynchronously. Its view is added now so the picture lands under its own
        // card even though it arrives later; on a failed load the view is set to GONE and takes no
        // space.
        boolean hasPhoto = d.optBoolean("hasDeliveryPhoto");
        if (hasPhoto) {
            ImageView iv = new ImageView(this);
            iv.setAdjustViewBounds(true);
            // The height limit is converted from density-independent units, so it covers the same
            // share of the screen on any display.
            iv.setMaxHeight(Ui.dp(this, 400));
            iv.setPadding(0, 8, 0, 16);
            r.addView(iv);
            api.getBytesOp("/api/orders/" + orderId + "/delivery-photo", key, new Api.CbBytes() {
                public void ok(byte[] bytes) {
                    // Сжимаем при декодировании до стороны не больше 1000 px
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    // The first pass decodes only the bounds; no pixels are allocated, just
                    // outWidth and outHeight.
                    o.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
                    int scale = 1;
                    while (o.outWidth / scale > 1000 || o.outHeight / scale > 1000) scale *= 2;
                    BitmapFactory.Options o2 = new BitmapFactory.Options();
                    // The second pass applies the power-of-two factor, which the decoder uses
                    // directly.
                    o2.inSampleSize = scale;
                    // If the bytes can't be decoded, decodeByteArray returns null and the view
                    // stays empty instead of hidden.
                    iv.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o2));
                }
                // Hiding instead of removing keeps the card layout intact when the photo request
                // fails.
                public void err(String e) { iv.setVisibility(View.GONE); }
            });
        } else r.addView(Ui.warn(this, "⚠️ Фото доставки нет!"));

        // Подтверждение — только после перевода
        r.addView(Ui.btn(this,
            "✅ Проверил — отправил " + amount + " сом на MBank курьера", x ->
            new AlertDialog.Builder(this)
                .setTitle("Деньги уже переведены?")
                .setMessage("Сначала переведите " + amount + " сом на MBank курьера по номеру "
                    + courierPhone + ", потом подтверждайте здесь.")
                .setPositiveButton("Да, перевёл", (d2, w) ->
                    post("/api/operator/orders/" + orderId + "/approve-delivery",
                        Api.json("confirmTransfer", true),
                        "Отправлено на MBank курьера", this::checks))
                .setNegativeButton("Ещё нет", null)
                .show()));

        // Freezing needs a reason, unlike a courier rejection. The check runs after the dialog
        // closes, so an empty reason only shows a toast and no request is sent.
        if (!held) r.addView(Ui.btn(this, "❄️ Заморозить выплату", x ->
            reasonDialog("Заморозить выплату?", "Причина (курьер её увидит)", reason -> {
                if (reason.isEmpty()) { Ui.toast(this, "Нужна причина"); return; }
                post("/api/operator/orders/" + orderId + "/reject-delivery",
                    Api.json("reason", reason), "Выплата заморожена", this::checks);
            })));
    }

    // ---------- МАГАЗИНЫ ----------
    private void stores() {
        // Same two-step render as the other screens: placeholder first, then a full rebuild once
        // the store list arrives.
        LinearLayout root = screen("🏪 Магазины");
        root.addView(Ui.text(this, "Загружаю…"));
        setContentView(Ui.scroll(this, root));
        api.getArrOp("/api/operator/stores", key, new Api.CbArr() {
            public void ok(JSONArray list) {
                LinearLayout r = screen("🏪 Магазины");
                r.addView(Ui.text(MainActivity.this,
                    "Новый магазин подаёт заявку из приложения «Магазин». Покупатели " +
                    "увидят его только после вашего одобрения."));
                // Three passes in a fixed order. A store whose status is some fourth value is
                // never shown, while one with no status at all counts as approved.
                try {
                    storeSection(r, list, "pending", "⏳ Заявки ждут одобрения");
                    storeSection(r, list, "approved", "✅ Работают (видны покупателям)");
                    storeSection(r, list, "rejected", "🚫 Заявки отклонены");
                } catch (Exception e) { r.addView(Ui.warn(MainActivity.this, String.valueOf(e))); }
                r.addView(Ui.btn(MainActivity.this, "🔄 Обновить", x -> stores()));
                setContentView(Ui.scroll(MainActivity.this, r));
            }
            public void err(String e) { fail(e); }
        });
    }

    /**
     * Same lazy-heading scan as section(); only the pending group shows a note when empty.
     */
    private void storeSection(LinearLayout r, JSONArray list, String status, String head) throws Exception {
        boolean any = false;
        for (int i = 0; i < list.length(); i++) {
            JSONObject st = list.getJSONObject(i);
            // магазины без поля status считаем активными
            if (!status.equals(st.optString("status", "approved"))) continue;
            if (!any) { r.addView(Ui.title(this, head)); any = true; }
            storeCard(r, st);
        }
        if (!any && "pending".equals(status)) r.addView(Ui.text(this, "Новых заявок магазинов нет."));
    }

    /**
     * Draws one store with its details, workers, status-dependent buttons, coordinate editing, and
     * a seller code request for approved stores.
     */
    private void storeCard(LinearLayout r, JSONObject st) {
        String id = st.optString("id");
        r.addView(Ui.title(this, st.optString("name")));
        // Uses the same approved default as storeSection, so a store without status is both listed
        // and treated as approved here.
        String status = st.optString("status", "approved");
        // isNull runs first so a JSON null owner is skipped instead of being printed; an empty
        // name adds nothing either.
        String owner = !st.isNull("ownerName") && !st.optString("ownerName").isEmpty()
            ? "\n👤 " + st.optString("ownerName") : "";
        // Any status other than pending or approved is shown as rejected.
        String statusNote = "pending".equals(status)
            ? "⏳ ждёт вашего одобрения (покупатели не видят)"
            : ("approved".equals(status)
                ? "✅ работает, виден покупателям"
                : "🚫 заявка отклонена");
        String reason = !st.isNull("rejectReason") && !st.optString("rejectReason").isEmpty()
            ? "\nПричина отклонения: " + st.optString("rejectReason") : "";
        // Координаты магазина — от них считается радиус курьера 3 км
        String coords = st.isNull("lat") ? "нет — поставьте ниже"
            : st.optDouble("lat") + ", " + st.optDouble("lng");
        // The coordinates line shows a prompt instead of numbers when lat is null; lng is not
        // checked on its own.
        r.addView(Ui.text(this,
            "📍 " + st.optString("address") + "\n📞 " + st.optString("phone")
            + owner + "\nСтатус: " + statusNote + reason
            + "\nКоординаты: " + coords
            + "\n(от них считается радиус курьера 3 км — поставьте настоящие)"));
        // Работники магазина
        JSONArray workers = st.optJSONArray("workers");
        // Both numbers come from server fields, not from the workers array length; the limit falls
        // back to 10 when absent.
        StringBuilder prof = new StringBuilder(
            "👥 Работники: " + st.optInt("workersCount") + " из " + st.optInt("workerLimit", 10));
        // A missing workers array just leaves the header line with the count.
        if (workers != null) for (int i = 0; i < workers.length(); i++) {
            JSONObject w = workers.optJSONObject(i);
            prof.append("\n• ").append(w.optString("name")).append(" · ")
                .append(w.optString("phone"));
        }
        r.addView(Ui.text(this, prof.toString()));

        // Approval goes directly through postOp instead of post() because the reply's sellerCode
        // must be shown. The screen is not reloaded, so the card still looks pending until the
        // operator taps refresh.
        if ("pending".equals(status)) {
            // Added right after the approve button so the result text appears under it.
            TextView approveOut = Ui.text(this, "");
            r.addView(Ui.btn(this, "✅ Одобрить магазин", x ->
                api.postOp("/api/operator/stores/" + id + "/approve", Api.json(), key,
                    new Api.Cb() {
                        public void ok(JSONObject x) {
                            approveOut.setText("✅ Магазин одобрен и виден покупателям.\n"
                                + "Код подключения продавца: " + x.optString("sellerCode")
                                + "\nПродавец увидит код в своём приложении по кнопке "
                                + "«Проверить статус».");
                            Ui.toast(MainActivity.this, "Магазин одобрен");
                        }
                        public void err(String e) { fail(e); }
                    })));
            r.addView(approveOut);
            // The rejection reason may be empty; success reloads the store list.
            r.addView(Ui.btn(this, "🚫 Отклонить заявку", x ->
                reasonDialog("Отклонить заявку магазина?",
                    "Причина (продавец её увидит)", why ->
                    post("/api/operator/stores/" + id + "/reject", Api.json("reason", why),
                        "Заявка магазина отклонена", this::stores))));
        }
        EditText lat = Ui.field(this, "Широта (lat), напр. 40.52830");
        // Prefilled from the store's current values; a null coordinate leaves the field empty for
        // typing.
        lat.setText(st.isNull("lat") ? "" : String.valueOf(st.optDouble("lat")));
        lat.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
            | InputType.TYPE_NUMBER_FLAG_SIGNED);
        EditText lng = Ui.field(this, "Долгота (lng), напр. 72.79850");
        lng.setText(st.isNull("lng") ? "" : String.valueOf(st.optDouble("lng")));
        // Longitude copies latitude's numeric, decimal and signed input type, so both fields take
        // the same characters.
        lng.setInputType(lat.getInputType());
        r.addView(lat);
        r.addView(lng);
        // Координаты — от GPS телефона (kg.tezal.core.Loc)
        r.addView(Ui.btn(this, "📍 Моя локация (я стою в магазине)", x -> {
            // Without permission the first tap only asks for it; the operator has to tap again
            // once it is granted.
            if (!Loc.hasPermission(this)) { Loc.requestPermission(this); return; }
            Loc.fetch(this, new Loc.Cb() {
                public void ok(Location l) {
                    // Locale.US forces a dot with five decimals, e.g. 40.528304 becomes
                    // "40.52830", whatever the phone's locale. That matches the parsing done on
                    // save.
                    lat.setText(String.format(Locale.US, "%.5f", l.getLatitude()));
                    lng.setText(String.format(Locale.US, "%.5f", l.getLongitude()));
                    Ui.toast(MainActivity.this, "Локация: " + Loc.fmt(l));
                }
                public void err(String e) { Ui.toast(MainActivity.this, e); }
            });
        }));
        // Nothing is saved until this button; filling the fields from GPS only changes the text.
        r.addView(Ui.btn(this, "💾 Сохранить координаты магазина", x -> {
            try {
                // A comma is turned into a dot so "40,5283" is accepted. Empty or non-numeric text
                // throws, is caught below, and only shows a toast without sending anything.
                double la = Double.parseDouble(lat.getText().toString().trim().replace(',', '.'));
                double ln = Double.parseDouble(lng.getText().toString().trim().replace(',', '.'));
                // Success reloads the store list, so the card shows the saved values.
                post("/api/operator/stores/" + id + "/location",
                    Api.json("lat", la, "lng", ln), "Координаты сохранены", this::stores);
            } catch (Exception e) { Ui.toast(this, "Проверьте числа lat/lng"); }
        }));
        // Always added, even for stores that aren't approved, but only approved stores get the
        // button that fills it. The code stays on screen because this action doesn't reload.
        TextView codeOut = Ui.text(this, "");
        if ("approved".equals(status))
            r.addView(Ui.btn(this, "🔑 Код подключения продавца", x ->
                api.postOp("/api/operator/seller-code", Api.json("storeId", id), key,
                    new Api.Cb() { public void ok(JSONObject s) {
                        codeOut.setText("Одноразовый код продавца «" + st.optString("name") +
                            "»: " + s.optString("code") +
                            "\nПередайте магазину лично. Код работает один раз.");
                    } public void err(String e) { fail(e); } })));
        r.addView(codeOut);
    }

    // ---------- ТЕХПОДДЕРЖКА ----------
    private void support() {
        LinearLayout root = screen("💬 Техподдержка");
        root.addView(Ui.text(this, "Загружаю…"));
        setContentView(Ui.scroll(this, root));
        // The list arrives already ordered by the server; the phone draws it in the order
        // received.
        api.getArrOp("/api/operator/support/threads", key, new Api.CbArr() {
            public void ok(JSONArray list) {
                LinearLayout r = screen("💬 Техподдержка");
                r.addView(Ui.text(MainActivity.this,
                    "Покупатели, магазины и курьеры пишут из своих приложений. " +
                    "Клиент видит имя сотрудника: Айгерим, Бакыт или Нурлан " +
                    "(сервер назначает по очереди). Известные вопросы " +
                    "получают автоответ сразу на языке клиента " +
                    "(кыргызский/русский/English) — вы сразу видите его здесь с русским переводом. " +
                    "Сначала — ждущие ответа."));
                // An empty array shows a note instead of cards; a malformed thread ends the loop
                // with a warning.
                try {
                    if (list.length() == 0) r.addView(Ui.text(MainActivity.this, "Обращений пока нет."));
                    for (int i = 0; i < list.length(); i++) supportCard(r, list.getJSONObject(i));
                } catch (Exception e) {
                    r.addView(Ui.warn(MainActivity.this, String.valueOf(e)));
                }
                r.addView(Ui.btn(MainActivity.this, "🔄 Обновить", x -> support()));
                setContentView(Ui.scroll(MainActivity.this, r));
            }
            public void err(String e) { fail(e); }
        });
    }

    /**
     * Anything other than seller or courier, including a missing role, is labelled as a customer.
     */
    private String supportRoleRu(String role) {
        switch (role) {
            case "seller": return "🏪 Магазин";
            case "courier": return "🧑‍✈️ Курьер";
            default: return "👤 Покупатель";
        }
    }

    /**
     * Unknown statuses are shown as their raw value instead of being hidden.
     */
    private String supportStatusRu(String status) {
        switch (status) {
            case "open": return "⏳ Ждёт ответа";
            case "answered": return "✅ Ответили";
            case "closed": return "Закрыто";
            default: return status;
        }
    }

    /**
     * Null is treated as empty. Unknown codes map to an empty string, which callers read as "show
     * no language".
     */
    private String supportLangRu(String code) {
        if (code == null) code = "";
        switch (code) {
            case "ky": return "Кыргызча";
            case "ru": return "Русский";
            case "en": return "English";
            default: return "";
        }
    }

    /**
     * Collapses a null object, a null result and the literal text "null" into an empty string, so
     * callers only need to compare with the empty string.
     */
    private static String optStr(JSONObject o, String key) {
        String v = o == null ? "" : o.optString(key);
        return v == null || "null".equals(v) ? "" : v;
    }

    /**
     * Renders one support thread: a bold header, then each message, then a reply field, a reply
     * button and, unless closed, a close button. Both actions reload the support list.
     */
    private void supportCard(LinearLayout r, JSONObject t) {
        String id = t.optString("id");
        StringBuilder head = new StringBuilder()
            .append(supportStatusRu(t.optString("status")))
            .append(" · ").append(supportRoleRu(t.optString("role")));
        // Name, phone, store and order lines are skipped when the field is empty or the literal
        // "null".
        if (!"".equals(t.optString("name")) && !"null".equals(t.optString("name")))
            head.append(": ").append(t.optString("name"));
        if (!"".equals(t.optString("phone")) && !"null".equals(t.optString("phone")))
            head.append("\n📞 ").append(t.optString("phone"));
        if (!"".equals(t.optString("storeName")) && !"null".equals(t.optString("storeName")))
            head.append("\n🏪 ").append(t.optString("storeName"));
        if (!"".equals(t.optString("orderId")) && !"null".equals(t.optString("orderId")))
            head.append("\n🧾 Заказ: ").append(t.optString("orderId"));
        String agentName = t.optString("agentName");
        // A missing agent name falls back to a fixed default. That value is then also used for
        // operator messages without their own agentName.
        if ("".equals(agentName) || "null".equals(agentName)) agentName = "Айгерим";
        head.append("\n💬 Отвечает клиенту: ").append(agentName);
        String tl = supportLangRu(optStr(t, "lang"));
        if (!"".equals(tl)) head.append("\n🌐 Язык клиента: ").append(tl);
        r.addView(Ui.title(this, head.toString()));

        JSONArray messages = t.optJSONArray("messages");
        if (messages != null) for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.optJSONObject(i);
            // Messages from "operator", auto-replies included, carry the agent's name and are
            // drawn bold; everything else is labelled as the client, with the client's language
            // when known.
            boolean op = "operator".equals(m.optString("from"));
            String name = m.optString("agentName");
            if ("".equals(name) || "null".equals(name)) name = agentName;
            String ml = optStr(m, "lang");
            String mlr = supportLangRu(ml);
            StringBuilder line = new StringBuilder();
            if (op) {
                line.append(name);
                if (m.optBoolean("auto")) line.append(" (автоответ)");
                line.append(": ");
            } else {
                line.append("Клиент");
                if (!"".equals(mlr)) line.append(" (").append(mlr).append(")");
                line.append(": ");
            }
            line.append(m.optString("text"));

            // Перевод на русский, если сообщение не на русском
            String tru = optStr(m, "translationRu");
            // The Russian translation is shown only when present and the message isn't marked ru;
            // a message with no language still shows its translation.
            if (!"".equals(tru) && !"ru".equals(ml))
                line.append("\nПеревод: ").append(tru);
            // This flag adds its warning on its own, independent of whether a translation exists.
            if (m.optBoolean("needsTranslation"))
                line.append("\n⚠️ нужен перевод/ответ оператора");

            // Turns the ISO T separator into a space and keeps the first 16 characters, date plus
            // hours and minutes. replace keeps the length, so the minimum taken from the original
            // string is safe, and shorter or empty values are kept whole.
            line.append("\n").append(m.optString("at").replace("T", " ")
                .substring(0, Math.min(16, m.optString("at").length())));
            TextView tv = Ui.text(this, line.toString());
            if (op) tv.setTypeface(Typeface.DEFAULT_BOLD);
            r.addView(tv);
        }

        // A multi-line field with a two-line minimum, created per thread, so each reply button
        // reads only its own field.
        EditText ans = Ui.field(this, "Ваш ответ");
        ans.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
            | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        ans.setMinLines(2);
        r.addView(ans);
        r.addView(Ui.btn(this, "💬 Ответить", x -> {
            String text = ans.getText().toString().trim();
            // A blank reply is stopped here before any request. Closed threads still get the reply
            // field and button.
            if (text.isEmpty()) { Ui.toast(this, "Напишите ответ"); return; }
            post("/api/operator/support/threads/" + id + "/reply",
                Api.json("message", text), "Ответ отправлен", this::support);
        }));
        // Only the close button depends on status; closing sends an empty body and reloads the
        // list.
        if (!"closed".equals(t.optString("status")))
            r.addView(Ui.btn(this, "Закрыть обращение", x ->
                post("/api/operator/support/threads/" + id + "/close",
                    Api.json(), "Обращение закрыто", this::support)));
    }

    // ---------- ВСЕ ЗАКАЗЫ ----------
    private void orders() {
        LinearLayout root = screen("🧾 Все заказы");
        root.addView(Ui.text(this, "Загружаю…"));
        setContentView(Ui.scroll(this, root));
        // Every order is drawn as one text block plus the buttons its status allows.
        api.getArrOp("/api/operator/orders", key, new Api.CbArr() {
            public void ok(JSONArray list) {
                LinearLayout r = screen("🧾 Все заказы");
                try {
                    if (list.length() == 0) r.addView(Ui.text(MainActivity.this, "Заказов пока нет."));
                    for (int i = 0; i < list.length(); i++) {
                        // The customer object may be absent; name, phone and address then fall
                        // back to empty text.
                        JSONObject o = list.getJSONObject(i);
                        JSONObject c = o.optJSONObject("customer");
                        r.addView(Ui.text(MainActivity.this,
                            "🧾 " + o.optString("id") + " · " + Ui.statusRu(o.optString("status")) +
                            "\n🏪 " + o.optString("storeName") +
                            " · 👤 " + (c != null ? c.optString("name") : "") +
                            " · 📞 " + (c != null ? c.optString("phone") : "") +
                            "\n📍 " + (c != null ? c.optString("address") : "") +
                            Ui.instructionRu(o) +
                            "\n" + Ui.orderSumsRu(o) +
                            "\n" + Ui.paymentRu(o) +
                            (o.isNull("courierName") ? "" : "\n🧑‍✈️ Курьер: " + o.optString("courierName"))));
                        // Тест-оплата: кнопка только для неоплаченных активных заказов
                        // и только не в live-режиме MBank
                        String oid = o.optString("id");
                        // Button rules by status: the test payment button needs an unpaid, active
                        // order whose mbankMode isn't "live" (a missing mode counts as not live);
                        // accepted and picked_up orders can be released; new, packing and ready
                        // orders can be cancelled with a reason.
                        String ost = o.optString("status");
                        JSONObject pay = o.optJSONObject("payment");
                        // Unpaid covers both a missing payment object and any payment status other
                        // than exactly "paid".
                        boolean unpaid = pay == null || !"paid".equals(pay.optString("status"));
                        // Cancelled, not_delivered and delivered are the final states; every other
                        // status counts as active.
                        boolean active = !"cancelled".equals(ost) && !"not_delivered".equals(ost)
                            && !"delivered".equals(ost);
                        if (unpaid && active && !"live".equals(o.optString("mbankMode")))
                            r.addView(Ui.btn(MainActivity.this,
                                "💳 Отметить оплату MBank (тест)", x ->
                                post("/api/operator/orders/" + oid + "/payment/simulate-paid",
                                    Api.json(), "Оплата отмечена (тест)",
                                    MainActivity.this::orders)));
                        // Снять заказ с курьера, чтобы он снова ждал курьера
                        if ("accepted".equals(ost) || "picked_up".equals(ost))
                            r.addView(Ui.btn(MainActivity.this,
                                "↩️ Снять с курьера (без блокировки)", x ->
                                post("/api/operator/orders/" + oid + "/release",
                                    Api.json(), "Заказ снова ждёт курьера",
                                    MainActivity.this::orders)));
                        // Отмена — с диалогом причины
                        if ("new".equals(ost) || "packing".equals(ost) || "ready".equals(ost))
                            r.addView(Ui.btn(MainActivity.this, "🚫 Отменить заказ", x ->
                                reasonDialog("Отменить заказ?", "Причина", reason ->
                                    post("/api/operator/orders/" + oid + "/cancel",
                                        Api.json("reason", reason), "Заказ отменён",
                                        MainActivity.this::orders))));
                    }
                } catch (Exception e) { r.addView(Ui.warn(MainActivity.this, String.valueOf(e))); }
                // The refresh button is added even after a parsing warning, so the operator can
                // always retry.
                r.addView(Ui.btn(MainActivity.this, "🔄 Обновить", x -> orders()));
                setContentView(Ui.scroll(MainActivity.this, r));
            }
            public void err(String e) { fail(e); }
        });
    }

    // ---------- ИСТОРИЯ ПОКУПОК И ПРОДАЖ ----------
    private void history(String type, String query) {
        // Unlike the other screens, the search UI is built at once and only the result area is
        // filled in when data arrives. Tabs and search rerun the whole method with new parameters.
        LinearLayout root = screen("🧾 История");
        root.addView(Ui.text(this, "Все истории: покупки, продажи магазинов и доставки курьеров. "
            + "Поиск по телефону, имени, магазину или курьеру."));

        EditText search = Ui.field(this, "Например: +996 700 123 456, Компот, имя курьера");
        // Restores the query so switching tabs keeps the current search text.
        search.setText(query);
        Ui.addLabeled(this, root, "Поиск", search);

        LinearLayout chips = new LinearLayout(this);
        chips.setOrientation(LinearLayout.HORIZONTAL);
        String[][] tabs = {{"Все", "all"}, {"Покупатели", "customer"}, {"Магазины", "store"}, {"Курьеры", "courier"}};
        for (String[] t : tabs) {
            // A chip is highlighted when its key equals the current type. Tapping it rebuilds the
            // screen with that type and the field's trimmed text.
            chips.addView(Ui.chip(this, t[0], t[1].equals(type),
                v -> history(t[1], search.getText().toString().trim())));
        }
        HorizontalScrollView hsv = new HorizontalScrollView(this);
        hsv.addView(chips);
        root.addView(hsv);

        // Keeps the current type and takes only the new search text.
        root.addView(Ui.btn(this, "🔍 Найти", x ->
            history(type, search.getText().toString().trim())));

        // Filled in place by the callback, so the search field above is not rebuilt when results
        // arrive.
        LinearLayout result = Ui.col(this);
        result.addView(Ui.text(this, "Загружаю…"));
        root.addView(result);
        setContentView(Ui.scroll(this, root));

        // Type values come only from the fixed tabs and go in raw. The query is URL-encoded as
        // UTF-8, e.g. "+996 700" becomes "%2B996+700", and an encoding failure silently drops the
        // q parameter.
        String path = "/api/operator/history?type=" + type;
        if (query != null && !query.isEmpty()) {
            try { path += "&q=" + URLEncoder.encode(query, "UTF-8"); } catch (Exception ignored) {}
        }
        api.getObjOp(path, key, new Api.Cb() {
            public void ok(JSONObject d) {
                // Removes the loading text before the summary is added.
                result.removeAllViews();
                result.addView(Ui.bold(MainActivity.this, History.summaryRu(d, "operator"), 16));

                // Each group list is optional; groupLines skips missing or empty ones.
                JSONObject groups = d.optJSONObject("groups");
                if (groups != null) {
                    groupLines(result, groups.optJSONArray("customers"), "👤 Покупатели");
                    groupLines(result, groups.optJSONArray("stores"), "🏪 Магазины");
                    groupLines(result, groups.optJSONArray("couriers"), "🧑‍✈️ Курьеры");
                }
                JSONArray orders = d.optJSONArray("orders");
                // The not-found note comes after the summary and groups have already been added,
                // then returns before the orders heading.
                if (orders == null || orders.length() == 0) {
                    result.addView(Ui.text(MainActivity.this,
                        "Ничего не найдено. Проверьте телефон, магазин или курьера."));
                    return;
                }
                result.addView(Ui.title(MainActivity.this, "Заказы"));
                for (int i = 0; i < orders.length(); i++) {
                    JSONObject o = orders.optJSONObject(i);
                    // Null entries in the orders array are skipped instead of failing the render.
                    if (o != null) result.addView(History.card(MainActivity.this, o, "operator"));
                }
            }
            public void err(String e) { fail(e); }
        });
    }

    /**
     * Lists at most the first 20 entries of a group. Null entries are skipped but still count
     * toward the 20, and an empty phone leaves out the phone part. Example: name A, phone empty,
     * orders 3, delivered 2, revenue 900 gives "• A — заказов 3, доставлено 2, оплачено 900 сом",
     * and trim() drops the last newline.
     */
    private void groupLines(LinearLayout result, JSONArray list, String title) {
        if (list == null || list.length() == 0) return;
        result.addView(Ui.bold(this, title, 16));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(list.length(), 20); i++) {
            JSONObject g = list.optJSONObject(i);
            if (g == null) continue;
            sb.append("• ").append(g.optString("name"));
            if (!g.optString("phone").isEmpty()) sb.append(" · 📞 ").append(g.optString("phone"));
            sb.append(" — заказов ").append(g.optInt("orders"))
              .append(", доставлено ").append(g.optInt("delivered"))
              .append(", оплачено ").append(g.optInt("totalRevenue")).append(" сом\n");
        }
        result.addView(Ui.text(this, sb.toString().trim()));
    }

    // ---------- ОБЩЕЕ ----------
    private interface ReasonCb { void ok(String reason); }

    /**
     * The callback runs only on OK, with trimmed text that may be empty; each caller decides
     * whether empty is allowed. Cancel closes the dialog and does nothing.
     */
    private void reasonDialog(String ask, String hint, ReasonCb cb) {
        EditText e = Ui.field(this, hint);
        new AlertDialog.Builder(this).setTitle(ask).setView(e)
            .setPositiveButton("ОК", (d, w) -> cb.ok(e.getText().toString().trim()))
            .setNegativeButton("Отмена", null).show();
    }

    /**
     * The shared helper for change requests: it sends the operator key with the body. On success
     * it shows the message and runs then, usually the current screen's loader, so the list
     * reloads; on error fail() handles it and nothing reloads.
     */
    private void post(String path, JSONObject body, String okMsg, Runnable then) {
        api.postOp(path, body, key, new Api.Cb() {
            public void ok(JSONObject r) { Ui.toast(MainActivity.this, okMsg); then.run(); }
            public void err(String e) { fail(e); }
        });
    }
}

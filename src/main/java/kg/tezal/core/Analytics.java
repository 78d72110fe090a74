/*
 * Fetches a sales snapshot that the server has already aggregated and draws it as a scrolling
 * screen of text and proportional bars. show() puts up a loading screen, requests the seller or
 * operator endpoint through Api, and passes the JSON to render on success or shows an error screen
 * on failure. Period tabs redraw from the same snapshot object without a new request. Each
 * finished screen ends with a back button that runs the caller's Runnable.
 */
package kg.tezal.core;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Аналитика для продавца/оператора (нативно). Данные агрегирует сервер.
 * Эндпоинты:
 *   продавец:   GET /api/seller/analytics    (Bearer token)     → свой магазин
 *   оператор:   GET /api/operator/analytics  (x-operator-key)   → все магазины + топ магазинов
 */
public class Analytics {

    /** Загружает аналитику и показывает её; token — Bearer продавца или ключ оператора. */
    public static void show(Activity a, Api api, boolean operator, String token, Runnable back) {
        LinearLayout l = Ui.col(a);
        l.addView(Ui.title(a, "📊 Продажи"));
        l.addView(Ui.text(a, "Загружаю…"));
        // This placeholder stays until a callback, delivered through Ui.post by Api, replaces the
        // content view.
        a.setContentView(Ui.scroll(a, l));

        Api.Cb cb = new Api.Cb() {
            public void ok(JSONObject j) { render(a, j, operator, back); }
            public void err(String e) {
                LinearLayout el = Ui.col(a);
                el.addView(Ui.title(a, "📊 Продажи"));
                el.addView(Ui.warn(a, "Не получилось: " + e));
                el.addView(Ui.btn(a, "← Назад", v -> back.run()));
                a.setContentView(Ui.scroll(a, el));
            }
        };
        // On the operator route the token goes in the x-operator-key header with no Bearer. On the
        // seller route it is sent as a Bearer token.
        if (operator) api.getObjOp("/api/operator/analytics", token, cb);
        else          api.getObj("/api/seller/analytics", token, cb);
    }

    /** Рендер снимка аналитики (сервер уже агрегировал). periods по ключу с переключателем. */
    private static void render(Activity a, JSONObject j, boolean multi, Runnable back) {
        // The first view always opens the last30Days period.
        renderPeriod(a, j, multi, back, "last30Days", "30 дней");
    }

    private static void renderPeriod(Activity a, JSONObject j, boolean multi, Runnable back, String key, String label) {
        JSONObject periods = j.optJSONObject("periods");
        // A missing periods object or period key leaves p null, which leads to the empty-state
        // screen below.
        JSONObject p = periods == null ? null : periods.optJSONObject(key);
        LinearLayout l = Ui.col(a);
        l.addView(Ui.title(a, "📊 Продажи"));
        l.addView(Ui.text(a, (multi ? "Все магазины Tezal. " : "Только ваш магазин. ")
                + "Оплаченные заказы, время по Кыргызстану."));

        // Переключатель периода: перерисовка из сохранённого снимка j (без перезапроса)
        LinearLayout tabs = new LinearLayout(a); tabs.setOrientation(LinearLayout.HORIZONTAL);
        // Each pair is a visible label and its key under periods.
        String[][] defs = {{"Сегодня","today"},{"7 дней","last7Days"},{"30 дней","last30Days"}};
        for (String[] d : defs) {
            // Each tab's lambda captures its own row d, so it keeps its own key.
            Button t = Ui.btn(a, d[0], v -> renderPeriod(a, j, multi, back, d[1], d[0]));
            // Tabs other than the current key get the card background and black text, so the
            // active tab keeps Ui.btn's default look.
            if (!d[1].equals(key)) { t.setBackground(Ui.rounded(Ui.CARD, 24)); t.setTextColor(Ui.BLACK); }
            t.setTextSize(16); t.setMinHeight(0);
            // Zero width with weight 1 splits the row equally among the three tabs.
            tabs.addView(t, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        l.addView(tabs);

        // optInt gives 0 for a missing field, so an absent orders count also shows the empty
        // state.
        if (p == null || p.optInt("orders") == 0) {
            l.addView(Ui.warn(a, "За период «" + label + "» оплаченных заказов пока нет. Статистика появится после первых продаж."));
            l.addView(Ui.btn(a, "← Назад", v -> back.run()));
            a.setContentView(Ui.scroll(a, l)); return;
        }

        // Missing numeric fields show as 0 here for the same reason.
        l.addView(Ui.text(a, "Период: " + label + "\n"
                + "🧾 Заказов: " + p.optInt("orders") + "   🛒 Товаров продано: " + p.optInt("itemsSold") + "\n"
                + "💰 Товары: " + p.optInt("goodsRevenue") + " сом\n"
                + "🛵 Доставка: " + p.optInt("deliveryRevenue") + " сом\n"
                + "Итого: " + p.optInt("totalRevenue") + " сом\n"
                + "Средний заказ: " + p.optInt("avgOrder") + " сом (товары " + p.optInt("avgGoods") + " сом)"));

        // пики
        JSONObject ph = p.optJSONObject("peakHour"), pw = p.optJSONObject("peakWeekday");
        // The peak block appears when at least one of the two peaks is present.
        if (ph != null || pw != null) {
            String s = "🔥 Пик продаж:";
            // For example, hour 18 prints "18:00–19:00"; hour 23 prints "23:00–24:00".
            if (ph != null) s += "\nчас " + ph.optInt("hour") + ":00–" + (ph.optInt("hour") + 1) + ":00 — " + ph.optInt("orders") + " заказ(ов)";
            if (pw != null) s += "\n" + pw.optString("name").toLowerCase() + " — " + pw.optInt("orders") + " заказ(ов)";
            l.addView(Ui.warn(a, s));
        }

        // топ товаров
        JSONArray top = p.optJSONArray("topProducts");
        if (top != null && top.length() > 0) {
            l.addView(Ui.title(a, "Топ товаров"));
            // mx starts at 1, so a list of zero quantities still has a non-zero maximum. Bars
            // scale to the largest qty: qty 5 against a max of 20 fills a quarter of the row.
            int mx = 1; for (int i = 0; i < top.length(); i++) mx = Math.max(mx, top.optJSONObject(i).optInt("qty"));
            for (int i = 0; i < top.length(); i++) {
                JSONObject it = top.optJSONObject(i);
                bar(a, l, (i + 1) + ". " + it.optString("name") + " — " + it.optInt("qty") + " шт, " + it.optInt("revenue") + " сом", it.optInt("qty"), mx);
            }
        }

        // топ магазинов (только оператор)
        JSONArray st = multi ? p.optJSONArray("topStores") : null;
        if (st != null && st.length() > 0) {
            l.addView(Ui.title(a, "Топ магазинов"));
            // Store bars scale by goodsRevenue, not by order count.
            int mx = 1; for (int i = 0; i < st.length(); i++) mx = Math.max(mx, st.optJSONObject(i).optInt("goodsRevenue"));
            for (int i = 0; i < st.length(); i++) {
                JSONObject s = st.optJSONObject(i);
                bar(a, l, (i + 1) + ". " + s.optString("storeName") + " — " + s.optInt("orders") + " заказ(ов), товары " + s.optInt("goodsRevenue") + " сом", s.optInt("goodsRevenue"), mx);
            }
        }

        // по часам (только ненулевые)
        JSONArray byHour = p.optJSONArray("byHour");
        if (byHour != null) {
            l.addView(Ui.title(a, "По часам"));
            // The maximum includes every hour, while zero-order hours are skipped below, so the
            // drawn bars still share one scale.
            int mx = 1; for (int i = 0; i < byHour.length(); i++) mx = Math.max(mx, byHour.optJSONObject(i).optInt("orders"));
            for (int i = 0; i < byHour.length(); i++) {
                JSONObject h = byHour.optJSONObject(i);
                if (h.optInt("orders") == 0) continue;
                bar(a, l, h.optInt("hour") + ":00 — " + h.optInt("orders") + " заказ(ов), " + h.optInt("goodsRevenue") + " сом", h.optInt("orders"), mx);
            }
        }

        // по дням недели
        JSONArray byWd = p.optJSONArray("byWeekday");
        // Unlike hours, every weekday row is drawn, including zero-order days.
        if (byWd != null) {
            l.addView(Ui.title(a, "По дням недели"));
            int mx = 1; for (int i = 0; i < byWd.length(); i++) mx = Math.max(mx, byWd.optJSONObject(i).optInt("orders"));
            for (int i = 0; i < byWd.length(); i++) {
                JSONObject d = byWd.optJSONObject(i);
                bar(a, l, d.optString("name") + " — " + d.optInt("orders") + " заказ(ов), " + d.optInt("goodsRevenue") + " сом", d.optInt("orders"), mx);
            }
        }

        l.addView(Ui.btn(a, "← Назад", v -> back.run()));
        a.setContentView(Ui.scroll(a, l));
    }

    /** Простой горизонтальный бар: текст + полоска ширины value/max. */
    private static void bar(Activity a, LinearLayout parent, String label, int value, int max) {
        // Sizes come from layout weights, not pixels: fill gets weight v and the remainder gets
        // m−v, both at a fixed height of 28.
        parent.addView(Ui.text(a, label));
        LinearLayout row = new LinearLayout(a); row.setOrientation(LinearLayout.HORIZONTAL);
        View fill = new View(a); fill.setBackgroundColor(Ui.BLACK);
        View rest = new View(a); rest.setBackgroundColor(Ui.CARD);
        // Negative values are clamped to 0 and the maximum to at least 1.
        int v = Math.max(0, value), m = Math.max(1, max);
        row.addView(fill, new LinearLayout.LayoutParams(0, 28, v));
        // For example, value 3 and max 12 give weights 3 and 9, a quarter fill. A value above max
        // gives the remainder weight 0, so the bar is full.
        row.addView(rest, new LinearLayout.LayoutParams(0, 28, Math.max(0, m - v)));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, 16);
        parent.addView(row, lp);
    }
}

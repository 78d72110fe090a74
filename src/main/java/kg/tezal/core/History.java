/*
 * Purchase and sales history as the history search screens show it: summaryRu() turns a search
 * answer into one line of totals, card() draws one order with its status, people, sums, payment,
 * ratings and, when the courier left one, the delivery photo.
 */
package kg.tezal.core;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class History {

    /** Итог поиска: сколько заказов найдено, сколько доставлено и на какую сумму оплачено. */
    public static String summaryRu(JSONObject d, String role) {
        JSONArray orders = d == null ? null : d.optJSONArray("orders");
        int count = 0, delivered = 0, paid = 0;
        if (orders != null) for (int i = 0; i < orders.length(); i++) {
            JSONObject o = orders.optJSONObject(i);
            if (o == null) continue;
            count++;
            if ("delivered".equals(o.optString("status"))) delivered++;
            JSONObject pay = o.optJSONObject("payment");
            if (pay != null && "paid".equals(pay.optString("status"))) paid += o.optInt("total");
        }
        return ("operator".equals(role) ? "Найдено заказов: " : "Ваших заказов: ") + count
            + " · доставлено: " + delivered + " · оплачено: " + paid + " сом";
    }

    /** Карточка заказа; фото доставки запрашивается с ключом оператора или токеном пользователя. */
    public static View card(Activity a, JSONObject o, String role) {
        LinearLayout c = Ui.card(a);
        c.addView(Ui.bold(a, "🧾 " + o.optString("id") + " · " + Ui.statusRu(o.optString("status")), 16));
        if (!o.optString("createdAt").isEmpty()) c.addView(Ui.muted(a, o.optString("createdAt").replace("T", " "), 13));
        JSONObject cu = o.optJSONObject("customer");
        StringBuilder sb = new StringBuilder("🏪 " + o.optString("storeName"));
        if (cu != null) sb.append("\n👤 ").append(cu.optString("name")).append(" · 📞 ").append(cu.optString("phone"))
            .append("\n📍 ").append(cu.optString("address"));
        if (!o.isNull("courierName")) sb.append("\n🧑‍✈️ Курьер: ").append(o.optString("courierName"));
        sb.append(Ui.instructionRu(o)).append("\n").append(Ui.orderSumsRu(o)).append("\n").append(Ui.paymentRu(o))
            .append("\nКурьер: ").append(Ui.ratingRu(o, "")).append("\nМагазин: ").append(Ui.ratingRu(o, "shop"));
        c.addView(Ui.text(a, sb.toString()));
        Api api = new Api(a);
        Ui.deliveryPhoto(a, c, api, o, "operator".equals(role) ? api.get("operatorKey") : api.get("token"));
        return c;
    }
}

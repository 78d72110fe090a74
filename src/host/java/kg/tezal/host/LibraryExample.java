/*
 * A short example of the shared library kg.tezal.core, called as the seller's and courier's apps
 * call it: the seller's analytics, the new-order alert and the order screen's helpers. It holds
 * only calls into the library; kg.tezal.host.Terminal starts it under Robolectric. The stand-in
 * server has no seller's order list, so the order is read from the operator's list with the key.
 */
package kg.tezal.host;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import kg.tezal.core.AlertSound;
import kg.tezal.core.Analytics;
import kg.tezal.core.Api;
import kg.tezal.core.Ui;

import org.json.JSONArray;
import org.json.JSONObject;

public class LibraryExample extends Activity {
    private Api api;
    private View home;
    private EditText token, orderId, operatorKey;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        api = new Api(this);
        LinearLayout l = Ui.col(this);
        l.addView(Ui.title(this, "kg.tezal.core"));
        token = Ui.field(this, "Токен продавца");
        l.addView(token);
        l.addView(Ui.btn(this, "📊 Аналитика продавца", v -> Analytics.show(this, api, false, text(token), this::back)));
        orderId = Ui.field(this, "Номер заказа");
        l.addView(orderId);
        l.addView(Ui.btn(this, "🔔 Сигнал заказа", v -> AlertSound.start(this, text(orderId))));
        l.addView(Ui.ghostBtn(this, "🔕 Стоп", v -> AlertSound.stop()));
        l.addView(Ui.ghostBtn(this, "Прослушать сигнал", v -> AlertSound.preview(this)));
        operatorKey = Ui.field(this, "Ключ оператора");
        l.addView(operatorKey);
        l.addView(Ui.btn(this, "Экран заказа", v -> api.getArrOp("/api/operator/orders", text(operatorKey), new Api.CbArr() {
            public void ok(JSONArray a) {
                for (int i = 0; i < a.length(); i++)
                    if (a.optJSONObject(i).optString("id").equals(text(orderId))) { order(a.optJSONObject(i)); return; }
                Ui.toast(LibraryExample.this, "Заказ не найден");
            }
            public void err(String e) { Ui.toast(LibraryExample.this, e); }
        })));
        home = Ui.scroll(this, l);
        back();
    }

    private void back() { setContentView(home); }

    private static String text(EditText e) { return e.getText().toString().trim(); }

    private void order(JSONObject o) {
        LinearLayout l = Ui.col(this);
        l.addView(Ui.title(this, "Заказ " + o.optString("id")));
        l.addView(Ui.text(this, Ui.statusRu(o.optString("status")) + "\n" + Ui.paymentRu(o) + "\n" + Ui.orderSumsRu(o)
            + "\n" + Ui.courierMoneyRu(o) + "\nКурьер " + o.optString("courierName") + ": " + Ui.ratingRu(o, "")
            + "\nМагазин " + o.optString("storeName") + ": " + Ui.ratingRu(o, "shop") + Ui.instructionRu(o)));
        Ui.deliveryPhoto(this, l, api, o, text(token));
        Ui.ratingForm(this, l, o.optString("courierName"), o.optString("storeName"), Ui.myRating(o, "courier"),
            Ui.myRating(o, "shop"), (courier, shop) -> Ui.toast(this, "Оценки: курьер " + courier + ", магазин " + shop));
        l.addView(Ui.backBtn(this, "← Назад", v -> back()));
        setContentView(Ui.scroll(this, l));
    }
}

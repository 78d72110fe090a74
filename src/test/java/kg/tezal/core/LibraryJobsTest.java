package kg.tezal.core;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.View;
import android.widget.LinearLayout;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kg.tezal.host.Screen;
import kg.tezal.operator.StubServerCase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 10 to 12: the shared library as the seller's and courier's apps call it, and Api's error paths. */
public class LibraryJobsTest extends StubServerCase {
    private final Activity a = Robolectric.buildActivity(Activity.class).setup().get();

    private LinearLayout content() {
        LinearLayout root = Ui.col(a);
        a.setContentView(root);
        return root;
    }

    @Test public void sellerAnalyticsWithBearerToken() {
        boolean[] back = {false};
        Analytics.show(a, new Api(a), false, "seller-kompot-token", () -> back[0] = true);
        Screen s = new Screen(a);
        s.waitFor("Только ваш магазин.");
        assertTrue(s.shows("🧾 Заказов: 3   🛒 Товаров продано: 14\n💰 Товары: 940 сом"));
        assertFalse(s.shows("Топ магазинов"));
        s.tap("← Назад");
        assertTrue(back[0]);

        Analytics.show(a, new Api(a), false, KEY, () -> {});
        s.waitFor("Не получилось: [401] Войдите в приложение магазина заново");
    }

    @Test public void alertLoopsWithVibrationUntilStopped() {
        List<MediaPlayer> created = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created.add(player));
        Vibrator v = (Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE);

        AlertSound.start(a, "T-1");
        assertTrue(AlertSound.isPlaying());
        assertTrue(created.get(0).isLooping());
        assertTrue(created.get(0).isPlaying());
        assertArrayEquals(new long[]{0, 450, 250, 450, 900}, shadowOf(v).getPattern());
        assertEquals(0, shadowOf(v).getRepeat());
        AlertSound.start(a, "T-1");
        assertEquals(1, created.size());
        AlertSound.stop();
        assertFalse(AlertSound.isPlaying());
        assertTrue(shadowOf(v).isCancelled());

        AlertSound.preview(a);
        assertTrue(AlertSound.isPlaying());
        ShadowLooper.idleMainLooper(3999, TimeUnit.MILLISECONDS);
        assertTrue(AlertSound.isPlaying());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertFalse(AlertSound.isPlaying());
    }

    @Test public void deliveryPhotoWithBearerTokenHiddenWhenRefused() throws Exception {
        JSONObject order = new JSONObject().put("id", "T-1001").put("hasDeliveryPhoto", true);
        Ui.deliveryPhoto(a, content(), new Api(a), order, "seller-kompot-token");
        Screen s = new Screen(a);
        s.waitFor("[фото 16x16]");

        LinearLayout other = content();
        Ui.deliveryPhoto(a, other, new Api(a), order, "stranger");
        s.waitUntil(() -> other.getChildAt(1).getVisibility() == View.GONE, "скрытое фото");
        assertTrue(s.shows("📷 Фото доставки"));
    }

    @Test public void ratingFormNeedsBothVotes() {
        String[] votes = new String[2];
        Ui.ratingForm(a, content(), "Бекзат", "Компот", "", "", (c, shop) -> { votes[0] = c; votes[1] = shop; });
        Screen s = new Screen(a);
        s.tap("▲ Хорошо");
        s.tap("Отправить оценки");
        assertEquals("Поставьте обе оценки: палец вверх или вниз", s.toast());
        assertEquals(null, votes[0]);
        s.tap("▼ Плохо", 2);
        s.tap("Отправить оценки");
        assertArrayEquals(new String[]{"up", "down"}, votes);

        Ui.ratingForm(a, content(), "Бекзат", "Компот", "up", "", (c, shop) -> fail());
        assertTrue(s.shows("Ваша оценка: Бекзат — ▲ Хорошо, Компот — —. Изменить оценку нельзя."));
        assertFalse(s.shows("Отправить оценки"));
    }

    @Test public void orderLinesForMoneyStatusPaymentAndRating() throws Exception {
        JSONObject paid = new JSONObject("{\"payment\":{\"status\":\"paid\"},\"courierEarning\":120,\"goodsTotal\":450,"
            + "\"deliveryCharge\":100,\"total\":550,\"shopPositivePercent\":80,\"shopRatingPositive\":4,\"shopRatingNegative\":1}");
        assertTrue(Ui.courierMoneyRu(paid).contains("Ваш заработок: 120 сом"));
        assertEquals("💳 Оплачено MBank", Ui.paymentRu(paid));
        assertEquals("Товары: 450 сом\nДоставка курьером: 100 сом\nИтого: 550 сом", Ui.orderSumsRu(paid));
        assertEquals("▲ 80% (▲4 ▼1)", Ui.ratingRu(paid, "shop"));
        assertEquals("▲ пока без оценок", Ui.ratingRu(paid, ""));
        JSONObject failed = new JSONObject("{\"payment\":{\"status\":\"failed\"},\"total\":300,\"promoFreeDelivery\":true}");
        assertEquals("💳 MBank ещё не оплачен — деньги не брать, заказ не выдавайте", Ui.courierMoneyRu(failed));
        assertEquals("💳 Оплата MBank не прошла", Ui.paymentRu(failed));
        assertTrue(Ui.orderSumsRu(failed).contains("Товары: 300 сом\nДоставка курьером: бесплатно"));
        assertEquals("Курьер везёт заказ", Ui.statusRu("picked_up"));
        assertEquals("odd", Ui.statusRu("odd"));
    }

    @Test public void apiErrorsAndSizeCap() throws Exception {
        String[] err = new String[1];
        new Api(a).getObjOp("/api/operator/nothing", KEY, new Api.Cb() {
            public void ok(JSONObject j) { err[0] = "ok"; }
            public void err(String e) { err[0] = e; }
        });
        new Screen(a).waitUntil(() -> err[0] != null, "ответ");
        assertEquals("[404] Не найдено", err[0]);

        assertEquals(4, Api.readAll(new ByteArrayInputStream(new byte[4]), 4).length);
        try {
            Api.readAll(new ByteArrayInputStream(new byte[5]), 4);
            fail();
        } catch (Exception e) { assertEquals("Ответ сервера слишком большой", e.getMessage()); }
    }
}

package kg.tezal.operator;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.Button;

import kg.tezal.host.Screen;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 to 9 of the operator app, each driven as a person would against the stand-in server. */
public class OperatorJobsTest extends StubServerCase {

    private static JSONObject state(String list, String id) throws Exception {
        for (int i = 0; i < server.data.getJSONArray(list).length(); i++)
            if (id.equals(server.data.getJSONArray(list).getJSONObject(i).optString("id")))
                return server.data.getJSONArray(list).getJSONObject(i);
        throw new AssertionError(id);
    }

    private static void reason(Screen s, String button, String hint, String text) {
        s.tap(button);
        s.type(hint, text);
        s.tap("ОК");
    }

    @Test public void signInRemembersKeyAndLogoutForgetsIt() {
        Screen s = start();
        s.tap("Войти");
        assertEquals("Введите ключ оператора", s.toast());
        s.type("Ключ оператора", "wrong");
        s.tap("Войти");
        waitToast(s, "Не получилось: [401] Неверный ключ оператора");
        assertFalse(prefs().contains("operatorKey"));
        s.type("Ключ оператора", " " + KEY + " ");
        s.tap("Войти");
        s.waitFor("Заказов сегодня");
        assertEquals(KEY, prefs().getString("operatorKey", null));

        Screen again = start();
        again.waitFor("Заказов сегодня");
        again.tap("Выйти (убрать ключ с телефона)");
        assertTrue(again.shows("[Войти]"));
        assertEquals("", prefs().getString("operatorKey", null));
    }

    @Test public void errorNamingTheOperatorKeyLogsOut() throws Exception {
        Screen s = signedIn();
        server.data.put("operatorKey", "rotated");
        s.tap("🔄 Обновить");
        s.waitFor("[Войти]");
        assertEquals("[401] Неверный ключ оператора", s.toast());
        assertEquals("", prefs().getString("operatorKey", null));
    }

    @Test public void dashboardCountsAndOpensSections() {
        Screen s = signedIn();
        for (String line : new String[]{"Заказов сегодня: 4", "Доставок ждёт проверки: 1", "Заморожено доставок: 1",
                "Курьеров ждёт подключения: 2", "Курьеров подключено: 2", "Заблокировано навсегда: 1",
                "Магазинов работает: 2", "Заявок магазинов ждёт одобрения: 2", "Техподдержка ждёт ответа: 1",
                "«первые 2 доставки бесплатно»: 1 доставлено, расходы владельца 100 сом (ещё 1 в пути, всего с ними 200 сом)",
                "MBank: ТЕСТ-режим"})
            assertTrue(line, s.shows(line));
        String[][] buttons = {{"📷 Проверить доставки", "Заказ T-1001"}, {"🧑‍✈️ Подключить курьеров", "Азамат Усенов"},
            {"🏪 Одобрить магазины", "Фрукты Нур"}, {"💬 Ответить в техподдержке", "Заказым кайда?"},
            {"📊 Продажи: товары и время", "Топ товаров"}};
        for (String[] b : buttons) {
            s.tap(b[0]);
            s.waitFor(b[1]);
            if (s.shows("← Назад")) s.tap("← Назад"); else s.tap("🏠 Главная");
            s.waitFor("Заказов сегодня");
        }
    }

    @Test public void salesAnalyticsByPeriod() {
        Screen s = signedIn();
        s.tap("📊 Продажи");
        s.waitFor("Период: 30 дней");
        assertTrue(s.shows("Все магазины Tezal."));
        assertTrue(s.shows("🧾 Заказов: 5   🛒 Товаров продано: 18\n💰 Товары: 1870 сом\n🛵 Доставка: 400 сом\nИтого: 2270 сом\n"
            + "Средний заказ: 454 сом (товары 374 сом)"));
        assertTrue(s.shows("1. Компот — 8 шт, 640 сом\n"));
        assertTrue(s.shows("1. Компот — 3 заказ(ов), товары 940 сом\n"));
        assertTrue(s.shows("19:00 — 1 заказ(ов), 500 сом"));
        assertTrue(s.shows("Понедельник — 1 заказ(ов), 500 сом"));
        s.tap("Сегодня");
        assertTrue(s.shows("🧾 Заказов: 2 "));
        assertTrue(s.shows("час 10:00–11:00 — 1 заказ(ов)\nчетверг — 2 заказ(ов)"));
        s.tap("← Назад");
        s.waitFor("Заказов сегодня");
    }

    @Test public void couriersApproveRejectBlock() throws Exception {
        Screen s = signedIn();
        s.tap("🧑‍✈️ Курьеры");
        s.waitFor("Азамат Усенов\n📞 +996 700 111 001\nИНН: •••••••••0123");
        assertTrue(s.shows("Бекзат Садыков\n📞 +996 700 222 002\nИНН: •••••••••0456\nДоставлено: 3 · отправлено на MBank: 200 сом\n"
            + "📍 Локация: свежая (5 мин назад)"));
        s.tap("✅ Подключить курьера");
        waitToast(s, "Курьер подключён");
        s.waitFor("Руслан Мамытов");
        reason(s, "🚫 Отклонить заявку", "Причина (необязательно)", "Нет фото ИНН");
        s.waitFor("🚫 Причина отклонения: Нет фото ИНН");
        reason(s, "⛔ Заблокировать навсегда по ИНН", "Причина:", "Обман");
        s.waitFor("⛔ Причина: Обман");
        assertEquals("blocked", state("couriers", "c1").getString("status"));
        assertEquals("rejected", state("couriers", "c5").getString("status"));
        assertTrue(s.shows("Новых заявок нет."));
    }

    @Test public void deliveryChecksPhotoFreezeAndApprove() throws Exception {
        Screen s = signedIn();
        s.tap("📷 Проверки");
        s.waitFor("[фото 16x16]");
        assertTrue(s.shows("❄️ Заморожено: На фото не видно пакета"));
        s.tap("❄️ Заморозить выплату");
        s.tap("ОК");
        assertEquals("Нужна причина", s.toast());
        assertEquals("waiting", state("orders", "T-1001").getString("check"));
        reason(s, "❄️ Заморозить выплату", "Причина (курьер её увидит)", "Пакет порван");
        s.waitFor("❄️ Заморожено: Пакет порван");
        s.tap("✅ Проверил — отправил 100 сом на MBank курьера");
        s.tap("Да, перевёл");
        waitToast(s, "Отправлено на MBank курьера");
        s.waitFor("✅ Проверять нечего.");
        assertEquals("approved", state("orders", "T-1001").getString("check"));
        assertFalse(s.shows("T-1001"));
    }

    @Test public void storesApproveRejectCoordinatesAndSellerCode() throws Exception {
        Screen s = signedIn();
        s.tap("🏪 Магазины");
        s.waitFor("Фрукты Нур");
        reason(s, "🚫 Отклонить заявку", "Причина (продавец её увидит)", "Нет вывески");
        s.waitFor("Причина отклонения: Нет вывески");
        s.tap("✅ Одобрить магазин");
        s.waitFor("Код подключения продавца: " + state("stores", "s5").getString("sellerCode"));
        assertEquals("approved", state("stores", "s5").getString("status"));

        s.type("Широта", "сорок");
        s.tap("💾 Сохранить координаты магазина");
        assertEquals("Проверьте числа lat/lng", s.toast());
        s.type("Широта", "40,51");
        s.type("Долгота", "72.79");
        s.tap("💾 Сохранить координаты магазина");
        waitToast(s, "Координаты сохранены");
        assertEquals(40.51, state("stores", "s5").getDouble("lat"), 1e-9);

        s.waitFor("🔑 Код подключения продавца");
        s.tap("🔑 Код подключения продавца");
        s.waitFor("Одноразовый код продавца «Компот»: " + state("stores", "s1").getString("sellerCode"));
    }

    @Test public void storeCoordinatesFromDeviceLocationAfterPermission() {
        Screen s = signedIn();
        s.tap("🏪 Магазины");
        s.waitFor("Фрукты Нур");
        android.app.Activity a = (android.app.Activity) s.field("Широта").getContext();
        s.tap("📍 Моя локация (я стою в магазине)");
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager lm = shadowOf((LocationManager) a.getSystemService(android.content.Context.LOCATION_SERVICE));
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        s.tap("📍 Моя локация (я стою в магазине)");
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(42.874621);
        l.setLongitude(74.569762);
        l.setAccuracy(4);
        lm.simulateLocation(l);
        s.settle();
        assertEquals("42.87462", s.field("Широта").getText().toString());
        assertEquals("74.56976", s.field("Долгота").getText().toString());
        assertEquals("Локация: 42.87462, 74.56976 (±4 м)", s.toast());
    }

    @Test public void supportReplyAndClose() throws Exception {
        Screen s = signedIn();
        s.tap("💬 Поддержка");
        s.waitFor("Клиент (Кыргызча): Заказым кайда?\nПеревод: Где мой заказ?\n⚠️ нужен перевод/ответ оператора");
        s.tap("💬 Ответить");
        assertEquals("Напишите ответ", s.toast());
        s.type("Ваш ответ", "Курьер уже едет");
        s.tap("💬 Ответить");
        s.waitFor("Айгерим: Курьер уже едет");
        assertEquals("answered", state("threads", "t1").getString("status"));
        s.tap("Закрыть обращение");
        s.waitFor("Закрыто · 👤 Покупатель: Гульмира");
        assertEquals("closed", state("threads", "t1").getString("status"));
    }

    @Test public void ordersMarkPaidReleaseCancel() throws Exception {
        Screen s = signedIn();
        s.tap("🧾 Заказы");
        s.waitFor("🧾 T-1006 · Готов, ждёт курьера");
        s.tap("💳 Отметить оплату MBank (тест)");
        waitToast(s, "Оплата отмечена (тест)");
        assertEquals("paid", state("orders", "T-1006").getJSONObject("payment").getString("status"));
        s.tap("↩️ Снять с курьера (без блокировки)");
        waitToast(s, "Заказ снова ждёт курьера");
        assertEquals("ready", state("orders", "T-1004").getString("status"));
        assertFalse(state("orders", "T-1004").has("courierId"));
        s.waitFor("🧾 T-1004 · Готов, ждёт курьера");
        reason(s, "🚫 Отменить заказ", "Причина", "Нет товара");
        s.waitFor("🧾 T-1006 · Отменён");
        assertEquals("Нет товара", state("orders", "T-1006").getString("cancelReason"));
    }

    @Test public void historySearchByTypeAndQuery() {
        Screen s = signedIn();
        s.tap("🧾 История");
        s.waitFor("Найдено заказов: 8 · доставлено: 4 · оплачено: 2270 сом");
        s.tap("Курьеры");
        s.type("Например", "эмиль");
        s.tap("🔍 Найти");
        s.waitFor("Найдено заказов: 2 · доставлено: 1 · оплачено: 870 сом");
        assertTrue(s.shows("🧑‍✈️ Курьеры\n• Эмиль Жумабаев · 📞 +996 700 333 003 — заказов 2, доставлено 1, оплачено 870 сом"));
        assertFalse(s.shows("👤 Покупатели"));
        assertTrue(s.shows("🧾 T-1004 · Курьер везёт заказ"));
        assertTrue(s.shows("Курьер: ▲ 0% (▲0 ▼1)"));
        s.tap("Покупатели");
        s.type("Например", "+996 700 123 456");
        s.tap("🔍 Найти");
        s.waitFor("Найдено заказов: 3");
        s.waitFor("[фото 16x16]");
        s.type("Например", "Нет такого");
        s.tap("🔍 Найти");
        s.waitFor("Ничего не найдено. Проверьте телефон, магазин или курьера.");
    }
}

/*
 * Builds the app's Android screens in code with one black, white and gray look, and turns order
 * and rating JSON into Russian display strings. Layout builders convert dp to pixels through dp
 * and attach their own LinearLayout params, so callers add the returned views straight into a
 * column from col, usually wrapped by scroll. Several builders start from btn or text and then
 * override colors, sizes and layout, so a change to those two bases also reaches chip, ghostBtn,
 * smallBtn, warn, bold and muted. One main-looper Handler lets background code post UI work. The
 * delivery photo block and the rating form keep their state only in views and small arrays
 * captured by their listeners.
 */
package kg.tezal.core;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/** Общие UI-хелперы: макет, цвета, базовые виджеты, строки. */
public class Ui {

    /**
     * Vote arrows shared by ratingForm's buttons, its status lines and voteRu, so a stored vote
     * and a fresh selection read the same.
     */
    static final String THUMB_UP = "▲", THUMB_DOWN = "▼";
    /**
     * CARD backs cards, fields, warnings and unselected vote buttons; CARD2 backs ghost buttons
     * and inactive chips; GRAY marks hints and muted text.
     */
    static final int BLACK = Color.rgb(0, 0, 0), WHITE = Color.rgb(255, 255, 255), INK = Color.rgb(20, 20, 20), GRAY = Color.rgb(84, 84, 84), CARD = Color.rgb(246, 246, 246), CARD2 = Color.rgb(238, 238, 238), LINE = Color.rgb(232, 232, 232);

    /**
     * Bound to the main looper, so runnables given to post run on the UI thread whatever thread
     * calls post.
     */
    private static final Handler H = new Handler(Looper.getMainLooper());

    public static void post(Runnable r) { H.post(r); }

    /**
     * Multiplies by the screen density and rounds to the nearest pixel; for example 16 dp at
     * density 2.75 gives 44 px, and 8 dp at density 1.5 gives 12 px.
     */
    public static int dp(Activity a, float v) {
        return Math.round(v * a.getResources().getDisplayMetrics().density);
    }

    /**
     * Each call makes a new drawable, so no two views share a background instance; the radius is
     * already in pixels, and callers pass dp(...) results.
     */
    public static GradientDrawable rounded(int color, int radiusPx) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(radiusPx);
        return d;
    }

    /**
     * Full width and content height, with only top and bottom margins, both in pixels.
     */
    static LinearLayout.LayoutParams full(int topPx, int bottomPx) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        p.setMargins(0, topPx, 0, bottomPx);
        return p;
    }

    /**
     * Besides building the root column, this turns the activity's status bar white with dark
     * icons; the try swallows any exception from those window calls, so the column is still
     * returned.
     */
    public static LinearLayout col(Activity a) {
        LinearLayout c = new LinearLayout(a);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setPadding(dp(a, 16), dp(a, 18), dp(a, 16), dp(a, 24));
        c.setBackgroundColor(WHITE);
        try {
            a.getWindow().setStatusBarColor(WHITE);
            a.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } catch (Exception ignore) {}
        return c;
    }

    /**
     * fillViewport stretches the child to at least the visible height, so the white background
     * covers short pages too.
     */
    public static ScrollView scroll(Activity a, View child) {
        ScrollView s = new ScrollView(a);
        s.setBackgroundColor(WHITE);
        s.setFillViewport(true);
        s.addView(child);
        // Pads the scroll view by the system window insets so content stays clear of the status
        // and navigation bars; the insets are returned unchanged.
        s.setOnApplyWindowInsetsListener((v, insets) -> {
            v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        return s;
    }

    public static TextView title(Activity a, String t) {
        TextView tv = new TextView(a);
        tv.setText(t);
        tv.setTextSize(28);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setTextColor(BLACK);
        tv.setLineSpacing(0, 1.15f);
        tv.setPadding(0, dp(a, 2), 0, dp(a, 14));
        return tv;
    }

    public static TextView text(Activity a, String t) {
        TextView tv = new TextView(a);
        tv.setText(t);
        tv.setTextSize(16);
        tv.setTextColor(INK);
        tv.setLineSpacing(0, 1.35f);
        tv.setPadding(0, dp(a, 3), 0, dp(a, 3));
        return tv;
    }

    public static TextView warn(Activity a, String t) {
        // Starts from text and then replaces color, weight, background and padding; the later
        // setPadding overrides text's 3 dp padding.
        TextView tv = text(a, t);
        tv.setTextColor(BLACK);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setBackground(rounded(CARD, dp(a, 12)));
        tv.setPadding(dp(a, 15), dp(a, 14), dp(a, 15), dp(a, 14));
        tv.setLayoutParams(full(dp(a, 7), dp(a, 7)));
        return tv;
    }

    public static EditText field(Activity a, String hint) {
        EditText e = new EditText(a);
        e.setHint(hint);
        e.setTextSize(16);
        e.setTextColor(BLACK);
        e.setHintTextColor(GRAY);
        e.setBackground(rounded(CARD, dp(a, 8)));
        e.setPadding(dp(a, 15), dp(a, 13), dp(a, 15), dp(a, 13));
        // A 54 dp minimum keeps single-line fields at a comfortable touch height.
        e.setMinHeight(dp(a, 54));
        e.setLayoutParams(full(dp(a, 6), dp(a, 6)));
        return e;
    }

    public static TextView label(Activity a, String t) {
        TextView l = new TextView(a);
        l.setText(t);
        l.setTextSize(15);
        l.setTypeface(Typeface.DEFAULT_BOLD);
        l.setTextColor(BLACK);
        l.setPadding(dp(a, 2), dp(a, 10), 0, 0);
        return l;
    }

    public static void addLabeled(Activity a, LinearLayout root, String labelText, EditText e) {
        // The label is added first, so in a vertical root it sits directly above its field.
        root.addView(label(a, labelText));
        root.addView(e);
    }

    /**
     * Primary full-width button; setAllCaps(false) keeps the caption as written, and
     * setMinimumWidth(0) drops the default minimum width.
     */
    public static Button btn(Activity a, String t, View.OnClickListener l) {
        Button b = new Button(a);
        b.setText(t);
        b.setTextSize(16.5f);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setTextColor(WHITE);
        b.setAllCaps(false);
        b.setBackground(rounded(BLACK, dp(a, 8)));
        b.setPadding(dp(a, 18), dp(a, 14), dp(a, 18), dp(a, 14));
        b.setMinHeight(dp(a, 56));
        b.setMinimumWidth(0);
        b.setLayoutParams(full(dp(a, 6), dp(a, 6)));
        b.setOnClickListener(l);
        return b;
    }

    public static Button ghostBtn(Activity a, String t, View.OnClickListener l) {
        // Reuses btn for size, listener and layout params, then swaps in the light background and
        // black text.
        Button b = btn(a, t, l);
        b.setBackground(rounded(CARD2, dp(a, 8)));
        b.setTextColor(BLACK);
        return b;
    }

    /** Кнопка «назад»: только текст, без закрашенной плашки на всю ширину. */
    public static Button backBtn(Activity a, String t, View.OnClickListener l) {
        Button b = new Button(a);
        b.setText(t);
        b.setTextSize(15.5f);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setTextColor(BLACK);
        b.setAllCaps(false);
        b.setBackgroundColor(Color.TRANSPARENT);
        // Text hugs the left edge, and the wrap-content params with START gravity keep the button
        // at its caption's width on the left of the column.
        b.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        b.setPadding(dp(a, 4), dp(a, 10), dp(a, 12), dp(a, 10));
        b.setMinHeight(dp(a, 44));
        b.setMinimumWidth(0);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.START;
        b.setLayoutParams(lp);
        b.setOnClickListener(l);
        return b;
    }

    public static Button chip(Activity a, String t, View.OnClickListener l) {
        return chip(a, t, false, l);
    }

    /**
     * Active chips are black with white text, inactive ones light gray with black; the 24 dp
     * radius gives the pill shape.
     */
    public static Button chip(Activity a, String t, boolean active, View.OnClickListener l) {
        Button b = btn(a, t, l);
        b.setBackground(rounded(active ? BLACK : CARD2, dp(a, 24)));
        b.setTextColor(active ? WHITE : BLACK);
        b.setTextSize(14);
        b.setMinHeight(dp(a, 46));
        b.setMinimumWidth(0);
        b.setPadding(dp(a, 15), dp(a, 11), dp(a, 15), dp(a, 11));
        // Replaces btn's full-width params with wrap-content plus 7 dp right and bottom margins,
        // so chips can sit side by side with gaps.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, dp(a, 7), dp(a, 7));
        b.setLayoutParams(lp);
        return b;
    }

    /**
     * A fixed 42×48 dp button with no padding, so a single symbol centers; both minimum-height
     * setters are zeroed because TextView and View each keep their own.
     */
    public static Button smallBtn(Activity a, String t, View.OnClickListener l) {
        Button b = btn(a, t, l);
        b.setTextSize(21);
        b.setMinHeight(0);
        b.setMinimumHeight(0);
        b.setMinimumWidth(0);
        b.setPadding(0, 0, 0, 0);
        b.setGravity(Gravity.CENTER);
        b.setBackground(rounded(BLACK, dp(a, 8)));
        b.setLayoutParams(new LinearLayout.LayoutParams(dp(a, 42), dp(a, 48)));
        return b;
    }

    public static LinearLayout card(Activity a) {
        LinearLayout b = new LinearLayout(a);
        b.setOrientation(LinearLayout.VERTICAL);
        b.setBackground(rounded(CARD, dp(a, 12)));
        b.setPadding(dp(a, 12), dp(a, 12), dp(a, 12), dp(a, 12));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, dp(a, 8));
        b.setLayoutParams(lp);
        return b;
    }

    public static TextView avatar(Activity a, String name, int sizeDp, int bg, int fg) {
        TextView g = new TextView(a);
        // Shows the first character uppercased, or a fixed letter when the name is null or empty.
        g.setText(name == null || name.isEmpty() ? "Т" : name.substring(0, 1).toUpperCase());
        // Text size is 42% of the box side; for example sizeDp 40 gives 16.8 in a 40 dp square.
        g.setTextSize(sizeDp * 0.42f);
        g.setTypeface(Typeface.DEFAULT_BOLD);
        g.setTextColor(fg);
        g.setGravity(Gravity.CENTER);
        g.setBackground(rounded(bg, dp(a, 10)));
        g.setLayoutParams(new LinearLayout.LayoutParams(dp(a, sizeDp), dp(a, sizeDp)));
        return g;
    }

    public static TextView bold(Activity a, String t, float sp) {
        TextView tv = text(a, t);
        tv.setTextSize(sp);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setTextColor(BLACK);
        return tv;
    }

    public static TextView muted(Activity a, String t, float sp) {
        TextView tv = text(a, t);
        tv.setTextSize(sp);
        tv.setTextColor(GRAY);
        return tv;
    }

    /**
     * Quantity control: a black rounded bar with minus and plus at the ends and qty in the middle.
     * It only displays qty, so callers must rebuild or update it from their own click handlers.
     */
    public static LinearLayout stepper(Activity a, int qty, View.OnClickListener minus, View.OnClickListener plus) {
        LinearLayout s = new LinearLayout(a);
        s.setOrientation(LinearLayout.HORIZONTAL);
        s.setGravity(Gravity.CENTER_VERTICAL);
        s.setBackground(rounded(BLACK, dp(a, 8)));
        Button m = smallBtn(a, "−", minus), p = smallBtn(a, "+", plus);
        // Clearing the buttons' own black backgrounds lets the container's rounded shape show
        // through, so the three parts read as one control.
        m.setBackgroundColor(Color.TRANSPARENT);
        p.setBackgroundColor(Color.TRANSPARENT);
        TextView q = new TextView(a);
        q.setText(String.valueOf(qty));
        q.setTextSize(16);
        q.setTypeface(Typeface.DEFAULT_BOLD);
        q.setTextColor(WHITE);
        q.setGravity(Gravity.CENTER);
        q.setPadding(0, 0, 0, 0);
        s.addView(m, new LinearLayout.LayoutParams(dp(a, 42), dp(a, 48)));
        // Width 0 with weight 1 gives the number whatever width the two 42 dp buttons leave.
        s.addView(q, new LinearLayout.LayoutParams(0, dp(a, 48), 1));
        s.addView(p, new LinearLayout.LayoutParams(dp(a, 42), dp(a, 48)));
        s.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(a, 48)));
        return s;
    }

    public static void toast(Activity a, String message) {
        Toast.makeText(a, message, Toast.LENGTH_LONG).show();
    }

    /** Строка с версией приложения (не поле ввода). */
    public static void serverField(Activity a, LinearLayout root, Api api) {
        api.base();
        String version = "";
        // If the package lookup throws, version stays empty and the row still appears.
        try {
            PackageInfo pi = a.getPackageManager().getPackageInfo(a.getPackageName(), 0);
            version = pi.versionName;
        } catch (Exception ignore) {}
        root.addView(muted(a, "Версия " + version + " · bazarly.example", 13));
    }

    /** Блок фото доставки внутри экрана заказа: сначала подпись, потом изображение. */
    public static void deliveryPhoto(Activity a, LinearLayout root, Api api, JSONObject o, String auth) {
        // Does nothing unless the order JSON sets hasDeliveryPhoto; otherwise the caption and an
        // empty ImageView are added at once, and the image fills in when the bytes arrive.
        if (o == null || !o.optBoolean("hasDeliveryPhoto")) return;
        root.addView(text(a, "📷 Фото доставки (доказательство курьера):"));
        ImageView iv = new ImageView(a);
        iv.setAdjustViewBounds(true);
        iv.setMaxHeight(dp(a, 360));
        iv.setPadding(0, dp(a, 8), 0, dp(a, 16));
        root.addView(iv);
        // The photo is fetched by order id with the caller's auth value; on error the ImageView is
        // hidden while the caption stays.
        api.getBytes("/api/orders/" + o.optString("id") + "/delivery-photo", auth, new Api.CbBytes() {
            public void ok(byte[] data) {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                // The first pass reads only the image dimensions and allocates no pixels.
                opt.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, opt);
                int sample = 1;
                while (opt.outWidth / sample > 1000 || opt.outHeight / sample > 1000) sample *= 2;
                BitmapFactory.Options opt2 = new BitmapFactory.Options();
                opt2.inSampleSize = sample;
                // The second pass decodes the pixels at the reduced size chosen above.
                Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length, opt2);
                iv.setImageBitmap(b);
            }
            public void err(String message) { iv.setVisibility(View.GONE); }
        });
    }

    public static String ratingRu(JSONObject o, String prefix) {
        if (prefix == null) prefix = "";
        // Keys are built from the prefix: an empty or null prefix reads positivePercent,
        // ratingPositive and ratingNegative, while "shop" reads shopPositivePercent,
        // shopRatingPositive and shopRatingNegative.
        String p = prefix.isEmpty() ? "positivePercent" : prefix + "PositivePercent";
        String up = prefix.isEmpty() ? "ratingPositive" : prefix + "RatingPositive";
        String down = prefix.isEmpty() ? "ratingNegative" : prefix + "RatingNegative";
        // A missing or null percent means no ratings yet; otherwise the counts default to 0, and
        // percent 80 with 4 up and 1 down gives "▲ 80% (▲4 ▼1)".
        if (o == null || !o.has(p) || o.isNull(p)) return "▲ пока без оценок";
        return "▲ " + o.optInt(p) + "% (▲" + o.optInt(up) + " ▼" + o.optInt(down) + ")";
    }

    public static void ratingForm(Activity a, LinearLayout root, String courierName, String shopName, String myCourierRating, String myShopRating, RatingCb cb) {
        root.addView(title(a, "Оцените друг друга"));
        // If either previous vote is non-empty, both are shown read-only and no buttons are built,
        // so a vote can only be cast once.
        if ((myCourierRating != null && !myCourierRating.isEmpty()) || (myShopRating != null && !myShopRating.isEmpty())) {
            root.addView(text(a, "Ваша оценка: " + courierName + " — " + voteRu(myCourierRating) + ", " + shopName + " — " + voteRu(myShopRating) + ". Изменить оценку нельзя."));
            return;
        }
        String[] names = new String[]{courierName, shopName};
        // One slot per row, in courier-then-shop order; arrays are used because lambdas can
        // capture only effectively final variables, so the listeners write here and send reads it.
        String[] selected = new String[]{null, null};
        TextView[] status = new TextView[]{text(a, ""), text(a, "")};
        for (int i = 0; i < 2; i++) {
            final int index = i;
            root.addView(text(a, names[index] + ":"));
            LinearLayout row = new LinearLayout(a);
            row.setOrientation(LinearLayout.HORIZONTAL);
            Button up = btn(a, THUMB_UP + " Хорошо", null);
            Button down = btn(a, THUMB_DOWN + " Плохо", null);
            for (Button b : new Button[]{up, down}) {
                b.setBackground(rounded(CARD, dp(a, 8)));
                b.setTextColor(GRAY);
            }
            // Selecting records "up", highlights this button and resets the other; tapping the
            // other button later switches the choice.
            up.setOnClickListener(v2 -> {
                selected[index] = "up";
                up.setBackground(rounded(Color.rgb(217, 217, 217), dp(a,8)));
                down.setBackground(rounded(CARD, dp(a,8)));
                status[index].setText(names[index] + ": " + THUMB_UP + " Хорошо");
                status[index].setTextColor(GRAY);
            });
            down.setOnClickListener(v2 -> {
                selected[index] = "down";
                down.setBackground(rounded(Color.rgb(217, 217, 217), dp(a,8)));
                up.setBackground(rounded(CARD, dp(a,8)));
                status[index].setText(names[index] + ": " + THUMB_DOWN + " Плохо");
                status[index].setTextColor(GRAY);
            });
            LinearLayout.LayoutParams lpUp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            // These margins are raw pixels, not dp like the rest of the file.
            lpUp.setMargins(0,12,12,12);
            LinearLayout.LayoutParams lpDown = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            lpDown.setMargins(12,12,0,12);
            row.addView(up, lpUp);
            row.addView(down, lpDown);
            root.addView(row);
            root.addView(status[index]);
        }
        Button send = btn(a, "Отправить оценки", v -> {
            // Both rows must be chosen; otherwise a toast is shown and cb is not called.
            if (selected[0] == null || selected[1] == null) {
                toast(a, "Поставьте обе оценки: палец вверх или вниз");
                return;
            }
            cb.submit(selected[0], selected[1]);
        });
        root.addView(send);
    }

    static String voteRu(String v) {
        // "up" and "down" map to their captions; anything else, including null or empty, becomes a
        // dash.
        return "up".equals(v) ? THUMB_UP + " Хорошо" : ("down".equals(v) ? THUMB_DOWN + " Плохо" : "—");
    }

    public static String myRating(JSONObject o, String key) {
        if (o == null) return "";
        JSONObject mr = o.optJSONObject("myRatings");
        // Returns "" when the order or its myRatings object or the key is missing, which
        // ratingForm treats as not yet voted.
        return mr == null ? "" : mr.optString(key, "");
    }

    public static String instructionRu(JSONObject o) {
        String instruction = o == null ? "" : o.optString("instruction", "");
        // optString turns a JSON null into the text "null", so that string counts as absent along
        // with blank values.
        if (instruction == null || instruction.trim().isEmpty() || "null".equals(instruction)) return "";
        return "\n📝 Инструкция: " + instruction.trim();
    }

    public static String statusRu(String s) {
        if (s == null) return "—";
        switch (s) {
            case "new": return "Новый";
            case "packing": return "Собирается";
            case "ready": return "Готов, ждёт курьера";
            case "accepted": return "Курьер едет в магазин";
            case "picked_up": return "Курьер везёт заказ";
            case "delivered": return "Доставлен";
            case "not_delivered": return "Не доставлен";
            case "cancelled": return "Отменён";
            // Unknown status codes are shown as the raw code.
            default: return s;
        }
    }

    public static String paymentRu(JSONObject o) {
        JSONObject pay = o.optJSONObject("payment");
        // Only payment status "paid" or "failed" changes the text; a missing payment object or any
        // other status reads as awaiting payment.
        if (pay != null && "paid".equals(pay.optString("status"))) return "💳 Оплачено MBank";
        if (pay != null && "failed".equals(pay.optString("status"))) return "💳 Оплата MBank не прошла";
        return "💳 MBank: ожидание оплаты";
    }

    public static String courierMoneyRu(JSONObject o) {
        JSONObject pay = o.optJSONObject("payment");
        // Earnings fall back from courierEarning to deliveryFee to 100.
        int earn = o.optInt("courierEarning", o.optInt("deliveryFee", 100));
        if (pay != null && "paid".equals(pay.optString("status"))) {
            return "💳 Оплачено MBank — деньги не брать\n💰 Ваш заработок: " + earn + " сом (оператор проверит доставку и фото и сразу переведёт на ваш MBank)";
        }
        return "💳 MBank ещё не оплачен — деньги не брать, заказ не выдавайте";
    }

    public static String orderSumsRu(JSONObject o) {
        // The goods sum falls back from goodsTotal to total, then 0, and delivery defaults to 100;
        // the last line prints total as given rather than adding the two, so goodsTotal 450,
        // deliveryCharge 100 and total 550 show 450, 100 and 550.
        int goods = o.optInt("goodsTotal", o.optInt("total"));
        int delivery = o.optInt("deliveryCharge", 100);
        return "Товары: " + goods + " сом\n" +
                "Доставка курьером: " + (o.optBoolean("promoFreeDelivery", false) ? "бесплатно (акция, курьеру платит Bazarly)" : delivery + " сом") + "\n" +
                "Итого: " + o.optInt("total") + " сом";
    }

    /**
     * Receives "up" or "down" for the courier and for the shop, in that order.
     */
    public interface RatingCb { void submit(String courierVote, String shopVote); }
}

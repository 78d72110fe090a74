/*
 * Base for Robolectric tests of the operator app against a TezalServer kept in a static field: the
 * first test creates it and points the app at it through the tezal.server property, and every test
 * then reloads its data, so changes made by earlier tests are dropped.
 */
package kg.tezal.operator;

import android.content.Context;
import android.content.SharedPreferences;

import kg.tezal.host.Screen;
import kg.tezal.stub.TezalServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs the stand-in server on a free loopback port, fresh from stubs/sample.json for every test. */
@RunWith(RobolectricTestRunner.class)
public abstract class StubServerCase {
    protected static final String KEY = "op-demo-key";
    protected static TezalServer server;

    @Before public void freshServer() throws Exception {
        if (server == null) {
            // Port 0 lets the system pick a free port, which port() reads back for the URL.
            server = new TezalServer("stubs/sample.json", 0);
            System.setProperty("tezal.server", "http://127.0.0.1:" + server.port());
        }
        server.load("stubs/sample.json");
    }

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("tezal", Context.MODE_PRIVATE);
    }

    protected static Screen start() {
        return new Screen(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /** The app started with the key already remembered, on its dashboard. */
    protected static Screen signedIn() {
        // commit() writes synchronously, so the key is stored before the activity is built.
        prefs().edit().putString("operatorKey", KEY).commit();
        Screen s = start();
        s.waitFor("Заказов сегодня");
        return s;
    }

    protected static void waitToast(Screen s, String text) {
        s.waitUntil(() -> text.equals(s.toast()), "тост «" + text + "»");
    }
}

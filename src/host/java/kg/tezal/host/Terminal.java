/*
 * Starts the operator app under Robolectric, its host on this machine, and lets a person use it
 * from the terminal; the first argument (or -Dtezal.activity) names another activity to start,
 * such as kg.tezal.host.LibraryExample. After each step it prints the screen, whether the alert
 * tone sounds and whether the device vibrates; commands on standard input:
 *   tap TEXT              tap the button with this text (or that contains it)
 *   tap TEXT #N           tap the N-th button with this text
 *   type HINT = TEXT      type into the field whose hint contains HINT
 *   back                  the back key (closes a dialog, or leaves the app)
 *   grant                 grant the location permission
 *   location LAT LNG      the device reports this location
 *   wait SECONDS          let this much time pass on the main thread
 *   show                  print the screen again;   quit   stop
 * The server is the one named by -Dtezal.server.
 */
package kg.tezal.host;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import kg.tezal.operator.MainActivity;

import static org.robolectric.Shadows.shadowOf;

public class Terminal {
    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("tezal.activity", args[0]);
        System.exit(JUnitCore.runClasses(Session.class).wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test public void run() throws Exception {
            // The tone in res/raw is 0.3 s long; the host's player needs to be told so to play it.
            ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(300, 0));
            MediaPlayer[] tone = new MediaPlayer[1];
            ShadowMediaPlayer.setCreateListener((player, shadow) -> tone[0] = player);
            Class<? extends Activity> c = Class.forName(System.getProperty("tezal.activity", MainActivity.class.getName()))
                .asSubclass(Activity.class);
            Activity a = Robolectric.buildActivity(c).setup().get();
            Vibrator vibrator = (Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE);
            Screen s = new Screen(a);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            Toast shown = null;
            String line = "show";
            do {
                line = line.trim();
                try {
                    if (line.matches("tap .* #\\d+")) s.tap(line.substring(4, line.lastIndexOf(" #")).trim(),
                        Integer.parseInt(line.substring(line.lastIndexOf(" #") + 2)));
                    else if (line.startsWith("tap ")) s.tap(line.substring(4).trim());
                    else if (line.startsWith("type ") && line.contains("=")) {
                        s.type(line.substring(5, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
                    } else if (line.equals("back")) {
                        if (s.dialog() != null) s.dialog().dismiss(); else a.onBackPressed();
                    } else if (line.equals("grant")) {
                        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION);
                    } else if (line.startsWith("location ")) {
                        String[] p = line.substring(9).trim().split("[ ,]+");
                        ShadowLocationManager lm = shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE));
                        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
                        Location l = new Location(LocationManager.GPS_PROVIDER);
                        l.setLatitude(Double.parseDouble(p[0]));
                        l.setLongitude(Double.parseDouble(p[1]));
                        l.setAccuracy(5);
                        l.setTime(System.currentTimeMillis());
                        lm.simulateLocation(l);
                    } else if (line.startsWith("wait ")) {
                        ShadowLooper.idleMainLooper(Math.round(Double.parseDouble(line.substring(5).trim()) * 1000), TimeUnit.MILLISECONDS);
                    } else if (line.equals("quit")) break;
                    else if (!line.equals("show") && !line.isEmpty()) {
                        System.out.println("? tap TEXT [#N] | type HINT = TEXT | back | grant | location LAT LNG | wait SECONDS | show | quit");
                    }
                } catch (RuntimeException e) { System.out.println("! " + e.getMessage()); }
                s.settle();
                if (a.isFinishing()) { System.out.println("(приложение закрыто)"); break; }
                System.out.println("──────────\n" + s.dump().trim());
                boolean sounding = tone[0] != null && shadowOf(tone[0]).getState() == ShadowMediaPlayer.State.STARTED;
                System.out.println((sounding ? "🔔 сигнал звучит" : "🔕 сигнал не звучит") + " · "
                    + (shadowOf(vibrator).isVibrating() ? "📳 вибрация" : "вибрации нет"));
                if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != shown) {
                    shown = ShadowToast.getLatestToast();
                    System.out.println("💬 " + ShadowToast.getTextOfLatestToast());
                }
                System.out.print("> ");
                System.out.flush();
            } while ((line = in.readLine()) != null);
        }
    }
}

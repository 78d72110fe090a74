/*
 * One location fix from the phone for forms that need coordinates: the permission check and
 * request, a single update from the best enabled provider with a time limit, and a short text.
 */
package kg.tezal.core;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

public class Loc {
    public interface Cb { void ok(Location l); void err(String e); }

    public static boolean hasPermission(Activity a) {
        return a.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || a.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(Activity a) {
        a.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION}, 42);
    }

    /** Одна точка от GPS (или сети); ответ — ровно один вызов ok или err. */
    public static void fetch(Activity a, Cb cb) {
        LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        String provider = lm == null ? null
            : lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER
            : lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : null;
        if (provider == null) { cb.err("Геолокация выключена — включите GPS в настройках телефона"); return; }
        Handler h = new Handler(Looper.getMainLooper());
        boolean[] done = {false};
        LocationListener l = new LocationListener() {
            public void onLocationChanged(Location loc) {
                if (done[0]) return;
                done[0] = true; lm.removeUpdates(this); h.removeCallbacksAndMessages(null); cb.ok(loc);
            }
            public void onStatusChanged(String p, int s, Bundle b) {}
            public void onProviderEnabled(String p) {}
            public void onProviderDisabled(String p) {}
        };
        try {
            lm.requestLocationUpdates(provider, 0, 0, l, Looper.getMainLooper());
        } catch (SecurityException e) { cb.err("Нет разрешения на геолокацию"); return; }
        h.postDelayed(() -> {
            if (done[0]) return;
            done[0] = true; lm.removeUpdates(l);
            cb.err("Не удалось определить местоположение. Выйдите на открытое место и попробуйте ещё раз.");
        }, 30000);
    }

    public static String fmt(Location l) {
        return String.format(Locale.US, "%.5f, %.5f (±%d м)", l.getLatitude(), l.getLongitude(), Math.round(l.getAccuracy()));
    }
}

/*
 * Taximeter distance: location fixes arrive in onLocation, which adds the straight-line distance
 * from the previous fix while counting is on and pushes the total to each listener. startNewTrip
 * zeroes the total and starts counting, startTaximeter and stopTaximeter resume and pause, and
 * reset zeroes and stops. One shared instance keeps the total across screens.
 */
package uz.ziyogo.driver.manager;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * GPS taksimetr: hisoblash davomida ketma-ket GPS nuqtalari orasidagi masofalar yig'indisi.
 * Masofa tinglovchilarga asosiy oqimda metrlarda beriladi.
 */
public class TripManager {

    public interface TripUpdateListener {
        void onDistanceUpdated(double distanceMeters);
    }

    private static TripManager instance;

    private final LocationManager locationManager;
    private final List<TripUpdateListener> listeners = new ArrayList<>();
    private final LocationListener locationListener = this::onLocation;
    private double distanceMeters = 0.0;
    private Location lastLocation;
    private boolean counting = false;

    private TripManager(Context context) {
        locationManager = (LocationManager) context.getApplicationContext()
            .getSystemService(Context.LOCATION_SERVICE);
    }

    public static synchronized TripManager getInstance(Context context) {
        if (instance == null) instance = new TripManager(context);
        return instance;
    }

    public void addListener(TripUpdateListener l) {
        // Duplicates are ignored so a listener is called once per update.
        if (!listeners.contains(l)) listeners.add(l);
    }

    public void removeListener(TripUpdateListener l) {
        listeners.remove(l);
    }

    /** Yangi safar: masofa 0 dan, hisoblash boshlanadi. */
    public void startNewTrip() {
        reset();
        startTaximeter();
    }

    /** Hisoblash davom etadi: keyingi GPS nuqtasidan boshlab. */
    public void startTaximeter() {
        counting = true;
        // Clearing the anchor means the first fix after a pause only sets the start point, so
        // ground covered while paused is not added.
        lastLocation = null;
        try {
            // Asks for updates at most every 1000 ms with no minimum distance, delivered on the
            // main looper.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0,
                locationListener, Looper.getMainLooper());
        } catch (SecurityException ignored) {
            // Joylashuv ruxsati berilmagan: masofa o'zgarmaydi
        }
    }

    /** Pauza: harakat masofaga qo'shilmaydi. */
    public void stopTaximeter() {
        counting = false;
        locationManager.removeUpdates(locationListener);
    }

    public double getDistanceKm() {
        return distanceMeters / 1000.0;
    }

    /** To'xtatadi va masofani 0 ga tushiradi. */
    public void reset() {
        stopTaximeter();
        distanceMeters = 0.0;
        lastLocation = null;
        notifyListeners();
    }

    private void onLocation(Location location) {
        // Ignores fixes that were already queued when stopTaximeter ran.
        if (!counting) return;
        // Example: fixes A, then B 120 m from A, then C 80 m from B give totals of 0, 120 and 200
        // m.
        if (lastLocation != null) distanceMeters += lastLocation.distanceTo(location);
        lastLocation = location;
        notifyListeners();
    }

    private void notifyListeners() {
        // Iterating a copy lets a listener remove itself during the callback.
        for (TripUpdateListener l : new ArrayList<>(listeners)) l.onDistanceUpdated(distanceMeters);
    }
}

/*
 * Checks how the DeviceLocation guard treats GuardedCalls' location requests, reading
 * registrations back from ShadowLocationManager. GPS and passive requests end up on the network
 * provider, each logging LOCATION_REQUESTED, PRECISE_LOCATION_REQUESTED and
 * PRECISE_LOCATION_DOWNGRADED in that order. Network requests stay as asked and log only the first
 * event. The expected events carry is_from_sdk alone, with no sensitive_api_name.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;

public class LocationGuardTest extends HostAppTest {

    private static final String REQUESTED = event("LOCATION_REQUESTED", "is_from_sdk=false");
    private static final String PRECISE = event("PRECISE_LOCATION_REQUESTED", "is_from_sdk=false");
    private static final String DOWNGRADED = event("PRECISE_LOCATION_DOWNGRADED", "is_from_sdk=false");

    /**
     * A do-nothing listener; the tests only compare its identity.
     */
    private final LocationListener listener = location -> { };

    private ShadowLocationManager locationManager() {
        return shadowOf(app.getSystemService(LocationManager.class));
    }

    @Test
    public void preciseProvidersAreRequestedAsNetwork() {
        calls.requestLocationUpdates(LocationManager.GPS_PROVIDER, listener, Runnable::run);
        calls.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, listener, Runnable::run);
        // Six registrations of one listener leave it listed once under network, and not at all
        // under gps or passive.
        assertEquals(List.of(listener), locationManager().getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER));
        assertEquals(List.of(), locationManager().getLocationUpdateListeners(LocationManager.GPS_PROVIDER));
        assertEquals(List.of(), locationManager().getLocationUpdateListeners(LocationManager.PASSIVE_PROVIDER));
        List<String> oneRequest = List.of(REQUESTED, PRECISE, DOWNGRADED);
        // Two calls of three requests each give six copies of the three-event group, flattened to
        // 18 lines in order.
        assertEquals(Collections.nCopies(6, oneRequest).stream().flatMap(List::stream).toList(), events());
    }

    @Test
    public void preciseRequestsWithAPendingIntentAreRequestedAsNetwork() {
        // FLAG_IMMUTABLE is set because newer Android versions require a mutability flag on every
        // PendingIntent.
        PendingIntent intent = PendingIntent.getBroadcast(app, 0, new Intent("location"), PendingIntent.FLAG_IMMUTABLE);
        calls.requestLocationUpdates(LocationManager.GPS_PROVIDER, intent);
        assertEquals(List.of(intent), locationManager().getLocationUpdatePendingIntents(LocationManager.NETWORK_PROVIDER));
        assertEquals(List.of(REQUESTED, PRECISE, DOWNGRADED), events());
    }

    @Test
    public void networkStaysAsAsked() {
        calls.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, listener, Runnable::run);
        assertEquals(List.of(listener), locationManager().getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER));
        // One call makes three requests, so the log shows three REQUESTED lines and nothing else.
        assertEquals(List.of(REQUESTED, REQUESTED, REQUESTED), events());
    }
}

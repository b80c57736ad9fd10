/*
 * Covers the SDK when it has nothing to act on. With both MobileProtect fields cleared, every kind
 * of guarded call in GuardedCalls behaves as plain Android and no event is logged. With one
 * check's entry removed, that check lets its call through silently, unlike a disabled entry, which
 * still logs the request.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.WebView;

import com.datatheorem.mobileprotect.MobileProtect;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends HostAppTest {

    private static final Uri PHOTO = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 5);

    @Test
    public void beforeTheStartCallsGoThroughUntouched() {
        // Puts the SDK back to its state before init, after the host app's onCreate had filled
        // both fields.
        MobileProtect._hostApplication = null;
        MobileProtect._config = null;
        assertEquals(DEVICE_ANDROID_ID, calls.readSecureSetting(Settings.Secure.ANDROID_ID));
        assertEquals("1", calls.requireOriginal(PHOTO).getQueryParameter(MediaStore.PARAM_REQUIRE_ORIGINAL));

        // The provider is registered here because this class does not share
        // ContentResolverGuardTest's setup.
        ContentResolverGuardTest.RecordingProvider media =
                Robolectric.setupContentProvider(ContentResolverGuardTest.RecordingProvider.class, MediaStore.AUTHORITY);
        calls.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        assertEquals(3, media.queried.size());

        LocationListener listener = location -> { };
        calls.requestLocationUpdates(LocationManager.GPS_PROVIDER, listener, Runnable::run);
        // The GPS request stays on GPS, where a started SDK moves it to network.
        assertEquals(List.of(listener),
                shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners(LocationManager.GPS_PROVIDER));

        WebView webView = new WebView(app);
        webView.getSettings().setAllowFileAccess(true);
        calls.loadUrl(webView, "https://example.com/");
        // File access stays switched on.
        assertTrue(webView.getSettings().getAllowFileAccess());

        assertEquals(List.of(), events());
    }

    @Test
    public void checkWithoutAConfigEntryLetsCallsThrough() {
        MobileProtect._config.getIndividualConfigMap().remove("DeviceIdentifiers");
        assertEquals(DEVICE_ANDROID_ID, calls.readSecureSetting(Settings.Secure.ANDROID_ID));
        assertEquals(List.of(), events());
    }
}

/*
 * Checks the Webviews guard on GuardedCalls.loadUrl, reading the settings and the loaded URL back
 * after the call. When enabled, a view with file access on has all three file-access settings
 * turned off, still loads the URL, and logs INSECURE_WEBVIEW_INITIALIZED then
 * SECURE_WEBVIEW_INITIALIZED_BY_MP. When disabled, the settings stay as set and only the first
 * event is logged. A view already set with all three flags off logs SECURE_WEBVIEW_INITIALIZED
 * before the BY_MP event.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.List;

import org.junit.Test;

public class WebviewGuardTest extends HostAppTest {

    private static final String URL = "https://example.com/";

    @Test
    public void fileAccessIsTurnedOffBeforeTheLoad() {
        WebView webView = new WebView(app);
        // Only file access is switched on; the other two flags keep WebView's defaults.
        webView.getSettings().setAllowFileAccess(true);
        calls.loadUrl(webView, URL);
        WebSettings settings = webView.getSettings();
        assertFalse(settings.getAllowFileAccess());
        assertFalse(settings.getAllowFileAccessFromFileURLs());
        assertFalse(settings.getAllowUniversalAccessFromFileURLs());
        // The load still happens, with the original URL.
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        assertEquals(List.of(event("INSECURE_WEBVIEW_INITIALIZED", "is_from_sdk=false"),
                event("SECURE_WEBVIEW_INITIALIZED_BY_MP", "is_from_sdk=false")), events());
    }

    @Test
    public void disabledCheckOnlyLogs() {
        configure("Webviews", false);
        WebView webView = new WebView(app);
        webView.getSettings().setAllowFileAccess(true);
        calls.loadUrl(webView, URL);
        assertTrue(webView.getSettings().getAllowFileAccess());
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        assertEquals(List.of(event("INSECURE_WEBVIEW_INITIALIZED", "is_from_sdk=false")), events());
    }

    @Test
    public void secureViewIsLoggedAsSecure() {
        WebView webView = new WebView(app);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        calls.loadUrl(webView, URL);
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        assertEquals(List.of(event("SECURE_WEBVIEW_INITIALIZED", "is_from_sdk=false"),
                event("SECURE_WEBVIEW_INITIALIZED_BY_MP", "is_from_sdk=false")), events());
    }
}

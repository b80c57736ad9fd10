/*
 * Checks the ExifLocation guard on MediaStore.setRequireOriginal. An external image URI comes back
 * unchanged, so its EXIF stays redacted, and the call logs a PHOTO_EXIF REQUESTED and BLOCKED
 * pair. A video URI, a missing ExifLocation entry, or an excepted host package all get the
 * original-marked URI with no events.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.MediaStore;

import com.datatheorem.mobileprotect.MobileProtect;

import java.util.List;

import org.junit.Test;

public class MediaStoreGuardTest extends HostAppTest {

    private static final Uri PHOTO = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 5);

    /**
     * Builds the URI that setRequireOriginal should answer when left alone: the same URI with the
     * require-original parameter set to 1.
     */
    private static Uri original(Uri uri) {
        return uri.buildUpon().appendQueryParameter(MediaStore.PARAM_REQUIRE_ORIGINAL, "1").build();
    }

    @Test
    public void externalPhotosKeepTheirRedactedExif() {
        assertEquals(PHOTO, calls.requireOriginal(PHOTO));
        assertEquals(List.of(
                event("SENSITIVE_API_REQUESTED", "is_from_sdk=false, sensitive_api_name=PHOTO_EXIF"),
                event("SENSITIVE_API_BLOCKED", "is_from_sdk=false, sensitive_api_name=PHOTO_EXIF")), events());
    }

    @Test
    public void otherUrisGetTheirOriginal() {
        Uri video = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 5);
        assertEquals(original(video), calls.requireOriginal(video));
        assertEquals(List.of(), events());
    }

    @Test
    public void photosGetTheirOriginalWithoutAnExifLocationCheck() {
        // This test covers removing the entry outright, as opposed to disabling it.
        MobileProtect._config.getIndividualConfigMap().remove("ExifLocation");
        assertEquals(original(PHOTO), calls.requireOriginal(PHOTO));
        assertEquals(List.of(), events());
    }

    @Test
    public void exceptedPackagesGetTheirOriginal() {
        configure("ExifLocation", true, "com.example.hostapp");
        assertEquals(original(PHOTO), calls.requireOriginal(PHOTO));
        assertEquals(List.of(), events());
    }
}

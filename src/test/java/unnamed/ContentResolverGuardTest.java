/*
 * Runs GuardedCalls.query against two RecordingProviders registered under the MediaStore and
 * Contacts authorities. Each test can then see both what the caller got back and whether the
 * provider was ever asked. With PhotoAccess or Contacts enabled, all three query forms on the
 * guarded URI return null, never reach the provider, and each logs a REQUESTED and BLOCKED pair.
 * With the host package excepted, or for a URI the checks don't cover, queries reach the provider
 * and nothing is logged.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ContentResolverGuardTest extends HostAppTest {

    private RecordingProvider media;
    private RecordingProvider contacts;

    @Before
    public void registerProviders() {
        // Fresh providers are set up for each test, so their queried lists start empty.
        media = Robolectric.setupContentProvider(RecordingProvider.class, MediaStore.AUTHORITY);
        contacts = Robolectric.setupContentProvider(RecordingProvider.class, ContactsContract.AUTHORITY);
    }

    @Test
    public void photoQueriesRunOnADeniedUri() {
        // new Cursor[3] is three nulls, meaning every overload came back without a cursor.
        assertArrayEquals(new Cursor[3], calls.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        assertEquals(List.of(), media.queried);
        String requested = event("SENSITIVE_API_REQUESTED", "is_from_sdk=false, sensitive_api_name=PHOTO_ACCESS");
        String blocked = event("SENSITIVE_API_BLOCKED", "is_from_sdk=false, sensitive_api_name=PHOTO_ACCESS");
        assertEquals(List.of(requested, blocked, requested, blocked, requested, blocked), events());
    }

    @Test
    public void exceptedPackagesQueryPhotosAndContactsUnchanged() {
        // com.example.hostapp is GuardedCalls' package. Excepting it silences even the REQUESTED
        // event, not only the block.
        configure("PhotoAccess", true, "com.example.hostapp");
        configure("Contacts", true, "com.example.hostapp");
        calls.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        calls.query(ContactsContract.Contacts.CONTENT_URI);
        assertEquals(3, media.queried.size());
        assertEquals(3, contacts.queried.size());
        assertEquals(List.of(), events());
    }

    @Test
    public void otherQueriesRunUnchanged() {
        // Video URIs share the MediaStore authority with photos but are not guarded, so the same
        // provider answers all three queries.
        Uri videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        for (Cursor cursor : calls.query(videos)) {
            // Each cursor has one row, from RecordingProvider's single-row cursor.
            assertEquals(1, cursor.getCount());
        }
        assertEquals(List.of(videos, videos, videos), media.queried);
        assertEquals(List.of(), events());
    }

    @Test
    public void contactsQueriesRunOnADeniedUri() {
        assertArrayEquals(new Cursor[3], calls.query(ContactsContract.Contacts.CONTENT_URI));
        assertEquals(List.of(), contacts.queried);
        String requested = event("SENSITIVE_API_REQUESTED", "is_from_sdk=false, sensitive_api_name=CONTACTS");
        String blocked = event("SENSITIVE_API_BLOCKED", "is_from_sdk=false, sensitive_api_name=CONTACTS");
        assertEquals(List.of(requested, blocked, requested, blocked, requested, blocked), events());
    }

    /** A provider that records the URIs it is asked for, and answers one row. */
    public static class RecordingProvider extends ContentProvider {
        /**
         * Package-visible so that tests, including StartTest, can count the calls that reached
         * this provider.
         */
        final List<Uri> queried = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * This is the only query override, and the tests expect all three resolver overloads to be
         * recorded here.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The URI is recorded before answering, so each entry means a query got through.
            queried.add(uri);
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id"});
            cursor.addRow(new Object[] {1});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}

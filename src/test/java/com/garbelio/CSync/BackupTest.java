/*
 * Robolectric tests of BackupContactActivity over a contacts provider that setUp registers and
 * fills with Zed (two numbers), Amy and Bob, after signing any user out. Tests read the list only
 * after waitUntil sees the activity's flag set. They check the list's ordering and checks, sharing
 * through a content Uri, syncing to Firebase Storage and Database, and that an empty or broken
 * backup leaves nothing behind. Firebase calls here are followed at once by reads of their
 * results, so the tests rely on those calls finishing synchronously.
 */
package com.garbelio.CSync;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.garbelio.CSync.model.backup_contact_models.ContactModel;
import com.garbelio.CSync.static_data.Urls;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;

import static com.garbelio.CSync.TestSupport.addPhoneContact;
import static com.garbelio.CSync.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    @Before
    public void setUp() throws Exception {
        // Starting signed out matters: the sync item's visibility depends on a current user.
        FirebaseAuth.getInstance().signOut();
        TestSupport.registerContactsProvider();
        // Zed is inserted first but expected last, so the list must be sorted by name, not by
        // insertion order.
        addPhoneContact("Zed", "111", "222");
        addPhoneContact("Amy", "333");
        addPhoneContact("Bob", "444");
    }

    private BackupContactActivity openBackup() throws InterruptedException {
        BackupContactActivity backup = Robolectric.setupActivity(BackupContactActivity.class);
        // Polls until the activity's flag is true, before any test reads the list.
        waitUntil(() -> backup.flag);
        return backup;
    }

    private static ContactModel item(BackupContactActivity backup, int position) {
        return (ContactModel) ((ListView) backup.findViewById(R.id.contact_listview)).getAdapter().getItem(position);
    }

    /**
     * Builds a fresh view with no recycled view, so it reflects the model's current state.
     */
    private static View row(BackupContactActivity backup, int position) {
        ListView list = backup.findViewById(R.id.contact_listview);
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void listsContactsByNameWithFirstNumberAndSelectAllToggles() throws Exception {
        BackupContactActivity backup = openBackup();
        assertEquals(3, ((ListView) backup.findViewById(R.id.contact_listview)).getAdapter().getCount());
        assertEquals("Amy", item(backup, 0).getName());
        assertEquals("Bob", item(backup, 1).getName());
        assertEquals("Zed", item(backup, 2).getName());
        View zed = row(backup, 2);
        // Only the first of Zed's numbers is shown on the row.
        assertEquals("111", ((TextView) zed.findViewById(R.id.contact_number_text)).getText().toString());
        assertTrue(((CheckBox) zed.findViewById(R.id.contact_checkbox)).isChecked());

        // With every contact checked, select-all unchecks all of them; a second click checks them
        // all again.
        shadowOf(backup).clickMenuItem(R.id.select_all_menu_item);
        for (int i = 0; i < 3; i++) assertFalse(item(backup, i).isChecked());
        assertFalse(((CheckBox) row(backup, 0).findViewById(R.id.contact_checkbox)).isChecked());
        shadowOf(backup).clickMenuItem(R.id.select_all_menu_item);
        for (int i = 0; i < 3; i++) assertTrue(item(backup, i).isChecked());
    }

    @Test
    public void shareSendsTheCheckedContactsThroughTheFileProvider() throws Exception {
        BackupContactActivity backup = openBackup();
        // Clicking Bob's row unchecks him, so he must be missing from the export.
        row(backup, 1).performClick();
        assertFalse(item(backup, 1).isChecked());

        shadowOf(backup).clickMenuItem(R.id.share_menu_item);
        // The share intent starts asynchronously, so the test polls for it.
        waitUntil(() -> shadowOf(backup).peekNextStartedActivity() != null);
        Intent share = shadowOf(backup).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/x-vcard", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.garbelio.CSync.com.garbelio.CSync.provider", stream.getAuthority());

        String vcf = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "IITSyncBackup_Contacts.vcf").toPath()));
        // Zed's second number 222 is in the file although the row showed only 111, so the export
        // carries every number.
        assertTrue(vcf.contains("FN:Amy") && vcf.contains("FN:Zed") && vcf.contains("TEL;TYPE=cell:222"));
        assertFalse(vcf.contains("Bob"));
        try (InputStream in = backup.getContentResolver().openInputStream(stream)) {
            // The \A delimiter makes Scanner return the whole stream as one token, so the provider
            // must serve the file byte for byte.
            assertEquals(vcf, new Scanner(in).useDelimiter("\\A").next());
        }
    }

    @Test
    public void syncUploadsTheFileAndRecordsTheBackup() throws Exception {
        // Signed in before the activity opens, so the sync item is visible.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("sync@example.com", "pw");
        BackupContactActivity backup = openBackup();
        Menu menu = new RoboMenu(backup);
        backup.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.sync_menu_item).isVisible());
        // Unchecking Amy leaves two contacts, the contactCount asserted below.
        row(backup, 0).performClick();

        shadowOf(backup).clickMenuItem(R.id.sync_menu_item);
        android.content.SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(Urls.prefs_file_name, Context.MODE_PRIVATE);
        // Sync is treated as done once the "backup" key appears.
        waitUntil(() -> prefs.contains("backup"));
        // Sync writes the same time under "restore" as under "backup".
        assertEquals(prefs.getString("backup", null), prefs.getString("restore", null));
        assertEquals("Your contacts is sync to storage now", ShadowToast.getTextOfLatestToast());

        File downloaded = File.createTempFile("synced", ".vcf", backup.getCacheDir());
        // The stored object must match the local file exactly.
        FirebaseStorage.getInstance().getReference().child("backups/sync_example_com/contacts/IITSyncBackup_Contacts.vcf").getFile(downloaded);
        assertEquals(new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "IITSyncBackup_Contacts.vcf").toPath())),
                new String(Files.readAllBytes(downloaded.toPath())));

        AtomicReference<Object> user = new AtomicReference<>();
        FirebaseDatabase.getInstance().getReference().child("users/sync_example_com").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                user.set(dataSnapshot.getValue());
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        // The listener has already run by the time user.get() is read here.
        Map<?, ?> values = (Map<?, ?>) user.get();
        assertEquals(2, values.get("contactCount"));
        // backupTime comes back as a Double and must equal the stored millisecond string exactly,
        // with zero tolerance.
        assertEquals(Double.parseDouble(prefs.getString("backup", null)), (Double) values.get("backupTime"), 0);

        // A later restore keeps its time when the user's data changes again.
        prefs.edit().putString("restore", "1").commit();
        FirebaseDatabase.getInstance().getReference().child("users/sync_example_com/contactCount").setValue(3);
        assertEquals("1", prefs.getString("restore", null));
    }

    @Test
    public void syncIsHiddenWithoutAUserAndAnEmptyOrIncompleteBackupIsNeitherSharedNorSynced() throws Exception {
        BackupContactActivity backup = openBackup();
        Menu menu = new RoboMenu(backup);
        backup.onCreateOptionsMenu(menu);
        // setUp signed out and nobody has signed in since, so sync stays hidden.
        assertFalse(menu.findItem(R.id.sync_menu_item).isVisible());

        // A contact deleted after the list was read can't be exported.
        Cursor amy = backup.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, "_id=?", new String[]{item(backup, 0).getId()}, null);
        amy.moveToFirst();
        // Amy is deleted by lookup key while the list still holds her row.
        backup.getContentResolver().delete(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, amy.getString(amy.getColumnIndex("lookup"))), null, null);
        amy.close();
        shadowOf(backup).clickMenuItem(R.id.share_menu_item);
        waitUntil(() -> backup.flag);
        // No share intent was started after the failed export.
        assertNull(shadowOf(backup).getNextStartedActivity());

        FirebaseAuth.getInstance().signInWithEmailAndPassword("nothing@example.com", "pw");
        BackupContactActivity signedIn = openBackup();
        // Every contact starts checked, so select-all here unchecks all of them and leaves nothing
        // to share or sync.
        shadowOf(signedIn).clickMenuItem(R.id.select_all_menu_item);
        shadowOf(signedIn).clickMenuItem(R.id.share_menu_item);
        waitUntil(() -> signedIn.flag);
        shadowOf(signedIn).clickMenuItem(R.id.sync_menu_item);
        waitUntil(() -> signedIn.flag);
        assertNull(shadowOf(signedIn).getNextStartedActivity());
        // Neither action showed any toast, so both stop silently.
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}

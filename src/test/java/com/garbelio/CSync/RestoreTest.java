/*
 * Tests the restore flow of ConflictOperationActivity and ConflictListActivity against an
 * in-memory contacts provider. Each test seeds phone contacts, writes cloud cards to a vCard file,
 * opens the screen with that file's path, and then reads the address book back. The summary
 * counts, the add-everything path, the unreadable-file path and the per-card merge list are
 * checked through the screens, while matchingRules calls the static matchCard directly. A
 * completed restore is recognised by a "restore" entry in the app's preferences, which the failing
 * case must not write.
 */
package com.garbelio.CSync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.garbelio.CSync.model.restore_contact_model.Contact;
import com.garbelio.CSync.static_data.Urls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.property.StructuredName;

import static com.garbelio.CSync.TestSupport.addPhoneContact;
import static com.garbelio.CSync.TestSupport.card;
import static com.garbelio.CSync.TestSupport.startedClass;
import static com.garbelio.CSync.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RestoreTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Registers a fresh provider per test, backed by an unnamed and therefore in-memory
        // database, so each test begins with an empty address book.
        TestSupport.registerContactsProvider();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences(Urls.prefs_file_name, Context.MODE_PRIVATE);
    }

    /**
     * Writes the cards as vCard 3.0 into the cache directory and returns an intent carrying the
     * file's path under "file_path", the extra the home screen's restore passes on.
     */
    private static Intent withFile(Class<?> screen, VCard... cards) throws Exception {
        File file = File.createTempFile("cloud", ".vcf", RuntimeEnvironment.getApplication().getCacheDir());
        Files.write(file.toPath(), Ezvcard.write(cards).version(VCardVersion.V3_0).go().getBytes());
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("file_path", file.getPath());
    }

    /** Each phone contact as "name:number,number", in id order. */
    private static List<String> phoneContacts() {
        List<String> result = new ArrayList<>();
        // Reads through the activity's own getContacts, so the check sees contacts the way the
        // restore logic does.
        for (Contact contact : ConflictOperationActivity.getContacts(RuntimeEnvironment.getApplication().getContentResolver())) {
            // Sorts the numbers in place so the string does not depend on row order; for example,
            // Ann with 222 and 111 gives "Ann:111,222".
            Collections.sort(contact.getNumbers());
            result.add(contact.getName() + ":" + String.join(",", contact.getNumbers()));
        }
        return result;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void countsCardsThatMatchAndAddAllAddsEveryCard() throws Exception {
        addPhoneContact("Ann Lee", "111");
        addPhoneContact("AnnLee", "777");
        addPhoneContact("Bob", "222");
        // Cloud Ann Lee matches the phone's Ann Lee by name, Carl matches Bob through number 222,
        // and Dan matches nothing, which gives the expected duplicate count of 2.
        ConflictOperationActivity restore = Robolectric.buildActivity(ConflictOperationActivity.class,
                withFile(ConflictOperationActivity.class, card("Ann Lee", "999"), card("Carl", "222"), card("Dan", "555"))).setup().get();
        waitUntil(() -> !text(restore, R.id.total_cloud_contacts_textview).isEmpty());
        assertEquals("Total Phone Contacts : 3", text(restore, R.id.total_phone_contacts_textview));
        assertEquals("Total Cloud Contacts : 3", text(restore, R.id.total_cloud_contacts_textview));
        assertEquals("Duplicate Contacts Found : 2", text(restore, R.id.duplicate_contacts_textview));
        // Matches were found, so the screen stays open for a choice instead of finishing by
        // itself.
        assertFalse(restore.isFinishing());

        // This button adds every cloud card, matched or not, after the existing three contacts in
        // file order, giving six contacts.
        restore.findViewById(R.id.skip_contacts_button).performClick();
        waitUntil(restore::isFinishing);
        assertEquals(Arrays.asList("Ann Lee:111", "AnnLee:777", "Bob:222", "Ann Lee:999", "Carl:222", "Dan:555"), phoneContacts());
        assertTrue(prefs.contains("restore"));
        assertEquals("Completed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutDuplicatesEveryCardIsAddedAtOnce() throws Exception {
        addPhoneContact("Ann", "111");
        ConflictOperationActivity restore = Robolectric.buildActivity(ConflictOperationActivity.class,
                withFile(ConflictOperationActivity.class, card("Zoe", "1"), card("Yan", "2"))).setup().get();
        // No card matches a phone contact, so the screen adds both cards and finishes without any
        // button press.
        waitUntil(restore::isFinishing);
        assertEquals(Arrays.asList("Ann:111", "Zoe:1", "Yan:2"), phoneContacts());
        assertTrue(prefs.contains("restore"));
    }

    @Test
    public void anUnreadableFileClosesTheScreenWithNothingAdded() throws Exception {
        addPhoneContact("Ann", "111");
        ConflictOperationActivity restore = Robolectric.buildActivity(ConflictOperationActivity.class,
                new Intent().putExtra("file_path", "/nonexistent/backup.vcf")).setup().get();
        waitUntil(restore::isFinishing);
        // Sleeps, then drains the looper once more, so that work posted around the finish has run
        // before the toast and contacts are checked.
        Thread.sleep(200);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Error Reading from vcard!!!", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Ann:111"), phoneContacts());
        // Without a successful restore, no "restore" entry is written.
        assertFalse(prefs.contains("restore"));
    }

    @Test
    public void mergeListShowsMatchedCardsAndAppliesTheChoices() throws Exception {
        addPhoneContact("Ann", "111");
        addPhoneContact("Ann", "222");
        addPhoneContact("Bob", "333");
        // Ann 999 matches both phone Anns by name, Robert 333 matches Bob by number, and Carl
        // matches nothing. The list therefore holds each matched card followed by its phone
        // contacts: five rows.
        ConflictOperationActivity restore = Robolectric.buildActivity(ConflictOperationActivity.class,
                withFile(ConflictOperationActivity.class, card("Ann", "999"), card("Robert", "333"), card("Carl", "444"))).setup().get();
        waitUntil(() -> !text(restore, R.id.total_cloud_contacts_textview).isEmpty());
        restore.findViewById(R.id.manage_contacts_button).performClick();
        Intent opened = shadowOf(restore).getNextStartedActivity();
        assertEquals(ConflictListActivity.class.getName(), startedClass(opened));

        ConflictListActivity merge = Robolectric.buildActivity(ConflictListActivity.class, opened).setup().get();
        ListView list = merge.findViewById(R.id.conflict_entry_listview);
        waitUntil(() -> list.getAdapter() != null);
        String[] rows = {"Ann", "Ann", "Ann", "Robert", "Bob"};
        assertEquals(rows.length, list.getAdapter().getCount());
        for (int i = 0; i < rows.length; i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            // View type 0 is a cloud-card row, whose name sits in vcf_name_textview; other rows
            // are phone contacts.
            int name = list.getAdapter().getItemViewType(i) == 0 ? R.id.vcf_name_textview : R.id.contact_name_textview;
            assertEquals(rows[i], ((TextView) row.findViewById(name)).getText().toString());
            CheckBox box = row.findViewById(R.id.merge_contact_checkbox);
            assertFalse(box.isChecked());
            // Ticks the Ann card and both phone Anns, leaving Robert and Bob unticked.
            if (i < 3) box.performClick();
        }

        // Expected after applying: the two ticked phone Anns form one contact with both numbers,
        // Ann 999 is still added, unticked Robert is not added, and unmatched Carl is added.
        shadowOf(merge).clickMenuItem(R.id.choose_option);
        waitUntil(merge::isFinishing);
        assertEquals(Arrays.asList("Ann:111,222", "Bob:333", "Ann:999", "Carl:444"), phoneContacts());
        assertTrue(prefs.contains("restore"));
    }

    @Test
    public void matchingRules() {
        Contact phone = new Contact();
        phone.setName("Ann Lee");
        phone.setNumbers(new ArrayList<>(Arrays.asList("555")));
        List<Contact> phoneContacts = Collections.singletonList(phone);

        // A name with runs of spaces still matches "Ann Lee".
        assertEquals(1, ConflictOperationActivity.matchCard(card("Ann   Lee"), phoneContacts).getConflictedContacts().size());
        // The structured given and family names match even though the formatted name "Dr. A" does
        // not.
        VCard structured = card("Dr. A");
        StructuredName name = new StructuredName();
        name.setGiven("Ann");
        name.setFamily("Lee");
        structured.setStructuredName(name);
        assertEquals(1, ConflictOperationActivity.matchCard(structured, phoneContacts).getConflictedContacts().size());
        // A number padded with spaces matches 555 whatever the name.
        assertEquals(1, ConflictOperationActivity.matchCard(card("Someone", " 555 "), phoneContacts).getConflictedContacts().size());
        assertEquals(1, ConflictOperationActivity.matchCard(card("Ann Lee", "555"), phoneContacts).getConflictedContacts().size());
        // Lower case and a number that only begins with 555 both fail, so names compare with case
        // and numbers compare whole.
        assertEquals(0, ConflictOperationActivity.matchCard(card("ann lee", "5550"), phoneContacts).getConflictedContacts().size());
    }
}

/*
 * Robolectric tests of DuplicateListActivity's grouping, merging and error handling, over a
 * contacts provider registered before each test. Each test adds contacts, opens the activity and
 * waits for either an adapter or finishing. rows then flattens the list into one string, so a
 * whole grouping is checked in one assertion. Merging is checked through
 * ConflictOperationActivity.getContacts, the same reader the app uses, and through the stored
 * "duplicate_find" key.
 */
package com.garbelio.CSync;

import android.content.Context;
import android.view.View;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.garbelio.CSync.TestSupport.addPhoneContact;
import static com.garbelio.CSync.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DuplicatesTest {

    @Before
    public void setUp() {
        TestSupport.registerContactsProvider();
    }

    private static ListView openList(DuplicateListActivity duplicates) throws InterruptedException {
        ListView list = duplicates.findViewById(R.id.duplicate_entry_listview);
        // An activity that closes finishes without ever setting an adapter, so both outcomes end
        // the wait.
        waitUntil(() -> list.getAdapter() != null || duplicates.isFinishing());
        return list;
    }

    /** The rows as the list shows them: "#" for a group's header, else "name=numbers". */
    private static String rows(ListView list) {
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // View type 0 is a group header.
            if (list.getAdapter().getItemViewType(i) == 0) {
                shown.append('#');
            } else {
                shown.append(((TextView) row.findViewById(R.id.contact_name_textview)).getText()).append('=')
                        .append(((TextView) row.findViewById(R.id.contact_number_textview)).getText().toString().trim().replace('\n', ','))
                        .append(' ');
                // Every contact row must start unchecked.
                assertFalse(((CheckBox) row.findViewById(R.id.merge_contact_checkbox)).isChecked());
            }
        }
        return shown.toString();
    }

    @Test
    public void groupsContactsByTrimmedNameOrSharedNumber() throws Exception {
        addPhoneContact("Ann ", "111");
        addPhoneContact("Bob", "333");
        addPhoneContact("Carl", "555");
        addPhoneContact("Ann", "222");
        addPhoneContact("Robert", "444", "333", "444");
        ListView list = openList(Robolectric.setupActivity(DuplicateListActivity.class));
        // Ann with a trailing space groups with Ann and keeps the space on screen. Robert joins
        // Bob by the shared 333 and shows 444 only once. Carl matches nobody, and the groups
        // appear in the order of their first contacts.
        assertEquals("#Ann =111 Ann=222 #Bob=333 Robert=444,333 ", rows(list));
    }

    @Test
    public void withoutGroupsItSaysSoAndCloses() throws Exception {
        addPhoneContact("Ann", "111");
        addPhoneContact("Bob", "222");
        DuplicateListActivity duplicates = Robolectric.setupActivity(DuplicateListActivity.class);
        // No group means no adapter, so the test waits for finishing instead.
        waitUntil(duplicates::isFinishing);
        assertEquals("No conflicted contacts found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mergeJoinsCheckedContactsAndDeletesCheckedOnesWithoutNumbers() throws Exception {
        addPhoneContact("Ann", "111");
        addPhoneContact("Ann", "222");
        addPhoneContact("Ann");
        addPhoneContact("Ann", "333");
        DuplicateListActivity duplicates = Robolectric.setupActivity(DuplicateListActivity.class);
        ListView list = openList(duplicates);
        // Rows 1 to 3 are the first three Anns, including the one with no number; the Ann with 333
        // at row 4 stays unchecked.
        for (int i = 1; i <= 3; i++) {
            list.getAdapter().getView(i, null, list).findViewById(R.id.merge_contact_checkbox).performClick();
        }
        shadowOf(duplicates).clickMenuItem(R.id.choose_option);
        waitUntil(duplicates::isFinishing);

        List<String> left = new ArrayList<>();
        for (Contact contact : ConflictOperationActivity.getContacts(duplicates.getContentResolver())) {
            // Numbers are sorted because their order after merging isn't part of the check.
            Collections.sort(contact.getNumbers());
            left.add(contact.getName() + "=" + contact.getNumbers());
        }
        // The checked 111 and 222 now sit on one contact, the checked numberless Ann is gone, and
        // the unchecked Ann is untouched.
        assertEquals("[Ann=[111, 222], Ann=[333]]", left.toString());
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences(Urls.prefs_file_name, Context.MODE_PRIVATE).contains("duplicate_find"));
        assertEquals("Completed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedMergeOrReadClosesTheDialogAndSaysSo() throws Exception {
        addPhoneContact("Ann", "111");
        addPhoneContact("Ann", "222");
        DuplicateListActivity duplicates = Robolectric.setupActivity(DuplicateListActivity.class);
        ListView list = openList(duplicates);
        list.getAdapter().getView(1, null, list).findViewById(R.id.merge_contact_checkbox).performClick();
        // From here every contact query fails, both for this merge and for the activity opened
        // below.
        TestSupport.refuseContactQueries();
        shadowOf(duplicates).clickMenuItem(R.id.choose_option);
        // Waits for the dialog to be dismissed rather than for finishing.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Error merging contacts", ShadowToast.getTextOfLatestToast());

        DuplicateListActivity unreadable = Robolectric.setupActivity(DuplicateListActivity.class);
        waitUntil(unreadable::isFinishing);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Error reading contacts", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aGroupedContactIsNotGroupedAgainAndANullNameMatchesByNumberOnly() throws Exception {
        addPhoneContact("Ann", "1");
        addPhoneContact("Ann", "2");
        addPhoneContact(null, "2");
        addPhoneContact(null, "7");
        addPhoneContact("Eve", "7");
        addPhoneContact(null, "8");
        addPhoneContact(null, "9");
        ListView list = openList(Robolectric.setupActivity(DuplicateListActivity.class));
        // Ann=2 is already grouped when the nameless 2 is tried, so that contact stays alone. The
        // nameless 7 groups with Eve by number, while the nameless 8 and 9 don't group even though
        // both names are null.
        assertEquals("#Ann=1 Ann=2 #=7 Eve=7 ", rows(list));
    }
}

/*
 * Finds contacts in the device address book that look like duplicates, then links or removes them.
 * On start, a worker thread reads every contact and its phone numbers into contacts. It then
 * groups entries that share a trimmed display name or an exact phone number string into
 * conflictContacts. The UI thread shows these groups in a list, or closes the screen when there
 * are none. The menu action runs mergeContacts on another worker thread, which passes each group
 * to mergeGroup and records the finish time in shared preferences. One progress dialog field
 * serves both the scan and the merge.
 */
package com.garbelio.CSync;

import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.garbelio.CSync.adapter.DuplicateContactAdapter;
import com.garbelio.CSync.model.duplicate_contact_model.ConflictContactsModel;
import com.garbelio.CSync.model.restore_contact_model.Contact;
import com.garbelio.CSync.static_data.Urls;

import java.util.ArrayList;
import java.util.List;

public class DuplicateListActivity extends AppCompatActivity {
    /**
     * Groups built by findConflictedContacts; each group holds at least two contacts, because a
     * base is only added together with its first match. The adapter shows them and mergeContacts
     * and restoreContacts walk them, so the list must be filled before a merge starts.
     */
    private ArrayList<ConflictContactsModel> conflictContacts;
    /**
     * Snapshot of the address book, rebuilt by getContacts on each scan; the duplicate flags set
     * during grouping live on these objects.
     */
    private ArrayList<Contact> contacts;
    private FirebaseAnalytics mFirebaseAnalytics;
    private ListView duplicateList;
    /**
     * Each run replaces it with a new dialog, and the worker threads dismiss it through
     * runOnUiThread.
     */
    private ProgressDialog progressDialog;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duplicate_list);
        initAnalytics();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DuplicateListActivity.this.finish();
            }
        });
        // Views must be bound before the scan starts, because the worker posts its result to
        // duplicateList.
        findAllViews();
        findConflictsAndinitListview();
    }

    /**
     * The contact scan runs on a worker thread. The result is posted back to the UI thread: either
     * the list is filled, or a toast is shown and the screen closes. The dialog shown here is
     * dismissed at the end of findConflictedContacts, or when reading fails.
     */
    private void findConflictsAndinitListview() {
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setMax(100);
        this.progressDialog.setMessage("Reading contacts and finding duplicates...");
        this.progressDialog.setTitle("Please Wait");
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The dialog cannot be closed by touching outside it, so the user waits until a worker
        // dismisses it.
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.progressDialog.show();
        new Thread() {
            public void run() {
                try {
                    // Reading must finish before grouping, because findConflictedContacts works on
                    // the list that getContacts builds.
                    DuplicateListActivity.this.getContacts();
                    final boolean isDuplicateAvailable = DuplicateListActivity.this.findConflictedContacts();
                    DuplicateListActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            if (isDuplicateAvailable) {
                                DuplicateContactAdapter adapter = new DuplicateContactAdapter(DuplicateListActivity.this, R.layout.conflict_list_single_row_titile, DuplicateListActivity.this.conflictContacts);
                                DuplicateListActivity.this.duplicateList.setAdapter(adapter);
                                // Returning here keeps the screen open; the toast and finish below
                                // only run when no group was found.
                                return;
                            }
                            Toast.makeText(DuplicateListActivity.this, "No conflicted contacts found", Toast.LENGTH_LONG).show();
                            DuplicateListActivity.this.finish();
                        }
                    });
                } catch (Exception e) {
                    // Any failure in reading or grouping lands here, including a provider id that
                    // Integer.parseInt cannot parse.
                    e.printStackTrace();
                    DuplicateListActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            // The dismiss at the end of findConflictedContacts is not reached on
                            // this path, so the dialog is closed here.
                            DuplicateListActivity.this.progressDialog.dismiss();
                            Toast.makeText(DuplicateListActivity.this, "Error reading contacts", Toast.LENGTH_LONG).show();
                            DuplicateListActivity.this.finish();
                        }
                    });
                }
            }
        }.start();
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.conflict_menu, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Only choose_option is handled; any other item returns false so default handling can take
        // it.
        boolean handled = true;
        if (item.getItemId() == R.id.choose_option) {
            FeedActivity.showAd();
            logAnalyticsEvent("merge_on_duplicate_option_clicked");
            this.progressDialog = new ProgressDialog(this);
            this.progressDialog.setMax(100);
            this.progressDialog.setMessage("Merging contacts...");
            this.progressDialog.setTitle("Please Wait");
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressDialog.show();
            // Merging touches the contacts provider for every group, so it runs off the UI thread;
            // mergeContacts posts its own result back.
            new Thread() {
                public void run() {
                    DuplicateListActivity.this.mergeContacts();
                }
            }.start();
        } else {
            handled = false;
        }
        return handled;
    }

    private void findAllViews() {
        this.duplicateList = (ListView) findViewById(R.id.duplicate_entry_listview);
    }

    /**
     * Makes one provider query for all contacts, plus one phone query for each contact whose
     * HAS_PHONE_NUMBER is above zero. Contacts without numbers are still added, with an empty
     * list, so they can still match by name.
     */
    private void getContacts() {
        String id;
        final Cursor cur;
        Cursor pCur;
        if (this.contacts != null) {
            this.contacts.clear();
        }
        this.contacts = new ArrayList<>();
        ContentResolver cr = getContentResolver();
        cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        // A null cursor or an empty table leaves the list empty, and grouping then finds nothing.
        if ((cur != null ? cur.getCount() : 0) > 0) {
            while (cur != null) {
                if (!cur.moveToNext()) {
                    break;
                }
                id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                ArrayList<String> numbers = new ArrayList<>();
                if (cur.getInt(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {
                    // Numbers are kept exactly as the provider stores them, so "555 1234" and
                    // "5551234" count as different during grouping.
                    pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                    while (pCur.moveToNext()) {
                        numbers.add(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                    }
                    pCur.close();
                }
                Contact contact = new Contact();
                // Integer.parseInt throws on a non-numeric id, and the caller's catch turns that
                // into the error toast.
                contact.setId(Integer.parseInt(id));
                contact.setName(name);
                contact.setNumbers(numbers);
                this.contacts.add(contact);
            }
        }
        if (cur != null) {
            cur.close();
        }
    }

    /**
     * Compares each contact not yet grouped with every later contact not yet grouped, and returns
     * true once any group forms. Two contacts match when both names are non-null and equal after
     * trimming. Failing that, they match when any number of the base appears in the other's list.
     * Members are only checked against the base, never against each other. For example, A "Ann"
     * 111, B " Ann" 222 and C "Bob" 222 give the group {A, B}. C is never grouped, because A
     * shares no number with C and B is already flagged.
     */
    private boolean findConflictedContacts() {
        boolean isDuplicateAvailable = false;
        this.conflictContacts = new ArrayList<>();
        int i = 0;
        // The last contact is never a base, since it has already been compared as a child against
        // every earlier base.
        while (i < this.contacts.size() - 1) {
            // Progress is the share of bases visited; for example, i = 5 of 20 contacts gives 25.
            this.progressDialog.setProgress((int) (((double) i) / ((double) this.contacts.size()) * 100.0d));
            Contact baseContact = this.contacts.get(i);
            if (!baseContact.isDuplicate()) {
                int j;
                Contact childContact;
                ConflictContactsModel conflictList = new ConflictContactsModel();
                ArrayList<Contact> conflicts = new ArrayList<>();
                for (j = i + 1; j < this.contacts.size(); j++) {
                    childContact = this.contacts.get(j);
                    if (childContact.isDuplicate()) {
                        continue;
                    } else if (baseContact.getName() == null || childContact.getName() == null || !baseContact.getName().trim().equals(childContact.getName().trim())) {
                        for (String number : baseContact.getNumbers()) {
                            if (childContact.getNumbers().contains(number)) {
                                // The base is added and flagged only on its first match, so it
                                // heads its group exactly once.
                                if (conflicts.size() == 0) {
                                    conflicts.add(baseContact);
                                    baseContact.setDuplicate(true);
                                }
                                conflicts.add(childContact);
                                childContact.setDuplicate(true);
                                isDuplicateAvailable = true;
                                // one shared number is enough; avoid adding the same contact twice
                                break;
                            }
                        }
                    } else {
                        if (conflicts.size() == 0) {
                            conflicts.add(baseContact);
                            baseContact.setDuplicate(true);
                        }
                        conflicts.add(childContact);
                        childContact.setDuplicate(true);
                        isDuplicateAvailable = true;
                    }
                }
                // A base without any match leaves no empty group behind.
                if (conflicts.size() > 0) {
                    conflictList.setConflictContacts(conflicts);
                    this.conflictContacts.add(conflictList);
                }
            }
            i++;
        }
        // The dialog belongs to the UI thread, so dismissal is posted there. It is queued before
        // the caller posts the result, so the dialog closes before the list appears.
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    DuplicateListActivity.this.progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return isDuplicateAvailable;
    }

    /**
     * Runs mergeGroup on each group in order. On success it stores the current time in
     * milliseconds, as text, under "duplicate_find", then closes the dialog and the screen. An
     * exception stops the loop; groups already handled stay changed, and the screen stays open
     * after the error toast. Batch errors caught inside mergeGroup never reach this handler, so
     * they still end in "Completed".
     */
    private void mergeContacts() {
        try {
            for (int count = 0; count < this.conflictContacts.size(); count++) {
                // Progress counts the groups started; for example, the third of four groups (count
                // 2) shows 50.
                this.progressDialog.setProgress((int) ((((double) count) * 100.0d) / ((double) this.conflictContacts.size())));
                ConflictContactsModel contact = this.conflictContacts.get(count);
                mergeGroup(getContentResolver(), contact.getConflictContacts());
            }
            runOnUiThread(new Runnable() {
                public void run() {
                    SharedPreferences.Editor editor = DuplicateListActivity.this.getSharedPreferences(Urls.prefs_file_name, MODE_PRIVATE).edit();
                    editor.putString("duplicate_find", "" + System.currentTimeMillis());
                    editor.commit();
                    DuplicateListActivity.this.progressDialog.dismiss();
                    Toast.makeText(DuplicateListActivity.this, "Completed", Toast.LENGTH_LONG).show();
                    DuplicateListActivity.this.finish();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                public void run() {
                    DuplicateListActivity.this.progressDialog.dismiss();
                    Toast.makeText(DuplicateListActivity.this, "Error merging contacts", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Of one group, deletes the entries with shouldMerge that have no numbers, and links the raw
     * contacts of the others so the provider shows them as one contact.
     */
    static void mergeGroup(ContentResolver resolver, List<Contact> group) {
        // Raw contact ids are collected across the whole group, so every member that has numbers
        // is linked to the first id found.
        Cursor c;
        int i;
        String lookupKey;
        Uri uri;
        ArrayList<ContentProviderOperation> ops;
        ArrayList<Integer> rawContactIds = new ArrayList<>();
        for (Contact conflictContact : group) {
            if (conflictContact.shouldMerge()) {
                // A member marked for merging that has no numbers is deleted outright by its
                // lookup key instead of being linked.
                if (conflictContact.getNumbers() == null || conflictContact.getNumbers().size() == 0) {
                    c = resolver.query(ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.Contacts._ID + "=?", new String[]{String.valueOf(conflictContact.getId())}, null);
                    try {
                        for (i = 0; i < c.getCount(); i++) {
                            c.moveToPosition(i);
                            lookupKey = c.getString(c.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                            uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
                            resolver.delete(uri, null, null);
                        }
                    } finally {
                        if (c != null) {
                            c.close();
                        }
                    }
                } else {
                    // One aggregate contact can hold several raw contacts, and all of them join
                    // the link set.
                    c = resolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts._ID}, ContactsContract.RawContacts.CONTACT_ID + "=?", new String[]{String.valueOf(conflictContact.getId())}, null);
                    for (i = 0; i < c.getCount(); i++) {
                        c.moveToPosition(i);
                        rawContactIds.add(c.getInt(c.getColumnIndex(ContactsContract.RawContacts._ID)));
                    }
                    if (c != null) {
                        c.close();
                    }
                }
            }
        }
        // Linking needs at least two raw contacts; with one or none, nothing is written.
        if (rawContactIds.size() > 1) {
            ops = new ArrayList<>();
            // Each later id is paired with the first as a keep-together exception. For example,
            // ids [10, 11, 12] give the pairs (10, 11) and (10, 12), which joins all three.
            i = 1;
            while (i < rawContactIds.size()) {
                ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ContactsContract.AggregationExceptions.CONTENT_URI);
                builder.withValue(ContactsContract.AggregationExceptions.TYPE, ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER);
                builder.withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1, rawContactIds.get(0));
                builder.withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2, rawContactIds.get(i));
                ops.add(builder.build());
                i++;
            }
            try {
                // All pairs go in one batch. A RemoteException or OperationApplicationException is
                // only printed, so the caller carries on as if the group succeeded.
                resolver.applyBatch(ContactsContract.AUTHORITY, ops);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * For each group, keeps the first contact marked shouldMerge and deletes every later marked
     * one by its lookup key. For example, ids ["5", "9", "12"] keep 5 and delete 9 and 12. Groups
     * with fewer than two marked contacts are left alone. It ends like a successful mergeContacts,
     * storing the time and closing the screen.
     */
    private void restoreContacts() {
        for (int count = 0; count < this.conflictContacts.size(); count++) {
            this.progressDialog.setProgress((int) ((((double) count) * 100.0d) / ((double) this.conflictContacts.size())));
            ConflictContactsModel contact = this.conflictContacts.get(count);
            ArrayList<String> conflictCntactIds = new ArrayList<>();
            for (Contact conflictContact : contact.getConflictContacts()) {
                if (conflictContact.shouldMerge()) {
                    conflictCntactIds.add("" + conflictContact.getId());
                }
            }
            if (conflictCntactIds.size() > 1) {
                for (int i = 1; i < conflictCntactIds.size(); i++) {
                    Cursor c = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.Contacts._ID + "=?", new String[]{conflictCntactIds.get(i)}, null);
                    for (int j = 0; j < c.getCount(); j++) {
                        c.moveToPosition(j);
                        String lookupKey = c.getString(c.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
                        getContentResolver().delete(uri, null, null);
                    }
                    if (c != null) {
                        c.close();
                    }
                }
            }
        }
        runOnUiThread(new Runnable() {
            public void run() {
                SharedPreferences.Editor editor = DuplicateListActivity.this.getSharedPreferences(Urls.prefs_file_name, MODE_PRIVATE).edit();
                editor.putString("duplicate_find", "" + System.currentTimeMillis());
                editor.commit();
                DuplicateListActivity.this.progressDialog.dismiss();
                Toast.makeText(DuplicateListActivity.this, "Completed", Toast.LENGTH_LONG).show();
                DuplicateListActivity.this.finish();
            }
        });
    }

    private void initAnalytics() {
        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    /**
     * The given name serves as both the event name and the item name, and the content type is
     * "button".
     */
    private void logAnalyticsEvent(String name) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
        this.mFirebaseAnalytics.logEvent(name, bundle);
    }
}

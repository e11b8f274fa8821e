/*
 * Reads the vCard file named by the "file_path" extra on a worker thread, pairs each card with
 * what ConflictOperationActivity.matchCard returns for it, and shows the pairs through
 * ConflictedContactAdapter. The mergeContacts list built there is the state both passes share: the
 * menu action's worker thread walks it later and reads the choices the user made in the list. Each
 * worker hands its UI work to runOnUiThread, which dismisses the progress dialog and, after a read
 * failure or a finished merge, closes the screen. The merge depends on the read pass having
 * assigned mergeContacts first.
 */
package com.garbelio.CSync;

import android.app.ProgressDialog;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.garbelio.CSync.adapter.ConflictedContactAdapter;
import com.garbelio.CSync.model.restore_contact_model.Contact;
import com.garbelio.CSync.model.restore_contact_model.MergeContacts;
import com.garbelio.CSync.static_data.Urls;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.android.ContactOperations;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists each card of the "file_path" vCard file that matches phone contacts, with those contacts.
 * On the menu action, adds the cards that matched nothing or are checked, and merges the checked
 * phone contacts of each card.
 */
public class ConflictListActivity extends AppCompatActivity {

    private ListView conflictList;
    /**
     * Holds one entry per card, in file order; the read thread assigns it and the merge thread
     * walks it again.
     */
    private List<MergeContacts> mergeContacts;
    /**
     * Holds the dialog of whichever pass is running; each pass replaces it, and that pass's
     * UI-thread callback dismisses it.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conflict_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        conflictList = (ListView) findViewById(R.id.conflict_entry_listview);
        // Runs after conflictList is found, because the read pass's callback sets the adapter on
        // it.
        findConflictsAndinitListview();
    }

    /**
     * Max is 100, so the setProgress calls in mergeContacts pass percentages; a touch outside
     * doesn't close the dialog while a worker runs.
     */
    private ProgressDialog showProgress(String message) {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMax(100);
        dialog.setMessage(message);
        dialog.setTitle("Please Wait");
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    private void findConflictsAndinitListview() {
        progressDialog = showProgress("Reading contacts and finding duplicates...");
        new Thread() {
            @Override
            public void run() {
                List<VCard> vcardsFromCloud;
                try {
                    // A missing extra makes new File throw a NullPointerException, which lands in
                    // the catch below like any other parse or read failure.
                    vcardsFromCloud = Ezvcard.parse(new File(getIntent().getStringExtra("file_path"))).all();
                } catch (Exception e) {
                    // Dialog, toast and finish must run on the UI thread; the return keeps the
                    // worker from going on with no cards.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            Toast.makeText(ConflictListActivity.this, "Error Reading from vcard!!!", Toast.LENGTH_LONG).show();
                            finish();
                        }
                    });
                    return;
                }
                // Phone contacts are read once and shared by every matchCard call below.
                List<Contact> contacts = ConflictOperationActivity.getContacts(getContentResolver());
                mergeContacts = new ArrayList<>();
                for (VCard vcard : vcardsFromCloud) {
                    mergeContacts.add(ConflictOperationActivity.matchCard(vcard, contacts));
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        conflictList.setAdapter(new ConflictedContactAdapter(ConflictListActivity.this, R.layout.conflict_list_single_row_titile, mergeContacts));
                    }
                });
            }
        }.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.conflict_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.choose_option) {
            return super.onOptionsItemSelected(item);
        }
        // The dialog is shown before the thread starts so the worker can report progress to it.
        progressDialog = showProgress("Merging contacts...");
        new Thread() {
            @Override
            public void run() {
                mergeContacts();
            }
        }.start();
        return true;
    }

    /**
     * Takes the cards in file order: a card is added when it matched no phone contact or its
     * header is checked, then its checked phone contacts are merged as in DuplicateListActivity.
     */
    private void mergeContacts() {
        ContactOperations operations = new ContactOperations(getApplicationContext());
        for (int count = 0; count < mergeContacts.size(); count++) {
            // Integer percent before this card is handled: with 4 cards it reports 0, 25, 50 and
            // 75, and the dialog is dismissed without ever showing 100.
            progressDialog.setProgress(count * 100 / mergeContacts.size());
            MergeContacts mergeContact = mergeContacts.get(count);
            // A card that matched nothing is always added; the user's check on the card decides
            // only when matches exist.
            if (mergeContact.getConflictedContacts().isEmpty() || mergeContact.shouldAddVcard()) {
                try {
                    operations.insertContact(mergeContact.getvCard());
                } catch (RemoteException | OperationApplicationException e) {
                    e.printStackTrace();
                }
            }
            // Called for every card, including cards whose list is empty.
            DuplicateListActivity.mergeGroup(getContentResolver(), mergeContact.getConflictedContacts());
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs after all cards are handled; the "restore" time is epoch milliseconds as a
                // string, the form FeedActivity.formatTime parses back.
                SharedPreferences.Editor editor = getSharedPreferences(Urls.prefs_file_name, MODE_PRIVATE).edit();
                editor.putString("restore", "" + System.currentTimeMillis());
                editor.commit();
                progressDialog.dismiss();
                Toast.makeText(ConflictListActivity.this, "Completed", Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }
}

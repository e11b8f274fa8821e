/*
 * Restores contacts from a vCard file, whose path arrives as the "file_path" intent extra, into
 * the device's contacts, after checking each card against the existing phone contacts. A worker
 * thread parses the file into vcardsFromCloud, reads every phone contact with its numbers, and
 * builds one MergeContacts per card through matchCard, counting the cards that matched. Once
 * matching ends, the summary counts and button listeners are set on the UI thread. If no card
 * matched, every card is inserted at once on a second worker. Otherwise the user either inserts
 * all cards or hands the file path to ConflictListActivity.
 */
package com.garbelio.CSync;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.garbelio.CSync.model.restore_contact_model.Contact;
import com.garbelio.CSync.model.restore_contact_model.MergeContacts;
import com.garbelio.CSync.static_data.Urls;

import ezvcard.VCard;
import ezvcard.android.ContactOperations;
import ezvcard.io.text.VCardReader;
import ezvcard.property.Telephone;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ConflictOperationActivity extends AppCompatActivity {

    private ListView duplicateList;

    private TextView totalContactsField, cloudContactsField, conflictContactsField;

    private Button addAllcontactsButton, openMergeListButton;

    /**
     * One entry per card, in file order, built by findConflictedContacts.
     */
    private List<MergeContacts> mergeContacts;
    /**
     * Cards in the order readNext returned them from the file.
     */
    private List<VCard> vcardsFromCloud;
    /**
     * Also forwarded unchanged to ConflictListActivity.
     */
    private String vcfFilePath;

    /**
     * Phone contacts read once on the worker before matching; matchCard compares every card
     * against this same list.
     */
    private List<Contact> contacts;

    /**
     * Counts cards, not phone contacts. A card that matches three phone contacts adds one.
     */
    private int duplicateContactCount;

    /**
     * A new dialog replaces this one each time an add step starts, so later setProgress and
     * dismiss calls reach the latest dialog.
     */
    private ProgressDialog progressDialog;
    private FirebaseAnalytics mFirebaseAnalytics;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conflict_operation);

        initAnalytics();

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

        // Views must be bound first, because initView later writes into these fields.
        findAllViews();

        findConflictsAndinitListview();

    }

    private void findConflictsAndinitListview() {
        //initializing convenient progress dialogue
        progressDialog = new ProgressDialog(this);
        // The maximum is 100 because progress is always set as a percentage.
        progressDialog.setMax(100);
        progressDialog.setMessage("Reading contacts and finding duplicates...");
        progressDialog.setTitle("Please Wait");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();


        // Parsing the file and querying the contacts provider run off the UI thread.
        Thread readFileThread = new Thread() {
            @Override
            public void run() {

                // Order matters. The cards must be loaded and the phone contacts read before
                // matching, because findConflictedContacts walks both lists. An unreadable file
                // ends the worker here.
                if (!readContactsFromVcard()) return;


                contacts = getContacts(getContentResolver());
                final boolean isConflictAvailable = findConflictedContacts();

                // Dialogs can only be shown or dismissed on the UI thread, so the result is
                // handled there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        progressDialog.dismiss();

                        // When matches exist, nothing more starts here; the summary filled by
                        // initView waits for a button press.
                        if (isConflictAvailable) {

                        } else {
                            // With no matches, every card is inserted without asking the user.
                            progressDialog = new ProgressDialog(ConflictOperationActivity.this);
                            progressDialog.setMax(100);
                            progressDialog.setMessage("Adding contacts...");
                            progressDialog.setTitle("Please Wait");
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.show();

                            // Provider inserts block, so they run on another worker.
                            Thread thread = new Thread() {
                                @Override
                                public void run() {
                                    skipDuplicatesAndAddAll();
                                }
                            };
                            thread.start();

                        }

                    }
                });

            }


        };

        readFileThread.start();

    }

    private boolean readContactsFromVcard() {
        try {
            // A missing extra or path throws here or at new File, and takes the same error path as
            // an unreadable file.
            vcfFilePath = getIntent().getExtras().getString("file_path");
            Log.i("tanvvvv", vcfFilePath);
            vcardsFromCloud = new ArrayList<>();

            File file = new File(vcfFilePath);

            // The reader is closed by try-with-resources even when parsing fails.
            try (VCardReader reader = new VCardReader(file)) {

                VCard vCard;
                // readNext returns null at the end of the file.
                while ((vCard = reader.readNext()) != null) {
                    vcardsFromCloud.add(vCard);
                    Log.i("tanvvvv", "calledddd");
                }
            }
            return true;
        } catch (Exception e) {
            // This runs on the worker thread, so the toast and finish go to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                    Toast.makeText(ConflictOperationActivity.this, "Error Reading from vcard!!!", Toast.LENGTH_LONG).show();
                    finish();
                }
            });
            return false;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void findAllViews() {
        totalContactsField = (TextView) findViewById(R.id.total_phone_contacts_textview);
        cloudContactsField = (TextView) findViewById(R.id.total_cloud_contacts_textview);
        conflictContactsField = (TextView) findViewById(R.id.duplicate_contacts_textview);
        addAllcontactsButton = (Button) findViewById(R.id.skip_contacts_button);
        openMergeListButton = (Button) findViewById(R.id.manage_contacts_button);


    }

    /**
     * Runs on the UI thread after matching, so vcardsFromCloud and duplicateContactCount are
     * already final.
     */
    private void initView() {

        Cursor phones =
                getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

        // This counts every row in the Contacts table, including contacts without numbers, through
        // a fresh query rather than the contacts list.
        int totalContacts = phones.getCount();
        phones.close();
        totalContactsField.setText("Total Phone Contacts : " + totalContacts);
        cloudContactsField.setText("Total Cloud Contacts : " + vcardsFromCloud.size());
        conflictContactsField.setText("Duplicate Contacts Found : " + duplicateContactCount);

        // Inserts every card, matched or not; the insert loop never reads mergeContacts.
        addAllcontactsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressDialog = new ProgressDialog(ConflictOperationActivity.this);
                progressDialog.setMax(100);
                progressDialog.setMessage("Adding contacts...");
                progressDialog.setTitle("Please Wait");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();

                logAnalyticsEvent("add_all_contacts_on_restore_clicked");

                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        skipDuplicatesAndAddAll();
                    }
                };
                thread.start();
            }
        });

        // Only the file path is passed on, not the matches computed here, and this screen closes.
        openMergeListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ConflictOperationActivity.this, ConflictListActivity.class);
                intent.putExtra("file_path", vcfFilePath);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Builds one Contact for each row of the Contacts table, holding its numbers exactly as
     * stored. The result is an empty list when the cursor is null or empty.
     */
    static List<Contact> getContacts(ContentResolver cr) {

        ArrayList<String> numbers;
        List<Contact> contacts = new ArrayList<>();


        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                null, null, null, null);
        // A null cursor is treated as having no contacts.
        if ((cur != null ? cur.getCount() : 0) > 0) {
            while (cur != null && cur.moveToNext()) {
                String id = cur.getString(
                        cur.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cur.getString(cur.getColumnIndex(
                        ContactsContract.Contacts.DISPLAY_NAME));

                // Contacts without numbers keep an empty list rather than null, so the contains
                // call in matchCard still works.
                numbers = new ArrayList<>();
                if (cur.getInt(cur.getColumnIndex( ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {
                    // One extra query runs for each contact that has phone numbers.
                    Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            new String[]{id}, null);
                    while (pCur.moveToNext()) {
                        String phoneNo = pCur.getString(pCur.getColumnIndex(
                                ContactsContract.CommonDataKinds.Phone.NUMBER));
                        numbers.add(phoneNo);
                    }
                    pCur.close();
                }

                Contact contact = new Contact();
                // The _ID text is parsed to an int; a value outside int range would throw
                // NumberFormatException.
                contact.setId(Integer.parseInt(id));
                contact.setName(name);
                contact.setNumbers(numbers);

                contacts.add(contact);

            }
        }
        if (cur != null) {
            cur.close();
        }
        return contacts;
    }

    /**
     * Runs on the worker thread. Returns true when at least one card matched a phone contact; an
     * empty file returns false.
     */
    private boolean findConflictedContacts() {

        progressDialog.setProgress(0);

        boolean isDuplicateAvailable = false;

        mergeContacts = new ArrayList<>();

        for (int count = 0; count < vcardsFromCloud.size(); count++) {

            //calculating progress
            double progress = (double) count / vcardsFromCloud.size() * 100;
            progressDialog.setProgress((int) progress);

            VCard vcard = vcardsFromCloud.get(count);


            MergeContacts mergeContact = matchCard(vcard, contacts);
            boolean isConflictAvailable = !mergeContact.getConflictedContacts().isEmpty();
            if (isConflictAvailable) isDuplicateAvailable = true;

            if (isConflictAvailable) duplicateContactCount++;

            mergeContacts.add(mergeContact);
        }



        // Posted before the caller's own runnable, so the summary is filled in before the dialog
        // is dismissed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initView();
            }
        });

        return isDuplicateAvailable;


    }

    /**
     * Lists, in a MergeContacts for the card, every phone contact that matches it by name or
     * number.
     */
    static MergeContacts matchCard(VCard vcard, List<Contact> contacts) {

        // The card is kept even when nothing matches, so mergeContacts stays aligned with
        // vcardsFromCloud.
        MergeContacts mergeContact = new MergeContacts();
        mergeContact.setvCard(vcard);


        ArrayList<Contact> conflictedPhoneContacts = new ArrayList<>();


        List<Telephone> vcardPhoneNumbers;
        for (Contact phoneContact : contacts) {

            // Names are compared only when the card has a formatted name and the contact has a
            // display name.
            if (vcard.getFormattedName() != null && phoneContact.getName() != null) {
                // Given "Ann" and family "Lee" give "Ann Lee", which becomes "AnnLee" once spaces
                // are stripped. This matches "Ann  Lee" but not "ann lee", because case is kept.
                String structuredName = vcard.getStructuredName().getGiven() + " " + vcard.getStructuredName().getFamily();
                if (vcard.getFormattedName().getValue().replaceAll(" ", "").equals(phoneContact.getName().replaceAll(" ", "")) ||
                        structuredName.replaceAll(" ", "").equals(phoneContact.getName().replaceAll(" ", ""))) {
                    conflictedPhoneContacts.add(phoneContact);
                    // Skipping the number check stops a name-matched contact from being added a
                    // second time.
                    continue;
                }
            }


            vcardPhoneNumbers = vcard.getTelephoneNumbers();
            if (vcardPhoneNumbers != null) {
                for (Telephone number:vcardPhoneNumbers) {
                    // This is an exact string match against the stored numbers after trimming the
                    // card text. "+1 555 0100" and "5550100" therefore do not match.
                    if (phoneContact.getNumbers().contains(number.getText().trim())) {
                        conflictedPhoneContacts.add(phoneContact);
                        // The break adds each contact at most once per card, even when several
                        // numbers match.
                        break;
                    }
                }

            }

        }

        mergeContact.setConflictedContacts(conflictedPhoneContacts);

        return mergeContact;
    }

    /**
     * Inserts each card as a new contact. A RemoteException or OperationApplicationException is
     * printed and the loop continues with the next card.
     */
    private void skipDuplicatesAndAddAll() {

        ContactOperations operations = new ContactOperations(getApplicationContext());
        for (int count = 0; count < vcardsFromCloud.size(); count++) {

            //calculating progress
            double progress = (double) count / mergeContacts.size() * 100;
            progressDialog.setProgress((int) progress);

            VCard vCard = vcardsFromCloud.get(count);
            try {
                operations.insertContact(vCard);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }


        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The restore time is saved as milliseconds in text, under "restore", only after
                // the loop has finished. commit writes synchronously.
                SharedPreferences.Editor editor = getSharedPreferences(Urls.prefs_file_name, MODE_PRIVATE).edit();
                editor.putString("restore", ""+System.currentTimeMillis());
                editor.commit();

                progressDialog.dismiss();
                Toast.makeText(ConflictOperationActivity.this, "Completed", Toast.LENGTH_LONG).show();
                finish();
            }
        });

    }



    private void initAnalytics() {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    /**
     * The event name is also sent as ITEM_NAME, with the content type fixed to "button".
     */
    private void logAnalyticsEvent(String name) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
        mFirebaseAnalytics.logEvent(name, bundle);
    }
}

/*
 * Loads the device's contacts on a background thread, sorts them by name and shows them in a
 * checkable list. The menu can toggle every check, or export the checked contacts into one vCard
 * file on external storage. That file is then either shared through a send intent or uploaded to
 * Firebase Storage, with the count and time recorded in the Realtime Database and local
 * preferences. The public `flag` field gates the work: it stays false until the list has loaded
 * and while an export runs. The `vfile`, `filePath` and `contactCount` fields are set by `getVCF`
 * and read afterwards by the share and upload steps, so those steps must run after it.
 */
package com.garbelio.CSync;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter;
import com.garbelio.CSync.adapter.ContactsListAdapter;
import com.garbelio.CSync.model.backup_contact_models.ContactModel;
import com.garbelio.CSync.static_data.Urls;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BackupContactActivity extends AppCompatActivity {

    private ContactsListAdapter mAdapter;
    private ArrayList<ContactModel> contactList;
    private ListView contactListView;
    private ProgressBar progressBar;
    /**
     * Delay in milliseconds before the list rows start fading in, passed to the view animator in
     * initListView.
     */
    private int INITIAL_DELAY_MILLIS = 300;
    /**
     * Select-all toggle state: while true, the next press unchecks every contact and shows the
     * unchecked icon; while false, the next press checks them all.
     */
    private boolean click = true;
    /**
     * Set true on the UI thread once contacts are loaded, and cleared while a share or sync export
     * runs; select-all, share and sync do nothing while it is false.
     */
    public boolean flag = false;
    /**
     * Created in onCreateOptionsMenu and swapped in as a menu item's action view, spinning, while
     * an export is in progress.
     */
    private ImageView rotateShareIcon, rotateSyncIcon;
    private Animation shareRotation, syncRotation;
    private Thread syncThread, shareThread;


    //FIREBASE
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Null when nobody is signed in; the sync item is then hidden, because the upload path and
     * database node are built from this user's uid.
     */
    private FirebaseUser firebaseUser;
    private FirebaseStorage mFirebaseStorage;
    private FirebaseDatabase mFirebaseDatabase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_contact);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        initAnalytics();
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser(); //getting current user
        mFirebaseStorage = FirebaseStorage.getInstance();
        mFirebaseDatabase = FirebaseDatabase.getInstance();
        // Caps upload retries at 3000 ms, so a failing upload reaches the failure listener sooner.
        mFirebaseStorage.setMaxUploadRetryTimeMillis(3000);

        contactList = new ArrayList<>();
        // Views must be found before loading starts, since the load callback touches
        // contactListView and progressBar.
        findAllViews();
        getContactList();
    }

    // Reading contacts is a blocking/heavy operation so doing in background using Thread
    private void getContactList() {
        // Each call starts from a fresh list that the background thread fills.
        contactList = new ArrayList<>();

        new Thread(new Runnable() {
            public void run() {
                ContentResolver cr = getContentResolver();
                Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
                // A null cursor is treated as zero rows, so nothing is added.
                if ((cur != null ? cur.getCount() : 0) > 0) {
                    while (cur != null && cur.moveToNext()) {
                        String id = cur.getString(
                                cur.getColumnIndex(ContactsContract.Contacts._ID));
                        String name = cur.getString(cur.getColumnIndex(
                                ContactsContract.Contacts.DISPLAY_NAME));
                        // Stays empty for contacts without a phone number.
                        String phoneNumber = "";


                        if (cur.getInt(cur.getColumnIndex(
                                ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {

                            // Only the first phone row of the contact is used; any further numbers
                            // are ignored.
                            Cursor pCur = cr.query(
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                    null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                    new String[]{id}, null);
                            if (pCur.moveToNext()) {
                                phoneNumber = pCur.getString(pCur.getColumnIndex(
                                        ContactsContract.CommonDataKinds.Phone.NUMBER));
                            }
                            pCur.close();
                        }
                        ContactModel contactModel = new ContactModel(id, name, phoneNumber);
                        contactList.add(contactModel);
                    }
                }
                if (cur != null) {
                    cur.close();
                }

                //sort the List according to name
                Collections.sort(contactList, new Comparator<ContactModel>() {
                    @Override
                    public int compare(ContactModel n1, ContactModel n2) {
                        if (n1.getName() == null)
                            n1.setName("Unknown Contact");
                        if (n2.getName() == null)
                            n2.setName("Unknown Contact");
                        return n1.getName().compareTo(n2.getName());
                    }
                });

                // View changes must run on the main thread; setting flag here is what enables the
                // menu actions.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        contactListView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        flag = true;
                        initListView();
                    }
                });
            }
        }).start();
    }

    private String vfile;
    private String filePath;
    private int contactCount;

    /**
     * Writes every checked contact's vCard into one file by appending, and runs on the share or
     * sync worker thread. It returns true only if at least one contact is checked and every export
     * succeeds. On the first failure it returns false and leaves any cards already written in the
     * file.
     */
    private Boolean getVCF() {
        Boolean getVcfResultFlag = false;
        vfile = "IITSyncBackup_Contacts.vcf";
        filePath = Environment.getExternalStorageDirectory().toString() + File.separator + vfile;

        File vcfile = new File(filePath);
        // Writes below append, so the previous export's file is removed first; otherwise its cards
        // would stay at the front of the new file.
        if (vcfile.exists()) {
            vcfile.delete();
        }
        // Counts the checked contacts, e.g. 3 checked gives 3; sendDataToDatabase stores this
        // value.
        contactCount = 0;
        for (int i = 0; i < contactList.size(); i++) {
            if (contactList.get(i).isChecked()) {
                getVcfResultFlag = true;
                contactCount++;
                Log.d("simul", contactList.get(i).getId() + " id");
                Uri uri = null;

                // Selects the single contact row by _ID to read its lookup key.
                Cursor cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null,
                        ContactsContract.Contacts._ID + "=" + contactList.get(i).getId(), null, null);

                for (int j = 0; j < cursor.getCount(); j++) {
                    cursor.moveToPosition(j);
                    String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                    // CONTENT_VCARD_URI with a lookup key appended yields the vCard text of that
                    // one contact.
                    uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);
                    Log.d("simul", "uri - " + uri.toString());
                }
                FileInputStream fis = null;
                FileOutputStream mFileOutputStream = null;
                try {
                    AssetFileDescriptor fd = getContentResolver().openAssetFileDescriptor(uri, "r");
                    fis = fd.createInputStream();
                    byte[] buf = readBytes(fis);
                    String vCard = new String(buf);
                    // Append mode true, so each checked contact adds its card after the ones
                    // already in the file.
                    mFileOutputStream = new FileOutputStream(filePath, true);
                    mFileOutputStream.write(vCard.getBytes());
                    Log.d("Vcard", vCard);
                    fis.close();
                    mFileOutputStream.close();

                } catch (Exception e1) {
                    e1.printStackTrace();
                    return false;
                } finally {
                    try {
                        cursor.close();
                        if (fis != null) fis.close();
                        if (mFileOutputStream != null) mFileOutputStream.close();
                    } catch (Exception e) {

                    }
                }

            }
        }
        return getVcfResultFlag;
    }

    private void findAllViews() {
        progressBar = findViewById(R.id.progress_bar);
        contactListView = findViewById(R.id.contact_listview);
        contactListView.setFitsSystemWindows(true);
    }

    /**
     * Copies the whole stream into memory in 1024-byte reads until read returns -1; e.g. 2500
     * bytes arrive as 1024, 1024 and 452. The caller closes the stream.
     */
    public byte[] readBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }

    /**
     * Wraps the contacts adapter in an AlphaInAnimationAdapter so rows fade in; the list view is
     * attached first so that the animator can be read to set its delay.
     */
    private void initListView() {

        try {
            mAdapter = new ContactsListAdapter(this, R.layout.contacts_list_view_row, contactList);
            AlphaInAnimationAdapter animationAdapter = new AlphaInAnimationAdapter(mAdapter);
            animationAdapter.setAbsListView(contactListView);

            assert animationAdapter.getViewAnimator() != null;
            animationAdapter.getViewAnimator().setInitialDelayMillis(INITIAL_DELAY_MILLIS);

            contactListView.setAdapter(animationAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Besides inflating the menu, prepares the two spinning icons used as action views during
     * share and sync.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.backup_contact_menu, menu);

        LayoutInflater inflater = (LayoutInflater) getSystemService
                (LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because they are later set directly as menu action views.
        rotateShareIcon = (ImageView) inflater.inflate(R.layout.animated_share_icon, null);
        rotateSyncIcon = (ImageView) inflater.inflate(R.layout.animated_sync_icon, null);

        shareRotation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        syncRotation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        // INFINITE repeats keep each icon spinning until clearAnimation is called when the work
        // ends.
        shareRotation.setRepeatCount(Animation.INFINITE);
        syncRotation.setRepeatCount(Animation.INFINITE);

        if (firebaseUser == null)
            menu.findItem(R.id.sync_menu_item).setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.select_all_menu_item:
                // Ignored until the list has loaded; break falls through to the super call at the
                // end.
                if (!flag)
                    break;
                if (click) {
                    item.setIcon(getResources().getDrawable(R.drawable.ic_not_check));
                    click = false;
                    for (int i = 0; i < contactList.size(); i++)
                        contactList.get(i).setChecked(false);
                    mAdapter.notifyDataSetChanged();
                } else {
                    item.setIcon(getResources().getDrawable(R.drawable.ic_check));
                    click = true;
                    for (int i = 0; i < contactList.size(); i++)
                        contactList.get(i).setChecked(true);
                    mAdapter.notifyDataSetChanged();
                }
                return true;
            // Disables the item and shows the spinning icon, builds the file off the main thread,
            // then restores the item on the UI thread and shares only if something was written.
            case R.id.share_menu_item:
                logAnalyticsEvent("share_button_on_backup_menu_clicked");
                if (!contactList.isEmpty() && flag) {
                    flag = false;
                    rotateShareIcon.startAnimation(shareRotation);
                    item.setActionView(rotateShareIcon);
                    item.setEnabled(false);

                    shareThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // This local flag holds getVCF's result and shadows the field, so the
                            // field is reached through BackupContactActivity.this.flag.
                            final Boolean flag = getVCF();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    item.setEnabled(true);
                                    item.getActionView().clearAnimation();
                                    item.setActionView(null);
                                    if (flag)
                                        shareVCF();
                                    BackupContactActivity.this.flag = true;
                                }
                            });
                        }
                    });
                    shareThread.start();
                }
                return true;
            // Same start as share, but on success the icon keeps spinning until the upload
            // listeners restore the item.
            case R.id.sync_menu_item:
                logAnalyticsEvent("sync_button_on_backup_menu_clicked");
                if (!contactList.isEmpty() && flag) {
                    flag = false;
                    rotateSyncIcon.startAnimation(syncRotation);
                    item.setActionView(rotateSyncIcon);
                    item.setEnabled(false);

                    syncThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final boolean flag = getVCF();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (flag)
                                        sendVCFtoServer(item);
                                    else {
                                        item.setEnabled(true);
                                        item.getActionView().clearAnimation();
                                        item.setActionView(null);
                                        BackupContactActivity.this.flag = true;
                                    }
                                }
                            });
                        }
                    });
                    syncThread.start();
                }
                return true;
            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);
        }
        // Reached only when select-all breaks out because the list has not loaded yet.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the vCard file built by getVCF through a text/x-vcard send intent.
     */
    private void shareVCF() {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.setType("text/x-vcard");
        Log.i("file_path_location", filePath);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            share.putExtra(Intent.EXTRA_STREAM,
                    FileProvider.getUriForFile(this,
                            getApplicationContext().getPackageName() + ".com.garbelio.CSync.provider", new File(filePath)));
        } else {
            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
        }
        try {
            // If no app handles the intent, startActivity throws, which is caught and reported
            // with a toast.
            startActivity(share);
        } catch (Exception e) {
            Toast.makeText(this, "No sharing app found for V-card", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Uploads the vCard to backups/<uid>/contacts/<vfile>, so each sync replaces the same object.
     * The listeners are registered with this activity, so they are scoped to its lifecycle.
     */
    private void sendVCFtoServer(final MenuItem item) {
        StorageReference fileRef = mFirebaseStorage.getReference()
                .child("backups/" + firebaseUser.getUid() + "/contacts/" + vfile);
        Uri file = Uri.fromFile(new File(filePath));
        try {
            fileRef.putFile(file)
                    .addOnSuccessListener(this, new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            Log.d("simul", "Your contacts is sync to storage now");
                            Toast.makeText(BackupContactActivity.this, "Your contacts is sync to storage now", Toast.LENGTH_SHORT).show();
                            item.setEnabled(true);
                            item.getActionView().clearAnimation();
                            item.setActionView(null);
                            // Re-enables share and sync once the upload has finished.
                            flag = true;

                            // Metadata is written only after a successful upload.
                            sendDataToDatabase();
                        }
                    })
                    .addOnFailureListener(this, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            e.printStackTrace();
                            Toast.makeText(BackupContactActivity.this, "Sync not complete. Internet is too slow or gone, please check.", Toast.LENGTH_SHORT).show();
                            item.setEnabled(true);
                            item.getActionView().clearAnimation();
                            item.setActionView(null);
                            flag = true;
                        }
                    });
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Records the backup in the user's database node: contactCount and backupTime, stored as
     * milliseconds in a double, e.g. 1700000000000.0. It then waits for one read of the node
     * before saving the same millisecond value as a string under both the "backup" and "restore"
     * preference keys.
     */
    private void sendDataToDatabase() {
        final Long timeStamp = System.currentTimeMillis();
        final double timeStampInDouble = timeStamp.doubleValue();
        DatabaseReference dataRef = mFirebaseDatabase.getReference().child("users/" + firebaseUser.getUid());
        dataRef.child("contactCount").setValue(contactCount);
        dataRef.child("backupTime").setValue(timeStampInDouble);
        // A single-value listener fires once and then detaches; a cancelled read leaves the
        // preferences unchanged.
        dataRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                SharedPreferences.Editor pref = getSharedPreferences(Urls.prefs_file_name, Context.MODE_PRIVATE).edit();
                pref.putString("backup", String.valueOf(timeStamp));
                pref.putString("restore", String.valueOf(timeStamp));
                // commit writes the preferences synchronously, on the main thread where this
                // callback runs.
                pref.commit();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    //Analytics code
    private void initAnalytics() {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    /**
     * Logs an event whose name is also sent as the item name, with content type "button".
     */
    private void logAnalyticsEvent(String eventName) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, eventName);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
        mFirebaseAnalytics.logEvent(eventName, bundle);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}

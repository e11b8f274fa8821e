/*
 * Serves as the home screen: its buttons open the backup and duplicate screens, fetch the
 * signed-in user's backup for restoring, or replay the intro. Each onResume rereads three
 * epoch-millisecond strings from the shared prefs file and shows them as local date and time, so
 * times written by other screens appear on return. A restore downloads from Firebase Storage into
 * the cache dir and, on success, passes the local path to ConflictOperationActivity as
 * "file_path".
 */
package com.garbelio.CSync;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.garbelio.CSync.static_data.Urls;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

/**
 * The home screen: opens backup, restore and duplicate search, and shows when each last ran.
 */
public class FeedActivity extends AppCompatActivity {

    /**
     * Static so showAd can run without an instance; it is null until the first onCreate and
     * replaced by each later one.
     */
    private static InterstitialAd mInterstitialAd;

    private TextView backupTimeField, restoreTimeField, duplicateTimeField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed);

        // Loading starts at creation so an ad can be ready by the time showAd is called.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.loadAd();

        backupTimeField = (TextView) findViewById(R.id.backup_time_textview);
        restoreTimeField = (TextView) findViewById(R.id.restore_time_textview);
        duplicateTimeField = (TextView) findViewById(R.id.duplicate_time_textview);

        findViewById(R.id.backup_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(FeedActivity.this, BackupContactActivity.class));
            }
        });
        findViewById(R.id.restore_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                restoreContacts();
            }
        });
        findViewById(R.id.duplicate_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(FeedActivity.this, DuplicateListActivity.class));
            }
        });
        findViewById(R.id.intro_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // "2" shows the slides again and returns here without LoginActivity.
                getSharedPreferences(Urls.prefs_file_name, MODE_PRIVATE).edit().putString("splash_state", "2").commit();
                startActivity(new Intent(FeedActivity.this, SplashActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences prefs = getSharedPreferences(Urls.prefs_file_name, MODE_PRIVATE);
        backupTimeField.setText("Last backup : " + formatTime(prefs.getString("backup", null)));
        restoreTimeField.setText("Last restore : " + formatTime(prefs.getString("restore", null)));
        duplicateTimeField.setText("Last duplicate merge : " + formatTime(prefs.getString("duplicate_find", null)));
    }

    /**
     * Null means the action never ran and shows the "never" string; otherwise the string is parsed
     * as epoch milliseconds, so a value from System.currentTimeMillis() shows as that moment in
     * the device's locale and time zone. A non-numeric value makes Long.parseLong throw
     * NumberFormatException.
     */
    private String formatTime(String millis) {
        if (millis == null) {
            return getString(R.string.never);
        }
        return DateFormat.getDateTimeInstance().format(new Date(Long.parseLong(millis)));
    }

    /**
     * Fetches the synced backup file to a local copy and hands its path to
     * ConflictOperationActivity.
     */
    private void restoreContacts() {
        // A fixed name in the cache dir, reused by each restore; the same name also forms the last
        // part of the Storage path.
        final File file = new File(getCacheDir(), "IITSyncBackup_Contacts.vcf");
        FirebaseStorage.getInstance().getReference()
                .child("backups/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/contacts/" + file.getName())
                .getFile(file)
                .addOnSuccessListener(this, new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                        Intent intent = new Intent(FeedActivity.this, ConflictOperationActivity.class);
                        intent.putExtra("file_path", file.getAbsolutePath());
                        startActivity(intent);
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // Any download failure, not only a missing file, shows this message.
                        Toast.makeText(FeedActivity.this, "No backup found in the cloud", Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Does nothing until a FeedActivity has created the ad.
     */
    public static void showAd() {
        if (mInterstitialAd != null) {
            mInterstitialAd.show();
        }
    }
}

/*
 * Drives the intro, sign-in and home screens under Robolectric and checks which activity each
 * action starts and what it writes to the app's shared preferences. Every test starts signed out.
 * The preferences entry "splash_state" carries the intro's mode between screens: "1" is set when
 * the first-run intro is skipped, and "2" is set by the home screen's intro button. Worker results
 * reach the main thread only through its looper, so the tests poll with waitUntil. Each
 * getNextStartedActivity call consumes one started intent, so successive checks see successive
 * screens.
 */
package com.garbelio.CSync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import com.garbelio.CSync.static_data.Urls;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static com.garbelio.CSync.TestSupport.startedClass;
import static com.garbelio.CSync.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IntroSignInHomeTest {
    /**
     * Opened under Urls.prefs_file_name, so the tests seed and read the same entries the screens
     * use.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Signs out first, so no user carries into a test; the sign-in test relies on this when it
        // asserts there is no current user after a refused attempt.
        FirebaseAuth.getInstance().signOut();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences(Urls.prefs_file_name, Context.MODE_PRIVATE);
    }

    @Test
    public void firstLaunchShowsFourSlidesThenSkipOpensLoginForGood() throws Exception {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // The pager's adapter may be set only after queued main-looper work, so the count is read
        // once the adapter exists; four is the number of intro slides expected.
        waitUntil(() -> splash.getPager().getAdapter() != null);
        assertEquals(4, splash.getPager().getAdapter().getCount());

        // On a first launch, skip both opens LoginActivity and stores "1", marking the intro as
        // seen.
        splash.findViewById(R.id.skip).performClick();
        assertEquals(LoginActivity.class.getName(), startedClass(shadowOf(splash).getNextStartedActivity()));
        assertEquals("1", prefs.getString("splash_state", null));

        // With "1" stored, a new splash finishes at once and forwards to login.
        SplashActivity later = Robolectric.setupActivity(SplashActivity.class);
        assertTrue(later.isFinishing());
        assertEquals(LoginActivity.class.getName(), startedClass(shadowOf(later).getNextStartedActivity()));
    }

    @Test
    public void introAgainReturnsWithoutLogin() throws Exception {
        // Seeds the value the home screen's intro button writes, so the splash acts as a replay.
        prefs.edit().putString("splash_state", "2").commit();
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        waitUntil(() -> splash.getPager().getAdapter() != null);
        assertEquals(4, splash.getPager().getAdapter().getCount());

        // In replay mode, skip starts nothing and only finishes, returning to whatever opened the
        // intro.
        splash.findViewById(R.id.skip).performClick();
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void signInRefusesAnEmptyFieldAndOpensHomeWithBoth() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.email_edittext)).setText("ann@example.com");
        // With the password still empty, the click shows a toast and signs nobody in.
        login.findViewById(R.id.sign_in_button).performClick();
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        ((EditText) login.findViewById(R.id.password_edittext)).setText("secret");
        // With both fields filled, sign-in completes off the main thread, so the test waits for
        // the login screen to finish. The expected uid is the email with '@' and '.' replaced by
        // '_'.
        login.findViewById(R.id.sign_in_button).performClick();
        waitUntil(login::isFinishing);
        assertEquals(FeedActivity.class.getName(), startedClass(shadowOf(login).getNextStartedActivity()));
        assertEquals("ann_example_com", FirebaseAuth.getInstance().getCurrentUser().getUid());
    }

    @Test
    public void homeOpensItsScreensAndShowsTheStoredTimes() throws Exception {
        // The backup time is stored as epoch milliseconds in a string. The label is expected to
        // contain that instant in the default date-time format, while the duplicate label, with no
        // stored value, shows "Never".
        prefs.edit().putString("backup", "1700000000000").commit();
        // The home screen is opened with a user already signed in.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("home@example.com", "pw");
        FeedActivity feed = Robolectric.setupActivity(FeedActivity.class);

        assertTrue(((TextView) feed.findViewById(R.id.backup_time_textview)).getText().toString()
                .contains(java.text.DateFormat.getDateTimeInstance().format(new java.util.Date(1700000000000L))));
        assertTrue(((TextView) feed.findViewById(R.id.duplicate_time_textview)).getText().toString().contains("Never"));

        // Each click's intent is consumed before the next click, so each assertion sees only the
        // screen that button opened.
        feed.findViewById(R.id.backup_button).performClick();
        assertEquals(BackupContactActivity.class.getName(), startedClass(shadowOf(feed).getNextStartedActivity()));
        feed.findViewById(R.id.duplicate_button).performClick();
        assertEquals(DuplicateListActivity.class.getName(), startedClass(shadowOf(feed).getNextStartedActivity()));
        feed.findViewById(R.id.intro_button).performClick();
        assertEquals(SplashActivity.class.getName(), startedClass(shadowOf(feed).getNextStartedActivity()));
        // The intro button leaves "2" behind, which is the replay mode that
        // introAgainReturnsWithoutLogin seeds.
        assertEquals("2", prefs.getString("splash_state", null));
    }

    @Test
    public void restoreHandsTheSyncedFileOnOrSaysThereIsNone() throws Exception {
        // This user has nothing stored yet, so the first restore shows a toast and opens nothing.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("restore@example.com", "pw");
        FeedActivity feed = Robolectric.setupActivity(FeedActivity.class);
        feed.findViewById(R.id.restore_button).performClick();
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("No backup found in the cloud", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(feed).getNextStartedActivity());

        File backup = File.createTempFile("backup", ".vcf", feed.getCacheDir());
        Files.write(backup.toPath(), "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ann\r\nEND:VCARD\r\n".getBytes());
        FirebaseStorage.getInstance().getReference()
                .child("backups/restore_example_com/contacts/IITSyncBackup_Contacts.vcf")
                .putFile(android.net.Uri.fromFile(backup));
        feed.findViewById(R.id.restore_button).performClick();
        // peekNextStartedActivity leaves the intent in place for the getNextStartedActivity call
        // that follows.
        waitUntil(() -> shadowOf(feed).peekNextStartedActivity() != null);
        Intent started = shadowOf(feed).getNextStartedActivity();
        assertEquals(ConflictOperationActivity.class.getName(), startedClass(started));
        // The copy handed over in "file_path" must match the uploaded bytes exactly, CRLF line
        // ends included.
        assertEquals("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ann\r\nEND:VCARD\r\n",
                new String(Files.readAllBytes(new File(started.getStringExtra("file_path")).toPath())));
    }
}

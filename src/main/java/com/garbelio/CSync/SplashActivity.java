/*
 * Shows a four-slide intro, then hands over to the login screen. The "splash_state" value in
 * shared preferences steers the flow. At launch, "1" sends the user straight to LoginActivity.
 * Leaving the intro by skip, done or back opens LoginActivity unless the value is "2", and then
 * writes "1". Because every exit writes "1", the intro is normally seen once.
 */
package com.garbelio.CSync;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;
import com.garbelio.CSync.splash_fragments.SplashFragment;
import com.garbelio.CSync.static_data.Urls;

public class SplashActivity extends AppIntro {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the exact string "1" bypasses the intro; the default "0" and any other value fall
        // through to the slides.
        if (getSharedPreferences(Urls.prefs_file_name, MODE_PRIVATE).getString("splash_state", "0").equals("1")) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
        }
        addSlide(new SplashFragment().setResourceId(R.drawable.splash_1));
        addSlide(new SplashFragment().setResourceId(R.drawable.splash_2));
        addSlide(new SplashFragment().setResourceId(R.drawable.splash_3));
        addSlide(new SplashFragment().setResourceId(R.drawable.splash_4));
        setBarColor(Color.parseColor("#00796b"));
    }

    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);

        SharedPreferences.Editor editor;
        SharedPreferences sharedPreferences = getSharedPreferences(Urls.prefs_file_name, MODE_PRIVATE);
        // When the state is "2", this exit closes the intro without opening the login screen, but
        // the state is still overwritten with "1".
        if (!sharedPreferences.getString("splash_state", "0").equals("2")) {
            Intent i = new Intent(this, LoginActivity.class);
            startActivity(i);
        }
        editor = sharedPreferences.edit();
        editor.putString("splash_state", "1");
        // commit writes synchronously, so the new state is saved before the activity finishes.
        editor.commit();
        finish();
    }

    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        SharedPreferences.Editor editor;
        SharedPreferences sharedPreferences = getSharedPreferences(Urls.prefs_file_name, MODE_PRIVATE);
        // Same rule as skipping: no login screen for state "2", and "1" is stored either way.
        if (!sharedPreferences.getString("splash_state", "0").equals("2")) {
            Intent i = new Intent(this, LoginActivity.class);
            startActivity(i);
        }
        editor = sharedPreferences.edit();
        editor.putString("splash_state", "1");
        editor.commit();
        finish();
    }

    public void onBackPressed() {
        SharedPreferences.Editor editor;
        SharedPreferences sharedPreferences = getSharedPreferences(Urls.prefs_file_name, MODE_PRIVATE);
        if (!sharedPreferences.getString("splash_state", "0").equals("2")) {
            Intent i = new Intent(this, LoginActivity.class);
            startActivity(i);
        }
        editor = sharedPreferences.edit();
        editor.putString("splash_state", "1");
        editor.commit();
        finish();
        // The login screen is started and the activity finished before the default back handling
        // runs.
        super.onBackPressed();
    }
}

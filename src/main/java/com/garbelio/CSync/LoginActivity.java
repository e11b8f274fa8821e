/*
 * Decides on the current Firebase user before any layout exists, so only the sign-in path finds
 * the views. On a tap, signIn validates input locally and disables the button while the request is
 * pending. The activity-scoped listeners then either hand over to openFeed or re-enable the button
 * and show the exception's message.
 */
package com.garbelio.CSync;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

/**
 * Signs the user in with email and password through Firebase Auth, then opens FeedActivity. A
 * user who is already signed in goes straight on.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText emailField, passwordField;
    private Button signInButton;
    private FirebaseAuth mAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAuth = FirebaseAuth.getInstance();
        if (mAuth.getCurrentUser() != null) {
            openFeed();
            // Nothing below may run here: the layout isn't set and the fields stay null.
            return;
        }
        setContentView(R.layout.activity_login);
        findAllViews();

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signIn();
            }
        });
    }

    private void findAllViews() {
        emailField = (EditText) findViewById(R.id.email_edittext);
        passwordField = (EditText) findViewById(R.id.password_edittext);
        signInButton = (Button) findViewById(R.id.sign_in_button);
    }

    private void signIn() {
        // Only the email is trimmed; spaces in the password count.
        String email = emailField.getText().toString().trim();
        String password = passwordField.getText().toString();
        // An empty field never reaches Firebase.
        if (email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "Please enter email and password", Toast.LENGTH_SHORT).show();
            return;
        }
        // Stays disabled until the request fails, so repeated taps can't start a second sign-in;
        // success leaves this screen instead.
        signInButton.setEnabled(false);
        mAuth.signInWithEmailAndPassword(email, password)
                .addOnSuccessListener(this, new OnSuccessListener<AuthResult>() {
                    @Override
                    public void onSuccess(AuthResult authResult) {
                        openFeed();
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        signInButton.setEnabled(true);
                        Toast.makeText(LoginActivity.this, "Sign in failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void openFeed() {
        startActivity(new Intent(this, FeedActivity.class));
        // Finishing keeps the login screen off the back stack, so Back from the feed doesn't
        // return to it.
        finish();
    }
}

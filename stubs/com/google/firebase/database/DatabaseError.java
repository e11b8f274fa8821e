package com.google.firebase.database;

/**
 * Error type of the in-memory FirebaseDatabase replacement, which never cancels a listener.
 */
public class DatabaseError {
}

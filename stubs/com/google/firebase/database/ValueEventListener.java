package com.google.firebase.database;

/**
 * Listener of the in-memory FirebaseDatabase replacement.
 */
public interface ValueEventListener {
    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}

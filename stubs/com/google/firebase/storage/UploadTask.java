package com.google.firebase.storage;

/**
 * The in-memory FirebaseStorage replacement's upload result; an upload there is done at once.
 */
public class UploadTask {
    public static class TaskSnapshot {
    }
}

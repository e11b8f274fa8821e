package com.google.firebase.storage;

/**
 * The in-memory FirebaseStorage replacement's download result; a download there is done at once.
 */
public class FileDownloadTask {
    public static class TaskSnapshot {
    }
}

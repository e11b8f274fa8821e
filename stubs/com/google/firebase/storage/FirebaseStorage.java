package com.google.firebase.storage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Small working replacement for Firebase Storage, which no registry here serves: each uploaded
 * file's bytes are kept in memory under its path for as long as the process runs.
 */
public class FirebaseStorage {
    private static final FirebaseStorage instance = new FirebaseStorage();

    final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public static FirebaseStorage getInstance() {
        return instance;
    }

    /** Nothing is sent over a network here, so there is nothing to retry. */
    public void setMaxUploadRetryTimeMillis(long maxTransferRetryMillis) {
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }
}

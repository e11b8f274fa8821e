package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A path in the in-memory FirebaseStorage replacement.
 */
public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(storage, path.isEmpty() ? pathString : path + "/" + pathString);
    }

    /** Keeps the bytes of the local file that uri names; fails when it cannot be read. */
    public Task<UploadTask.TaskSnapshot> putFile(Uri uri) {
        try {
            storage.files.put(path, Files.readAllBytes(new File(uri.getPath()).toPath()));
            return Tasks.forResult(new UploadTask.TaskSnapshot());
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    /** Writes the bytes kept under this path to destinationFile; fails when none were uploaded. */
    public Task<FileDownloadTask.TaskSnapshot> getFile(File destinationFile) {
        byte[] bytes = storage.files.get(path);
        if (bytes == null) {
            return Tasks.forException(new FileNotFoundException("Object does not exist at location: " + path));
        }
        try {
            Files.write(destinationFile.toPath(), bytes);
            return Tasks.forResult(new FileDownloadTask.TaskSnapshot());
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }
}

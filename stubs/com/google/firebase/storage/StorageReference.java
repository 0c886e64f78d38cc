/* Stand-in for Firebase Storage's reference to an object by path (see FirebaseStorage). */
package com.google.firebase.storage;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class StorageReference {

    private final FirebaseStorage storage;
    private final String path; // segments joined with '/', no leading or trailing '/'

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder joined = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) {
                joined.append(joined.length() == 0 ? "" : "/").append(segment);
            }
        }
        return new StorageReference(storage, joined.toString());
    }

    public String getPath() {
        return "/" + path;
    }

    public UploadTask putBytes(byte[] bytes) {
        return new UploadTask(FirebaseStorage.onMainThread(() -> {
            storage.objects.put(path, bytes);
            return new UploadTask.TaskSnapshot();
        }));
    }

    /** Uploads what the application's ContentResolver reads from the uri. */
    public UploadTask putFile(Uri uri) {
        return new UploadTask(FirebaseStorage.onMainThread(() -> {
            storage.objects.put(path, read(uri));
            return new UploadTask.TaskSnapshot();
        }));
    }

    /** Fails when there is no object at this path. */
    public Task<Void> delete() {
        return FirebaseStorage.onMainThread(() -> {
            if (storage.objects.remove(path) == null) {
                // Firebase fails here with a StorageException carrying the object-not-found code;
                // this stub throws a plain FirebaseException, so a check for StorageException or
                // its code does not match.
                throw new FirebaseException("Object does not exist at location.");
            }
            return null;
        });
    }

    /** For FirebaseImageLoader's stand-in: the stored bytes now, or null when there is no object. */
    public byte[] getStoredBytes() {
        return storage.objects.get(path);
    }

    private static byte[] read(Uri uri) throws Exception {
        // The app passes no Context, so this stand-in takes the application from the framework
        // (ActivityThread.currentApplication(), hidden from the SDK, hence reflection).
        Context context = (Context) Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication").invoke(null);
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new FileNotFoundException(uri.toString());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}

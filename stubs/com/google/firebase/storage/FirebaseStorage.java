/*
 * Stand-in for Firebase Storage, written for this app from its calls: objects (byte arrays) by path,
 * kept in memory for the life of the process. Results arrive through play-services Tasks completed
 * on the main thread, as Firebase's do.
 */
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseStorage {

    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    // Path (no leading '/') -> bytes. Written on the main thread, read by Glide's threads too.
    final Map<String, byte[]> objects = new ConcurrentHashMap<>();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    public StorageReference getReference(String location) {
        return getReference().child(location);
    }

    static <T> Task<T> onMainThread(Callable<T> work) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                // The work itself runs on the main thread here; Firebase does uploads and deletes
                // off it and only calls listeners there.
                source.setResult(work.call());
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }
}

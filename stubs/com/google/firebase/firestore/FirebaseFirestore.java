/*
 * Stand-in for Firebase Cloud Firestore, written for this app from its calls: documents by path
 * (with sub-collections) kept in memory for the life of the process. Results arrive through
 * play-services Tasks completed on the main thread, and snapshot listeners run there, as
 * Firestore's do.
 */
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseFirestore {

    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    // Full document path ("Users/u1/Notifications/n1") -> its fields as plain values. A stored map
    // is never changed in place: writes put a new one, so snapshots can keep the old one.
    private final Map<String, Map<String, Object>> mDocs = new HashMap<>();
    private final List<Listener> mListeners = new ArrayList<>();

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(collectionPath);
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static <T> Task<T> completed(T result, Exception error) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        post(() -> {
            if (error == null) {
                source.setResult(result);
            } else {
                source.setException(error);
            }
        });
        return source.getTask();
    }

    // A test may name one document path whose reads fail, as they do on a device that is offline.
    public static String sFailingPath;

    synchronized Task<DocumentSnapshot> getDocument(String path) {
        if (path.equals(sFailingPath)) {
            return completed(null, new FirebaseFirestoreException("UNAVAILABLE: " + path));
        }
        return completed(new DocumentSnapshot(path, mDocs.get(path)), null);
    }

    synchronized Task<Void> setDocument(String path, Map<String, Object> data) {
        if (data == null) {
            mDocs.remove(path);
        } else {
            mDocs.put(path, data);
        }
        changed();
        return completed(null, null);
    }

    @SuppressWarnings("unchecked")
    synchronized Task<Void> updateDocument(String path, Object[] fieldsAndValues) {
        Map<String, Object> old = mDocs.get(path);
        if (old == null) {
            return completed(null, new FirebaseFirestoreException("NOT_FOUND: No document to update: " + path));
        }
        Map<String, Object> data = (Map<String, Object>) Values.toPlain(old);
        for (int i = 0; i + 1 < fieldsAndValues.length; i += 2) {
            Values.put(data, (String) fieldsAndValues[i], Values.toPlain(fieldsAndValues[i + 1]));
        }
        mDocs.put(path, data);
        changed();
        return completed(null, null);
    }

    synchronized List<QueryDocumentSnapshot> run(Query query) {
        List<QueryDocumentSnapshot> result = new ArrayList<>();
        String prefix = query.mPath + "/";
        for (Map.Entry<String, Map<String, Object>> entry : mDocs.entrySet()) {
            String path = entry.getKey();
            if (path.startsWith(prefix) && path.indexOf('/', prefix.length()) < 0 && query.matches(entry.getValue())) {
                result.add(new QueryDocumentSnapshot(path, entry.getValue()));
            }
        }
        Collections.sort(result, query::compare);
        return result;
    }

    synchronized ListenerRegistration listen(Query query, EventListener<QuerySnapshot> callback) {
        Listener listener = new Listener(query, callback);
        mListeners.add(listener);
        post(() -> listener.check(true));
        return listener;
    }

    // Every listener looks again once the write's own code has finished, and hears only of a change.
    private void changed() {
        for (Listener listener : mListeners) {
            post(() -> listener.check(false));
        }
    }

    private class Listener implements ListenerRegistration {
        private final Query mQuery;
        private final EventListener<QuerySnapshot> mCallback;
        private List<QueryDocumentSnapshot> mLast;
        private volatile boolean mActive = true;

        Listener(Query query, EventListener<QuerySnapshot> callback) {
            mQuery = query;
            mCallback = callback;
        }

        void check(boolean first) {
            if (!mActive) {
                return;
            }
            List<QueryDocumentSnapshot> now = run(mQuery);
            if (!first && sameResult(mLast, now)) {
                return;
            }
            mLast = now;
            mCallback.onEvent(new QuerySnapshot(now), null);
        }

        private boolean sameResult(List<QueryDocumentSnapshot> a, List<QueryDocumentSnapshot> b) {
            if (a.size() != b.size()) {
                return false;
            }
            for (int i = 0; i < a.size(); i++) {
                if (!a.get(i).mPath.equals(b.get(i).mPath) || !a.get(i).mData.equals(b.get(i).mData)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public void remove() {
            mActive = false;
            synchronized (FirebaseFirestore.this) {
                mListeners.remove(this);
            }
        }
    }
}

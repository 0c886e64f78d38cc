/*
 * Stand-in for Firestore's DocumentReference (see FirebaseFirestore in this folder): one document by
 * its full path.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.Map;

public class DocumentReference {

    final String mPath;

    DocumentReference(String path) {
        mPath = path;
    }

    public CollectionReference collection(String collectionPath) {
        // Joined without checks, whereas Firestore's collection() throws IllegalArgumentException
        // on an invalid path.
        return new CollectionReference(mPath + "/" + collectionPath);
    }

    // A missing document still succeeds, with exists() false.
    public Task<DocumentSnapshot> get() {
        return FirebaseFirestore.getInstance().getDocument(mPath);
    }

    // Replaces the whole document with the map, or with the public fields of the object.
    @SuppressWarnings("unchecked")
    public Task<Void> set(Object data) {
        return FirebaseFirestore.getInstance().setDocument(mPath, (Map<String, Object>) Values.toPlain(data));
    }

    // Fields may be dotted paths into nested maps. Fails when the document does not exist.
    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        Object[] all = new Object[moreFieldsAndValues.length + 2];
        all[0] = field;
        all[1] = value;
        System.arraycopy(moreFieldsAndValues, 0, all, 2, moreFieldsAndValues.length);
        return FirebaseFirestore.getInstance().updateDocument(mPath, all);
    }

    // Sub-collections are left behind, as in Firestore.
    public Task<Void> delete() {
        return FirebaseFirestore.getInstance().setDocument(mPath, null);
    }
}

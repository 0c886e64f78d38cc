/*
 * Stand-in for Firestore's CollectionReference (see FirebaseFirestore in this folder): a query over
 * the documents directly under a collection path.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;
import java.util.Collections;

public class CollectionReference extends Query {

    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    CollectionReference(String path) {
        super(path, Collections.emptyList(), Collections.emptyList());
    }

    public DocumentReference document(String documentPath) {
        // The path is joined without checks; Firestore's document() throws
        // IllegalArgumentException on an empty or invalid path.
        return new DocumentReference(mPath + "/" + documentPath);
    }

    // Writes the data under a new random id.
    public Task<DocumentReference> add(Object data) {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            id.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
        }
        DocumentReference reference = document(id.toString());
        reference.set(data);
        return FirebaseFirestore.completed(reference, null);
    }
}

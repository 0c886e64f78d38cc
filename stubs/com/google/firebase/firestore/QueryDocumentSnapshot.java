/*
 * Stand-in for Firestore's QueryDocumentSnapshot (see FirebaseFirestore in this folder): a document
 * in a query's results, which always exists.
 */
package com.google.firebase.firestore;

import java.util.Map;

public class QueryDocumentSnapshot extends DocumentSnapshot {

    QueryDocumentSnapshot(String path, Map<String, Object> data) {
        super(path, data);
    }
}

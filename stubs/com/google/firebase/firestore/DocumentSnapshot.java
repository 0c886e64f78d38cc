/*
 * Stand-in for Firestore's DocumentSnapshot (see FirebaseFirestore in this folder): one document's
 * fields as they were when read.
 */
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {

    final String mPath;
    // Null when the document does not exist.
    final Map<String, Object> mData;

    DocumentSnapshot(String path, Map<String, Object> data) {
        mPath = path;
        mData = data;
    }

    public boolean exists() {
        return mData != null;
    }

    public String getId() {
        return mPath.substring(mPath.lastIndexOf('/') + 1);
    }

    public DocumentReference getReference() {
        return new DocumentReference(mPath);
    }

    // A copy of the fields, or null when the document does not exist.
    @SuppressWarnings("unchecked")
    public Map<String, Object> getData() {
        return (Map<String, Object>) Values.toPlain(mData);
    }

    // The field's value (a dotted path reaches into nested maps), or null when it is missing.
    public Object get(String field) {
        Object value = mData == null ? Values.MISSING : Values.get(mData, field);
        return value == Values.MISSING ? null : value;
    }

    public Boolean getBoolean(String field) {
        return (Boolean) get(field);
    }

    // A new object filled from the fields by its public field names, or null when the document
    // does not exist. The class needs a no-argument constructor.
    public <T> T toObject(Class<T> valueType) {
        // Only public, non-static, non-transient fields are filled here; Firestore's own mapper
        // also goes through public setters and getters and honours its annotations.
        return mData == null ? null : valueType.cast(Values.fromPlain(mData, valueType));
    }
}

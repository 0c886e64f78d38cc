/*
 * Stand-in for FirebaseUI's FirestoreRecyclerOptions: the query a FirestoreRecyclerAdapter listens
 * to and the class its documents are read into.
 */
package com.firebase.ui.firestore;

import com.google.firebase.firestore.Query;

public final class FirestoreRecyclerOptions<T> {

    private final Query mQuery;
    private final Class<T> mModelClass;

    private FirestoreRecyclerOptions(Query query, Class<T> modelClass) {
        mQuery = query;
        mModelClass = modelClass;
    }

    Query getQuery() {
        return mQuery;
    }

    Class<T> getModelClass() {
        return mModelClass;
    }

    public static final class Builder<T> {
        private Query mQuery;
        private Class<T> mModelClass;

        public Builder<T> setQuery(Query query, Class<T> modelClass) {
            mQuery = query;
            mModelClass = modelClass;
            return this;
        }

        /**
         * No check that a query was set; FirebaseUI's build() throws when setQuery was never
         * called.
         */
        public FirestoreRecyclerOptions<T> build() {
            return new FirestoreRecyclerOptions<>(mQuery, mModelClass);
        }
    }
}

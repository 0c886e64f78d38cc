/*
 * Stand-in for Firestore's Query (see FirebaseFirestore in this folder): equality filters on
 * (dotted) fields and orderings over the documents of one collection.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Query {

    public enum Direction {
        ASCENDING,
        DESCENDING
    }

    final String mPath;
    // Each filter is {field, plain value}; each ordering is {field, Direction}.
    private final List<Object[]> mFilters;
    private final List<Object[]> mOrders;

    Query(String path, List<Object[]> filters, List<Object[]> orders) {
        mPath = path;
        mFilters = filters;
        mOrders = orders;
    }

    public Query whereEqualTo(String field, Object value) {
        return new Query(mPath, plus(mFilters, new Object[]{field, Values.toPlain(value)}), mOrders);
    }

    public Query orderBy(String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    // Documents without the field are left out of the results.
    public Query orderBy(String field, Direction direction) {
        return new Query(mPath, mFilters, plus(mOrders, new Object[]{field, direction}));
    }

    /**
     * A query under failUnder fails here; Firestore's get() offline answers from its local cache
     * instead.
     */
    public Task<QuerySnapshot> get() {
        if (FirebaseFirestore.fails(mPath)) {
            return FirebaseFirestore.completed(null, new FirebaseFirestoreException("UNAVAILABLE: " + mPath));
        }
        return FirebaseFirestore.completed(new QuerySnapshot(FirebaseFirestore.getInstance().run(this)), null);
    }

    // Called on the main thread at once and after every write that changes the results.
    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return FirebaseFirestore.getInstance().listen(this, listener);
    }

    boolean matches(Map<String, Object> data) {
        for (Object[] filter : mFilters) {
            Object value = Values.get(data, (String) filter[0]);
            if (value == Values.MISSING || !Values.same(value, filter[1])) {
                return false;
            }
        }
        for (Object[] order : mOrders) {
            if (Values.get(data, (String) order[0]) == Values.MISSING) {
                return false;
            }
        }
        return true;
    }

    // By the orderings, then by document id in the direction of the last ordering.
    int compare(DocumentSnapshot a, DocumentSnapshot b) {
        boolean descending = false;
        for (Object[] order : mOrders) {
            descending = order[1] == Direction.DESCENDING;
            int result = Values.compare(a.get((String) order[0]), b.get((String) order[0]));
            if (result != 0) {
                return descending ? -result : result;
            }
        }
        int result = a.getId().compareTo(b.getId());
        return descending ? -result : result;
    }

    private static List<Object[]> plus(List<Object[]> list, Object[] item) {
        List<Object[]> copy = new ArrayList<>(list);
        copy.add(item);
        return copy;
    }
}

/*
 * Stand-in for FirebaseUI's FirestoreRecyclerAdapter: a RecyclerView adapter over the documents of
 * a Firestore query, kept up to date by the query's snapshot listener between startListening and
 * stopListening.
 */
package com.firebase.ui.firestore;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;

import com.firebase.ui.common.ChangeEventType;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.ListenerRegistration;

import java.util.ArrayList;
import java.util.List;

public abstract class FirestoreRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final FirestoreRecyclerOptions<T> mOptions;
    private final List<DocumentSnapshot> mSnapshots = new ArrayList<>();
    private ListenerRegistration mRegistration;

    public FirestoreRecyclerAdapter(@NonNull FirestoreRecyclerOptions<T> options) {
        mOptions = options;
    }

    // Does nothing while already listening.
    public void startListening() {
        if (mRegistration == null) {
            // Listener errors are dropped here, since only a non-null snapshot is handled;
            // FirebaseUI's adapter passes them to its onError, which this stub lacks.
            mRegistration = mOptions.getQuery().addSnapshotListener((snapshot, e) -> {
                if (snapshot != null) {
                    onSnapshot(snapshot.getDocuments());
                }
            });
        }
    }

    // Stops the listener and empties the list.
    public void stopListening() {
        if (mRegistration != null) {
            mRegistration.remove();
            mRegistration = null;
        }
        mSnapshots.clear();
        notifyDataSetChanged();
    }

    // Brings the list to the new results one change at a time; the list already holds each change
    // when onChildChanged hears of it.
    private void onSnapshot(List<DocumentSnapshot> documents) {
        // Events come from comparing the held and new lists by id and data, not from Firestore's
        // document changes as in FirebaseUI, so their order and kinds can differ from the
        // library's.
        List<String> ids = new ArrayList<>();
        for (DocumentSnapshot document : documents) {
            ids.add(document.getId());
        }
        for (int i = mSnapshots.size() - 1; i >= 0; i--) {
            if (!ids.contains(mSnapshots.get(i).getId())) {
                onChildChanged(ChangeEventType.REMOVED, mSnapshots.remove(i), -1, i);
            }
        }
        for (int i = 0; i < documents.size(); i++) {
            DocumentSnapshot document = documents.get(i);
            int oldIndex = -1;
            for (int j = i; j < mSnapshots.size(); j++) {
                if (mSnapshots.get(j).getId().equals(document.getId())) {
                    oldIndex = j;
                    break;
                }
            }
            if (oldIndex < 0) {
                mSnapshots.add(i, document);
                onChildChanged(ChangeEventType.ADDED, document, i, -1);
                continue;
            }
            boolean changed = !mSnapshots.get(oldIndex).getData().equals(document.getData());
            if (oldIndex != i) {
                mSnapshots.remove(oldIndex);
                mSnapshots.add(i, document);
                onChildChanged(ChangeEventType.MOVED, document, i, oldIndex);
            }
            mSnapshots.set(i, document);
            if (changed) {
                onChildChanged(ChangeEventType.CHANGED, document, i, i);
            }
        }
        onDataChanged();
    }

    public void onChildChanged(@NonNull ChangeEventType type, @NonNull DocumentSnapshot snapshot, int newIndex, int oldIndex) {
        switch (type) {
            case ADDED:
                notifyItemInserted(newIndex);
                break;
            case CHANGED:
                notifyItemChanged(newIndex);
                break;
            case MOVED:
                notifyItemMoved(oldIndex, newIndex);
                break;
            case REMOVED:
                notifyItemRemoved(oldIndex);
                break;
        }
    }

    // Called after each snapshot's changes have all been reported.
    public void onDataChanged() {
    }

    @Override
    public int getItemCount() {
        return mSnapshots.size();
    }

    public T getItem(int position) {
        return mSnapshots.get(position).toObject(mOptions.getModelClass());
    }

    @Override
    public final void onBindViewHolder(@NonNull VH holder, int position) {
        onBindViewHolder(holder, position, getItem(position));
    }

    protected abstract void onBindViewHolder(@NonNull VH holder, int position, @NonNull T model);
}

// Stand-in for Firestore's DocumentReference (not served); part of the always-refusing licence
// server stand-in.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * A document path. Every request on it fails: the returned Task is already failed, and listeners
 * added to it are called on the main thread.
 */
public class DocumentReference {

    private final String path;

    DocumentReference(String path) {
        this.path = path;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this.path + "/" + path);
    }

    /**
     * Always a failed task: the lookup is refused.
     */
    public Task<DocumentSnapshot> get() {
        return Tasks.forException(new IllegalStateException("Lookup refused: " + path));
    }

    /**
     * Always a failed task: nothing is deleted.
     */
    public Task<Void> delete() {
        return Tasks.forException(new IllegalStateException("Delete refused: " + path));
    }
}

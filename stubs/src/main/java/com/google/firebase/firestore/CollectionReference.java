// Stand-in for Firestore's CollectionReference (not served); part of the always-refusing licence
// server stand-in.
package com.google.firebase.firestore;

/**
 * A collection path. Holds no documents.
 */
public class CollectionReference {

    private final String path;

    CollectionReference(String path) {
        this.path = path;
    }

    public DocumentReference document(String path) {
        return new DocumentReference(this.path + "/" + path);
    }
}

// Stand-in for Firestore (com.google.firebase:firebase-firestore), which is not served. It stands
// in for the licence server and always refuses: every lookup fails (DESIGN.md section 5).
package com.google.firebase.firestore;

/**
 * Entry point of the lookups. Paths are not checked: empty and null segments are accepted.
 */
public class FirebaseFirestore {

    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(String.valueOf(path));
    }
}

// Stand-in for Firestore's DocumentSnapshot (not served); part of the always-refusing licence
// server stand-in. No snapshot is ever produced: its members only let the call sites compile.
package com.google.firebase.firestore;

/**
 * A document's fields. The stand-in never creates one, so it holds no fields.
 */
public class DocumentSnapshot {

    private DocumentSnapshot() {
    }

    public String getString(String field) {
        return null;
    }

    public Boolean getBoolean(String field) {
        return null;
    }

    public boolean contains(String field) {
        return false;
    }
}

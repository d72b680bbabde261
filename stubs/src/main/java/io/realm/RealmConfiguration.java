// Stand-in for Realm's RealmConfiguration (io.realm:realm-android-library is served, but its native
// core cannot load on a JVM). A configuration is just the name of an in-memory store.
package io.realm;

/**
 * Names the store a Realm reads and writes.
 */
public class RealmConfiguration {

    final String name;

    private RealmConfiguration(String name) {
        this.name = name;
    }

    /**
     * Builder of a configuration; the name defaults to "default.realm".
     */
    public static class Builder {

        private String name = "default.realm";

        public Builder() {
        }

        /**
         * Name of the store.
         */
        public Builder d(String name) {
            this.name = name;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(name);
        }
    }
}

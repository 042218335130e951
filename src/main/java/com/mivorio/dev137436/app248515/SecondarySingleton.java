/*
 * Only Holder.INSTANCE exists, since the constructor is private; it is built when Holder first
 * loads.
 */
package com.mivorio.dev137436.app248515;

public final class SecondarySingleton {

    static final class Holder {
        public static final SecondarySingleton INSTANCE = new SecondarySingleton();
    }

    private SecondarySingleton() {
    }
}

package com.zensator.mcbruninho.vocemeconquistou;

/** What the cache service offers to be told of: the status changes of its items. */
public interface CacheConnectionState {

    interface StatusCallback {
        /**
         * Called with the key of the item whose state changed, and its new state.
         */
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}

package com.soltenor.cutecat.rate;

/**
 * Two store kinds, with ordinals 0 for GOOGLEPLAY and 1 for AMAZON.
 */
public enum StoreType {
    /**
     * The google play store.
     */
    GOOGLEPLAY,

    /**
     * The amazon store.
     */
    AMAZON
}

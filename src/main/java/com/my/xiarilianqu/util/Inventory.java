/*
 * A mutable list that getAllPurchases hands out directly, so callers fill it in place.
 */
package com.my.xiarilianqu.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The purchases the user owns.
 */
public class Inventory {
    private final List<Purchase> mPurchases = new ArrayList<Purchase>();

    public List<Purchase> getAllPurchases() {
        return mPurchases;
    }
}

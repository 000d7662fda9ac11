package com.my.xiarilianqu.util;

/**
 * A billing call's outcome: Play's response code, 0 for success.
 */
public class IabResult {
    private final int mResponse;

    public IabResult(int response) {
        mResponse = response;
    }

    public boolean isSuccess() {
        return mResponse == 0;
    }

    public boolean isFailure() {
        return mResponse != 0;
    }
}

package com.kochava.base;

/**
 * Stand-in for Kochava's install referrer record (see Tracker): the fields that the SDK reads.
 */
public final class InstallReferrer {
    public int attemptCount;
    public double duration;
    public long installBeginTime;
    public boolean isLegacy;
    public long referrerClickTime;
    public String status;
    public String referrer;
}

/*
 * Mutable cache record that defaults to an empty path, not downloaded, READY status and zero
 * progress.
 */
package com.elvezo.jojosiwaalbummp3offine;

public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public boolean downloaded;
    public Status status = Status.READY;
    public int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}

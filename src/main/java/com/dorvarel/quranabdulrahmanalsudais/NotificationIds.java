/*
 * Counts up from 1000 in one AtomicInteger shared by all callers, so threads that call next() at
 * the same time still each get a distinct id.
 */
package com.dorvarel.quranabdulrahmanalsudais;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a fresh id on every call, for notifications and PendingIntent request codes.
 */
public final class NotificationIds {
    private static final AtomicInteger NEXT = new AtomicInteger(1000);

    private NotificationIds() {
    }

    public static int next() {
        return NEXT.getAndIncrement();
    }
}

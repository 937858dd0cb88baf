/*
 * Process-wide first-in, first-out queue of cached commands. put, take and isEmpty all lock on the
 * WifiService.CommandRunner class, so they exclude one another and any other code synchronized on
 * that class. take returns null when the queue is empty.
 */
package com.talvonia.colors.comm;

import com.talvonia.colors.entity.CacheCommandEntity;
import com.talvonia.colors.service.WifiService;

import java.util.LinkedList;

public class PendingCommandHolder {

    private static final LinkedList<CacheCommandEntity> cachedEntities = new LinkedList<>();

    public static CacheCommandEntity take() {
        synchronized (WifiService.CommandRunner.class) {
            // Commands are handed out once each, in the order they were put.
            return cachedEntities.poll();
        }
    }

    public static void put(CacheCommandEntity entity) {
        synchronized (WifiService.CommandRunner.class) {
            cachedEntities.add(entity);
        }
    }

    public static boolean isEmpty() {
        synchronized (WifiService.CommandRunner.class) {
            return cachedEntities.isEmpty();
        }
    }
}

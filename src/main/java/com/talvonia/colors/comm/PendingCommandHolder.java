package com.talvonia.colors.comm;

import com.talvonia.colors.entity.CacheCommandEntity;
import com.talvonia.colors.service.WifiService;

public class PendingCommandHolder {

    private static CacheCommandEntity cachedEntity;

    public static CacheCommandEntity take() {
        // The lock is shared with WifiService.CommandRunner so that this holder and that runner
        // never interleave their access.
        synchronized (WifiService.CommandRunner.class) {
            CacheCommandEntity entity = cachedEntity;
            // At most one command is held, and take hands it out only once; a later put overwrites
            // an unread one.
            cachedEntity = null;
            return entity;
        }
    }

    public static void put(CacheCommandEntity entity) {
        synchronized (WifiService.CommandRunner.class) {
            cachedEntity = entity;
        }
    }

    public static boolean isEmpty() {
        synchronized (WifiService.CommandRunner.class) {
            return cachedEntity == null;
        }
    }
}

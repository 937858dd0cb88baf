/*
 * Keeps at most one pending position behind class-level locks. setPosition replaces whatever was
 * stored, and pollPosition hands the stored entry back once, returning null when nothing is
 * waiting.
 */
package com.talvonia.colors.comm;

import com.talvonia.colors.entity.CachePositionEntity;

import java.util.LinkedList;

public class PositionCache {
    private static boolean initialized;

    private static LinkedList<CachePositionEntity> positions = new LinkedList<>();

    private static int count = 0;

    /**
     * Clearing first means a later call discards an earlier unread position.
     */
    public static synchronized void setPosition(CachePositionEntity cachePositionEntity) {
        positions.clear();
        positions.add(cachePositionEntity);
    }

    public static synchronized boolean isEmpty() {
        return positions.isEmpty();
    }

    public static synchronized CachePositionEntity pollPosition() {
        if (!positions.isEmpty()) {
            CachePositionEntity entry = positions.removeLast();
            positions.clear();
            return entry;
        }
        return null;
    }
}

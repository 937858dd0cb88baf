/*
 * Holds the patterns known for the device in one lazily created instance reached through static
 * methods. parsePattern appends one pattern decoded from a byte record. addPattern and
 * renamePattern keep the list sorted by name, ignoring case. findFreeId hands out the lowest
 * unused id from 1 to 30. Changes made through renamePattern and deletePattern are announced by
 * notifyListeners, which calls the listeners on a fresh thread.
 */
package com.talvonia.colors.state;

import android.graphics.Color;

import com.talvonia.colors.comm.AsciiDecoder;
import com.talvonia.colors.comm.PacketBuilder;
import com.talvonia.colors.entity.DotColorEntity;
import com.talvonia.colors.entity.PatternItemEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This class contains all information about the patterns
 */
public class PatternStore {

    /**
     * Created with room for 30 entries, the size at which isFull reports true.
     */
    private List<PatternItemEntity> patterns;
    private static PatternStore instance;
    private Set<PatternListener> listeners;

    /**
     * The numeric values are the category codes found in pattern records and compared against
     * getCategory.
     */
    public enum PatternType {
        PRESET(1),
        CUSTOM(2);
        private int value;

        PatternType(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }

    public interface PatternListener {
        void onPatternsChanged();
    }

    /**
     * Upper-casing both names makes the order ignore case, so "blue" and "Blue" compare equal.
     */
    private static int compareByName(final PatternItemEntity entity1, final PatternItemEntity entity2) {
        return entity1.getName().toUpperCase().compareTo(entity2.getName().toUpperCase());
    }

    /**
     * An index at or past the end gives null rather than an exception.
     */
    public static PatternItemEntity getPatternAt(final int index) {
        if (index < getInstance().patterns.size()) {
            return getInstance().patterns.get(index);
        } else {
            return null;
        }
    }

    /**
     * A pattern matches only when both its category and its id agree; only the first match is
     * removed.
     */
    private void removePattern(final int category, final int id) {
        if (patterns != null && !patterns.isEmpty()) {
            Iterator<PatternItemEntity> iterator = patterns.iterator();
            while (iterator.hasNext()) {
                PatternItemEntity el = iterator.next();
                if (category == el.getCategory() && id == el.getId()){
                    iterator.remove();
                    break;
                }
            }
        }
    }

    private void updatePatternName(final int category, final int id, final String newName) {
        if (patterns != null && !patterns.isEmpty()) {
            Iterator<PatternItemEntity> iterator = patterns.iterator();
            while (iterator.hasNext()) {
                PatternItemEntity el = iterator.next();
                if (category == el.getCategory() && id == el.getId()){
                    el.setName(newName);
                    break;
                }
            }
        }
    }

    public static void renamePattern(final PatternItemEntity patternItemEntity, final String newName) {
        if (patternItemEntity != null) {
            getInstance().updatePatternName(patternItemEntity.getCategory(), patternItemEntity.getId(), newName);
            sortPatterns();
            notifyListeners();
        }
    }

    public static void parsePattern(final byte[] patterns, int counter) {
        PatternItemEntity item = new PatternItemEntity();
        // Record layout from counter: id, 25 name bytes, category, effect mode, speed and
        // brightness; a custom pattern adds 7 dot counts at +30 to +36 and 7 RGB triples from +37.
        // A custom record therefore spans 58 bytes and a preset record 30.
        item.setId(patterns[counter] & 0xFF);
        // copyOfRange excludes its end index, so the name is the 25 bytes from counter+1 to
        // counter+25.
        item.setName(AsciiDecoder.toAsciiString(Arrays.copyOfRange(patterns, (counter + 1), counter + 26)));
        item.setCategory(patterns[(counter + 26)] & 0xFF); // Type: 1 = Preset, 2 = Custom
        item.setEffectMode(patterns[(counter + 27)] & 0xFF);
        item.setSpeed(PacketBuilder.byteToBrightness(patterns[(counter + 28)] & 0xFF));
        item.setBrightness(PacketBuilder.byteToBrightness(patterns[(counter + 29)] & 0xFF));
        if (PatternStore.PatternType.CUSTOM.getValue() == item.getCategory()) {
            // we have more data
            List<DotColorEntity> dotColorEntities = new ArrayList<>(7);
            for (int i = 0; i < 7; i++) {
                DotColorEntity colorEntity = new DotColorEntity();
                // For dot i the count sits at counter+30+i and the color at counter+37+3i, so i =
                // 2 reads its count at +32 and its red, green and blue at +43 to +45.
                int offset = (counter + 37) + (i * 3);
                colorEntity.setDotCount(patterns[i + counter + 30] & 0xFF);
                int r = patterns[offset] & 0xFF;
                int g = patterns[offset + 1] & 0xFF;
                int b = patterns[offset + 2] & 0xFF;
                colorEntity.setDotColor(Color.rgb(r,g,b));
                dotColorEntities.add(colorEntity);
            }
            item.setDotColorEntities(dotColorEntities);
        }
        // The pattern is appended unsorted and no listener is told; sortPatterns and
        // notifyListeners are separate calls.
        getInstance().patterns.add(item);
    }

    public static boolean isFull() {
        return getInstance().patterns.size() >= 30;
    }

    /**
     * A custom pattern gives true only while more than one custom pattern exists, so the last
     * remaining custom one gives false. A preset, or an empty store, always gives true.
     */
    public static boolean canDeleteCustom(final PatternItemEntity pattern) {
        boolean result = false;
        if (getInstance().patterns != null && !getInstance().patterns.isEmpty()) {
            // state: items available
            if (PatternType.CUSTOM.getValue() == pattern.getCategory()) {
                // state: is custom pattern
                int counter = 0;
                for (int i = 0; i < getInstance().patterns.size(); i++) {
                    PatternItemEntity el = getInstance().patterns.get(i);
                    if (PatternType.CUSTOM.getValue() == el.getCategory()) {
                        counter++;
                    }
                }
                result = counter > 1;
            } else {
                result = true;
            }
        } else {
            // state: no items
            result = true;
        }
        return result;
    }

    /**
     * Matches on id alone, whatever the category, and returns the first match in list order, or
     * null when none matches.
     */
    public static PatternItemEntity findPatternById(final int patternId) {
        if (!getInstance().patterns.isEmpty()) {
            for (PatternItemEntity patternItem : getInstance().patterns) {
                if (patternId == patternItem.getId()) {
                    return patternItem;
                }
            }
        }
        return null;
    }

    public static void notifyListeners() {
        // Each call starts its own thread, so a listener must not expect to run on the caller's
        // thread.
        if (!getInstance().listeners.isEmpty()) {
            new Thread(() -> notifyListenersTask()).start();
        }
    }

    public static void deletePattern(final PatternItemEntity pattern) {
        if (pattern != null) {
            // No re-sort follows, since removing an entry keeps the order of the rest.
            getInstance().removePattern(pattern.getCategory(), pattern.getId());
            notifyListeners();
        }
    }

    /**
     * A missing id and -1 both give 0, the same result as a match at the first position.
     */
    public static int indexOfPattern(final int patternId) {
        if (-1 != patternId) {
            for (int i = 0; i < getInstance().patterns.size(); i++) {
                if (getInstance().patterns.get(i).getId() == patternId) {
                    return i;
                }
            }
        }
        return 0;
    }

    public static void sortPatterns() {
        if (!getInstance().patterns.isEmpty()) {
            // Collections.sort is stable, so names that differ only in case keep their relative
            // order.
            Collections.sort(getInstance().patterns, (PatternItemEntity entity1, PatternItemEntity entity2) -> compareByName(entity1, entity2));
        }
    }

    /**
     * Adds the pattern and re-sorts, but does not notify listeners.
     */
    public static void addPattern(final PatternItemEntity pattern) {
        getInstance().patterns.add(pattern);
        PatternStore.sortPatterns();
    }

    /**
     * Listeners are dropped along with the patterns, so no listener hears later changes until
     * listeners are added again.
     */
    public static void clearAll() {
        if (!getInstance().patterns.isEmpty()) {
            getInstance().patterns.clear();
        }
        if (!getInstance().listeners.isEmpty()) {
            getInstance().listeners.clear();
        }
    }

    public static List<PatternItemEntity> getPatterns() {
        // Returns the store's own list, so any change made through the returned list changes the
        // store directly.
        return getInstance().patterns;
    }

    public static List<String> getPatternNames() {
        final List<PatternItemEntity> data = getInstance().patterns;
        final List<String> result = new ArrayList<>(data.size());
        for (PatternItemEntity pattern : data) {
            result.add(pattern.getName());
        }
        return result;
    }

    /**
     * Tries 1 to 30 in order and takes the first id that no pattern uses: ids 1, 2 and 4 give 3,
     * and a store using every id from 1 to 30 gives -1. Each candidate scans the whole list.
     */
    public static int findFreeId() {
        int result = - 1;
        for (int i = 1; i <= 30; i++) {
            result = i;
            Iterator<PatternItemEntity> iterator = getInstance().patterns.iterator();
            while (iterator.hasNext()) {
                if (i == iterator.next().getId()) {
                    result = -1;
                }
            }
            if (result != -1) {
                break;
            }
        }
        return result;
    }

    private static PatternStore getInstance() {
        if (instance == null) {
            synchronized(PatternStore.class){
                if (instance == null) {
                    instance = new PatternStore();
                }
            }
        }
        return instance;
    }

    private static void notifyListenersTask() {
        final Set<PatternListener> toProcess = getInstance().listeners;
        for (PatternListener listener : toProcess) {
            listener.onPatternsChanged();
        }
    }

    private PatternStore() {
        patterns = new ArrayList<>(30);
        listeners = new HashSet<>(5);
    }
}

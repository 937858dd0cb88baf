/*
 * Maps a screen type from 0 to 8 to a BaseFragment. Each fragment is built on first request and
 * then cached in a static SparseArray. Later calls with the same type return the same instance
 * until clearCache empties the cache.
 */
package com.talvonia.colors.fragment;

import android.util.SparseArray;

import com.talvonia.colors.base.BaseFragment;
import com.talvonia.colors.custom.CustomFragment;
import com.talvonia.colors.setup.apconnect.ApConnectFragment;
import com.talvonia.colors.network.NetworkConfigFragment;
import com.talvonia.colors.setup.guide.ConnectGuideFragment;
import com.talvonia.colors.setup.mode.ModeSelectFragment;
import com.talvonia.colors.setup.password.WifiPasswordFragment;
import com.talvonia.colors.preset.AutoPresetFragment;
import com.talvonia.colors.schedule.pattern.SchedulePatternFragment;
import com.talvonia.colors.wifi.WifiFragment;

/*
Fragment factory ...
 */
public class PatternFactory {
    /**
     * Static, so every caller shares the same cached fragments.
     */
    private static SparseArray<BaseFragment> cache;

    static {
        // Three is only the starting capacity, and the array grows as more types are cached.
        cache = new SparseArray<>(3);
    }

    public static BaseFragment getFragment(int type){
        // A hit skips creation, so calling getFragment(2) twice returns the identical
        // CustomFragment.
        BaseFragment fragment = cache.get(type);
        if (fragment == null) {
            // Any type outside 0 to 8 matches no case and leaves fragment null.
            switch (type){
                case 0:
                    fragment = WifiFragment.newInstance();
                    break;
                case 1:
                    fragment = AutoPresetFragment.newInstance();
                    break;
                case 2:
                    fragment = CustomFragment.newInstance();
                    break;
                case 3:
                    fragment = SchedulePatternFragment.newInstance();
                    break;
                case 4:
                    fragment = ConnectGuideFragment.newInstance();
                    break;
                case 5:
                    fragment = NetworkConfigFragment.newInstance();
                    break;
                case 6:
                    fragment = WifiPasswordFragment.newInstance();
                    break;
                case 7:
                    fragment = ApConnectFragment.newInstance();
                    break;
                case 8:
                    fragment = ModeSelectFragment.newInstance();
                    break;
            }
            // Runs for every miss, including unmatched types. For those, null is stored, and
            // getFragment returns null on each later call.
            cache.put(type, fragment);
        }
        return fragment;
    }

    /**
     * Drops all cached fragments, so the next request for each type builds a new instance.
     */
    public static void clearCache(){
        cache.clear();
    }
}

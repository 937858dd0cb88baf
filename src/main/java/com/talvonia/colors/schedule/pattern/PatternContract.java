/*
 * Defines the two-way contract between the pattern list screen and its presenter: the view gets
 * the presenter through onResult plus a list to show, and the presenter serves items by index and
 * sends update, delete and check requests.
 */
package com.talvonia.colors.schedule.pattern;

import com.talvonia.colors.base.Action;
import com.talvonia.colors.base.ResultListener;
import com.talvonia.colors.callback.BoolConsumer;
import com.talvonia.colors.callback.ResultCallback;
import com.talvonia.colors.entity.PatternItemEntity;

import java.util.List;

class PatternContract {

    interface PatternView extends ResultListener<Presenter> {

        void showPatterns(List<PatternItemEntity> patterns);
    }

    interface Presenter extends Action {

        PatternItemEntity getPattern(int index);

        void updatePattern(PatternItemEntity pattern, BoolConsumer onResult);

        void deletePattern(PatternItemEntity pattern, ResultCallback onResult);

        void checkPattern(int id);
    }
}

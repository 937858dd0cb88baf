/*
 * Turns pattern requests from the view into device commands and mirrors confirmed changes into
 * PatternStore. Update and delete each start a new thread that builds a payload and wraps it with
 * a result listener in a CacheCommandEntity for DeviceController. The listener changes the store
 * only on success, then forwards the outcome to the caller. The constructor hands the presenter to
 * the view at once.
 */
package com.talvonia.colors.schedule.pattern;

import android.content.Context;

import com.talvonia.colors.callback.BoolConsumer;
import com.talvonia.colors.callback.ResultCallback;
import com.talvonia.colors.comm.DeviceController;
import com.talvonia.colors.comm.PacketBuilder;
import com.talvonia.colors.entity.CacheCommandEntity;
import com.talvonia.colors.entity.PatternItemEntity;
import com.talvonia.colors.constant.DeviceCommand;
import com.talvonia.colors.state.PatternStore;

public class PatternPresenter implements PatternContract.Presenter {

    private PatternContract.PatternView view;
    private Context context;

    public PatternPresenter(Context context, PatternContract.PatternView view) {
        this.view = view;
        // Registering here lets the view's lazy getter return the presenter as soon as
        // construction ends; context is assigned after this call.
        view.onResult(this);
        this.context = context;
    }

    /**
     * The store is renamed with the name already on the entity, so the caller must set the new
     * name before calling updatePattern.
     */
    private static void notifyUpdateResult(PatternItemEntity pattern, BoolConsumer onResult, boolean result) {
        if (result) {
            PatternStore.renamePattern(pattern, pattern.getName());
        }

        if (onResult != null) {
            onResult.accept(result);
        }
    }

    /**
     * Maps the device's boolean to SUCCESS or FAILED; ERROR is used only for requests rejected
     * before sending.
     */
    private static void notifyDeleteResult(PatternItemEntity pattern, ResultCallback onResult, boolean result) {
        if (result) {
            PatternStore.deletePattern(pattern);
        }

        if (onResult != null) {
            onResult.accept(result ? ResultCallback.Result.SUCCESS : ResultCallback.Result.FAILED);
        }
    }

    private static void sendUpdatePattern(PatternItemEntity pattern, BoolConsumer onResult) {
        byte[] patternFrame = PacketBuilder.buildPatternFrame(pattern, true);
        CacheCommandEntity.OnResultListener onUpdatePattern = (result) -> notifyUpdateResult(pattern, onResult, result);
        CacheCommandEntity cmd = new CacheCommandEntity(DeviceCommand.CMD_UPDATE_PATTERN, patternFrame, onUpdatePattern);
        DeviceController.getInstance().sendCommandEntity(cmd);
    }

    private static void sendDeletePattern(PatternItemEntity pattern, ResultCallback onResult) {
        // Only the low byte of the id is sent: id 300 goes out as 44.
        byte[] patternId = new byte[] { (byte) pattern.getId() };
        CacheCommandEntity.OnResultListener onDeletePattern = (result) -> notifyDeleteResult(pattern, onResult, result);
        CacheCommandEntity cmd = new CacheCommandEntity(DeviceCommand.CMD_DELETE_PATTERN, patternId, onDeletePattern);
        DeviceController.getInstance().sendCommandEntity(cmd);
    }

    @Override
    public PatternItemEntity getPattern(int index) {
        return PatternStore.getPatternAt(index);
    }

    @Override
    public void execute() {
        view.showPatterns(PatternStore.getPatterns());
    }

    @Override
    public void updatePattern(PatternItemEntity pattern, BoolConsumer onResult) {
        // A null pattern gets false at once on the calling thread, and no command is sent.
        if (pattern != null) {
            new Thread(() -> sendUpdatePattern(pattern, onResult)).start();
        } else if (onResult != null) {
            onResult.accept(false);
        }
    }

    @Override
    public void deletePattern(PatternItemEntity pattern, ResultCallback onResult) {
        // A pattern that PatternStore will not allow to be deleted gets ERROR without any command
        // being sent.
        if (pattern != null && PatternStore.canDeleteCustom(pattern)) {
            new Thread(() -> sendDeletePattern(pattern, onResult)).start();
        } else if (onResult != null) {
            onResult.accept(ResultCallback.Result.ERROR);
        }
    }

    @Override
    public void checkPattern(int id) {
        // Sent on the calling thread with no listener, so no result comes back; id & 0xFF keeps
        // the low byte, so 258 becomes 2.
        CacheCommandEntity cmd = new CacheCommandEntity(DeviceCommand.CMD_CHECK_PATTERN, new byte[] { (byte) (id & 0xFF) }, null);
        DeviceController.getInstance().sendCommandEntity(cmd);
    }
}

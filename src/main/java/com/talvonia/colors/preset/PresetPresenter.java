/*
 * Turns the preset screen's requests into device commands. sendPreset packs preset, speed and
 * brightness into a three-byte CMD_CHECK_PRESET_MODE packet. addPattern records a new preset
 * pattern in PatternStore and, on a new thread, sends its frame with CMD_CREATE_PATTERN. Both
 * commands go through the DeviceController singleton with callbacks that run when the device
 * answers.
 */
package com.talvonia.colors.preset;

import android.content.Context;

import com.talvonia.colors.callback.BoolConsumer;
import com.talvonia.colors.comm.DeviceController;
import com.talvonia.colors.comm.PacketBuilder;
import com.talvonia.colors.constant.DeviceCommand;
import com.talvonia.colors.entity.CacheCommandEntity;
import com.talvonia.colors.entity.PatternItemEntity;
import com.talvonia.colors.state.DeviceSettings;
import com.talvonia.colors.state.PatternStore;

public class PresetPresenter implements ScanContract.ScanView {
    private Context context;
    private ScanContract.ScanPresenter view;

    /**
     * Registers itself with the view before the context is stored; AutoPresetFragment.getPresenter
     * relies on this call to fill its field.
     */
    public PresetPresenter(Context appContext, ScanContract.ScanPresenter view) {
        this.view = view;
        view.onResult(this);
        this.context = appContext;
    }

    @Override
    public void execute() {
    }

    /**
     * After any preset other than 250 is checked, if the stored device speed is 0, the same values
     * are sent again as preset 250. That second send returns here at once, so it never repeats.
     */
    private void onPresetModeChecked(int preset, int speed, int brightness, boolean success) {
        if (preset == 250 || DeviceSettings.getSpeed() != 0) {
            return;
        }

        this.sendPreset(250, speed, brightness);
    }

    @Override
    public void sendPreset(int preset, int speed, int brightness) {
        // Each value keeps only its low byte, so 250 becomes 0xFA and 300 would become 0x2C.
        byte[] content = new byte[3];
        content[0] = (byte)(preset & 0xff);
        content[1] = (byte)(speed & 0xff);
        content[2] = (byte)(brightness & 0xff);

        CacheCommandEntity cmdEntity = new CacheCommandEntity(DeviceCommand.CMD_CHECK_PRESET_MODE, content, (success) -> {
            this.onPresetModeChecked(preset, speed, brightness, success);
        });
        DeviceController.getInstance().sendCommandEntity(cmdEntity);
    }

    /**
     * The pattern is held in the local store while the device creates it and taken out again when
     * the device reports failure. The callback runs on both success and failure.
     */
    private static void onPatternCreated(PatternItemEntity entity, BoolConsumer callback, boolean success) {
        if (!success) {
            PatternStore.deletePattern(entity);
        }
        if (callback != null) {
            callback.accept(success);
        }
    }

    private static void createPattern(String name, int mode, int brightness, int speed, BoolConsumer callback) {
        PatternItemEntity rawPattern = new PatternItemEntity();
        // The id is taken from PatternStore and the pattern added to it under one lock, before the
        // device answers, so a second create started meanwhile gets another id.
        synchronized (PatternStore.class) {
            int patternId = PatternStore.findFreeId();
            rawPattern.setId(patternId);
            rawPattern.setName(name);
            rawPattern.setBrightness(brightness);
            rawPattern.setSpeed(speed);
            rawPattern.setCategory(PatternStore.PatternType.PRESET.getValue());
            rawPattern.setEffectMode(mode);
            PatternStore.addPattern(rawPattern);
        }

        byte[] patternData = PacketBuilder.buildPatternFrame(rawPattern, false);
        CacheCommandEntity commandEntity = new CacheCommandEntity(DeviceCommand.CMD_CREATE_PATTERN,
                patternData,(success) -> {
                    onPatternCreated(rawPattern, callback, success);
                });

        DeviceController.getInstance().sendCommandEntity(commandEntity);
    }

    @Override
    public boolean addPattern(String name, int mode, int brightness, int speed, BoolConsumer callback) {
        // When the store is full, this returns false with no thread started and no callback.
        // Otherwise each call starts one new thread to run createPattern and returns true before
        // the device answers.
        if (PatternStore.isFull()) {
            return false;
        }

        new Thread(() -> {
            createPattern(name, mode, brightness, speed, callback);
        }).start();
        return true;
    }
}

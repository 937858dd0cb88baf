/*
 * Manages the favourites screen: it seeds or loads the preset custom colours, builds the list of
 * custom-category patterns from PatternStore, and sends pattern frames to the device through
 * DeviceController. execute starts a worker thread that prepares colours and patterns, then hands
 * both lists to the view on the main thread, so the view has nothing to show until that finishes.
 * The edit* methods all work on one shared edit copy that loadEditPattern builds from the pattern
 * at the given position; selectFavorite sends that copy if it exists, and refresh drops it.
 * Creating or updating a pattern changes the local list and PatternStore, then sends a command
 * whose reply goes to the caller's callback.
 */
package com.talvonia.colors.custom;

import android.content.Context;
import android.graphics.Color;

import com.google.gson.Gson;
import com.talvonia.colors.callback.BoolConsumer;
import com.talvonia.colors.comm.DatabaseHolder;
import com.talvonia.colors.comm.DeviceController;
import com.talvonia.colors.comm.PacketBuilder;
import com.talvonia.colors.comm.PreferenceUtil;
import com.talvonia.colors.comm.ThreadHelper;
import com.talvonia.colors.constant.DeviceCommand;
import com.talvonia.colors.constant.PatternConstants;
import com.talvonia.colors.entity.CacheCommandEntity;
import com.talvonia.colors.entity.CustomColor;
import com.talvonia.colors.entity.DotColorEntity;
import com.talvonia.colors.entity.FavoritePatternDTO;
import com.talvonia.colors.entity.PatternItemEntity;
import com.talvonia.colors.greendao.CustomColorDao;
import com.talvonia.colors.state.PatternStore;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Presenter for the favourites screen; keeps an in-memory list of category-2 patterns and one
 * lazily built edit copy that the edit* methods mutate.
 */
public class CustomColorPresenter implements FavoriteContract.FavoriteOperations {

    private Context context;
    private FavoriteContract.FavoriteLoader view;
    /**
     * Null means there are no unsent edits; when it is set, selectFavorite sends this copy instead
     * of the stored pattern.
     */
    private FavoritePatternDTO editPattern;
    /**
     * Filled on a worker thread by reloadPatterns and appended to by the create paths, while
     * getFavorite and the view read it from the main thread; a copy-on-write list keeps those
     * reads whole.
     */
    private List<FavoritePatternDTO> patterns = new CopyOnWriteArrayList<>();
    /**
     * Null until initialize runs on its worker thread; it then holds either the fresh preset list
     * or the database rows in id order.
     */
    private List<CustomColor> customColors;

    /**
     * Registers itself with the view through onResult before the context is stored; nothing is
     * loaded until execute is called.
     */
    public CustomColorPresenter(Context context, FavoriteContract.FavoriteLoader view) {
        this.view = view;
        this.view.onResult(this);
        this.context = context;
    }

    /**
     * Hands the view the presenter's own list objects rather than snapshots.
     */
    private void pushToView() {
        view.onFavoritesLoaded(customColors, patterns);
    }

    @Override
    public FavoritePatternDTO getFavorite(int position) {
        // Throws IndexOutOfBoundsException for a position outside the list, including any position
        // before reloadPatterns has filled it.
        return patterns.get(position);
    }

    @Override
    public FavoritePatternDTO editFeature(int position, int effectMode) {
        // Only the first edit* call after refresh copies the pattern at position; later calls
        // change that same copy whatever position they pass.
        loadEditPattern(position);
        editPattern.setFeature(effectMode);
        return editPattern;
    }

    @Override
    public FavoritePatternDTO editBrightnessAndSpeed(int position, int brightness, int speed) {
        loadEditPattern(position);
        editPattern.setBrightness(brightness);
        editPattern.setSpeed(speed);
        return editPattern;
    }

    @Override
    public FavoritePatternDTO editDot(int position, int index, int color, int count) {
        loadEditPattern(position);
        // index must lie within the copied dot list; the DotColorEntity changed here belongs to
        // the copy, so the stored pattern's dot is untouched.
        DotColorEntity dotColor = editPattern.getDotColorEntities().get(index);
        dotColor.setDotColor(color);
        dotColor.setDotCount(count);
        return editPattern;
    }

    @Override
    public void execute() {
        // initialize reads preferences and the database, so it runs on a new thread rather than
        // the caller's.
        new Thread(this::initialize).start();
    }

    @Override
    public void updateCustomColor(long customColorId, int color) {
        // The database write runs on a new thread, and nothing reports when it finishes or whether
        // the id existed.
        new Thread(() -> updateColorValue(customColorId, color)).start();
    }

    @Override
    public void saveFavorite(FavoritePatternDTO entity) {
        if (entity == null) return;
        // Sends the pattern as a custom-pattern frame with no reply callback; the pattern is
        // neither stored nor added to the list here.
        byte[] cmd = PacketBuilder.buildCustomPatternFrame(entity);
        CacheCommandEntity commandEntity = new CacheCommandEntity(
                DeviceCommand.CMD_CHECK_CUSTOM_PATTERN,
                cmd,
                null
        );
        DeviceController.getInstance().sendCommandEntity(commandEntity);
    }

    @Override
    public boolean addFavorite(FavoritePatternDTO entity, BoolConsumer callback) {
        // Returns false at once when there is nothing to add or PatternStore has no room; true
        // only means the create was started, and the outcome arrives through callback.
        if (entity == null || PatternStore.isFull()) {
            return false;
        }
        new Thread(() -> createPattern(entity, callback)).start();
        return true;
    }

    @Override
    public boolean addFavoriteByName(String itemName, BoolConsumer callback) {
        // Same contract as addFavorite: false only when PatternStore is full, otherwise the
        // asset-based create runs on a new thread.
        if (PatternStore.isFull()) {
            return false;
        }
        new Thread(() -> createPatternFromAsset(itemName, callback)).start();
        return true;
    }

    @Override
    public List<FavoritePatternDTO> getFavoriteList() {
        // Returns the live list that reloadPatterns and the create paths change in place.
        return patterns;
    }

    @Override
    public void updateFavorite(FavoritePatternDTO entity, BoolConsumer callback) {
        if (entity == null) return;
        new Thread(() -> updatePattern(entity, callback)).start();
    }

    @Override
    public void previewColor(int color) {
        // Only the colour's red, green and blue bytes are sent as a solid colour; alpha is dropped.
        byte red = (byte) (Color.red(color) & 0xFF);
        byte green = (byte) (Color.green(color) & 0xFF);
        byte blue = (byte) (Color.blue(color) & 0xFF);
        // Each channel 0..255 is held as a signed byte with the same bits, so red 200 is stored as
        // -56 and sent as 0xC8.
        byte[] cmd = new byte[]{red, green, blue};
        CacheCommandEntity commandEntity = new CacheCommandEntity(
                DeviceCommand.CMD_SOLID_COLOR,
                cmd,
                null
        );
        DeviceController.getInstance().sendCommandEntity(commandEntity);
    }

    @Override
    public void refresh() {
        // Discards unsent edits so the next edit* call copies the stored pattern afresh.
        this.editPattern = null;
    }

    @Override
    public void selectFavorite(int position) {
        // An existing edit copy is sent even if position names another pattern, because the copy
        // records no position.
        FavoritePatternDTO pattern = editPattern != null ? editPattern : getFavorite(position);
        saveFavorite(pattern);
    }

    private void initDefaultColors() {
        // Ids start at 1, so the first preset is row 1, matching the ascending id order
        // loadCustomColors reads back.
        customColors = new ArrayList<>(PatternConstants.presetColors.length);
        for (int i = 0; i < PatternConstants.presetColors.length; ++i) {
            CustomColor color = new CustomColor();
            color.setId(i + 1L);
            color.setColor(PatternConstants.presetColors[i]);
            customColors.add(color);
        }
    }

    private void loadEditPattern(int position) {
        FavoritePatternDTO pattern = getFavorite(position);
        // Builds the copy only once; feature, brightness, speed and dots are copied, but not the
        // id or name.
        if (editPattern == null) {
            editPattern = new FavoritePatternDTO();
            editPattern.setFeature(pattern.getFeature());
            editPattern.setBrightness(pattern.getBrightness());
            editPattern.setSpeed(pattern.getSpeed());
            editPattern.setDotColorEntities(pattern.getDotColorEntities());
            List<DotColorEntity> colorEntities = pattern.getDotColorEntities();
            // The stored list set just above is replaced by a list of new DotColorEntity objects,
            // so dot edits never reach the stored pattern.
            List<DotColorEntity> colorList = new ArrayList<>(colorEntities.size());
            for (DotColorEntity source : colorEntities) {
                DotColorEntity target = new DotColorEntity(source.getDotCount(), source.getDotColor());
                colorList.add(target);
            }
            editPattern.setDotColorEntities(colorList);
        }
    }

    private void initialize() {
        // The flag chooses between first-run seeding and loading; it is written only after the
        // presets are inserted, so a run that stops before then seeds again.
        boolean initiated = PreferenceUtil.getBoolean(context,
                "my_flag",
                "CUSTOM_COLOR_INITIATED",
                false);
        if (!initiated) {
            // Clears the table first so the inserted presets with ids 1..n are the only rows.
            clearCustomColors();
            initDefaultColors();
            saveCustomColors(customColors);
            PreferenceUtil.putBoolean(context,
                    "my_flag",
                    "CUSTOM_COLOR_INITIATED",
                    true);
        } else {
            loadCustomColors();
        }
        reloadPatterns();
        // The view is given both lists only after reloadPatterns has filled patterns, and on the
        // main thread.
        ThreadHelper.runOnMainThread(this::pushToView);
    }

    private void reloadPatterns() {
        // Cleared and refilled in place rather than replaced, so references already handed out
        // keep pointing at this list.
        patterns.clear();
        List<PatternItemEntity> pis = PatternStore.getPatterns();
        if (!pis.isEmpty()) {
            for (PatternItemEntity pi : pis) {
                // category 2 marks the patterns created as favourites
                if (PatternStore.PatternType.CUSTOM.getValue() != pi.getCategory()) continue;
                FavoritePatternDTO dto = new FavoritePatternDTO();
                dto.setId(pi.getId());
                dto.setName(pi.getName());
                dto.setFeature(pi.getEffectMode());
                dto.setSpeed(pi.getSpeed());
                dto.setBrightness(pi.getBrightness());
                dto.setDotColorEntities(pi.getDotColorEntities());
                patterns.add(dto);
            }
        }
    }

    private void loadCustomColors() {
        // Replaces customColors with rows sorted by ascending id, the order initDefaultColors
        // assigned.
        customColors = DatabaseHolder.getDaoSession().getCustomColorDao()
                .queryBuilder()
                .orderAsc(CustomColorDao.Properties.Id)
                .list();
    }

    private void saveCustomColors(List<CustomColor> colorList) {
        DatabaseHolder.getDaoSession().getCustomColorDao().insertInTx(colorList);
    }

    private static void updateColorValue(long colorId, int color) {
        // An unknown id is ignored without any report to the caller.
        CustomColor customColor = DatabaseHolder.getDaoSession().getCustomColorDao().load(colorId);
        if (customColor != null) {
            customColor.setColor(color);
            DatabaseHolder.getDaoSession().getCustomColorDao().update(customColor);
        }
    }

    private void clearCustomColors() {
        DatabaseHolder.getDaoSession().getCustomColorDao().deleteAll();
    }

    private void createPattern(FavoritePatternDTO params, BoolConsumer callback) {
        PatternItemEntity entity = new PatternItemEntity();
        // The id comes from PatternStore.findFreeId and the pattern is added under one lock, so two
        // creates running at once on separate threads get different ids.
        synchronized (PatternStore.class) {
            entity.setId(PatternStore.findFreeId());
            entity.setCategory(PatternStore.PatternType.CUSTOM.getValue());
            entity.setName(params.getName());
            entity.setDotColorEntities(params.getDotColorEntities());
            entity.setEffectMode(params.getFeature());
            entity.setBrightness(params.getBrightness());
            entity.setSpeed(params.getSpeed());
            PatternStore.addPattern(entity);
        }
        // Added to the local list before the device answers, so it appears even if the create
        // command later fails.
        patterns.add(new FavoritePatternDTO(entity));
        byte[] cmd = PacketBuilder.buildPatternFrame(entity, false);
        CacheCommandEntity commandEntity = new CacheCommandEntity(
                DeviceCommand.CMD_CREATE_PATTERN,
                cmd,
                success -> notifyCreated(callback, success)
        );
        DeviceController.getInstance().sendCommandEntity(commandEntity);
    }

    private static void notifyCreated(BoolConsumer callback, boolean ok) {
        if (callback != null) callback.accept(ok);
    }

    private void createPatternFromAsset(String itemName, BoolConsumer callback) {
        try (InputStream is = context.getAssets().open("default/new_favourite_pattern.json");
             InputStreamReader reader = new InputStreamReader(is)) {
            // The JSON asset supplies effect, brightness, speed and dots; only the name comes from
            // the caller.
            FavoritePatternDTO dto = new Gson().fromJson(reader, FavoritePatternDTO.class);
            PatternItemEntity entity = new PatternItemEntity();
            synchronized (PatternStore.class) {
                entity.setId(PatternStore.findFreeId());
                entity.setCategory(PatternStore.PatternType.CUSTOM.getValue());
                entity.setName(itemName);
                entity.setDotColorEntities(dto.getDotColorEntities());
                entity.setEffectMode(dto.getFeature());
                entity.setBrightness(dto.getBrightness());
                entity.setSpeed(dto.getSpeed());
                PatternStore.addPattern(entity);
            }
            patterns.add(new FavoritePatternDTO(entity));
            byte[] cmd = PacketBuilder.buildPatternFrame(entity, false);
            CacheCommandEntity commandEntity = new CacheCommandEntity(
                    DeviceCommand.CMD_CREATE_PATTERN,
                    cmd,
                    success -> notifyUpdated(callback, success)
            );
            DeviceController.getInstance().sendCommandEntity(commandEntity);
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) callback.accept(false);
        }
    }

    private static void notifyUpdated(BoolConsumer callback, boolean result) {
        if (callback != null) {
            callback.accept(result);
        }
    }

    private void updatePattern(FavoritePatternDTO params, BoolConsumer callback) {
        // The local DTO and the PatternStore entity are updated separately, each only when found
        // by id; name and category keep their old values.
        FavoritePatternDTO pattern = findPatternById(params.getId());
        if (pattern != null) {
            pattern.setBrightness(params.getBrightness());
            pattern.setSpeed(params.getSpeed());
            pattern.setFeature(params.getFeature());
            pattern.setDotColorEntities(params.getDotColorEntities());
        }
        PatternItemEntity patternItemEntity = PatternStore.findPatternById(params.getId());
        if (patternItemEntity != null) {
            patternItemEntity.setBrightness(params.getBrightness());
            patternItemEntity.setSpeed(params.getSpeed());
            patternItemEntity.setEffectMode(params.getFeature());
            patternItemEntity.setDotColorEntities(params.getDotColorEntities());
        }
        // Passes true where both create paths pass false.
        byte[] cmd = PacketBuilder.buildPatternFrame(patternItemEntity, true);
        CacheCommandEntity commandEntity = new CacheCommandEntity(
                DeviceCommand.CMD_UPDATE_PATTERN,
                cmd,
                success -> notifyResult(callback, success)
        );
        DeviceController.getInstance().sendCommandEntity(commandEntity);
    }

    private FavoritePatternDTO findPatternById(int pid) {
        // Linear scan by id; returns null when the list is empty or no entry matches.
        if (patterns != null && !patterns.isEmpty()) {
            for (FavoritePatternDTO pattern : patterns) {
                if (pid == pattern.getId()) {
                    return pattern;
                }
            }
        }
        return null;
    }

    private static void notifyResult(BoolConsumer callback, boolean ok) {
        if (callback != null) {
            callback.accept(ok);
        }
    }
}

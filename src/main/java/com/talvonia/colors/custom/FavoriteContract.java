/*
 * Declares the two sides of the favorites exchange. A loader receives a FavoriteOperations object
 * through onResult, inherited from ResultListener, and gets the user colors and favorite patterns
 * through onFavoritesLoaded. It then calls the operations to read, edit, add, save, preview and
 * select favorites.
 */
package com.talvonia.colors.custom;

import com.talvonia.colors.base.Action;
import com.talvonia.colors.base.ResultListener;
import com.talvonia.colors.callback.BoolConsumer;
import com.talvonia.colors.entity.CustomColor;
import com.talvonia.colors.entity.FavoritePatternDTO;

import java.util.List;

/*
Contract between the custom pattern view and its favorites operations
 */
class FavoriteContract {
    /**
     * Implementers get the operations object and the loaded lists through separate calls.
     */
    interface FavoriteLoader extends ResultListener<FavoriteOperations> {
        void onFavoritesLoaded(List<CustomColor> userColors, List<FavoritePatternDTO> favoritePatternDTOs);
    }

    /**
     * Because it extends Action, an implementation must also provide execute().
     */
    interface FavoriteOperations extends Action {
        FavoritePatternDTO getFavorite(int index);

        FavoritePatternDTO editFeature(int position, int effectMode);

        void updateCustomColor(long customColorId, int color);

        FavoritePatternDTO editBrightnessAndSpeed(int position, int brightness, int speed);

        FavoritePatternDTO editDot(int position, int index, int color, int count);

        void saveFavorite(FavoritePatternDTO favorite);

        /**
         * Reports both through the returned boolean and through the callback.
         */
        boolean addFavorite(FavoritePatternDTO favoritePatternDTO, BoolConsumer callback);

        boolean addFavoriteByName(String name, BoolConsumer callback);

        void refresh();

        void previewColor(int color);

        void updateFavorite(FavoritePatternDTO favorite, BoolConsumer callback);


        /**
         * Selects a favorite by list position, as the edit methods do.
         */
        void selectFavorite(int position);

        List<FavoritePatternDTO> getFavoriteList();
    }
}

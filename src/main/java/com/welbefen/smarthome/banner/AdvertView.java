package com.welbefen.smarthome.banner;

import android.widget.ImageView;

import com.welbefen.smarthome.entity.T_Advertisement;

import java.util.List;

/**
 * Advert slots are addressed by int index. showAdverts and removeAdvert take a starting index
 * rather than a single slot.
 */
public interface AdvertView {
    public void clearAdverts();
    public void showAdvert(int index);
    public void showAdverts(int begainIndex, List<T_Advertisement> list);

    public void setAdvertVisible(int index, boolean isVisable);

    public void removeAdvert(int begainIndex);

    ImageView getAdvertImage(int index);
}

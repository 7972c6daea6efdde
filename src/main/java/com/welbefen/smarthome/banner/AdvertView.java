package com.welbefen.smarthome.banner;

import android.widget.ImageView;

import com.welbefen.smarthome.entity.T_Advertisement;

import java.util.List;

/**
 * The advert banner: pages added by count, a dot under each page, and one dot selected at a
 * time.
 */
public interface AdvertView {
    public void clearAdverts();
    public void addDots(int count);
    public void addPages(int count, List<T_Advertisement> list);

    public void showPage(int index, boolean smoothScroll);

    public void selectDot(int position);

    ImageView getAdvertImage(int index);
}

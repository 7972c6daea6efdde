/*
 * Fetches advertisement banners from the server, shows them as pages with dots in the fragment's
 * AdvertView, and rotates them every three seconds. loadAdvertisements posts the request with
 * handler as the reply target. Handler case 0 decodes the list, falling back to the JSON cached
 * under the "banner" preference when the reply status is false, then builds the pages and loads
 * each image with Glide. A Timer thread then posts message 2 to move to the next page, and
 * stopRotation halts both the timer and the message queue.
 */
package com.welbefen.smarthome.presenter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.welbefen.smarthome.R;
import com.welbefen.smarthome.banner.AdvertView;
import com.welbefen.smarthome.entity.T_Advertisement;
import com.welbefen.smarthome.http.Respones;
import com.welbefen.smarthome.login.UserSession;
import com.welbefen.smarthome.login.UserSessionImpl;
import com.welbefen.smarthome.login.WeakReferenceHolder;
import com.welbefen.smarthome.myapp.MyApp;
import com.welbefen.smarthome.utlis.HttpPoster;
import com.welbefen.smarthome.utlis.PrefsUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AdvertBannerPresenter extends WeakReferenceHolder<AdvertView> {

    Context context;
    AdvertView view;
    MyApp app;
    UserSession userSession = new UserSessionImpl();

    /**
     * Case 0 replaces this list rather than appending to it; its size decides the page count and
     * whether rotation starts.
     */
    List<T_Advertisement> advertisements = new ArrayList<>();
    private boolean paused = false;

    /**
     * Index of the page shown. The timer thread reads it, and case 2 writes it on the handler's
     * thread.
     */
    int bannerIndex = 0;
    Timer rotationTimer = new Timer();

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Once stopRotation has set paused, any reply or rotation tick that is still delivered
            // is dropped before it touches the view.
            if (paused) {
                return;
            }
            switch (msg.what) {
                // adverts arrived; they are cached as json
                case 0:
                    Respones listRespones = app.jsonParser.decodeResponse((String) msg.obj, T_Advertisement[].class);
                    T_Advertisement[] datas = null;
                    if (listRespones.getStatus()) {
                        datas = (T_Advertisement[]) listRespones.getData();
                    } else {
                        // A failed request reuses the last non-empty list saved below.
                        String dataJson = PrefsUtils.getPrefString(context, "banner");
                        datas = (T_Advertisement[]) app.jsonParser.parseJson(dataJson, T_Advertisement[].class);
                    }
                    if (datas != null && datas.length > 0) {
                        // A non-empty list, whether fresh or cached, is written back to the cache
                        // and gives one page and one dot per advert.
                        advertisements = Arrays.asList(datas);
                        PrefsUtils.putPrefString(context, "banner", app.jsonParser.toJson(advertisements));
                        view.addPages(advertisements.size(), advertisements);
                        view.addDots(advertisements.size());
                        for (int i = 0; i < advertisements.size(); i++) {
                            if (context != null) {
                                RequestBuilder requestBuilder = Glide.with(context).load(advertisements.get(i).getUrl());
                                requestBuilder.placeholder(R.mipmap.ydj_top);
                                requestBuilder.into(view.getAdvertImage(i));
                            }
                        }
                    } else {
                        // With no adverts, a single page shows the placeholder image itself.
                        view.addPages(1, null);
                        view.addDots(1);
                        RequestBuilder requestBuilder = Glide.with(context).load(Integer.valueOf(R.mipmap.ydj_top));
                        requestBuilder.placeholder(R.mipmap.ydj_top);
                        requestBuilder.into(view.getAdvertImage(0));
                    }
                    view.selectDot(0);

                    // Rotation starts only when there are two or more adverts. The first tick
                    // comes 3000 ms after the list is shown and then repeats every 3000 ms.
                    if (advertisements.size()>1) {
                        rotationTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                Message message = new Message();
                                message.what = 2;
                                // The index wraps at the end. With 3 adverts and bannerIndex 2 it
                                // becomes -1, so the message carries 0; otherwise the message
                                // carries bannerIndex + 1.
                                if (bannerIndex == advertisements.size() - 1) {
                                    bannerIndex = -1;
                                }
                                message.obj = bannerIndex + 1;
                                handler.sendMessage(message);
                            }
                        }, 3000, 3000);
                    }
                    break;

                // next banner page
                case 2:
                    // The page index is taken from the message here, on the handler's thread,
                    // instead of being advanced inside the timer task.
                    bannerIndex = (int) msg.obj;
                    view.showPage(bannerIndex, true);
                    break;

                case 1:
                    Log.e("---------", "OpenDoorFragmentPresenter 129行什么情况");
                    view.clearAdverts();
                    break;

            }
        }
    };

    /**
     * The fragment must implement AdvertView, or this cast throws ClassCastException.
     */
    public AdvertBannerPresenter(Context context, Fragment openDoorFragment) {
        this.context = context;
        this.view = (AdvertView) openDoorFragment;
        this.app = MyApp.getInstance();
    }

    public void loadAdvertisements() {
        new HttpPoster().sendWithBody(handler, "getAdvertis", "");
    }

    public int getSessionStatus() {
        return userSession.getCdoorFlag();
    }

    /**
     * Cancels the timer; messages already queued are ignored because paused is set.
     */
    public void stopRotation() {
        paused = true;
        rotationTimer.cancel();
        // Passing null removes every pending message and callback of this handler.
        handler.removeCallbacksAndMessages(null);
    }

    public void setSessionFlag(Boolean isLoggingIn) {
        userSession.setLoggingIn(isLoggingIn);
    }
}

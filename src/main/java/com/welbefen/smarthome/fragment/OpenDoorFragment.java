/*
 * Shows the open-door tab: four door-access buttons that are gated on the presenter's session
 * status, plus an advert banner that AdvertBannerPresenter fills through the AdvertView callbacks
 * (addPages, addDots, showPage, selectDot, getAdvertImage). The lifecycle order matters: onAttach
 * stores the context, and onCreateView binds the views and keeps the inflater. onActivityCreated
 * then registers the status receiver, attaches the banner adapter and asks the presenter to load
 * adverts. The receiver flips the presenter's session flag and the visibility of layoutWlyc.
 * onDestroy stops the presenter's rotation and unregisters the receiver through the stored
 * context.
 */
package com.welbefen.smarthome.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.welbefen.smarthome.R;
import com.welbefen.smarthome.banner.AdvertView;
import com.welbefen.smarthome.entity.T_Advertisement;
import com.welbefen.smarthome.main.PassCardRecord;
import com.welbefen.smarthome.main.QRCodeActivity;
import com.welbefen.smarthome.main.QrCodeProduceActivity;
import com.welbefen.smarthome.main.ViewListPagerAdapter;
import com.welbefen.smarthome.presenter.AdvertBannerPresenter;
import com.welbefen.smarthome.utlis.PrefsUtils;
import com.welbefen.smarthome.utlis.RequestLocationUtils;
import com.welbefen.smarthome.view.HeaderLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The open-door tab.
 */
public class OpenDoorFragment extends BaseMvpFragment<AdvertView, AdvertBannerPresenter>
		  implements View.OnClickListener, AdvertView {
	private TextView tvPassCard;// visitor pass
	private TextView tvQrCode;// visitor QR code
	private TextView tvClickOpen;// tap or shake to open
	private TextView tvQrcodeOpen;// host QR for the door's reader
	private LinearLayout layoutWlyc;
	private HeaderLayout header;
	/**
	 * Set in onAttach, with getActivity as a fallback in ensureContext. Used to start activities,
	 * to request location, and to register and unregister statusReceiver.
	 */
	private Context context;

	private ViewPager bannerPager;
	/**
	 * Created only in onActivityCreated. addPages calls notifyDataSetChanged on it, so it must
	 * exist before any page is added.
	 */
	ViewListPagerAdapter bannerAdapter;
	private LinearLayout layoutDot;
	/**
	 * Kept from onCreateView so that addPages can inflate banner pages later, outside the
	 * view-creation call.
	 */
	LayoutInflater inflater;

	/**
	 * Backs bannerAdapter and is mutated in place. getAdvertImage reads page N from this list, so
	 * indexes follow the order in which addPages appended them.
	 */
	List<View> bannerViews = new ArrayList<>();

	/**
	 * One Toast is created on first use and reused afterwards. Later messages change its text and
	 * show it again instead of building a new Toast each time.
	 */
	private Toast toast = null;

	/**
	 * Handles "com.welbefen.homefragmet.bro". Any type other than 2, including a missing extra (default
	 * 0), sets the session flag and hides layoutWlyc; type 2 does the opposite.
	 */
	private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.welbefen.homefragmet.bro".equals(intent.getAction())) {
				int type = intent.getIntExtra("type", 0);
				if (type != 2) {
					presenter.setSessionFlag(true);
					layoutWlyc.setVisibility(View.GONE);

				} else {
					presenter.setSessionFlag(false);
					layoutWlyc.setVisibility(View.VISIBLE);
				}
			}
		}
	};

	/**
	 * Leaves a context already set by onAttach untouched. Only a null field is filled from
	 * getActivity.
	 */
	private void ensureContext() {
		if (this.context == null)
			this.context = getActivity();
	}

	/**
	 * Registered as not exported where the platform has the flag (API 33+). onDestroy unregisters
	 * it through the same context field, which this class never clears.
	 */
	private void registerStatusReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.welbefen.homefragmet.bro");
		if (Build.VERSION.SDK_INT >= 33) {
			this.context.registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.context.registerReceiver(statusReceiver, filter);
		}
	}

	/**
	 * Status 1 marks all four buttons selected, and any other status clears them. Does nothing
	 * while presenter is null. Called on every onResume, so the buttons follow status changes made
	 * while the tab was hidden.
	 */
	public void updateSelectedState() {
		if (presenter != null) {
			if (presenter.getSessionStatus() == 1) {
				tvPassCard.setSelected(true);
				tvQrCode.setSelected(true);
				tvClickOpen.setSelected(true);
				tvQrcodeOpen.setSelected(true);
			} else {
				tvPassCard.setSelected(false);
				tvQrCode.setSelected(false);
				tvClickOpen.setSelected(false);
				tvQrcodeOpen.setSelected(false);
			}
		}
	}


	/**
	 * The adapter wraps the bannerViews list itself, and addPages appends to it and calls
	 * notifyDataSetChanged. Adverts must therefore load only after the adapter exists.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		registerStatusReceiver();

		bannerAdapter = new ViewListPagerAdapter(bannerViews);
		bannerPager.setAdapter(bannerAdapter);
		// The adapter is still empty here. Pages only arrive when the presenter calls addPages
		// after loadAdvertisements.
		bannerPager.setCurrentItem(0, true);

		presenter.loadAdvertisements();
	}

	/**
	 * The context is stored before super.onAttach runs, so it is already available to code that
	 * super.onAttach may trigger.
	 */
	public void onAttach(Context context) {
		this.context = context;
		super.onAttach(context);
	}


	public void onClick(View v) {
		// Every button shares this gate. If the status is not 1, the tap only shows the permission
		// toast and nothing is launched.
		if (presenter.getSessionStatus() != 1) {
			showToast(getString(R.string.permission));
			return;
		}
		Intent intent = null;
		switch (v.getId()) {
			case R.id.opendoor_fk_passcard:
				intent = new Intent(this.context, QrCodeProduceActivity.class);
				// Both visitor buttons open QrCodeProduceActivity. The extra isQRorTemPass tells
				// them apart: 1 for the pass card, 2 for the QR code.
				intent.putExtra("isQRorTemPass", 1);
				startActivity(intent);
				break;
			case R.id.tv_fk_qrcode:
				intent = new Intent(this.context, QrCodeProduceActivity.class);
				intent.putExtra("isQRorTemPass", 2);
				startActivity(intent);
				break;
			case R.id.opendoor_click_open:
				// Tap-to-open launches no activity here. It only starts a location request through
				// RequestLocationUtils with the stored context.
				RequestLocationUtils.getUserLocation(this.context);
				break;
			case R.id.opendoor_qrcode_open:
				startActivity(new Intent(this.context, QRCodeActivity.class));
				break;
			default:
				break;
		}
	}


	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			  Bundle savedInstanceState) {
		this.inflater = inflater;
		ensureContext();
		View view = inflater.inflate(R.layout.fragment_opendoor, container,
				  false);
		initViews(view);
		initHeader(getResources().getString(R.string.sy_tab_opendoor), view);
		return view;
	}


	public void onDestroy() {
		// Rotation is stopped before super.onDestroy, while the presenter and the pager are still
		// in place.
		presenter.stopRotation();

		super.onDestroy();
		// Pairs with registerStatusReceiver in onActivityCreated. Context.unregisterReceiver
		// throws IllegalArgumentException for a receiver that is not registered.
		this.context.unregisterReceiver(statusReceiver);
	}


	public void onResume() {
		super.onResume();
		Log.e("OpenDoorFragment", "onResume");
		updateSelectedState();
		// Reads the same openDoorWay preference that UserFragment uses for its label. True shows
		// the yyykm text, false shows btn_opendoor. Reading it on resume picks up a change made in
		// settings.
		if (PrefsUtils.getPrefBoolean(this.context, "openDoorWay")) {
			tvClickOpen.setText(getString(R.string.yyykm));
		} else {
			tvClickOpen.setText(getString(R.string.btn_opendoor));
		}
	}

	/**
	 * Binds the four door buttons to this fragment's onClick and finds the banner pager and dot
	 * container. The page listener keeps the dots in step with the shown page.
	 */
	private void initViews(View view) {
		tvPassCard = view.findViewById(R.id.opendoor_fk_passcard);
		tvQrCode = view.findViewById(R.id.tv_fk_qrcode);
		tvClickOpen =  view.findViewById(R.id.opendoor_click_open);
		tvQrcodeOpen =  view.findViewById(R.id.opendoor_qrcode_open);
		layoutWlyc =  view.findViewById(R.id.layout_wlyc);

		tvPassCard.setOnClickListener(this);
		tvQrCode.setOnClickListener(this);
		tvClickOpen.setOnClickListener(this);
		tvQrcodeOpen.setOnClickListener(this);

		bannerPager = view.findViewById(R.id.vp_banner);
		layoutDot = view.findViewById(R.id.layout_dot);

		bannerPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float offset, int offsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// highlight the dot of the shown page
				if (position >= 0) {
					selectDot(position);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	@Override
	protected AdvertBannerPresenter createPresenter() {
		return new AdvertBannerPresenter(this.context,this);
	}

	/**
	 * Holds the same ImageViews that addDots puts into layoutDot, in the same order. selectDot
	 * indexes into this list.
	 */
	List<ImageView> dots = new ArrayList<>();

	/**
	 * Gives dot2 to the dot at position and dot1 to every other dot. Example: with 3 dots and
	 * position 1, the dots become dot1, dot2, dot1. Returns at once when no dots exist.
	 */
	@Override
	public void selectDot(int position) {
		if (dots.size() <= 0) {
			return;
		}
		if (position > dots.size()) {
			return;
		}
		for (int i = 0; i < dots.size(); i++) {
			if (i == position) {
				dots.get(position).setImageResource(R.mipmap.dot2);
			} else {
				dots.get(i).setImageResource(R.mipmap.dot1);
			}
		}
	}

	@Override
	public ImageView getAdvertImage(int index) {
		return bannerViews.get(index).findViewById(R.id.iv_banner);
	}

	@Override
	public void clearAdverts() {
	}



	/**
	 * The first call creates a centred short toast. Later calls reuse it with new text.
	 */
	public void showToast(String str) {
		if (toast == null) {
			toast = Toast.makeText(context, str, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
		} else {
			toast.setText(str);
		}
		toast.show();
	}


	public void initHeader(String title, View view) {
		header =  view.findViewById(R.id.common_actionbar);
		header.setStyle(HeaderLayout.HeaderStyle.TITLE_RIGHT_BUTTON);
		header.setDefaultTitle(title);
		// The header's right button has no text and opens PassCardRecord.
		header.setRightButton(R.mipmap.ykm_title_left,
				  "", new HeaderLayout.RightClickListener() {
					  @Override
					  public void onClick(View v) {
						  Intent intent = new Intent(context,
									 PassCardRecord.class);
						  startActivity(intent);
					  }
				  });
	}

	@Override
	public void addPages(int count, List<T_Advertisement> advertisements) {
		if (count < 0) {
			return;
		}
		for (int i = 0; i < count; i++) {
			View view = inflater.inflate(
					  R.layout.viewpager_item_banner, null);
			if (advertisements != null && advertisements.size() > 0) {
				final T_Advertisement entity = advertisements.get(i);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
			} else {
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
			}
			bannerViews.add(view);
		}

		// The adapter is notified once after the whole batch, not once per page.
		bannerAdapter.notifyDataSetChanged();
	}

	@Override
	public void addDots(int count) {
		if (count < 0) {
			return;
		}
		for (int i = 0; i < count; i++) {
			ImageView dot = new ImageView(this.context);
			dot.setPadding(2, 0, 2, 0);
			dot.setImageResource(R.mipmap.dot1);
			layoutDot.addView(dot);
			dots.add(dot);
		}
	}

	@Override
	public void showPage(int index, boolean smoothScroll) {
		// Changing the page makes ViewPager call onPageSelected, which in turn runs selectDot for
		// the new position.
		bannerPager.setCurrentItem(index, smoothScroll);
	}

}

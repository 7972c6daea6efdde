/*
 * Loads the current user's scene control groups and runs a scene when one is tapped. loadScenes
 * posts the username and token to getUserSceneControlID through HttpPoster with handler as the
 * target. handler's case 0 parses the scene list into sceneControls, which the SceneControlAdapter
 * shares, and case 1 applies the result of a scene action. While the view exists, the
 * application's resultHandler points at the same handler. onStop drops the context, so later loads
 * do nothing until a new one is attached.
 */
package com.welbefen.smarthome.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.welbefen.smarthome.R;
import com.welbefen.smarthome.adapter.SceneControlAdapter;
import com.welbefen.smarthome.entity.T_Scene;
import com.welbefen.smarthome.entity.T_SceneContrl;
import com.welbefen.smarthome.http.Respones;
import com.welbefen.smarthome.myapp.MyApp;
import com.welbefen.smarthome.utlis.HttpPoster;
import com.welbefen.smarthome.view.CustomProgress;

import java.util.ArrayList;
import java.util.List;

/**
 * Scene buttons of the current family, grouped; a tap runs the scene.
 */
public class SceneFragment extends BaseLazyFragment {
	private MyApp app;
	private CustomProgress progress;
	/**
	 * Set once onCreateView finishes. onVisibleLoad checks it together with isVisibleToUser.
	 */
	private boolean viewCreated;
	private String tag = "ScrenFragment";
	private Context context;
	private SceneControlAdapter adapter;
	private ExpandableListView listView;
	private Toast toast;

	/**
	 * Shared with SceneControlAdapter and refilled in place, so the adapter sees changes after
	 * notifyDataSetChanged.
	 */
	List<T_SceneContrl> sceneControls = new ArrayList<>();

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Every message, whether it succeeds or fails, first closes the progress dialog that
			// loadScenes opened.
			dismissProgress();
			switch (msg.what) {
				case 0:
					// Clearing before parsing makes a reload replace the list instead of appending
					// to it.
					sceneControls.clear();
					String data = (String) msg.obj;
					Respones<T_SceneContrl[]> response = app.jsonParser.parseResponse(data,
							  T_SceneContrl[].class);
					if (response.getStatus()) {
						T_SceneContrl[] groups = response.getData();
						// A successful status with no groups, either null or empty, shows the
						// server's message instead.
						if (groups != null && groups.length > 0)
							for (int i = 0; i < groups.length; i++) {
								sceneControls.add(groups[i]);
							}
						else
							showToast(response.getMsg());
						isVisibleToUser = true;
					} else {
						if (context != null)
							showToast(response.getMsg());
					}
					// Runs in both branches, so a failed load still refreshes the list, which is
					// now empty.
					adapter.notifyDataSetChanged();
					break;
				case 1:
					Bundle b = (Bundle) msg.obj;
					// The Bundle carries idScene and issuccess. Only a success moves the adapter's
					// selection, but the list is rebound either way.
					int idScene = b.getInt("idScene");
					boolean succeeded = b.getBoolean("issuccess");
					if (succeeded) {
						adapter.updateSelection(idScene);
					}
					adapter.notifyDataSetChanged();
					break;
			}
		}
	};

	private void dismissProgress() {
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
	}

	private void ensureContext() {
		if (this.context == null)
			this.context = getActivity();
	}

	/**
	 * Returns silently when no context is set, for example after onStop. Otherwise it shows a
	 * non-cancelable progress dialog and sends a form body of username and reqToken. handler's
	 * case 0 is the branch that parses a scene-list reply.
	 */
	public void loadScenes() {
		if (context == null)
			return;
		progress = CustomProgress.create(context, getResources().getString(
				  R.string.qsh), false, null);
		StringBuilder body = new StringBuilder("username=").append(
				  (app.currentData.getUsername())).append("&reqToken=").append(
				  (app.currentData.getToken()));
		new HttpPoster().enqueue(handler, "getUserSceneControlID", body.toString(),0);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
		// A re-attached fragment starts with an empty list until loadScenes refills it.
		sceneControls.clear();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			  Bundle savedInstanceState) {
		ensureContext();
		View view = inflater.inflate(R.layout.fragment_scren, container, false);
		app = (MyApp) getActivity().getApplication();
		// onStop turns this flag back to false.
		app.hasListener = true;
		// Results are routed to this handler through the application. onStop resets hasListener;
		// onDestroyView lets go of resultHandler.
		app.resultHandler = handler;
		initViews(view);

		viewCreated = true;
		return view;
	}

	public void onStop() {
		super.onStop();
		Log.e(tag, "onStop");
		app.hasListener = false;
		dismissProgress();
		// With the context cleared, loadScenes returns early and showToast falls back to
		// getActivity.
		context = null;
	}

	public void onDestroyView() {
		super.onDestroyView();
		// Only clears resultHandler while it still holds this handler, so a handler installed
		// later by someone else is kept.
		if (app.resultHandler == handler)
			app.resultHandler = null;
	}

	protected void onInvisibleLoad() {

		// Drops queued but undelivered messages, such as a pending scene list or action result.
		// Messages posted afterwards are still delivered.
		handler.removeCallbacksAndMessages(null);
	}

	protected void onVisibleLoad() {
		if (viewCreated && isVisibleToUser) {
			Log.e(tag, "lazyLoad");
		}
	}

	private void initViews(View view) {
		listView = view.findViewById(R.id.ev_control);
		adapter = new SceneControlAdapter(context, sceneControls,
				  new SceneClickListener());
		listView.setAdapter(adapter);
		// A null group indicator removes the default expand arrow from the group rows.
		listView.setGroupIndicator(null);
		// Loading starts as soon as the adapter is attached. Replies fill the list that is already
		// bound.
		loadScenes();
	}

	class SceneClickListener implements View.OnClickListener {
		public void onClick(View v) {
			// Relies on the clicked view's tag holding a T_Scene. The adapter receives this
			// listener when it is created.
			T_Scene scene = (T_Scene) v.getTag();
			// Marks the view selected straight away, before the action's result arrives on
			// handler's case 1.
			v.setSelected(true);
			scene.action(handler, app.currentData.getUsername(),
					  app.currentData.getToken(), 1);

		}
	}

	private void showToast(String msgstr) {
		// Returns only when there is no context and the fragment is not added. If it is added, it
		// recovers the context from getActivity.
		if (context == null && !isAdded()) {
			return;
		}
		if (context == null)
			context = getActivity();
		if (toast == null) {
			toast = Toast.makeText(context, msgstr, Toast.LENGTH_SHORT);
		} else {
			toast.setText(msgstr);
		}
		toast.show();
	}
}

/*
 * Shows the user's messages in three tabbed lists: notices, alarm records and active alarms. Each
 * list is a ListView with a load-more footer and its own MsgAdapter. loadMessages posts a paged
 * request through HttpPoster. responseHandler gets the reply with msg.what naming the target list,
 * converts the YdjMsg rows to T_TalkMsg, appends them and updates that list's count, which becomes
 * the start of the next page. currentTab, set by the tab buttons, decides which list a footer
 * click pages, and tapping a row opens ReadMsgActivity for a result so the returned position can
 * mark the row read.
 */
package com.welbefen.smarthome.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.smarthome.R;
import com.welbefen.smarthome.entity.T_TalkMsg;
import com.welbefen.smarthome.entity.YdjMsg;
import com.welbefen.smarthome.http.Respones;
import com.welbefen.smarthome.myapp.MyApp;
import com.welbefen.smarthome.utlis.HttpPoster;
import com.welbefen.smarthome.view.CustomProgress;
import com.welbefen.smarthome.view.HeaderLayout;

import java.util.ArrayList;
import java.util.List;

public class TalkMsgActivity extends Activity implements View.OnClickListener {
	
	/**
	 * 0 is notices, 1 alarm records, 2 active alarms; the tab buttons set it and the load-more
	 * branch in onClick reads it.
	 */
	int currentTab = 0;
	private ListView noticeListView, alarmListView, alarmingListView;
	
	private MsgAdapter noticeAdapter, alarmAdapter, alarmingAdapter;
	private View noticeFooter, alarmFooter, alarmingFooter;
	private Button noticeTab, alarmTab, alarmingTab;
	private Button noticeMoreButton, alarmMoreButton, alarmingMoreButton;
	/**
	 * Each adapter holds the same list object, so appending here and calling notifyDataSetChanged
	 * updates the matching ListView.
	 */
	private List<T_TalkMsg> noticeList, alarmList, alarmingList;
	
	private LinearLayout progressLayout;
	
	/**
	 * Number of rows already held per list; a load-more request uses it as the next page's start
	 * index.
	 */
	private int alarmCount = 0;
	private int alarmingCount = 0;
	private int noticeCount = 0;
	
	/**
	 * Footer captions, filled from resources in initViews before any response can arrive.
	 */
	private String noDataText = "";
	private String endText = "";

	private HeaderLayout headerLayout;
	
	private CustomProgress progressDialog = null;

	private TalkMsgActivity activity;

	/**
	 * True when started with the baojing extra; the screen then opens on the active-alarm tab.
	 */
	Boolean fromAlarm=false;	
	
	private MyApp app;	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 Log.e("test", "onCreateView");
		setContentView(R.layout.fragment_talk_msg);
		activity = this;
		// The lists must exist before initViews passes them to the adapters.
		noticeList = new ArrayList<T_TalkMsg>();
		alarmList = new ArrayList<T_TalkMsg>();
		alarmingList = new ArrayList<T_TalkMsg>();		

		app=MyApp.getInstance();
		fromAlarm=getIntent().getBooleanExtra("baojing", false);
		setupHeader(""+getResources().getString(R.string.mymessage),R.drawable.base_action_bar_back_bg_selector,"");
		// initViews runs while currentTab still holds 0, so the first two requests pass 0 as their
		// type.
		initViews();
		// The alarm-record tab starts active; initViews has already made its ListView visible.
		currentTab=1;
		if(fromAlarm){
			currentTab=2;
			alarmTab.setBackgroundResource(R.drawable.conner_center);
			alarmingTab.setBackgroundResource(R.drawable.conner_right);
			noticeListView.setVisibility(View.GONE);
			alarmListView.setVisibility(View.GONE);
			alarmingListView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Back handler for the header; finishing the activity returns to the previous screen.
	 */
	public class BackClickListener implements HeaderLayout.LeftClickListener{

		@Override
		public void onClick() {
			finish();
		}
		
	}


	@Override
	public void onStop() {
		 Log.e("test", "onStop");
		super.onStop();
		// The lists keep their rows, so the offsets stay at the rows they hold.
		alarmingCount = alarmingList.size();
		alarmCount = alarmList.size();
	}

	/**
	 * Builds the three lists with their footers and click handlers and wires the tab buttons. It
	 * then requests the first page of alarm records and of active alarms; the notice list is only
	 * filled from its load-more footer.
	 */
	private void initViews() 
	{
		noDataText = getResources().getString(R.string.zwsj);
		endText = getResources().getString(R.string.jzwb);
		progressLayout = findViewById(R.id.layout_progress);

		if(fromAlarm){
			// Stays visible until the first active-alarm page arrives, which is the msg.what 1
			// case in responseHandler.
			progressLayout.setVisibility(View.VISIBLE);
		}

		// All three footers inflate the same layout, so their buttons share R.id.btn_loadMore and
		// onClick tells them apart only by currentTab.
		noticeFooter = getLayoutInflater().inflate(R.layout.listview_qiye_bottom, null);
		noticeMoreButton = noticeFooter.findViewById(R.id.btn_loadMore);
		noticeMoreButton.setOnClickListener(this);
		noticeListView = this.findViewById(R.id.lv_gg);
		// The footer sits after the data rows, so a tapped row's position equals its index in
		// noticeList.
		noticeListView.addFooterView(noticeFooter);
		
		noticeAdapter = new MsgAdapter(noticeList, 0, this);
		noticeListView.setAdapter(noticeAdapter);
		
		noticeListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) 
			{	
				Intent intent = new Intent(activity, ReadMsgActivity.class);
				intent.putExtra("T_TalkMsg", (T_TalkMsg)arg0.getItemAtPosition(arg2));
				intent.putExtra("position", arg2);
				// MsgType and request code 1 mark a notice; onActivityResult case 1 uses the
				// returned position to flag the row read.
				intent.putExtra("MsgType", 1);
				startActivityForResult(intent, 1);
			}
		});
		noticeListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) 
			{
				// Only the notice list has a long-press handler.
				showDeleteDialog(noticeList, position, noticeAdapter);
				return true;
			}
		});
		
		alarmFooter = getLayoutInflater().inflate(R.layout.listview_qiye_bottom, null);
		alarmMoreButton = alarmFooter.findViewById(R.id.btn_loadMore);
		alarmMoreButton.setOnClickListener(this);
		alarmListView = this.findViewById(R.id.lv_bcf);
		alarmListView.addFooterView(alarmFooter);
		
		alarmAdapter = new MsgAdapter(alarmList, 1, this);
		alarmListView.setAdapter(alarmAdapter);
		
		alarmListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3)
			{	
				Intent intent = new Intent(activity, ReadMsgActivity.class);
				intent.putExtra("T_TalkMsg", (T_TalkMsg)arg0.getItemAtPosition(arg2));
				intent.putExtra("position", arg2);
				intent.putExtra("MsgType", 2);
				// The alarm-record row is opened with MsgType and request code 2.
				startActivityForResult(intent, 2);
			}
		});
		alarmListView.setVisibility(View.VISIBLE);
		
		alarmingFooter = getLayoutInflater().inflate(R.layout.listview_qiye_bottom, null);
		alarmingMoreButton = alarmingFooter.findViewById(R.id.btn_loadMore);
		alarmingMoreButton.setOnClickListener(this);
		alarmingListView = this.findViewById(R.id.lv_bj);
		alarmingListView.addFooterView(alarmingFooter);
		
		alarmingAdapter = new MsgAdapter(alarmingList, 2, this);
		alarmingListView.setAdapter(alarmingAdapter);
		alarmingListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) 
			{	
				Intent intent = new Intent(activity, ReadMsgActivity.class);
				intent.putExtra("T_TalkMsg", (T_TalkMsg)arg0.getItemAtPosition(arg2));
				intent.putExtra("position", arg2);
				intent.putExtra("MsgType", 3);
				// Request code 3 is matched in onActivityResult to mark the active alarm read.
				startActivityForResult(intent, 3);
			}
		});
		
		noticeTab = findViewById(R.id.tv_gg);
		noticeTab.setBackgroundResource(R.drawable.conner_left);
		noticeTab.setOnClickListener(this);
		
		alarmTab = findViewById(R.id.tv_bcf);		
		alarmTab.setBackgroundResource(R.drawable.conner_left);
		alarmTab.setOnClickListener(this);
		
		alarmingTab = findViewById(R.id.tv_bg);
		alarmingTab.setOnClickListener(this);
		
		// Kept in a field so dismissProgress can close it when a response arrives.
		progressDialog = CustomProgress.create(this, getResources().getString(R.string.qsh), false, null);
		// The first page is rows 0 to 10. The second argument (what) comes back as msg.what, which
		// picks the list to fill.
		loadMessages("getToAlarmRecord", 0, currentTab, 0, 10);
		loadMessages("getAlarmingRecord", 1, currentTab, 0, 10);			
	}
			
	/**
	 * Asks for confirmation before removing a row. The list and adapter passed in must be the pair
	 * bound to the same ListView.
	 */
	private void showDeleteDialog(final List<T_TalkMsg> list, final int position, final MsgAdapter adapter)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(getResources().getString(R.string.deletMsg));
		builder.setMessage(""+getResources().getString(R.string.xtxx_del_sure));
		builder.setPositiveButton(""+getResources().getString(R.string.xtxx_del_yes), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				// The removal changes only the in-memory list and sends no request. The adapter is
				// notified next so the ListView stops drawing the removed row.
				list.remove(position);
				adapter.notifyDataSetChanged();
				
			}
		});
		builder.setNegativeButton(""+getResources().getString(R.string.xtxx_del_no), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
			}
		});
		builder.show();
	}
	
	
	/**
	 * The handler is created with the activity on the main thread, so handleMessage runs there and
	 * may update views.
	 */
	Handler responseHandler = new Handler(){
		public void handleMessage(Message msg) {
			dismissProgress();
			String responseString = (String)msg.obj;
			// The body is parsed as an array of YdjMsg; when status is false, the server's message
			// is shown as a toast instead.
			Respones response = app.jsonParser.parseResponse(responseString,YdjMsg[].class);
			if(response.getStatus()){
			// a page of messages, appended to its list
				List<T_TalkMsg> newsListTemp = new ArrayList<T_TalkMsg>();
				YdjMsg[] listdata = (YdjMsg[]) response.getData();
				// An empty page returns before the switch. The footer of alarm records (0) or
				// active alarms (1) shows the no-data text, and counts and listeners are left as
				// they were.
				if(listdata==null||listdata.length==0){
					if(msg.what==0){
						alarmMoreButton.setText(getResources().getString(R.string.nodata));
					}
					if(msg.what==1){
						alarmingMoreButton.setText(getResources().getString(R.string.nodata));
					}
					return;
				}
				
				// Each YdjMsg is copied field by field, and createTime becomes the row's time.
				for(int i=0;i<listdata.length;i++){
					T_TalkMsg t=new T_TalkMsg();
					t.setTitle(listdata[i].getTitle());
					t.setIsRead(listdata[i].getIsRead());
					t.setTime(listdata[i].getCreateTime());
					t.setType(listdata[i].getType());
					// _id keeps its default when the server sends no id.
					if(listdata[i].getId()!=null){
						t.set_id(listdata[i].getId());
					}
					t.setContent(listdata[i].getContent());
					newsListTemp.add(t);
				}
				
				// msg.what is the tag passed to loadMessages: 0 alarm records, 1 active alarms, 2
				// notices.
				switch (msg.what)
				{
				case 0:
					alarmList.addAll(newsListTemp);
					alarmAdapter.notifyDataSetChanged();
					if(alarmList != null){
						alarmCount = alarmList.size();
					}
					// A page shorter than 10 means there are no more rows. For example, 7 rows
					// after 10 give alarmCount 17, and the footer then shows the end text and
					// loses its listener, so no further load is sent.
					if(newsListTemp.size() < 10){
						alarmMoreButton.setText(endText);
						alarmMoreButton.setOnClickListener(null);
					}
					if(alarmCount == 0){
						alarmMoreButton.setText(noDataText);
						alarmMoreButton.setOnClickListener(null);
					}
					break;
				case 1:
					// The first active-alarm page hides the progress layout shown for the baojing
					// launch.
					progressLayout.setVisibility(View.GONE);
					alarmingList.addAll(newsListTemp);
					alarmingAdapter.notifyDataSetChanged();
					if(alarmingList != null){
						alarmingCount = alarmingList.size();
					}
					if(newsListTemp.size() < 10){
						alarmingMoreButton.setText(endText);
						alarmingMoreButton.setOnClickListener(null);
					}
					if(alarmingCount == 0){
						alarmingMoreButton.setText(noDataText);
						alarmingMoreButton.setOnClickListener(null);
					}
					break;
				case 2:
					// Notices arrive only through the load-more footer, with the same paging rules
					// as the other two lists.
					noticeList.addAll(newsListTemp);
					noticeAdapter.notifyDataSetChanged();
					if(noticeList != null)
						noticeCount = noticeList.size();
					if(newsListTemp.size() < 10)
					{
						noticeMoreButton.setText(endText);
						noticeMoreButton.setOnClickListener(null);
					}
					if(noticeCount == 0){
						noticeMoreButton.setText(noDataText);
						noticeMoreButton.setOnClickListener(null);
					}
					break;
					default:break;
				}
			}
			else{
				Toast.makeText(activity, response.getMsg(), Toast.LENGTH_SHORT).show();
			}
		}
	};	
	
	/**
	 * Marks a row read when ReadMsgActivity returns its position. A missing extra gives -1, which
	 * skips the mark but still refreshes the adapter.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode)
		{
		case 1:
			if(data != null)
			{
				int position = data.getIntExtra("position", -1);
				if(position >= 0)
				noticeList.get(position).setIsRead(1);
				noticeAdapter.notifyDataSetChanged();
			}
			break;
		case 3:
			if(data != null)
			{
				int position = data.getIntExtra("position", -1);
				if(position >= 0)
				alarmingList.get(position).setIsRead(1);
				alarmingAdapter.notifyDataSetChanged();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * One listener serves the three tab buttons and all three load-more footers.
	 */
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		// Switching tabs swaps the tab backgrounds and shows only the chosen ListView; the loaded
		// data is kept.
		case R.id.tv_gg:
			currentTab=0;
			alarmTab.setBackgroundResource(R.drawable.conner_center);
			alarmingTab.setBackgroundResource(R.drawable.conner_right1);
			noticeListView.setVisibility(View.VISIBLE);
			alarmListView.setVisibility(View.GONE);
			alarmingListView.setVisibility(View.GONE);
			break;
		case R.id.tv_bcf:
			currentTab=1;
			noticeTab.setBackgroundResource(R.drawable.conner_left1);
			alarmTab.setBackgroundResource(R.drawable.conner_center1);
			alarmingTab.setBackgroundResource(R.drawable.conner_right1);
			noticeListView.setVisibility(View.GONE);
			alarmListView.setVisibility(View.VISIBLE);
			alarmingListView.setVisibility(View.GONE);
			break;
		case R.id.tv_bg:
			currentTab=2;
			noticeTab.setBackgroundResource(R.drawable.conner_left1);
			alarmTab.setBackgroundResource(R.drawable.conner_center);
			alarmingTab.setBackgroundResource(R.drawable.conner_right);
			noticeListView.setVisibility(View.GONE);
			alarmListView.setVisibility(View.GONE);
			alarmingListView.setVisibility(View.VISIBLE);
			break;
		// The footer asks for the next 10 rows of the visible tab: start is the number of rows
		// held and end is start plus 10. For example, alarmCount 10 requests start=10&end=20.
		case R.id.btn_loadMore:
			if(currentTab == 0)
       		loadMessages("getNotices", 2, currentTab, noticeCount, noticeCount+10);
       		else if(currentTab == 1)
       		loadMessages("getToAlarmRecord", 0, currentTab, alarmCount, alarmCount+10);
       		else
       		loadMessages("getAlarmingRecord", 1, currentTab, alarmingCount, alarmingCount+10);
			break;
        // Any other clicked view shows a not-yet-available toast.
        default:
        	Toast.makeText(activity, ""+getResources().getString(R.string.zwkf), Toast.LENGTH_SHORT).show();
           	break;
		}
	}

	/**
	 * Binds one of the lists to baojing rows. listType 0 is notices, 1 alarm records and 2 active
	 * alarms, matching the three constructor calls.
	 */
	public static class MsgAdapter extends BaseAdapter
	{
		private Context context;
		private int listType;
		/**
		 * This is the same list object the activity appends to, so the count seen here follows
		 * each appended page.
		 */
		List<T_TalkMsg> items;
		public MsgAdapter(List<T_TalkMsg> list, int type, Context context) 
		{
			this.items = list;
			this.listType = type;
			this.context = context;
		}

		@Override
		public int getCount() 
		{
			if(items == null)
				return 0;
			return items.size();
		}

		@Override
		public Object getItem(int position)
		{
			return items.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// The id is the row position, since T_TalkMsg ids may be unset.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			final ViewHolder holder;
			// The views are looked up once on first inflate; recycled rows take their holder back
			// from the tag.
			if(convertView == null){
				convertView = LayoutInflater.from(this.context).inflate(R.layout.baojing, null);
				holder = new ViewHolder();
				holder.timeView = convertView.findViewById(R.id.tv_time);
				holder.titleView = convertView.findViewById(R.id.tv_title);
				holder.rightImage = convertView.findViewById(R.id.iv_ggright);
				holder.leftImage = convertView.findViewById(R.id.iv_ggleft);
				holder.dotView = convertView.findViewById(R.id.iv_dot);
				holder.iconView = convertView.findViewById(R.id.iv_msg);
				holder.arrowView = convertView.findViewById(R.id.iv_enter_rignt);
				holder.typeView = convertView.findViewById(R.id.tv_type);
				convertView.setTag(holder);
	        }
			else{
				holder = (ViewHolder)convertView.getTag();
			}
			if(items != null)
			{
				final T_TalkMsg t = items.get(position);
				// Alarm records are set read as soon as they are drawn, so they never show the
				// unread style.
				if(listType == 1)//alarm records
					t.setIsRead(1);
				holder.timeView.setText(t.getTime());
				holder.titleView.setText(t.getTitle());
				// Notices show a fixed caption; the other lists show the message's own type text.
				if(listType==0){
					holder.typeView.setText(context.getResources().getString(R.string.gg));
				}else{
					holder.typeView.setText(t.getType());	
				}
				// 0 means unread: the dot is shown with the unread icons and qjms colour, and any
				// other value gets the grey read style. Both branches set every view, so a
				// recycled row never keeps the previous row's look.
				if(t.getIsRead() == 0)// unread
				{
					holder.dotView.setVisibility(View.VISIBLE);
					holder.iconView.setBackgroundResource(R.mipmap.noread_msg);
					holder.rightImage.setImageResource(R.mipmap.left_true);
					holder.leftImage.setImageResource(R.mipmap.right_true);
					holder.arrowView.setImageResource(R.mipmap.enter_true);
					holder.titleView.setTextColor(context.getResources().getColor(R.color.qjms));
					holder.typeView.setTextColor(context.getResources().getColor(R.color.qjms));
				}
				else
				{
					holder.dotView.setVisibility(View.GONE);
					holder.iconView.setBackgroundResource(R.mipmap.read_msg);
					holder.rightImage.setImageResource(R.mipmap.left_false);
					holder.leftImage.setImageResource(R.mipmap.right_false);
					holder.arrowView.setImageResource(R.mipmap.enter_false);
					holder.titleView.setTextColor(context.getResources().getColor(R.color.gray));
					holder.typeView.setTextColor(context.getResources().getColor(R.color.gray));
				}
			}
			return convertView;
		}
		
		class ViewHolder
		{
			TextView titleView;
			TextView timeView;
			TextView typeView;
			ImageView iconView;
			ImageView dotView;
			ImageView rightImage;
			ImageView leftImage;
			ImageView arrowView;
		}
	}
	
	/**
	 * Sets a title-with-back-button header whose back press finishes the activity.
	 */
	public void setupHeader(String title,int left, String right){
		headerLayout = findViewById(R.id.common_actionbar);
		headerLayout.setStyle(HeaderLayout.HeaderStyle.TITLE_LEFT_BUTTON);
		headerLayout.setTitleAndLeftButton(title, R.drawable.base_action_bar_back_bg_selector,right, new BackClickListener());
	}
	
	//requests one page of messages
    private void loadMessages(String action,int what,int type, int startIndex,int endIndex){	
   	// The form body carries username, reqToken, start and end. start and end come from the list's
   	// count, for example 0 and 10 for the first page.
   	StringBuilder sBuilder=new StringBuilder();
   	if(type==0){//notices
   		sBuilder.append("username="+app.currentData.getUsername());
   		sBuilder.append("&reqToken="+app.currentData.getToken());
   	}else{
   		sBuilder.append("username="+app.currentData.getUsername());
   		sBuilder.append("&reqToken="+app.currentData.getToken());
   	}
   	sBuilder.append("&start="+startIndex+"&end="+endIndex);
   	// The response comes back on responseHandler with what as msg.what.
   	new HttpPoster().enqueue(responseHandler, action, sBuilder.toString(),what);
   }  
   
   
   // closes the progress dialog
 	private void dismissProgress() 
 	{
 		// Guarded so a response that arrives when the dialog was never shown, or is already
 		// closed, does nothing.
 		if (null != progressDialog && progressDialog.isShowing()) 
 		{
 			progressDialog.dismiss();
 		}
 	}
}

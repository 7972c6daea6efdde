/*
 * Shows two tabbed lists: visitor pass and QR code records, and notices loaded in pages of ten.
 * onCreate builds both lists and queues the records request and the first notices page. HttpPoster
 * replies come back to the handler, which picks a branch by the request's what value: 0 for
 * records, 2 for a delete, 3 for notices. selectedPosition is shared state that links a row click
 * or delete tap to the reply or returned result that later acts on that row. loadedCount supplies
 * the start offset for each further notices page.
 */
package com.welbefen.smarthome.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.smarthome.R;
import com.welbefen.smarthome.activity.ReadMsgActivity;
import com.welbefen.smarthome.activity.TalkMsgActivity;
import com.welbefen.smarthome.entity.T_Passcard;
import com.welbefen.smarthome.entity.T_TalkMsg;
import com.welbefen.smarthome.entity.T_TempPassRecode;
import com.welbefen.smarthome.entity.YdjMsg;
import com.welbefen.smarthome.http.Respones;
import com.welbefen.smarthome.myapp.MyApp;
import com.welbefen.smarthome.utlis.HttpPoster;
import com.welbefen.smarthome.view.CustomProgress;
import com.welbefen.smarthome.view.DragDelItem;
import com.welbefen.smarthome.view.DragDelListView;
import com.welbefen.smarthome.view.HeaderLayout;

import java.util.ArrayList;
import java.util.List;

public class PassCardRecord extends Activity implements View.OnClickListener {

    private HeaderLayout headerLayout;
    private DragDelListView recordListView;
    /** visitor pass and QR code records */
    private List<T_TempPassRecode> tempRecordList = new ArrayList<T_TempPassRecode>();
    private RecordAdapter recordAdapter;
    /**
     * Points at this activity itself, so inner listeners and the handler can pass it as a context
     * without qualifying this.
     */
    private PassCardRecord context;
    /** the records and notices tabs */
    private Button recordTabButton,noticeTabButton;

    private ListView noticeListView;
    /**
     * Grows page by page as notice replies arrive, and is the same list the notice adapter
     * renders, so adding to it and notifying the adapter is enough to update the screen.
     */
    private List<T_TalkMsg> noticeList;
    private View footerView;
    private TalkMsgActivity.MsgAdapter noticeAdapter;
    /**
     * Sits in the list footer and its click loads the next page; the handler removes that click
     * listener once a short or empty page shows there is nothing more.
     */
    private Button loadMoreButton;
    private MyApp app;
    /**
     * Shown while a request runs.
     */
    private CustomProgress progressDialog;


    /** number of notices loaded */
    private int loadedCount = 0;
    /**
     * Receives HttpPoster replies on the main thread and picks a branch by the what value given
     * when the request was queued: 0 for records, 2 for a delete, 3 for a notices page.
     */
    Handler handler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            // Every reply dismisses the dialog held in progressDialog, which is the one last
            // created by requestRecords or by a delete tap.
            progressDialog.dismiss();
            switch (msg.what) {
                case 0:
                    // the records
                    Respones respones = app.jsonParser.parseResponse((String) msg.obj, T_TempPassRecode[].class);
                    if (!respones.getStatus()) {
                        Toast.makeText(context, respones.getMsg(), Toast.LENGTH_SHORT).show();
                    } else {
                        // The whole list is replaced rather than appended to, so a repeated
                        // records request does not duplicate entries; a null data array leaves the
                        // list empty.
                        tempRecordList.clear();
                        T_TempPassRecode[] tempRecode = (T_TempPassRecode[]) respones.getData();
                        if(tempRecode != null){
                            for(int i = 0 ; i < tempRecode.length ;i++) {
                                tempRecordList.add(tempRecode[i]);
                            }
                        }
                        recordAdapter.notifyDataSetChanged();
                    }

                    break;

                case 2:
                    Respones deleteReply = app.jsonParser.parseResponse((String) msg.obj, String.class);
                    Toast.makeText(context, deleteReply.getMsg(), Toast.LENGTH_SHORT).show();
                    if (deleteReply.getStatus()) {
                        // Removes the row stored in selectedPosition when the delete was tapped,
                        // so that field must not change between the tap and this reply.
                        tempRecordList.remove(selectedPosition);
                        recordAdapter.notifyDataSetChanged();
                    }
                    break;

                case 3:
                    // a page of notices
                    Respones noticeReply = app.jsonParser.parseResponse((String) msg.obj, YdjMsg[].class);
                    if (!noticeReply.getStatus()) {
                        Toast.makeText(context, noticeReply.getMsg(), Toast.LENGTH_SHORT).show();
                    } else {
                        // Server notices are copied into the T_TalkMsg form the shared message
                        // adapter expects; the id is set only when the server sent one.
                        List<T_TalkMsg> msgList = new ArrayList<T_TalkMsg>();
                        YdjMsg[] ydjmsg = (YdjMsg[]) noticeReply.getData();

                        if (ydjmsg == null) {
                            // A null page counts as an empty one, so the footer below says
                            // finished, or no data when nothing was loaded.
                            ydjmsg = new YdjMsg[0];
                        }

                        for (int i = 0; i < ydjmsg.length; i++) {
                            T_TalkMsg talkMsg = new T_TalkMsg();
                            talkMsg.setTitle(ydjmsg[i].getTitle());
                            talkMsg.setIsRead(ydjmsg[i].getIsRead());
                            talkMsg.setTime(ydjmsg[i].getCreateTime());
                            talkMsg.setType(ydjmsg[i].getType());
                            if(ydjmsg[i].getId()!=null){
                                talkMsg.set_id(ydjmsg[i].getId());
                            }
                            talkMsg.setContent(ydjmsg[i].getContent());
                            msgList.add(talkMsg);
                        }

                        noticeList.addAll(msgList);
                        noticeAdapter.notifyDataSetChanged();

                        if(noticeList != null){
                            // loadedCount becomes the offset of the next page; for example, after
                            // pages of 10 and then 7 notices it is 17, so a further request would
                            // ask for 17 to 27.
                            loadedCount = noticeList.size();
                        }
                        // fewer than 10 new ones: nothing more to load
                        if(msgList.size()<10){
                            // Both footer branches drop the click listener so the button stops
                            // loading; when nothing at all has loaded, the second check overwrites
                            // the finished text.
                            loadMoreButton.setText(getString(R.string.jzwb));
                            loadMoreButton.setOnClickListener(null);
                        }

                        if (loadedCount == 0) {
                            loadMoreButton.setText(getString(R.string.zwsj));
                            loadMoreButton.setOnClickListener(null);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Only result code 1 acts here: request 1 came from a record's detail screen and removes that
     * record from the list, and request 100 came from reading a notice and marks it read.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 1) {
            switch (requestCode) {
                case 1:
                    // Uses the selectedPosition set by the record click listener before the detail
                    // screen was started.
                    tempRecordList.remove(selectedPosition);
                    recordAdapter.notifyDataSetChanged();
                    break;

                case 100:
                    if (data != null) {
                        // -1 is the fallback when the reading screen returned no position, and in
                        // that case only the adapter is refreshed.
                        int position = data.getIntExtra("position",-1);
                        if (position >= 0) {
                            noticeList.get(position).setIsRead(1);
                        }
                        noticeAdapter.notifyDataSetChanged();
                    }
                    break;
                default:
                    break;

            }
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_passrecord:
                recordTabButton.setBackgroundResource(R.drawable.conner_left);
                noticeTabButton.setBackgroundResource(R.drawable.conner_right1);
                recordListView.setVisibility(View.VISIBLE);
                noticeListView.setVisibility(View.GONE);
                break;

            case R.id.tv_gg:
                recordTabButton.setBackgroundResource(R.drawable.conner_left1);
                noticeTabButton.setBackgroundResource(R.drawable.conner_right);
                recordListView.setVisibility(View.GONE);
                noticeListView.setVisibility(View.VISIBLE);
                break;
            // Requests the next ten notices starting at the count already loaded, e.g. with 10
            // loaded it asks for start 10 and end 20; the reply reaches the handler as what 3.
            case R.id.btn_loadMore:
                int start = loadedCount;
                int end = start + 10;
                requestNotices(3, start, end);
                break;
            default:
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passcard_record);
        this.app = MyApp.getInstance();
        this.context = this;
        this.noticeList = new ArrayList<T_TalkMsg>();
        this.initViews();
        // Both requests are queued together: records reply with what 0 and the first notices page,
        // 0 to 10, with what 3, in whatever order the server answers.
        this.requestRecords();
        int start = loadedCount;
        int end = start + 10;
        requestNotices(3, start, end);
        String title = getResources().getString(R.string.dooractivity_txzjl);
        initHeader("" + title);
        // A flag of "note" opens the screen on the notices tab instead of the default records tab,
        // with the same styling as tapping that tab.
        String flag = getIntent().getStringExtra("flag");
        if ("note".equals(flag)) {
            recordTabButton.setBackgroundResource(R.drawable.conner_left1);
            noticeTabButton.setBackgroundResource(R.drawable.conner_right);
            recordListView.setVisibility(View.GONE);
            noticeListView.setVisibility(View.VISIBLE);
        }

    }

    private void initViews() {
        this.recordListView = findViewById(R.id.lv_list);
        this.recordAdapter = new RecordAdapter(this.tempRecordList);
        this.recordListView.setAdapter(recordAdapter);
        this.recordListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stores the tapped row before starting the detail screen, so onActivityResult can
                // remove that same row if the screen reports result 1.
                T_TempPassRecode temp = tempRecordList.get(position);
                selectedPosition = position;
                // Type 2 entries are QR code passes: their fields are copied into a T_Passcard for
                // the QR detail screen, while other entries go to LstxzActivity as they are.
                if(temp.getIsQRorTP() == 2){
					Intent intent = new Intent(context, QRCodeDetailActivity.class);
					
					T_Passcard pass=new T_Passcard();
					pass.setAddress(temp.getAddress());
					pass.setCarNumber(temp.getCarNumber());
					pass.setId(temp.getId());
					pass.setCreateTime(temp.getCreateTime());
					pass.setGuestName(temp.getGuestName());
					pass.setIdentityCard(temp.getIdentityCard());
					pass.setIsQRorTemPass(temp.getIsQRorTP());
					pass.setTempPass(temp.getTempPass());
					pass.setValiateTime(temp.getValiateTime());
					pass.setState(temp.getState());
					
					intent.putExtra("TempPassRecode", pass);
					intent.putExtra("type", 1);
					startActivityForResult(intent, 1);
            }else{
            	Intent intent = new Intent(context, LstxzActivity.class);
				intent.putExtra("TempPassRecode", temp);
				intent.putExtra("type", 1);
				startActivityForResult(intent, 1);
            }
            }
        });
        // records and notices tabs
        this.recordTabButton = findViewById(R.id.tv_passrecord);
        this.noticeTabButton = findViewById(R.id.tv_gg);
        recordTabButton.setBackgroundResource(R.drawable.conner_left);
        recordTabButton.setOnClickListener(this);
        noticeTabButton.setOnClickListener(this);
        // notices list
        this.footerView = getLayoutInflater().inflate(R.layout.listview_qiye_bottom, null);
        this.loadMoreButton = footerView.findViewById(R.id.btn_loadMore);
        loadMoreButton.setOnClickListener(this);
        this.noticeListView = findViewById(R.id.lv_gg);
        noticeListView.addFooterView(footerView);
        this.noticeAdapter = new TalkMsgActivity.MsgAdapter(noticeList, 0, this);
        noticeListView.setAdapter(noticeAdapter);
        noticeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(context, ReadMsgActivity.class);
                // The position is sent along and comes back in the result, so the matching notice
                // can be marked read under request code 100.
                intent.putExtra("T_TalkMsg", (T_TalkMsg) parent.getItemAtPosition(position));
                intent.putExtra("position", position);
                intent.putExtra("MsgType", 1);
                startActivityForResult(intent, 100);
            }
        });
    }

    /**
     * Requests the visitor pass records.
     */
    private void requestRecords() {
        // Builds the parameters as one joined key=value string; the reply comes back to the
        // handler with what 0.
        StringBuffer params = new StringBuffer();
        params.append("username=").append(app.currentData.getUsername());
        params.append("&reqToken=").append(app.currentData.getToken());
        params.append("&estatecode=").append(app.currentData.getUserMsg().getEstatecode());
        params.append("&housecode=").append(app.currentData.getUserMsg().getHousecode());
        // The handler dismisses this dialog when a reply arrives.
        progressDialog = CustomProgress.create(context, getString(R.string.qsh), false, null);
        new HttpPoster().enqueue(handler, "getTempQRPassRecode", params.toString(), 0);
    }
    public void initHeader(String title) {
        headerLayout = findViewById(R.id.top_view);
        headerLayout.setStyle(HeaderLayout.HeaderStyle.TITLE_DOUBLE_BUTTON);
        headerLayout.setDefaultTitle(title);
        headerLayout.setLeftButton(R.drawable.base_action_bar_back_bg_selector, "", new HeaderLayout.LeftClickListener() {

            @Override
            public void onClick() {
                finish();
            }
        });
    }


    /**
     * Renders tempRecordList by reference rather than a copy, so the handler's changes to that
     * list show after notifyDataSetChanged.
     */
    class RecordAdapter extends BaseAdapter {

        List<T_TempPassRecode> records;
        
        public RecordAdapter(List<T_TempPassRecode> tempRecordList) {
        	this.records = tempRecordList;
        }
        public int getCount() {
            return (records == null) ? 0 : records.size();
        }

        public Object getItem(int position) {
            return records.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * A new row wraps the list item and a swipe menu in a DragDelItem and keeps its holder as
         * the tag; recycled rows reuse that holder.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            RecordViewHolder holder = null;
            View view = null;
            if (convertView == null) {
                view = LayoutInflater.from(context).inflate(R.layout.activity_passcard_listitem, null);
                View menuView = LayoutInflater.from(context).inflate(R.layout.swipemenu, null);
                DragDelItem item = new DragDelItem(view, menuView);
                holder = new RecordViewHolder(item);
                item.setTag(holder);
                view = item;
            } else {
                holder = (RecordViewHolder) convertView.getTag();
                view = convertView;
            }
            // delete button
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Built from this bind's position, and the listener is set again on every
                    // bind, so a recycled row deletes the record it currently shows.
                    String userParams ="username=" + app.currentData.getUsername()+"&reqToken="+app.currentData.getToken();
                    String params = "&id=" +  records.get(position).getId();

                    progressDialog = CustomProgress.create(context, getString(R.string.sc), false, null);
                    // Tells the what 2 reply which row to drop from the list once the server
                    // confirms the delete.
                    selectedPosition = position;

                    new HttpPoster().enqueue(handler, "deleteTempPassRecode", userParams + params, 2);

                }
            });
            if(records != null){
                T_TempPassRecode record = records.get(position);
                holder.timeView.setText(record.getCreateTime());
                holder.titleView.setText(Html.fromHtml("<font color=#FC983F>【</font>" + record.getGuestName()+ "<font color=#FC983F>】</font>"));
                // Both states keep the delete button visible; only the label text and its color
                // differ between state 1 and any other value.
                if(record.getState()==1){
                holder.validView.setText("" + getResources().getString(R.string.yx));
                holder.validView.setTextColor(getResources().getColor(R.color.green));
                holder.deleteButton.setVisibility(View.VISIBLE);
                }else{
                    holder.validView.setText("" + getResources().getString(R.string.sx));
                    holder.validView.setTextColor(getResources().getColor(R.color.red));
                    holder.deleteButton.setVisibility(View.VISIBLE);

                }
                
                if(record.getIsQRorTP() == 2){ // 2 is a QR code
                    holder.typeView.setText(getResources().getString(R.string.txz_qrtype));
                }else{
                    holder.typeView.setText(getResources().getString(R.string.txz_type));
                }
            }
            return view;
        }

  
        class RecordViewHolder {
            TextView timeView, titleView, validView, typeView, deleteButton;

            public RecordViewHolder(View v) {
                timeView = v.findViewById(R.id.tv_time);
                titleView = v.findViewById(R.id.tv_title);
                validView = v.findViewById(R.id.tv_isvalid);
                typeView = v.findViewById(R.id.tv_type);
                // screen width
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                int width = dm.widthPixels;
                // Pushes the validity label toward the right edge with a left padding of four
                // fifths of the screen width, e.g. 864 pixels on a screen 1080 pixels wide.
                validView.setPadding(width - width / 5, 0, 0, 0);
                deleteButton = v.findViewById(R.id.btn_del);
                v.setTag(this);
            }
        }
    }

    /***
     * Requests a page of notices.
     *
     * @param msgtype
     */

    private void requestNotices(int msgtype, int start, int end) {
        // The what value passed by callers (3 here) routes the reply to the notices branch of the
        // handler, and start and end bound the page requested.
        StringBuffer params = new StringBuffer();
        params.append("username=").append(app.currentData.getUsername());
        params.append("&reqToken=").append(app.currentData.getToken());
        params.append("&start=").append(start).append("&end=").append(end);
        new HttpPoster().enqueue(handler, "getNotices", params.toString(), msgtype);
    }

    /**
     * Row index shared between a click or delete tap and the reply or result that acts on it; it
     * stays -1 until a row is tapped or deleted.
     */
    int selectedPosition = -1;
}

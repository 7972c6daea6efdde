/*
 * A dialog with a title, a url line, an editable text field and two buttons, of which create keeps
 * at most one in existence. Callers set the title, url and listeners after create and before the
 * first show, because onCreate binds the views and copies those values in once; getContent then
 * reads what the user typed.
 */
package com.welbefen.smarthome.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welbefen.smarthome.R;

public class CMCPSystemDialog extends Dialog {
    private TextView titleView,urlView;
    private EditText contentEdit;
    private Button leftButton, rightButton;
    private String title,url;
    private View.OnClickListener leftClickListener, rightClickListener;
    private static CMCPSystemDialog instance = null;

    public CMCPSystemDialog(Context context) {
        super(context);
    }

    /**
     * Dismisses the dialog made by the previous call, if any, before replacing it; isCancel
     * governs both back-key cancel and outside-touch cancel.
     */
    public static CMCPSystemDialog create(Context context, Boolean isCancel) {
        if (instance != null) {
            instance.dismiss();
        }
        instance = new CMCPSystemDialog(context);
        instance.setCancelable(isCancel);
        instance.setCanceledOnTouchOutside(isCancel);
        return instance;
    }

    /**
     * Binds the views.
     */
    private void initViews() {
    	titleView = findViewById(R.id.titile_tv);
    	contentEdit = findViewById(R.id.tv_content);
        leftButton = findViewById(R.id.left_btn);
        rightButton = findViewById(R.id.right_btn);
        urlView = findViewById(R.id.tv_url);
    }

    /**
     * Shows the title and url and sets the button listeners.
     */
    private void updateViews() {
        // A null, empty or blank title hides the title row rather than showing empty text.
        if (title == null || title.trim().equals("")) {
            titleView.setVisibility(View.GONE);
        } else {
        	titleView.setText(title);
        	titleView.setVisibility(View.VISIBLE);
        }
        
        // With no url the url view keeps whatever text the layout gives it.
        if (url != null && !url.trim().equals("")) {
        	urlView.setText(url);
        }

        // A null listener leaves the button with no click handling.
        leftButton.setOnClickListener(leftClickListener);
        rightButton.setOnClickListener(rightClickListener);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_one);
        initViews();
        updateViews();
    }

    public void show() {
        super.show();
        // contentEdit is bound in onCreate, which runs inside the first super.show(), so focusing
        // it has to come after that call.
        contentEdit.requestFocus();
    }
    
    public void setUrl(String url) {
    	this.url = url;
    }
    
    /**
     * Works only after the first show, since contentEdit is bound in onCreate.
     */
    public String getContent(){
    	return contentEdit.getText().toString();
    }

    /**
     * Stores the listener for updateViews, so it takes effect only if set before the first show.
     */
    public void setLeftClickListener(String text, View.OnClickListener listener) {
        this.leftClickListener = listener;
    }
    
    public void setTitleText(String text){
    	this.title=text;
    }

    public void setRightClickListener(String text, View.OnClickListener listener) {
        this.rightClickListener = listener;
    }
}

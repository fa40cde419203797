/*
 * Feedback screen built on the Umeng feedback SDK. onCreate gets the default conversation, stores
 * the user's username (or device id if no username is set) as contact info, and syncs once. The
 * submit button and the action-bar feedback action share one listener. It sends the trimmed text
 * as a user reply, syncs again, and hides the keyboard. Any exception during setup closes the
 * screen.
 */
package com.bravenix.otzhe.activity;

import android.os.Bundle;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.bravenix.applib.UserManager;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.otzhe.R;
import com.bravenix.otzhe.component.ActionBarController;
import com.bravenix.otzhe.http.Util;
import com.bravenix.otzhe.listener.GoBackClickLisnter;
import com.bravenix.otzhe.model.ActionBarConfig;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.DevReply;
import com.umeng.fb.model.Reply;
import com.umeng.fb.model.UserInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConversationActivity extends OtzheActivity {

    private FeedbackAgent agent;
    private Conversation defaultConversation;
    EditText userReplyContentEdit;
    private UserInfo info;
    /**
     * Key under which the contact string is stored in the Umeng contact map.
     */
    private static final String KEY_UMENG_CONTACT_INFO_PLAIN_TEXT = "plain";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback);
        
        userReplyContentEdit = (EditText) findViewById(R.id.feedback_txt);
        
        ActionBarConfig config = new ActionBarConfig();
        config.setTitle(getString(R.string.feedback_title));
        config.setMine(true);
        ActionBarController mBar = new ActionBarController(this, getSupportActionBar(), config);
        mBar.showForgetPw(true);
        mBar.setOnClickBackListener(new GoBackClickLisnter(this));
        
        // Shared by the action-bar feedback action and the submit button, so both send the same
        // way.
        View.OnClickListener lsn = new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                String feedback_content = userReplyContentEdit.getText().toString().trim();
                OtzLog.d("feedback " + feedback_content);
                // Whitespace-only input is rejected, since the text was trimmed above.
                if (TextUtils.isEmpty(feedback_content)) {
                    Util.toastMsg(getString(R.string.feedback_default_null), getBaseContext());
                    return;
                }
                OtzLog.d("feedback " + feedback_content);
                // The field is cleared before sending, so a second tap submits nothing and hits
                // the empty check.
                userReplyContentEdit.getEditableText().clear();

                // The reply is added locally first; sync() then pushes it to the server.
                defaultConversation.addUserReply(feedback_content);
                sync();
                Toast.makeText(getBaseContext(), R.string.feedback_done, 1000).show();
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null)
                    inputMethodManager.hideSoftInputFromWindow(userReplyContentEdit.getWindowToken(), 0);
                
            }
        };
        mBar.setOnClickFeedListener(lsn);
        mBar.showForgetPw(false);
        findViewById(R.id.btn_submit).setOnClickListener(lsn);

        // Any failure while setting up the agent or contact info ends the activity instead of
        // leaving it half-initialised.
        try {

            //Get UserInfo
            agent = new FeedbackAgent(this);
            defaultConversation = agent.getDefaultConversation();
            info = agent.getUserInfo();
            // Missing user info or contact map is replaced with empty ones, so the put below
            // always has a target.
            if(info == null){
                info = new UserInfo();
            }
            Map<String, String> contact = info.getContact();

            if (contact == null) {
                contact = new HashMap<String, String>();
            }

            // A stored username is used when present; otherwise the device id identifies the
            // sender.
            String contact_info = UserManager.getInstance(this).getUsername();
            if(contact_info == null){
                contact_info = UserManager.getInstance(this).getDeviceid();
            }
            contact.put(KEY_UMENG_CONTACT_INFO_PLAIN_TEXT, contact_info);
            info.setContact(contact);
            agent.setUserInfo(info);
            sync();

        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    /**
     * Syncs the default conversation with a listener whose callbacks are empty, so developer
     * replies and send results are ignored.
     */
    void sync() {
        Conversation.SyncListener listener = new Conversation.SyncListener() {

            @Override
            public void onReceiveDevReply(List<DevReply> newReplyList) {

            }

            @Override
            public void onSendUserReply(List<Reply> replyList) {

            }
        };
        defaultConversation.sync(listener);
    }
    

}

/*
 * Shows a completion screen and returns to MainActivity, either when the back button is tapped or
 * when an "ALERT_INTENT" broadcast arrives. onResume registers the receiver and starts an
 * AlarmData.CompleteAddMemberCDTimer. onStop unregisters the receiver. Both paths start
 * MainActivity and then finish this page.
 */
package calsavia.com.chungyo_android.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import calsavia.com.chungyo_android.GlobalUtils.AlarmData;
import calsavia.com.chungyo_android.R;

public class CompleteAddMemberActivity extends AppCompatActivity {

    //--------------------------------------  Broadcast Receiver Begin --------------------------------------------//
    private BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Finishing after the start means back from MainActivity does not return to this
            // screen.
            Intent goToMainActivity = new Intent(context, MainActivity.class);
            startActivity(goToMainActivity);
            CompleteAddMemberActivity.this.finish();
        }
    };
    //--------------------------------------  Broadcast Receiver End --------------------------------------------//


    //------------------------------  Method Begin  ----------------------------//
    //-----------  Override Method Begin  -----------//
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complete_add_member);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 the receiver is registered as not exported, so only broadcasts sent
            // inside the app reach it.
            ContextCompat.registerReceiver(this, alarmReceiver, new IntentFilter("ALERT_INTENT"), ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        else{
            this.registerReceiver(alarmReceiver, new IntentFilter("ALERT_INTENT"));
        }

        // These run on every resume, so each return to the page wires the button again and starts
        // another timer.
        findViews(this);
        new AlarmData.CompleteAddMemberCDTimer(this, 2000, 1000).start();
    }

    @Override
    public void onStop() {
        super.onStop();
        if(alarmReceiver != null) {
            // Undoes the registration from onResume, so the next resume can register the receiver
            // again without a duplicate.
            unregisterReceiver(alarmReceiver);
        }
    }
    //-----------  Override Method End  -----------//


    //-----------  Check UI Method Begin  -----------//
    private void findViews(Context context){

        Button bt_complete_add_member_back = findViewById(R.id.bt_complete_add_member_back);
        bt_complete_add_member_back.setOnClickListener(new MyOnClickListener(context));
    }
    //-----------  Check UI Method End  -----------//
    //------------------------------  Method End  ----------------------------//




    //---------------------------------  Call By Button Begin  ---------------------------------//
    public class MyOnClickListener implements View.OnClickListener {
        public Context context;

        public MyOnClickListener(Context context){
            this.context = context;
        }

        @Override
        public void onClick(View v){

            switch (v.getId()){

                case R.id.bt_complete_add_member_back : {
                    // The same route as the broadcast path: open MainActivity, then finish so this
                    // screen leaves the back stack.
                    Intent goToMainActivity = new Intent(context, MainActivity.class);
                    startActivity(goToMainActivity);
                    CompleteAddMemberActivity.this.finish();
                    break;
                }
            }
        }
    }
    //---------------------------------  Call By Button End  ---------------------------------//
}

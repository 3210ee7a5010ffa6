/*
 * Hosts the main screen: a fragment container, a five-button tab bar, a side menu list and a
 * sliding drawer that shows a member's rotating card number with its QR code and a countdown.
 * Pages are swapped into one container through changeFragment and changeFragmentWithTag, and
 * onBackPressed picks the previous page from which tagged fragments are visible and from static
 * flags in other page classes. A DynamicCDTimer regenerates the card number when it finishes and
 * then restarts itself, while a Handler loop reads MemberInfoData.dynamicMillis once per second to
 * draw the remaining time. Broadcast receivers registered in onCreate and unregistered in
 * onDestroy let other code switch the highlighted tab, report API errors, request a barcode
 * rebuild and report its completion. State is shared through static fields of MemberInfoData,
 * GlobalData, ViewControl and AppData, so onCreate must run findViews before sideMenu.
 */
package calsavia.com.chungyo_android.Activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.concurrent.TimeUnit;

import calsavia.com.chungyo_android.Adapter.SideMenuListAdapter;
import calsavia.com.chungyo_android.BaseView.BaseImageTextButton;
import calsavia.com.chungyo_android.BaseView.RibbonMenuView;
import calsavia.com.chungyo_android.ConnectUtils.ErrorData;
import calsavia.com.chungyo_android.GlobalUtils.AppData;
import calsavia.com.chungyo_android.GlobalUtils.BarcodeUtils;
import calsavia.com.chungyo_android.GlobalUtils.CheckUtils;
import calsavia.com.chungyo_android.GlobalUtils.DynamicCardNumberUtils;
import calsavia.com.chungyo_android.GlobalUtils.GAUtils;
import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.GlobalUtils.MemberInfoData;
import calsavia.com.chungyo_android.GlobalUtils.MyProviderInstaller;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;
import calsavia.com.chungyo_android.GlobalUtils.VersionParser;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.ListenerUtils.TabBarOnClickListener;
import calsavia.com.chungyo_android.PageFragmentAboutChengYo.AboutChengYoFragment;
import calsavia.com.chungyo_android.PageFragmentBrandOverview.BrandOverviewWebFragment;
import calsavia.com.chungyo_android.PageFragmentCashCoupon.CashCouponFragment;
import calsavia.com.chungyo_android.PageFragmentCheckPoint.CheckPointFragment;
import calsavia.com.chungyo_android.PageFragmentCobranderCard.CobranderCardFragment;
import calsavia.com.chungyo_android.PageFragmentDiscountCoupon.DiscountCouponFragment;
import calsavia.com.chungyo_android.PageFragmentDiscountCoupon.DiscountCouponHomeFragment;
import calsavia.com.chungyo_android.PageFragmentDiscountCoupon.DiscountCouponMoreFragment;
import calsavia.com.chungyo_android.PageFragmentEvent.EventTypeFragment;
import calsavia.com.chungyo_android.PageFragmentFloorInfo.FloorInfoWebFragment;
import calsavia.com.chungyo_android.PageFragmentFood.FoodWebFragment;
import calsavia.com.chungyo_android.PageFragmentLuckyGame.LuckyGameFragment;
import calsavia.com.chungyo_android.PageFragmentNews.NewsFragment;
import calsavia.com.chungyo_android.PageFragmentOpinionFeedback.OpinionFeedbackFragment;
import calsavia.com.chungyo_android.PageFragmentPrivacy.PrivacyFragment;
import calsavia.com.chungyo_android.PageFragmentSweetService.SweetServiceFragment;
import calsavia.com.chungyo_android.PageFragmentThemedToilet.ThemedToiletFragment;
import calsavia.com.chungyo_android.PostAsync.GetAppDataAsync;
import calsavia.com.chungyo_android.R;
import calsavia.com.chungyo_android.TabFragment.EDMDetailFragment;
import calsavia.com.chungyo_android.TabFragment.EDMFragment;
import calsavia.com.chungyo_android.TabFragment.EDMZoomImageFragment;
import calsavia.com.chungyo_android.TabFragment.HomeFragment;
import calsavia.com.chungyo_android.TabFragment.MemberBarcodeFragment;
import calsavia.com.chungyo_android.ViewControlAsync.BuildBarcodeAsync;

public class MainActivity extends FragmentActivity {

	/**
	 * Obtained in onCreate and handed to TabBarOnClickListener and, through getFirebaseAnalytics,
	 * to the side menu listener for event logging.
	 */
	private FirebaseAnalytics					mFirebaseAnalytics;

	/**
	 * Tab bar buttons bound in findViews; the receivers and resetTabbarStatus restyle them, and
	 * onDestroy sets them to null.
	 */
	private BaseImageTextButton					bt_home,
												bt_member,
												bt_online_store,
												bt_dm,
												bt_news;

	/**
	 * Static so other classes can reach the menu; findViews assigns it, onKeyDown hides it on
	 * back, and onDestroy clears it.
	 */
	public static RibbonMenuView				rbmView;

	private static final String					GCM_HTHREAD_NAME = "Gcm_HThread_Name";
	/**
	 * Handler and thread exist only when onCreate finds no stored registration id;
	 * getRegIdReceiver and onDestroy quit the thread.
	 */
	private Handler								gcmHThreadHandler;
	private HandlerThread						gcmHThread;

	/**
	 * Drawer views redrawn by the handler loop: remaining time, card number text and QR image.
	 */
	private TextView							tv_timer,
												tv_qrcode;
	private ImageView							iv_qrcode;

	/**
	 * Two alternative drawer contents; onResume shows exactly one of them depending on the
	 * connection check.
	 */
	private LinearLayout						ll_with_network,
												ll_no_network;

	/**
	 * Highlights one tab: every tab is first reset to the unselected look, then the button whose
	 * view id arrives in CHANGE_BG_COLOR_EXTRA_KEY gets the selected background, text color and
	 * icon. An intent without that extra yields 0, which matches no case, so only the reset
	 * happens; onBackPressed relies on that.
	 */
	@SuppressLint({ "ResourceAsColor", "HandlerLeak" })
	private BroadcastReceiver					changeTabBarBGColor = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {

			resetTabbarStatus();

			switch(intent.getIntExtra("CHANGE_BG_COLOR_EXTRA_KEY", 0)){

				case R.id.bt_home:

					bt_home.setBackground(getResources().getDrawable(R.drawable.bt_tab_bar_selected));
					bt_home.setTextColor(getResources().getColor(R.color.color_tab_bar_content_selected));
					bt_home.setIcon(R.drawable.ic_tabbar_home, 0);
					break;
					
				case R.id.bt_member:
		    		
					bt_member.setBackground(getResources().getDrawable(R.drawable.bt_tab_bar_selected));
					bt_member.setTextColor(getResources().getColor(R.color.color_tab_bar_content_selected));
					bt_member.setIcon(R.drawable.ic_tabbar_member, 0);
					break;
					
				case R.id.bt_online_store:
					
					bt_online_store.setBackground(getResources().getDrawable(R.drawable.bt_tab_bar_selected));
					bt_online_store.setTextColor(getResources().getColor(R.color.color_tab_bar_content_selected));
					bt_online_store.setIcon(R.drawable.ic_tabbar_shop, 0);
					break;
					
				case R.id.bt_dm:
					
					bt_dm.setBackground(getResources().getDrawable(R.drawable.bt_tab_bar_selected));
					bt_dm.setTextColor(getResources().getColor(R.color.color_tab_bar_content_selected));
					bt_dm.setIcon(R.drawable.ic_tabbar_dm, 0);
					break;
					
				case R.id.bt_news:
					
					bt_news.setBackground(getResources().getDrawable(R.drawable.bt_tab_bar_selected));
					bt_news.setTextColor(getResources().getColor(R.color.color_tab_bar_content_selected));
					// Unlike the other tabs, the news icon gets AppData.app36 as its second
					// argument, in both the selected and unselected looks.
					bt_news.setIcon(R.drawable.ic_tabbar_news, AppData.app36);
					break;
			}
		}
	};

	/**
	 * Puts the news tab into its unselected look; any exception, for example when the buttons are
	 * already null, is swallowed.
	 */
	private BroadcastReceiver					setNewsTabBarRedPoint = new BroadcastReceiver() {

		@SuppressLint("ResourceAsColor")
		@Override
		public void onReceive(Context context, Intent intent) {

			try {

				bt_news.setBackground(getResources().getDrawable(R.drawable.bt_tab_bar_unselected));
				bt_news.setTextColor(getResources().getColor(R.color.color_tab_bar_content_unselected));
				bt_news.setIcon(R.drawable.ic_tabbar_news_light, AppData.app36);

			} catch(Exception e) {

			}
		}
	};

	/**
	 * Forwards RESET_TIMER_BS to handler message 4, which derives a new card number and starts a
	 * barcode task.
	 */
	private BroadcastReceiver					resetTimerReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if(handler != null){

				handler.sendEmptyMessage(4);
			}
		}
	};

	/**
	 * Posted on the token thread so setGCM also runs off the main thread.
	 */
	private Runnable							gcmRunnable = new Runnable() {

		@Override
		public void run() {

			MainActivity
			.this
			.setGCM();
		}
	};

	/**
	 * Created only after the app data request succeeds, so it stays null until then; CDTimeRunning
	 * checks for that.
	 */
	private DynamicCDTimer						countDownTimer;
	/**
	 * False until the first CDTimeRunning call and again briefly inside onFinish; it decides
	 * whether CDTimeRunning starts or restarts the timer.
	 */
	public boolean 								countDownStarted = false;

	@SuppressLint("ResourceAsColor")
	private Handler								handler = new Handler() {

		// Holds the most recently scheduled tick so cases 3 and 5 can cancel it before starting a
		// new loop, keeping a single one-second loop alive.
		private Runnable 						runnable;

		@SuppressLint("SimpleDateFormat")
		@Override
		public void handleMessage(Message msg) {

			switch(msg.what){

				case 1:

					// Splits the remaining millis into minutes and leftover seconds, e.g. 125000
					// ms gives 2 minutes and 125 - 120 = 5 seconds, shown as "02 分 05 秒".
					String ms = String.format("%02d 分 %02d 秒",
								TimeUnit.MILLISECONDS.toMinutes(MemberInfoData.dynamicMillis),
								TimeUnit.MILLISECONDS.toSeconds(MemberInfoData.dynamicMillis) - TimeUnit.MINUTES.toSeconds(
								TimeUnit.MILLISECONDS.toMinutes(MemberInfoData.dynamicMillis)));

						// At zero minutes and one second the loop pauses: one second later the
						// text becomes zero, one more second later the drawer shows the current
						// card number and QR image and message 1 restarts the loop. These two
						// runnables are not kept in runnable, so removeCallbacks in cases 3 and 5
						// does not cancel them.
						if(ms.contains("01 秒") && ms.contains("00 分")){

							if(tv_timer != null){

								tv_timer.setText(ms);
								handler.postDelayed(new Runnable() {

							        public void run() {

							        	//倒數完成後，再重新顯示QRCode與條碼
										tv_timer.setText("00 分 00 秒");
										handler.postDelayed(new Runnable() {
							        		
							        		public void run() {

												tv_qrcode.setText(MemberInfoData.dynamicCardNumber);
												iv_qrcode.setImageBitmap(MemberInfoData.QRCode);
												sendEmptyMessage(1);
							        		}
										}, 1000);
							        }
								}, 1000);
							}

						} else {

							// Normal tick: show the time and post the next message 1 in one
							// second; nothing is posted when tv_timer is null, which ends the
							// loop.
							if(tv_timer != null){

								tv_timer.setText(ms);
								runnable = new Runnable() {

									@Override
									public void run() {

										sendEmptyMessage(1);
									}
								};
								handler.postDelayed(runnable, 1000);
							}
						}

				break;

				case 2:

					// Only a stored card number of exactly 12 characters is turned into a new
					// dynamic number; otherwise the previous MemberInfoData value is kept and
					// still used for the barcode task if non-empty.
					String isDideplahWaitingMessage =  SharePreferencesUtility.getMemberCardNumber(MainActivity.this, SharedFunctions.mMemberCardNumber);

					try {

						if(isDideplahWaitingMessage != null && !isDideplahWaitingMessage.equals("") && isDideplahWaitingMessage.length() == 12) {

							MemberInfoData.dynamicCardNumber = DynamicCardNumberUtils.getDynamicCardNumbr(isDideplahWaitingMessage);
						}

						if(MemberInfoData.dynamicCardNumber != null && !MemberInfoData.dynamicCardNumber.equals("")){

							new BuildBarcodeAsync(MainActivity.this, true)
								.execute();
						}

					} catch(Exception e) {

						e.printStackTrace();
					}
				break;

				case 3:

					// Barcode finished with FinishBuildBarcodeTask true: CDTimeRunning restarts
					// the countdown from its full length, the pending tick is removed so only one
					// loop runs, and the drawer immediately shows the new number and QR image.
					CDTimeRunning();
					handler.removeCallbacks(runnable);
					handler.sendEmptyMessage(1);

					//Refresh memberCard info
					tv_qrcode.setText(MemberInfoData.dynamicCardNumber);
					iv_qrcode.setImageBitmap(MemberInfoData.QRCode);

				break;
				case 4:

					String memberCard =  SharePreferencesUtility.getMemberCardNumber(MainActivity.this, SharedFunctions.mMemberCardNumber);

					try {

						if(memberCard != null && !memberCard.equals("") && memberCard.length() == 12) {

							MemberInfoData.dynamicCardNumber = DynamicCardNumberUtils.getDynamicCardNumbr(memberCard);
						}

						if(MemberInfoData.dynamicCardNumber != null && !MemberInfoData.dynamicCardNumber.equals("")){

							new BuildBarcodeAsync(MainActivity.this, false)
							.execute();
						}

					} catch(Exception e) {

						e.printStackTrace();
					}
				break;

				case 5:

					// Same restart as case 3 without the view refresh; instead
					// GET_RETURN_RESET_TIMER_BS is broadcast for receivers elsewhere to react to
					// the reset.
					CDTimeRunning();
					handler.removeCallbacks(runnable);
					handler.sendEmptyMessage(1);

					Intent intent = new Intent();
					intent.setAction("GET_RETURN_RESET_TIMER_BS");
					sendBroadcast(intent);

				break;
			}
		}
	};

	/**
	 * Stores the registration id from gcmGetRegIdBroadCast, then cancels any pending token
	 * runnable, stops the token thread and unregisters itself, so it handles at most one
	 * broadcast.
	 */
	private BroadcastReceiver					getRegIdReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {


			Bundle regIdBundle = intent.getExtras();
			String gcmRegisterid = regIdBundle.getString("regId");
			SharePreferencesUtility.setGcmRegisterid(context, SharedFunctions.mGcmRegisterid, gcmRegisterid);

			if(gcmHThreadHandler != null) {

				gcmHThreadHandler.removeCallbacks(gcmRunnable);
			}

			if(gcmHThread != null) {
				
				gcmHThread.quit();
			}

			if(getRegIdReceiver != null) {

				unregisterReceiver(getRegIdReceiver);
			}
		}
	};

	/**
	 * Routes the barcode task result: FinishBuildBarcodeTask true goes to message 3, false or
	 * missing goes to message 5.
	 */
	private BroadcastReceiver					buildBarcodeComplete = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {

			if(intent.getBooleanExtra("FinishBuildBarcodeTask", false)){

				handler.sendEmptyMessage(3);
			} else {

				handler.sendEmptyMessage(5);
			}
		}
	};

	/**
	 * Shows a non-cancelable error dialog for any API response code other than "00", with the text
	 * built by ErrorData.buildErrorMsg from the code and the received message, an empty string
	 * standing in for a missing message.
	 */
	private BroadcastReceiver					getErrorCodeReturn = new BroadcastReceiver() {
		
		@Override
		public void onReceive(final Context context, Intent intent) {

			String apiResponseCode = intent.getStringExtra("ApiResponseCode");

			if(!apiResponseCode.equals("00")) {

				String receiveErrorMsg = intent.getStringExtra("ApiResponseErrorMsg");

				if(receiveErrorMsg == null || receiveErrorMsg.equals("")) {

					receiveErrorMsg = "";
				}

				final String errorMsg = ErrorData.buildErrorMsg(apiResponseCode, receiveErrorMsg);

				Dialog loginInfoErrorAlert = new AlertDialog
												.Builder(context)
												.setTitle(R.string.text_error_happen)
												.setMessage(errorMsg)
												.setCancelable(false)
												.setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {
					
													public void onClick(DialogInterface dialog, int whichButton) {

														dialog.dismiss();

														// Confirming always pops the top back stack entry of
														// the shared fragment manager before the follow-up
														// checks.
														GlobalData
														.fm
														.popBackStack();

														// Any message containing "14" signs the member out:
														// member data is cleared, the first-time flag is set
														// and the certification screen replaces this
														// activity.
														if(errorMsg.contains("14")) {

														 	MemberInfoData.clearData(context);

														 	SharePreferencesUtility
														 	.setGetInFirstTime(context,
														 					   SharedFunctions.mGetInFirstTime,
														 					   true);

														 	Intent intent = new Intent();
		                                                	intent.setClass(context, AppCertificationActivity.class);
		                                                	context.startActivity(intent);
		                                                	MainActivity.this.finish();


														} else if(errorMsg.contains("網路發生錯誤，請稍後再試。(-10)")) {

															// The network error message instead restarts at the
															// flash picture screen and finishes this activity.
															Intent intent = new Intent();
		                                                	intent.setClass(context, FlashPictureActivity.class);
		                                                	context.startActivity(intent);
		                                                	MainActivity.this.finish();
														}
													}
												}).create();

				// The dialog is only shown while the activity is not finishing, since showing a
				// dialog for a finishing activity can fail with a window error.
				if(!((Activity) context).isFinishing()){

					if(!loginInfoErrorAlert.isShowing()) {

						loginInfoErrorAlert.show();
					}
				}
			}
		}
	};
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		// Runs MyProviderInstaller.installSync on its own thread so onCreate does not wait for it.
		new Thread(() -> MyProviderInstaller.installSync(getApplicationContext())).start();

		mFirebaseAnalytics =
				FirebaseAnalytics.getInstance(this);

		// On every API level, each receiver is registered as not exported.
		ContextCompat.registerReceiver(this, resetTimerReceiver,
				new IntentFilter("RESET_TIMER_BS"),
				ContextCompat.RECEIVER_NOT_EXPORTED);

		ContextCompat.registerReceiver(this, changeTabBarBGColor,
				new IntentFilter("CHANGE_THE_TAB_BAR_BG_COLOR"),
				ContextCompat.RECEIVER_NOT_EXPORTED);

		ContextCompat.registerReceiver(this, buildBarcodeComplete,
				new IntentFilter("FINISH_BUILD_BARCODE_TASK_BS"),
				ContextCompat.RECEIVER_NOT_EXPORTED);

		ContextCompat.registerReceiver(this, getErrorCodeReturn,
				new IntentFilter("API_RESPONSE_CODE_FAILED"),
				ContextCompat.RECEIVER_NOT_EXPORTED);

		ContextCompat.registerReceiver(this, setNewsTabBarRedPoint,
				new IntentFilter("SET_NEWS_TAB_BAR_RED_POINT"),
				ContextCompat.RECEIVER_NOT_EXPORTED);

		// Called from onCreate on the main thread, so the runnable executes immediately and in
		// this order; findViews must precede sideMenu because it assigns rbmView and
		// GlobalData.fm, which sideMenu passes to the menu listener.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				MainActivity
				.initFragmentViewOf(MainActivity.this);

				MainActivity
				.findViewsOf(MainActivity.this);

				MainActivity
				.sideMenuOf(MainActivity.this);
				
				MainActivity
				.initCDTimerOf(MainActivity.this);
			}
		});

		// A missing or empty stored registration id starts token retrieval: the receiver is
		// registered, a HandlerThread runs setGCM, and setGCM is also called directly on the main
		// thread; whichever result is written last stays stored.
		String isHasRegisgerId = SharePreferencesUtility.getGcmRegisterid(MainActivity.this,
																		  SharedFunctions.mGcmRegisterid);

		if(isHasRegisgerId == null ||
		   isHasRegisgerId.equals("")) {

			ContextCompat.registerReceiver(this, getRegIdReceiver,
				new IntentFilter("gcmGetRegIdBroadCast"),
				ContextCompat.RECEIVER_NOT_EXPORTED);

			gcmHThread = new HandlerThread(GCM_HTHREAD_NAME);
	        gcmHThread.start();
	        
			gcmHThreadHandler = new android.os.Handler(gcmHThread.getLooper());
			gcmHThreadHandler.post(gcmRunnable);

			setGCM();
		}
	}

	@Override
	public void onNewIntent(Intent intent) {

		super.onNewIntent(intent);

		Intent backIntent = intent;

		if(backIntent != null) {

			// A non-empty GcmIntentExtras or the ViewControl flag opens the news list; the flag is
			// cleared first so the next intent does not reopen news by itself.
			String gcmIntent = backIntent.getStringExtra("GcmIntentExtras");

			if((gcmIntent != null &&
		     	!gcmIntent.equals(""))
		     	||
		     	ViewControl.isOpenNewsFromMainActivity()) {

				ViewControl.setOpenNewsFromMainActivity(false);

				// The tab bar is reset to all unselected both before and after the news fragment
				// is requested.
				resetTabbarStatus();

				NewsFragment newsFragment = new NewsFragment();
				changeFragment(newsFragment,
							   null);

				resetTabbarStatus();
			}
		}
	}

	/**
	 * Chooses the first page: the home fragment normally, or the news fragment when ViewControl
	 * reports an incoming message that should open news.
	 */
	private void initFragmentView(){

		try {

			FragmentManager fragmentMgr = getSupportFragmentManager();
			Fragment currentFragment = fragmentMgr.findFragmentById(R.id.frame_fragment_contain);
			HomeFragment homeFragment = currentFragment instanceof HomeFragment ? (HomeFragment) currentFragment : null;
			NewsFragment newsFragment = currentFragment instanceof NewsFragment ? (NewsFragment) currentFragment : null;
			
			if(!ViewControl.isReceivingGCMToNews()){

				// A fragment added by a transaction reports isInLayout false, so unless the
				// current home fragment was inflated from the layout XML, the back stack is
				// cleared and a new home fragment replaces it.
				if(homeFragment == null ||
				   !homeFragment.isInLayout()) {

					if(fragmentMgr.getBackStackEntryCount() > 0){

						// popBackStack is asynchronous, so the entry count does not drop during
						// the loop and one pop is queued per existing entry.
						for(int i = 0 ; i < fragmentMgr.getBackStackEntryCount() ; i++){

							fragmentMgr.popBackStack();
						}
					}

					HomeFragment login_fragment = new HomeFragment();
					FragmentTransaction fragment_transaction = fragmentMgr.beginTransaction();
		    		fragment_transaction.replace(R.id.frame_fragment_contain,
		    									 login_fragment,
		    									 "HomeFragment");
		    		fragment_transaction.commit();
				}
			} else {

				if(newsFragment == null ||
				   !newsFragment.isInLayout()) {

					if(fragmentMgr.getBackStackEntryCount() > 0){

						for(int i = 0 ; i < fragmentMgr.getBackStackEntryCount() ; i++){

							fragmentMgr.popBackStack();
						}
					}

					// The news flag is consumed here so the next call shows home again.
					ViewControl.setReceivingGCMToNews(false);

					NewsFragment news_fragment = new NewsFragment();
					FragmentTransaction fragment_transaction = fragmentMgr.beginTransaction();
		    		fragment_transaction.replace(R.id.frame_fragment_contain,
		    									 news_fragment);
		    		fragment_transaction.commit();
				}
			}

		} catch(Exception e) {
			
			// Any failure while setting up the first fragment restarts at the flash picture
			// screen.
			Intent intent = new Intent(MainActivity.this, FlashPictureActivity.class);
			startActivity(intent);
			finish();			
		}
	}
	
	/**
	 * Returns true only when the focused view is an EditText and the touch lies outside its window
	 * rectangle; bounds are strict, so with left 100 and width 200 a touch at x 300 counts as
	 * outside.
	 */
	private boolean isShouldHideKeyboard(View v, MotionEvent event) {

	    if(v != null && (v instanceof EditText)) {
	        
	    	int[] leftTop = {0, 0};
	        v.getLocationInWindow(leftTop);
	        int left = leftTop[0],
	            top = leftTop[1],
	            bottom = top + v.getHeight(),
	            right = left + v.getWidth();
	        
	        if (event.getX() > left && event.getX() < right
	            &&
	            event.getY() > top && event.getY() < bottom) {
	            
	            // 點擊EditText事件發生在EditText上。
	            return false;
	            
	        } else {
	             
	            return true;
	        }
	    }
	    // 如果焦點不是EditText則忽略
	    return false;
	}

	/**
	 * Hides the soft keyboard for the window that owns the token; a null token does nothing.
	 */
	private void hideKeyboard(IBinder token) {

	    if(token != null) {

	        InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	        im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
	    }
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

	    // Checked only on ACTION_DOWN, before the event is dispatched, so a tap outside the
	    // focused EditText closes the keyboard and the tap still reaches its target.
	    if(ev.getAction() == MotionEvent.ACTION_DOWN) {
	    	
	        View v = getCurrentFocus();
	        
	        if(isShouldHideKeyboard(v, ev)){
	            
	        	hideKeyboard(v.getWindowToken());
	        }
	    }
	    return super.dispatchTouchEvent(ev);
	}

	/**
	 * The first call starts the timer; every later call cancels and starts it again, which
	 * restarts the countdown from its full length. The flag is set even while the timer is still
	 * null, so the first real start after that goes through the cancel branch.
	 */
	public void CDTimeRunning(){

		if(!countDownStarted){

        	countDownStarted = true;

        	if(countDownTimer != null){

        		countDownTimer.start();
        	}
        } else {

        	if(countDownTimer != null){

        		countDownTimer.cancel();
        		countDownTimer.start();
        	}
        }
	}

	/**
	 * CountDownTimer whose finish rotates the card number: onTick publishes the remaining millis
	 * to MemberInfoData.dynamicMillis for the handler loop, and onFinish builds a new dynamic
	 * number, QR code and barcode, resets dynamicMillis to the full AppData.app01 length and
	 * starts the timer again.
	 */
	public class DynamicCDTimer extends CountDownTimer
	{

		@SuppressLint("SimpleDateFormat")
		public DynamicCDTimer(long millisInFuture, long countDownInterval)
		{

			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish()
		{

			try
			{

				MemberInfoData.dynamicCardNumber = DynamicCardNumberUtils.getDynamicCardNumbr(SharePreferencesUtility.getMemberCardNumber(MainActivity.this, SharedFunctions.mMemberCardNumber));
				MemberInfoData.QRCode = BarcodeUtils.buildQRcode(MainActivity.this, MemberInfoData.dynamicCardNumber);
				MemberInfoData.barcode = BarcodeUtils.buildBarcode(MainActivity.this, MemberInfoData.dynamicCardNumber);
				MemberInfoData.dynamicMillis = AppData.app01;
			}
			catch (Exception e)
			{

				e.printStackTrace();
			}

			// Clearing countDownStarted makes CDTimeRunning take its start branch, so the timer
			// keeps cycling for as long as the activity lives; after a failure above it still
			// restarts, with whatever values were not rebuilt left as before.
			countDownStarted = false;
			CDTimeRunning();
		}

		@Override
		public void onTick(long millisUntilFinished)
		{

			MemberInfoData.dynamicMillis = millisUntilFinished;
		}
	}

	/**
	 * Replaces the container's fragment and records the change on the back stack, so back returns
	 * to the previous page; arguments are set only when bundle is non-null. Exceptions from the
	 * transaction, such as committing after the state is saved, are printed and the page stays
	 * unchanged.
	 */
	public void changeFragment(Fragment fragment, Bundle bundle){

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		if (!fragment.isAdded()){

			try {

				if (bundle != null)
				{

					fragment.setArguments(bundle);
				}

				transaction.replace(R.id.frame_fragment_contain, fragment);
				transaction.isAddToBackStackAllowed();
				transaction.addToBackStack(null);
				transaction.commit();
			} catch(Exception e) {

				e.printStackTrace();
			}
		} else {

			transaction.show(fragment);
		}
	}
	
	/**
	 * Works like changeFragment, plus a fade animation and a tag; onBackPressed finds the coupon
	 * and check point pages by these tags, so the tag must match the names it looks up.
	 */
	public void changeFragmentWithTag(Fragment fragment, Bundle bundle, String tag){

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		if(transaction == null){ return; }
		
		if (!fragment.isAdded())
		{

			try {

				if (bundle != null) {

					fragment.setArguments(bundle);
				}

				transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
				transaction.replace(R.id.frame_fragment_contain, fragment, tag);
				transaction.addToBackStack(null);
				transaction.commit();

			} catch(Exception e) {

				e.printStackTrace();
			}

		} else {

			transaction.show(fragment);
		}
	}
	
	/**
	 * Puts all five tab buttons in their unselected background, text color and light icon; the
	 * CHANGE_THE_TAB_BAR_BG_COLOR receiver calls this before highlighting one tab.
	 */
	private void resetTabbarStatus(){

		bt_home.setBackground(getResources().getDrawable(R.drawable.bt_tab_bar_unselected));
		bt_member.setBackground(getResources().getDrawable(R.drawable.bt_tab_bar_unselected));
		bt_online_store.setBackground(getResources().getDrawable(R.drawable.bt_tab_bar_unselected));
		bt_dm.setBackground(getResources().getDrawable(R.drawable.bt_tab_bar_unselected));
		bt_news.setBackground(getResources().getDrawable(R.drawable.bt_tab_bar_unselected));

		bt_home.setTextColor(getResources().getColor(R.color.color_tab_bar_content_unselected));
		bt_member.setTextColor(getResources().getColor(R.color.color_tab_bar_content_unselected));
		bt_online_store.setTextColor(getResources().getColor(R.color.color_tab_bar_content_unselected));
		bt_dm.setTextColor(getResources().getColor(R.color.color_tab_bar_content_unselected));
		bt_news.setTextColor(getResources().getColor(R.color.color_tab_bar_content_unselected));

		bt_home.setIcon(R.drawable.ic_tabbar_home_light, 0);
		bt_member.setIcon(R.drawable.ic_tabbar_member_light, 0);
		bt_online_store.setIcon(R.drawable.ic_tabbar_shop_light, 0);
		bt_dm.setIcon(R.drawable.ic_tabbar_dm_light, 0);
		bt_news.setIcon(R.drawable.ic_tabbar_news_light, AppData.app36);
	}

	/**
	 * Decides the back action from which tagged fragments are visible in GlobalData.fm and from
	 * static visibility flags of the EDM and news pages.
	 */
	@Override
	public void onBackPressed() {

		CheckPointFragment checkPointFragment = (CheckPointFragment) GlobalData.fm.findFragmentByTag("CheckPointFragment");
		CashCouponFragment cashCouponFragment = (CashCouponFragment) GlobalData.fm.findFragmentByTag("CashCouponFragment");
		DiscountCouponFragment discountCouponFragment = (DiscountCouponFragment) GlobalData.fm.findFragmentByTag("DiscountCouponFragment");
		DiscountCouponHomeFragment discountCouponHomeFragment = (DiscountCouponHomeFragment) GlobalData.fm.findFragmentByTag("DiscountCouponHomeFragment");
		DiscountCouponMoreFragment discountCouponMoreFragment = (DiscountCouponMoreFragment) GlobalData.fm.findFragmentByTag("DiscountCouponMoreFragment");
		LuckyGameFragment luckyGameFragment = (LuckyGameFragment) GlobalData.fm.findFragmentByTag("LuckyGameFragment");

		boolean isCheckPointVisible = checkPointFragment != null && checkPointFragment.isVisible();
		boolean isCashCouponVisible = cashCouponFragment != null && cashCouponFragment.isVisible();
		boolean isDiscountCouponVisible = discountCouponFragment != null && discountCouponFragment.isVisible();
		boolean isDiscountCouponMoreVisible = discountCouponMoreFragment != null && discountCouponMoreFragment.isVisible();
		boolean isDiscountCouponHomeVisible = discountCouponHomeFragment != null && discountCouponHomeFragment.isVisible();
		boolean isLuckyGameVisible = luckyGameFragment != null && luckyGameFragment.isVisible();

		// Sent without CHANGE_BG_COLOR_EXTRA_KEY, so the receiver sees 0 and leaves every tab
		// unselected.
		Intent intent = new Intent();
		intent.setAction("CHANGE_THE_TAB_BAR_BG_COLOR");
		sendBroadcast(intent);

		// With none of the check point, cash coupon or two coupon pages visible and an empty back
		// stack, back asks before closing the activity; the lucky game and coupon home pages are
		// not part of this test.
		if(!isCheckPointVisible &&
		   !isCashCouponVisible &&
		   !isDiscountCouponVisible &&
		   !isDiscountCouponMoreVisible &&
		   GlobalData.fm.getBackStackEntryCount() == 0) {

			new AlertDialog
				.Builder(this)
				.setTitle(R.string.text_remind)
				.setMessage(R.string.alert_dialog_on_back_pressed_msg)
				.setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {

						MainActivity.this.finish();
					}
				})
				.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {

						dialog.dismiss();
					}
				}).show();

			return;
		}

		// Given the check above, this is true exactly when the back stack is non-empty; the
		// else-if order then sets priority, so the EDM flags are checked before any fragment.
		if((!isCheckPointVisible &&
		    !isCashCouponVisible &&
		    !isDiscountCouponVisible &&
		    !isDiscountCouponMoreVisible)
		   ||
		   GlobalData.fm.getBackStackEntryCount() != 0) {

			// The zoomed image returns to the EDM list with the item that was being viewed.
			if(EDMZoomImageFragment.isVisibleToUser) {

				Bundle bundle = new Bundle();
				bundle.putSerializable("EdmItemBundle", EDMZoomImageFragment.edmInfoItem);
				changeFragment(new EDMFragment(), bundle);

			} else if(EDMDetailFragment.isVisibleToUser) {

				changeFragment(new EDMFragment(), null);

			} else if(EDMFragment.isVisibleToUser) {

				new AlertDialog
					.Builder(this)
					.setTitle(R.string.text_remind)
					.setMessage(R.string.alert_dialog_on_back_pressed_msg)
					.setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int whichButton) {

							MainActivity.this.finish();
						}
					})
					.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int whichButton) {

							dialog.dismiss();
						}
					}).show();

			} else if(ViewControl.isInNewsDetail) {

				ViewControl.popBackFragment(0);
				changeFragment(new NewsFragment(), null);

			} else if(isDiscountCouponHomeVisible) {

				ViewControl.popBackFragment(0);
				changeFragment(new HomeFragment(), null);

			} else if(isDiscountCouponVisible) {

				ViewControl.popBackFragment(0);
				changeFragmentWithTag(new DiscountCouponHomeFragment(), null, "DiscountCouponHomeFragment");

			} else if(isDiscountCouponMoreVisible) {

				// From the more-coupons page, ViewControl.isCouponMoreInterval decides between
				// going to the check point page and reloading the more-coupons page with the
				// interval index reset to -1.
				if(ViewControl.isCouponMoreInterval) {

					ViewControl.popBackFragment(0);
					changeFragmentWithTag(new CheckPointFragment(), null, "CheckPointFragment");

				} else {

					GlobalData.moreDiscountCouponIntervalIndex = -1;
					changeFragmentWithTag(new DiscountCouponMoreFragment(), null, "DiscountCouponMoreFragment");
				}

			} else if(isLuckyGameVisible) {

				ViewControl.popBackFragment(0);
				changeFragment(new HomeFragment(), null);

			} else {

				// No page-specific rule matched, so the default back handling pops the non-empty
				// back stack.
				super.onBackPressed();
			}

			return;
		}

		// Reached only when one of the four checked pages is visible and the back stack is empty,
		// e.g. a cash coupon page shown without a back stack entry; back then goes to the member
		// barcode page.
		changeFragment(new MemberBarcodeFragment(), null);
	}
	
	/**
	 * Consumes the back key without calling super, so the framework's back handling, including
	 * onBackPressed, is skipped: with the menu showing it is hidden after 50 ms, and when rbmView
	 * is null the key is swallowed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		//攔截返回鍵
		if(keyCode != KeyEvent.KEYCODE_BACK) {

			return super.onKeyDown(keyCode, event);
		}

		if(rbmView != null){

			if(!rbmView.isMenuShowing()){

				return super.onKeyDown(keyCode, event);
			}

			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {

			    @Override
			    public void run() {

			    	rbmView.hideMenu();
			    }
			}, 50);
		}

		return true;
	}
	
	/**
	 * Handles side menu taps: the position selects the page, the page name comes from
	 * side_bar_pages_array at the same index, the back stack is cleared, the page is shown and an
	 * analytics event is logged before the menu closes.
	 */
	public class SideMenuOnItemClickListener implements AdapterView.OnItemClickListener{

		public Context 	context;
		public String[] 	pageNames;
		public RibbonMenuView ribbonMenu;
		public FragmentManager fragmentManager;
		
		public SideMenuOnItemClickListener(Context context, RibbonMenuView ribbonMenu, FragmentManager fragmentManager){

			this.context = context;
			pageNames = context.getResources().getStringArray(R.array.side_bar_pages_array);
			this.ribbonMenu = ribbonMenu;
			this.fragmentManager = fragmentManager;
		}
		
		/**
		 * Queues one pop per back stack entry, since popBackStack is asynchronous and the count
		 * stays unchanged during the loop.
		 */
		private void resetBackStack(){

			for(int i =0; i<fragmentManager.getBackStackEntryCount(); i++){
				
				fragmentManager.popBackStack();	
			}
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int which,
				long id) {

			// Positions without a case keep this default event name and only update the page name,
			// log and close the menu.
			String eventAction = "MenuClick";

			ViewControl.setPageName_string(pageNames[which]);

			Bundle params = new Bundle();
			Bundle gaParams = GAUtils.GetGlobleGAData(context, params);

			switch(which){

				case 0:

					//活動專區
					resetBackStack();
					MainActivity.this.changeFragment(new EventTypeFragment(), null);
					eventAction = "actApply";

				break;
				case 1:

					//美食街
					resetBackStack();
					MainActivity.this.changeFragment(new FoodWebFragment(), null);
					eventAction = "food";

				break;
				case 2:

					//樓層資訊
					resetBackStack();
					MainActivity.this.changeFragment(new FloorInfoWebFragment(), null);
					eventAction = "floor";

				break;
				case 3:

					//品牌總覽
					resetBackStack();
					MainActivity.this.changeFragment(new BrandOverviewWebFragment(), null);
					eventAction = "brandOverview";

				break;
				case 4:

					//主題廁所
					resetBackStack();
					MainActivity.this.changeFragment(new ThemedToiletFragment(), null);
					eventAction = "themedToilet";

				break;
				case 5:

					//甜蜜服務
					resetBackStack();
					MainActivity.this.changeFragment(new SweetServiceFragment(), null);
					eventAction = "service";

				break;
				case 6:

					//意見回饋
					resetBackStack();
					MainActivity.this.changeFragment(new OpinionFeedbackFragment(), null);
					eventAction = "feedback";

				break;
				case 7:

					//隱私權保護措施
					resetBackStack();
					MainActivity.this.changeFragment(new PrivacyFragment(), null);
					eventAction = "privacy";

				break;
				case 8:

					//關於頁面
					resetBackStack();
					MainActivity.this.changeFragment(new AboutChengYoFragment(), null);
					eventAction = "about";

				break;
				case 9:

					//聯名卡申請
					resetBackStack();
					MainActivity.this.changeFragment(new CobranderCardFragment(), null);
					eventAction = "cardApply";

				break;
			}

			// Logged for every position, after the switch, with the parameters from
			// GAUtils.GetGlobleGAData.
			MainActivity
			.getFirebaseAnalytics(MainActivity.this)
			.logEvent(eventAction, gaParams);

			if(ribbonMenu != null){

				ribbonMenu.hideMenu();
			}
		}
	}
	
	/**
	 * Fills the side menu list and version label; it must run after findViews, which sets rbmView
	 * and GlobalData.fm used by the listener.
	 */
	@SuppressWarnings("deprecation")
	private void sideMenu(){

		ListView listview_rbm = (ListView) findViewById(R.id.lv_rbm);
		TextView tv_rbm_version = (TextView) findViewById(R.id.tv_rbm);
		// Produces text like "  Version <code> (<date>)" with two leading spaces.
		tv_rbm_version.setText("  Version " + VersionParser.getVersionCode(this) + " (" + VersionParser.getVersionDate(this) + ")");

		listview_rbm.setAdapter(new SideMenuListAdapter(this));
		listview_rbm.setOnItemClickListener(new SideMenuOnItemClickListener(this,
																		    rbmView,
																		    GlobalData.fm));
	}
	
	/**
	 * Binds views and publishes several of them through static fields of GlobalData and
	 * ViewControl so other classes can use them; one TabBarOnClickListener serves the tab buttons,
	 * the drawer handle, the member card button and the menu button.
	 */
	private void findViews(){
		
		GlobalData.tv_page_name = (TextView) findViewById(R.id.tv_title_page_name);
		ViewControl.setPageName_id(MainActivity.this, R.string.page_home);

		LinearLayout ll_drawer_handle = (LinearLayout) findViewById(R.id.ll_main_drawer_handle);
		ll_with_network = (LinearLayout) findViewById(R.id.ll_main_drawer_with_network);
		ll_no_network = (LinearLayout) findViewById(R.id.ll_main_drawer_no_network);
		bt_home = (BaseImageTextButton) findViewById(R.id.bt_home);
		bt_member = (BaseImageTextButton) findViewById(R.id.bt_member);
		bt_online_store = (BaseImageTextButton) findViewById(R.id.bt_online_store);
		bt_dm = (BaseImageTextButton) findViewById(R.id.bt_dm);
		bt_news = (BaseImageTextButton) findViewById(R.id.bt_news);
		
		bt_home.setIcon(R.drawable.ic_tabbar_home_light, 0);
		bt_member.setIcon(R.drawable.ic_tabbar_member_light, 0);
		bt_online_store.setIcon(R.drawable.ic_tabbar_shop_light, 0);
		bt_dm.setIcon(R.drawable.ic_tabbar_dm_light, 0);
		bt_news.setIcon(R.drawable.ic_tabbar_news_light, AppData.app36);

		tv_qrcode = (TextView) findViewById(R.id.tv_main_drawer_qrcode);
		iv_qrcode = (ImageView) findViewById(R.id.iv_main_drawer_qrcode);
		
		tv_timer = (TextView) findViewById(R.id.tv_main_drawer_timer);
		
		ViewControl.mainSlidingDrawer = (SlidingDrawer) findViewById(R.id.mainSlidingDrawer);
		// Opening the drawer sends message 2 to derive a new number and barcode, clears the timer
		// text, and shows the values already in MemberInfoData until the barcode task reports
		// back.
		ViewControl.mainSlidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {

			public void onDrawerOpened() {

				handler.sendEmptyMessage(2);

				tv_timer.setText("");
				tv_qrcode.setText(MemberInfoData.dynamicCardNumber);
				iv_qrcode.setImageBitmap(MemberInfoData.QRCode);
			}
		});
		
		Button bt_favorite = (Button) findViewById(R.id.bt_favorite);
		Button bt_member_card = (Button) findViewById(R.id.bt_member_card);
		Button bt_menu = (Button) findViewById(R.id.bt_menu);
		
		ViewControl.bt_main_menu_member_card = bt_member_card;
		ViewControl.bt_main_menu_favorite = bt_favorite;
		ViewControl.setMemberCardBtnShow();
		
		rbmView = (RibbonMenuView) findViewById(R.id.ribbonMenuView);
		ViewControl.rbmView = rbmView;
		// GlobalData.fm is set here, after initFragmentView has already used the manager directly.
		GlobalData.fm = getSupportFragmentManager();
		
		TabBarOnClickListener tbocl = new TabBarOnClickListener(MainActivity.this, mFirebaseAnalytics, GlobalData.fm, rbmView);
		
		ll_drawer_handle.setOnClickListener(tbocl);
		bt_home.setOnClickListener(tbocl);
		bt_member.setOnClickListener(tbocl);
		bt_online_store.setOnClickListener(tbocl);
		bt_dm.setOnClickListener(tbocl);
		bt_news.setOnClickListener(tbocl);
		bt_member_card.setOnClickListener(tbocl);
		bt_menu.setOnClickListener(tbocl);
	}
	
	/**
	 * Requests the app data. When the request has finished, only a "00" status creates the timer
	 * with AppData.app01 as its length in milliseconds and starts the display loop. Otherwise, or
	 * once the activity is destroyed, no countdown runs.
	 */
	private void initCDTimer(){

		// The status is handled in onPostExecute, on the UI thread, once the task has finished.
		new GetAppDataAsync(MainActivity.this, false) {

			@Override
			public void onPostExecute(String status) {

				super.onPostExecute(status);

				if(!status.equals("00") || isDestroyed()) {

					return;
				}

				MemberInfoData.dynamicMillis = AppData.app01;
				// Ticks every 1000 ms so dynamicMillis changes once per second, the same pace as
				// the handler's display loop.
				countDownTimer = new DynamicCDTimer(AppData.app01, 1000);
				CDTimeRunning();
				handler.sendEmptyMessage(1);
			}
		}.execute();
	}

	/**
	 * Stores the current FirebaseInstanceId token under the registration id key; getToken returns
	 * null when no token exists yet, and that null is passed on to setGcmRegisterid.
	 */
	private void setGCM(){

		String receivedToken = FirebaseInstanceId
							   .getInstance()
							   .getToken();

		SharePreferencesUtility.setGcmRegisterid(MainActivity.this,
												 SharedFunctions.mGcmRegisterid,
												 receivedToken);
	}

	/**
	 * Static wrappers give code holding a MainActivity reference access to its private members;
	 * onCreate runs its setup through four of them.
	 */
	public static void resetTabbarStatusOf(MainActivity activity){

		activity.resetTabbarStatus();
	}

	public static BaseImageTextButton getBtHome(MainActivity activity){

		return activity.bt_home;
	}

	public static BaseImageTextButton getBtMember(MainActivity activity){

		return activity.bt_member;
	}

	public static BaseImageTextButton getBtOnlineStore(MainActivity activity){

		return activity.bt_online_store;
	}

	public static BaseImageTextButton getBtDm(MainActivity activity){

		return activity.bt_dm;
	}

	public static BaseImageTextButton getBtNews(MainActivity activity){

		return activity.bt_news;
	}

	public static void setGcmOf(MainActivity activity){

		activity.setGCM();
	}

	public static Handler getGcmHThreadHandler(MainActivity activity){

		return activity.gcmHThreadHandler;
	}

	public static Runnable getGcmRunnable(MainActivity activity){

		return activity.gcmRunnable;
	}

	public static HandlerThread getGcmHThread(MainActivity activity){

		return activity.gcmHThread;
	}

	public static BroadcastReceiver getRegIdReceiver(MainActivity activity){

		return activity.getRegIdReceiver;
	}

	public static void initCDTimerOf(MainActivity activity){

		activity.initCDTimer();
	}

	public static Handler getHandler(MainActivity activity){

		return activity.handler;
	}

	public static TextView getTvTimer(MainActivity activity){

		return activity.tv_timer;
	}

	public static TextView getTvQrcode(MainActivity activity){

		return activity.tv_qrcode;
	}

	public static ImageView getIvQrcode(MainActivity activity){

		return activity.iv_qrcode;
	}

	public static FirebaseAnalytics getFirebaseAnalytics(MainActivity activity){

		return activity.mFirebaseAnalytics;
	}

	public static void sideMenuOf(MainActivity activity){

		activity.sideMenu();
	}

	public static void findViewsOf(MainActivity activity){

		activity.findViews();
	}

	public static void initFragmentViewOf(MainActivity activity){

		activity.initFragmentView();
	}

	@Override
    public void onResume() {
        super.onResume();

        // Marks the activity visible for ViewControl, toggles the drawer between its network and
        // no-network content, then regenerates the dynamic number, QR code and barcode so the
        // drawer shows fresh values after returning.
        ViewControl.setIsMainActivityVisible(true);

        if(!CheckUtils.checkInternetConnection(MainActivity.this)) {

    		if(ll_no_network.getVisibility() != View.VISIBLE) {

    			ll_no_network.setVisibility(View.VISIBLE);
    		}

    		if(ll_with_network.getVisibility() != View.GONE) {

    			ll_with_network.setVisibility(View.GONE);
    		}

    	} else {

    		if(ll_with_network.getVisibility() != View.VISIBLE) {

    			ll_with_network.setVisibility(View.VISIBLE);
    		}

    		if(ll_no_network.getVisibility() != View.GONE) {

    			ll_no_network.setVisibility(View.GONE);
    		}
    	}

        // Failures are only printed, leaving any values not yet rebuilt as they were.
        try {

	        MemberInfoData.dynamicCardNumber = DynamicCardNumberUtils.getDynamicCardNumbr(SharePreferencesUtility.getMemberCardNumber(this,
	        																											SharedFunctions.mMemberCardNumber));
	        MemberInfoData.QRCode = BarcodeUtils.buildQRcode(MainActivity.this, MemberInfoData.dynamicCardNumber);
	        MemberInfoData.barcode = BarcodeUtils.buildBarcode(MainActivity.this, MemberInfoData.dynamicCardNumber);

        } catch(Exception e) {

        	e.printStackTrace();
        }
    }

	@Override
    public void onPause() {
        super.onPause();

        ViewControl.setIsMainActivityVisible(false);
    }

	/**
	 * Unregisters the receivers from onCreate, stops the timer, pending callbacks and the token
	 * fetch thread, then drops view and timer references.
	 */
	@Override
	public void onDestroy() {

		super.onDestroy();

        if(changeTabBarBGColor != null) {

        	unregisterReceiver(changeTabBarBGColor);
        }

        if(resetTimerReceiver != null) {

        	unregisterReceiver(resetTimerReceiver);
        }

        if(buildBarcodeComplete != null) {

        	unregisterReceiver(buildBarcodeComplete);
        }

        if(getErrorCodeReturn != null) {

        	 unregisterReceiver(getErrorCodeReturn);
        }

        if(setNewsTabBarRedPoint != null) {

        	unregisterReceiver(setNewsTabBarRedPoint);
        }

        // Views and the menu reference are dropped only after the receivers are unregistered, so
        // no receiver can run against null buttons.
        bt_home = null;
        bt_member = null;
        bt_online_store = null;
        bt_dm = null;
        bt_news = null;
		rbmView = null;
		tv_qrcode = null;
		iv_qrcode = null;
		if(countDownTimer != null) {

			countDownTimer.cancel();
		}
		countDownTimer = null;
		// Removes every queued message and posted runnable, stopping the countdown display loop
		// and the delayed drawer updates that would otherwise run against nulled views.
		handler.removeCallbacksAndMessages(null);
		tv_timer = null;
		ll_with_network = null;
		ll_no_network = null;
		if(gcmHThread != null) {

			gcmHThread.quit();

			// getRegIdReceiver unregisters itself after its broadcast, so a second unregister
			// throws IllegalArgumentException, which is ignored here.
			try {

				unregisterReceiver(getRegIdReceiver);
			} catch(IllegalArgumentException e) {

			}
		}
		gcmHThreadHandler = null;
		gcmHThread = null;

	}
}

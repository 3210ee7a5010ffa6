/*
 * Shows a food page in a WebView after fetching four category info strings from the server, then
 * passes those strings to the page's JavaScript once the page loads. onViewCreated checks
 * connectivity and calls initWebView, whose background thread runs GetFoodInfoAsync for each
 * FoodType and then either loads the food URL on the UI thread or posts message 2, which swaps the
 * WebView for a fallback text view. The WebView clients, the key listener and the threads read
 * fragment state through the static peek/get/set helpers, so once onDestroy nulls the fields they
 * see null and skip their work. Links the page tries to open go through message 3 into
 * doThingWithReturnUrl, which turns share, mail and phone links into Android intents.
 */
package calsavia.com.chungyo_android.PageFragmentFood;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.ExecutionException;

import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.BaseView.RibbonMenuView;
import calsavia.com.chungyo_android.GlobalUtils.AlertDialogUtils;
import calsavia.com.chungyo_android.GlobalUtils.CheckUtils;
import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.PostAsync.GetFoodInfoAsync;
import calsavia.com.chungyo_android.R;

public class FoodFragment extends BaseFragment
{
	/**
	 * Cached in onResume or onViewCreated and cleared in onDestroy, so callers on other threads
	 * must null-check through peekContext and peekActivity.
	 */
	private Context mContext;
	private Activity mActivity;
	private TextView tv_food;
	private WebView webView;
	private ProgressDialog progressDialog;
	/**
	 * Server results for the restaurant, coffee, food-court and vegan categories, written by the
	 * fetch thread and injected into the page in onPageFinished.
	 */
	private String restaurant_info, coffee_info, food_court_info, vegan_info;
	private volatile boolean addOrNot;
	/**
	 * back alternates on every webViewGoBack call; isFragmentNotStop is true between onResume and
	 * onStop and is checked only when the fetch thread starts.
	 */
	private boolean back = false, isFragmentNotStop = true;

	/**
	 * Message codes: 1 is a back key press, 2 means the info fetch failed, and 3 carries a URL the
	 * WebView was asked to open.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(final Message msg)
		{
			switch(msg.what)
			{
				// If the ribbon menu is open, a back press closes it after 50 ms instead of
				// navigating the page.
				case 1: // KEYCODE_BACK
					RibbonMenuView menuView = ViewControl.rbmView;

					if(menuView != null && menuView.isMenuShowing())
					{
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run()
							{
								ViewControl.rbmView.hideMenu();
							}
						}, 50);
					}
					else
						webViewGoBack();

					break;

				// Falls back to the static text view: dismisses the loading dialog, hides the
				// WebView and shows tv_food, touching each view only if it is still set and not
				// already in the wanted state.
				case 2: // Get Restaurant info failed
					if(peekProgressDialog(FoodFragment.this) != null)
						peekProgressDialog(FoodFragment.this).dismiss();

					if(peekWebView(FoodFragment.this) != null && peekWebView(FoodFragment.this).getVisibility() != View.GONE)
						peekWebView(FoodFragment.this).setVisibility(View.GONE);

					if(peekFoodTextView(FoodFragment.this) != null && peekFoodTextView(FoodFragment.this).getVisibility() != View.VISIBLE)
						peekFoodTextView(FoodFragment.this).setVisibility(View.VISIBLE);

					break;
				// The URL is handled through the Handler rather than inside the WebView callback.
				case 3:
					String url = (String) msg.obj;
					handleReturnUrl(FoodFragment.this, url);
					break;
			}
		}
	};

	public class MyWebViewClient extends WebViewClient
	{
		private MyWebViewClient()
		{
		}

		/**
		 * Returning true keeps the WebView from loading any link itself; every URL goes to
		 * doThingWithReturnUrl through message 3.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url)
		{
			// handle return url
			Message message = handler.obtainMessage(3, url);
			handler.sendMessage(message);
			return true;
		}

		/**
		 * URLs naming a category are category pages, while every other URL is treated as the main
		 * food page, which receives the info strings.
		 */
		@Override
		public void onPageFinished(WebView view, String url)
		{
			if(url.contains("restaurant") ||
			   url.contains("foodCourt") ||
			   url.contains("coffee"))
			{
				// A URL without the "-" suffix, such as one containing "coffee" but not "coffee-",
				// is a category list page and shows the member card button. The vegan test is only
				// reached when the URL also contains one of the three outer words.
				if((url.contains("restaurant") && !url.contains("restaurant-")) ||
				   (url.contains("foodCourt") && !url.contains("foodCourt-")) ||
				   (url.contains("coffee") && !url.contains("coffee-")) ||
				   (url.contains("vegan") && !url.contains("vegan-")))
					ViewControl.setMemberCardBtnShow();
			}
			else
			{
				if(peekWebView(FoodFragment.this) != null)
				{
					// After 2000 ms the loading dialog is dismissed and each info string is
					// passed, wrapped in single quotes, to its page function; the WebView is
					// re-checked before each call because onDestroy may clear it in between.
					peekWebView(FoodFragment.this).postDelayed(new Runnable() {
						@Override
						public void run()
						{
							if(peekProgressDialog(FoodFragment.this) != null)
								peekProgressDialog(FoodFragment.this).dismiss();

							String js_restaurant = String.format("getRestaurant('%s')", getRestaurantInfo(FoodFragment.this));
							String js_coffee = String.format("getCoffee('%s')", getCoffeeInfo(FoodFragment.this));
							String js_foodCourt = String.format("getFoodCourt('%s')", getFoodCourtInfo(FoodFragment.this));
							String js_vegan = String.format("getVegan('%s')", getVeganInfo(FoodFragment.this));

							if(peekWebView(FoodFragment.this) != null)
							{
								peekWebView(FoodFragment.this).evaluateJavascript(js_restaurant, null);

								if(peekWebView(FoodFragment.this) != null)
								{
									peekWebView(FoodFragment.this).evaluateJavascript(js_coffee, null);

									if(peekWebView(FoodFragment.this) != null)
									{
										peekWebView(FoodFragment.this).evaluateJavascript(js_foodCourt, null);

										if(peekWebView(FoodFragment.this) != null)
											peekWebView(FoodFragment.this).evaluateJavascript(js_vegan, null);
									}
								}
							}
						}
					}, 2000);
				}
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			super.onReceivedError(view, errorCode, description, failingUrl);
			Log.d("###", "Oh no! " + description);
			Log.d("###", "errorCode = " + errorCode);

			// Code -10 is WebViewClient.ERROR_UNSUPPORTED_SCHEME and leaves the page; the other
			// WebView error codes are negative and fall under errorCode < 100, so they show the
			// fallback text.
			if(errorCode == -10)
				GlobalData.fm.popBackStack();
			else if(errorCode >= 400 || errorCode < 100)
			{
				view.stopLoading();

				if(peekWebView(FoodFragment.this) != null &&
				   peekWebView(FoodFragment.this).getVisibility() != View.GONE)
					peekWebView(FoodFragment.this).setVisibility(View.GONE);

				if(peekFoodTextView(FoodFragment.this) != null &&
				   peekFoodTextView(FoodFragment.this).getVisibility() != View.VISIBLE)
					peekFoodTextView(FoodFragment.this).setVisibility(View.VISIBLE);
			}
		}
	}

	public class MyWebChromeClient extends WebChromeClient
	{
		private MyWebChromeClient()
		{
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress)
		{
			// The WebView reports progress as 0 to 100, while Activity.setProgress takes 0 to
			// 10000, so for example 50 becomes 5000.
			if(peekActivity(FoodFragment.this) != null)
				peekActivity(FoodFragment.this).setProgress(newProgress * 100);
		}

		@Override
		public void onReceivedTitle(WebView view, String title)
		{
			super.onReceivedTitle(view, title);

			// An error-page title in English or Chinese is treated like a load error and switches
			// to the fallback text view.
			if(title.contains("The page cannot be found") ||
			   title.contains("網頁無法使用"))
			{
				view.stopLoading();

				if(peekWebView(FoodFragment.this) != null &&
				   peekWebView(FoodFragment.this).getVisibility() != View.GONE)
					peekWebView(FoodFragment.this).setVisibility(View.GONE);

				if(peekFoodTextView(FoodFragment.this) != null &&
				   peekFoodTextView(FoodFragment.this).getVisibility() != View.VISIBLE)
					peekFoodTextView(FoodFragment.this).setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_food, null);

		addOrNot = true;

		tv_food = view.findViewById(R.id.tv_food);
		webView = view.findViewById(R.id.wv_food);
		// JavaScript must be on for evaluateJavascript and the page functions called in
		// onPageFinished and from the favorite button.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);

		//自適應螢幕
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(false);
		webView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);

		WebViewClient webViewClient = new MyWebViewClient();
		WebChromeClient webChromeClient = new MyWebChromeClient();

		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(webChromeClient);

		//縮放操作
		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setDisplayZoomControls(false); //隱藏原生的縮放控制元件

		//其他細節操作
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true); //支援通過JS開啟新視窗
		webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

		webView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// onKey fires for both the down and the up event of one press, so a press sends
				// message 1 twice; webViewGoBack's flag makes only the first of each pair
				// navigate. When the WebView cannot go back, the key is left to the activity.
				if((keyCode == KeyEvent.KEYCODE_BACK) && peekWebView(FoodFragment.this).canGoBack())
				{
					peekHandler(FoodFragment.this).sendEmptyMessage(1);
					return true;
				}
				else
					return false;
			}
		});

		return view;
	}

	/**
	 * Nulling the fields makes the peek helpers return null, which the pending runnables and the
	 * fetch thread check before touching views.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();

		mContext = null;
		mActivity = null;
		tv_food = null;
		webView = null;
		restaurant_info = null;
		coffee_info = null;
		food_court_info = null;
		vegan_info = null;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if(mContext == null)
			mContext = getContext();

		if(mActivity == null)
			mActivity = getActivity();

		isFragmentNotStop = true;
	}

	/**
	 * Dismisses the loading dialog so it is not left showing when the fragment is no longer
	 * visible.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		isFragmentNotStop = false;

		if(progressDialog != null)
			progressDialog.dismiss();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		if(mContext == null)
			mContext = getContext();

		if(mActivity == null)
			mActivity = getActivity();

		ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_food));

		// The loading dialog is created once, and only while the host activity is not finishing;
		// this casts mContext to Activity, so the context must be the hosting activity.
		if(CheckUtils.checkInternetConnection(mContext))
		{
			if(progressDialog == null && !((Activity) mContext).isFinishing())
				progressDialog = ViewControl.setLoadingDialog(mContext);

			initWebView();
		}
		else
		{
			// Without a network the user gets a non-cancelable dialog whose only button pops the
			// back stack.
			new AlertDialog.Builder(mContext)
					.setMessage(R.string.dialog_not_connect_network_msg)
					.setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton)
						{
							GlobalData.fm.popBackStack();
						}
					})
					.setCancelable(false)
					.show();
		}
	}

	private void initWebView()
	{
		// The shared favorite button in the main menu is rebound to call the page's getTag
		// function in this WebView.
		ViewControl.bt_main_menu_favorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if(peekWebView(FoodFragment.this) == null)
					return;

				String js = "getTag()";
				peekWebView(FoodFragment.this).evaluateJavascript(js, null);
			}
		});

		// The four fetches run one after another on a plain thread because each execute().get()
		// blocks until its result is ready.
		new Thread(new Runnable() {
			@Override
			public void run()
			{
				if(isFragmentNotStopped(FoodFragment.this))
				{
					try
					{
						String member = SharePreferencesUtility.getMemberCardNumber(peekContext(FoodFragment.this), SharedFunctions.mMemberCardNumber);

						if(peekContext(FoodFragment.this) == null)
							return;

						setRestaurantInfo(FoodFragment.this, new GetFoodInfoAsync(peekContext(FoodFragment.this), member, FoodType.RESTAURANT.getValue()).execute().get());

						setCoffeeInfo(FoodFragment.this, new GetFoodInfoAsync(peekContext(FoodFragment.this), member, FoodType.COFFEE.getValue()).execute().get());

						setFoodCourtInfo(FoodFragment.this, new GetFoodInfoAsync(peekContext(FoodFragment.this), member, FoodType.FOOD_COURT.getValue()).execute().get());

						setVeganInfo(FoodFragment.this, new GetFoodInfoAsync(peekContext(FoodFragment.this), member, FoodType.VEGAN.getValue()).execute().get());

						// Only the first three results are tested for empty; an empty vegan result
						// still lets the page load. A failure posts message 2 instead of loading
						// the URL.
						if(getRestaurantInfo(FoodFragment.this).equals("") ||
						   getCoffeeInfo(FoodFragment.this).equals("") ||
						   getFoodCourtInfo(FoodFragment.this).equals(""))
							peekHandler(FoodFragment.this).sendEmptyMessage(2);
						else
						{
							if(peekActivity(FoodFragment.this) == null)
								return;

							peekActivity(FoodFragment.this).runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									// loadUrl must run on the UI thread, hence runOnUiThread from
									// this worker thread.
									String url = peekContext(FoodFragment.this).getResources().getString(R.string.url_food);

									if(peekWebView(FoodFragment.this) == null)
										return;

									peekWebView(FoodFragment.this).loadUrl(url);
								}
							});
						}
					}
					catch(InterruptedException e)
					{
						e.printStackTrace();
					}
					catch(ExecutionException e)
					{
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	/**
	 * The static helpers let the nested clients, anonymous listeners and threads read or write
	 * this fragment's private state; each set helper returns the value it stored.
	 */
	public static void triggerWebViewGoBack(FoodFragment fragment)
	{
		fragment.webViewGoBack();
	}

	public static ProgressDialog peekProgressDialog(FoodFragment fragment)
	{
		return fragment.progressDialog;
	}

	public static TextView peekFoodTextView(FoodFragment fragment)
	{
		return fragment.tv_food;
	}

	public static void handleReturnUrl(FoodFragment fragment, String string)
	{
		fragment.doThingWithReturnUrl(string);
	}

	public static Activity peekActivity(FoodFragment fragment)
	{
		return fragment.mActivity;
	}

	public static WebView peekWebView(FoodFragment fragment)
	{
		return fragment.webView;
	}

	public static Handler peekHandler(FoodFragment fragment)
	{
		return fragment.handler;
	}

	public static Context peekContext(FoodFragment fragment)
	{
		return fragment.mContext;
	}

	public static boolean isFragmentNotStopped(FoodFragment fragment)
	{
		return fragment.isFragmentNotStop;
	}

	public static String getRestaurantInfo(FoodFragment fragment)
	{
		return fragment.restaurant_info;
	}

	public static String setRestaurantInfo(FoodFragment fragment, String string)
	{
		return fragment.restaurant_info = string;
	}

	public static String getCoffeeInfo(FoodFragment fragment)
	{
		return fragment.coffee_info;
	}

	public static String setCoffeeInfo(FoodFragment fragment, String string)
	{
		return fragment.coffee_info = string;
	}

	public static String getFoodCourtInfo(FoodFragment fragment)
	{
		return fragment.food_court_info;
	}

	public static String setFoodCourtInfo(FoodFragment fragment, String string)
	{
		return fragment.food_court_info = string;
	}

	public static String getVeganInfo(FoodFragment fragment)
	{
		return fragment.vegan_info;
	}

	public static String setVeganInfo(FoodFragment fragment, String string)
	{
		return fragment.vegan_info = string;
	}

	/**
	 * Decides by substring which action a link asks for; a link matching none of the four cases is
	 * ignored. Any parse error, such as a split with too few parts throwing an index exception, is
	 * caught and logged.
	 */
	private void doThingWithReturnUrl(String string)
	{
		try
		{
			if(string.contains("shareToFB"))
			{
				// The share target is the text after the first "=" up to the next "=", URL-decoded
				// once.
				String str_parameter = string.split("=")[1];
				String str_share = URLDecoder.decode(str_parameter, "utf-8");

				if(str_share.contains("urlNotFound"))
				{
					if(mContext != null)
					{
						String dialog_title = mContext.getResources().getString(R.string.text_failed);
						String dialog_msg = mContext.getResources().getString(R.string.text_failed_to_share);
						AlertDialogUtils.alertDialogCustomView_haveTitle(mContext, dialog_title, dialog_msg);
					}
				}
				else
				{
					// The link is rebuilt from the part after "u=": for a decoded text ending
					// "u=a.php&t=b", the href part "a.php&t" becomes "a.php?" and adding "b" gives
					// "a.php?b".
					String href_service = str_share.split("u=")[1];
					String str_href = href_service.split("=")[0];
					String str_service = href_service.split("=")[1];
					String origin_str_href = URLDecoder.decode(str_href, "utf-8");
					String normal_str_href = origin_str_href.replace("php&t", "php?");
					String normal_str_service = normal_str_href + str_service;

					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, normal_str_service);

					if(mActivity != null)
					{
						PackageManager pm = mActivity.getPackageManager();
						List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
						boolean resolved = false;

						for(ResolveInfo resolveInfo : resolveInfos)
						{
							// The send intent is pinned to the Facebook app when one is installed;
							// otherwise the decoded share URL is opened with ACTION_VIEW.
							if(resolveInfo.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana"))
							{
								// Yes, we have the app
								intent.setPackage(resolveInfo.activityInfo.packageName);
								resolved = true;
								break;
							}
						}

						if(!resolved)
							intent = new Intent(Intent.ACTION_VIEW, Uri.parse(str_share));

						if(mContext == null)
							return;

						mContext.startActivity(intent);
					}
				}
			}
			else if(string.contains("shareToLINE"))
			{
				// The share text is decoded twice and " || " is turned back into "?"; the text
				// after the first "/?" is sent, so "x/?hello" sends "hello".
				String str_parameter = string.split("=")[1];
				String str_share = URLDecoder.decode(str_parameter, "utf-8");
				String str_share_normal = URLDecoder.decode(str_share, "utf-8");
				String str_share_replace = str_share_normal.replace(" || ", "?");

				if(str_share_replace.contains("urlNotFound"))
				{
					if(mContext != null)
					{
						String dialog_title = mContext.getResources().getString(R.string.text_failed);
						String dialog_msg = mContext.getResources().getString(R.string.text_failed_to_share);
						AlertDialogUtils.alertDialogCustomView_haveTitle(mContext, dialog_title, dialog_msg);
					}
				}
				else
				{
					// If no installed package matches the LINE app, the intent is started
					// unpinned.
					String uri = str_share_replace.split("/\\?")[1];

					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, uri);

					if(mActivity != null)
					{
						PackageManager pm = mActivity.getPackageManager();
						List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);

						for(ResolveInfo resolveInfo : resolveInfos)
						{
							if(resolveInfo.activityInfo.packageName.toLowerCase().startsWith("jp.naver.line.android"))
							{
								// Yes, we have the app
								intent.setPackage(resolveInfo.activityInfo.packageName);
								break;
							}
						}

						if(mContext == null)
							return;

						mContext.startActivity(intent);
					}
				}
			}
			else if(string.contains("mailto"))
			{
				// The part after ":?" is decoded once only to test for urlNotFound; subject and
				// body are split from the still-encoded text.
				String str_mailto = string.split(":\\?")[1];
				String str_mailto_normal = URLDecoder.decode(str_mailto, "utf-8");

				if(str_mailto_normal.contains("urlNotFound"))
				{
					if(mContext != null)
					{
						String dialog_title = mContext.getResources().getString(R.string.text_failed);
						String dialog_msg = mContext.getResources().getString(R.string.text_failed_to_share);
						AlertDialogUtils.alertDialogCustomView_haveTitle(mContext, dialog_title, dialog_msg);
					}
				}
				else
				{
					// Splitting on "&" before decoding keeps an encoded "&" inside a field from
					// acting as a separator: "subject=Hi&body=A%26B" gives subject "Hi" and body
					// "A&B". The body is rendered from HTML.
					String subject_and_body = str_mailto;
					String subject = subject_and_body.split("&")[0];
					subject = URLDecoder.decode(subject.replace("subject=", ""), "utf-8");
					String body = subject_and_body.split("&")[1];
					body = URLDecoder.decode(body.replace("body=", ""), "utf-8");

					Intent intent = new Intent(Intent.ACTION_SEND);

					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra(Intent.EXTRA_SUBJECT, subject);
					intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
					intent.setType("message/rfc822");

					if(mContext != null)
						mContext.startActivity(Intent.createChooser(intent, "Share to Email..."));
				}
			}
			else if(string.startsWith("tel:"))
			{
				// Every "+" is removed before dialing, so "tel:+123" becomes "tel:123".
				String tel = string.replace("+", "");

				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse(tel));

				if(mContext != null)
					mContext.startActivity(intent);
			}
		}
		catch(UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Navigates back on one call and only clears the flag on the next, so successive calls
	 * alternate between going back and doing nothing.
	 */
	private void webViewGoBack()
	{
		if(!back)
		{
			if(webView == null)
				return;

			webView.goBack();
			back = true;
		}
		else
			back = false;
	}
}

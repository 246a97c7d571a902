/*
 * Hosts a WebView that shows settings and menu pages, opening its start page with a POST of the
 * stored uuid. A static history list, listURL, follows the navigation so that goBack can pop it in
 * step with the WebView. setupUI reads the arguments to choose the start link, sets up the
 * WebView, then installs a client that handles links itself: custom-scheme links trigger app
 * actions or native POSTs, flagged http links are posted or opened outside the app, and other
 * links load in place. closeFragment pops the parent's child back stack and resets the static back
 * flags shared with MenuActivity and SettingInfoFragment.
 */
package jp.co.quavovex.ticket.activity.screens.Settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixvabex.bootstrap.utils.SystemInfo;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.quavovex.ticket.Consts;
import jp.co.quavovex.ticket.CyWebViewClient;
import jp.co.quavovex.ticket.MainFragment;
import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.TicketApplication;
import jp.co.quavovex.ticket.Utils;
import jp.co.quavovex.ticket.activity.menu.MenuActivity;
import jp.co.quavovex.ticket.activity.screens.Profile.MyTicketFragment;
import jp.co.quavovex.ticket.util.Data_url;
import jp.co.quavovex.ticket.util.LinkUrlUtil;
import jp.co.quavovex.ticket.util.PreferenceHelper;
import jp.co.quavovex.ticket.util.SharepreferencesBK;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.util.EncodingUtils;

public class SettingViewFragment extends MainFragment {

	private String link;
	/**
	 * Static, so the history is shared by every instance and outlives a single fragment. It is
	 * cleared only when the fragment closes through goBack or the error dialog.
	 */
	public static List<String> listURL = new ArrayList<>();
	/**
	 * Created in onCreate. It is handed the same listURL reference each time an entry is pushed.
	 */
	public Data_url data_url;
	private SharepreferencesBK sharepreferencesBK;
	ProgressBar progressbar;
	TextView tv_title;
	FrameLayout progressbarMenuview;
	/**
	 * Holds the last URL parsed in shouldOverrideUrlLoading.
	 */
	private Uri mUri = null;
	WebView wv_infomenu;
	private CyWebViewClient mCyWebViewClient;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		data_url = new Data_url();
	}

	private String uuid;
	RelativeLayout resetLockLayout;
	/**
	 * Dereferences progressbarMenuview, wv_infomenu, tv_title and resetLockLayout, so those fields
	 * must be assigned before this runs. It shows the loading overlay and blocks touch until the
	 * first page finishes.
	 */
	void setupUI() {
		MenuActivity.checkSettingBack = 1;
		progressbarMenuview.setVisibility(View.VISIBLE);
		disableTouchEvent();

		sharepreferencesBK = new SharepreferencesBK(homeActivity);
		uuid = PreferenceHelper.getUuid(homeActivity.getApplicationContext());

		WebSettings webSetting = wv_infomenu.getSettings();
		webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSetting.setSaveFormData(true);
		webSetting.setDomStorageEnabled(true);
		webSetting.setJavaScriptEnabled(true);
		// Appends the app-version suffix only when the agent string does not already contain it,
		// so calling setupUI again does not make the string longer.
		if(!webSetting.getUserAgentString().contains(String.format(Consts.APPENDIX_USER_AGENT, SystemInfo.getAppVersion(getContext())))) {
			webSetting.setUserAgentString(webSetting.getUserAgentString() + String.format(Consts.APPENDIX_USER_AGENT, SystemInfo.getAppVersion(getContext())));
		}
		
		// Saved after any append, so the stored agent includes the suffix.
		PreferenceHelper.saveUserAgent(homeActivity,webSetting.getUserAgentString());
		if (getArguments() != null) {
			Log.e("TAG", "getArguments() != null");
			type = getArguments().getString("TYPE");
			// Argument "1" picks the start link: "2" reopens the newest history entry, and "1"
			// takes a new link from KEY_INBOX and pushes it.
			if (getArguments().get("1").equals("2")) {
				Log.e("TAG", "12: ");
				try {
					for (String s : listURL) {
						Log.e("TEST", "linkTest: " + s);
					}
					// Reads only when the history has at least one entry; otherwise link keeps its
					// current value.
					if(listURL.size() >= 1) {
						link = listURL.get(listURL.size() - 1);
						title = getArguments().getString("title");
						tv_title.setText(title);
						Log.e("TEST", "12 load link: " + link);
					}
				} catch (Exception ex) {
				}
			} else if (getArguments().get("1").equals("1")) {
				link = getArguments().getString(Consts.KEY_INBOX);



				Log.e("TAG", "11: " + link);

				title = getArguments().getString("title");

				tv_title.setText(title);
				// add link first
				listURL.add(link);
				data_url.setListurl(listURL);
			}

			// A user-guide link sets the back flag to 1; any other link opened from app info sets
			// it to 2.
			if (getArguments().get("from_app_info") != null)
				if (getArguments().get(Consts.KEY_INBOX).equals(Consts.URL_INFO_USER_GUIDE)) {
					MenuActivity.checkSettingBack = 1;
				} else {
					MenuActivity.checkSettingBack = 2;
				}
		} else {
			Log.e("TAG", "getArguments() == null");
		}

		wv_infomenu.getSettings().setJavaScriptEnabled(true);
		wv_infomenu.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// "mail_changed" posts the uuid plus the saved mail session to the registered-mail page
		// and pushes that URL. Any other type posts just the uuid to link.
		if (SystemInfo.isConnectInternet(getActivity()) ) {
			if("mail_changed".equals(type) ){
				String mailRegisteredUrl = Consts.URL_MAIL_REGISTERED;
				String postData = "uuid=" + uuid + "&session=" + PreferenceHelper.getMailSession(getActivity());
				Log.e("TAG", "Post with link: " + mailRegisteredUrl + ", postData: " + postData);
				wv_infomenu.postUrl(mailRegisteredUrl, EncodingUtils.getBytes(postData, "UTF-8"));
				listURL.add(mailRegisteredUrl);
				tv_title.setText("メールアドレスの変更");
			} else {
				String postData = "uuid=" + uuid;
				wv_infomenu.postUrl(link, EncodingUtils.getBytes(postData, "UTF-8"));
			}
		} else {
			// Offline, the overlay is hidden and touch is restored so that the dialog can be used;
			// its button runs goBack.
			wv_infomenu.setBackgroundColor(Color.WHITE);
			progressbarMenuview.setVisibility(View.GONE);
			enableTouchEvent();
			showDialogOffline(new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					goBack();
				}
			});
		}

		// reset the stored mail session
		PreferenceHelper.saveMailSession(getActivity(), "");

		wv_infomenu.setWebViewClient(new WebViewClient() {
			// Counts page starts minus page finishes. A redirect chain starts several loads before
			// the last one finishes.
			private int countLoading = 0;

			@Override
			public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
				// Credentials are given only for the host of BASE_URL_, taken from string
				// resources. Other hosts get the default handling, and an empty user string leaves
				// the handler untouched.
				if (!host.equalsIgnoreCase(Uri.parse(Consts.BASE_URL_).getHost())) {
					super.onReceivedHttpAuthRequest(view, handler, host, realm);
					return;
				}
				if(!TicketApplication.getStringResource(R.string.emtg_basic_auth_user).equals(""))
				{
					handler.proceed(TicketApplication.getStringResource(R.string.emtg_basic_auth_user), TicketApplication.getStringResource(R.string.emtg_basic_auth_password));
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				countLoading++;
				progressbarMenuview.setVisibility(View.VISIBLE);
				disableTouchEvent();
			}

			@Override
			public void onPageFinished(WebView view, String url) {

				Log.e("TAG", "onPageFinished: " + url);
				// Example: two starts bring the count to 2; the first finish drops it to 1 and the
				// overlay stays; the second drops it to 0 and hides the overlay.
				if (--countLoading == 0) {
					progressbarMenuview.setVisibility(View.GONE);
					enableTouchEvent();
				}

				if(homeActivity == null) {
					return;
				}

				setTitle(url);


				// Tells the application to refresh once the mail change completes.
				if (url.contains("register/change/complete/")) {
					TicketApplication.getInstance().shouldRefresh = true;
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.e("TAG", "shouldOverrideUrlLoading: " + url);
				mUri = Uri.parse(url);

				if (mUri != null && homeActivity != null) {
					// Internal link: record it and load it in this view
					if (!url.startsWith("mailto:") && !mUri.getScheme().equals("hawksticketapp") && !url.contains("_nb_=1") && url.indexOf("?_post_=1") <= -1) {
						Log.e("TEST", "Size: " + listURL.size() + ", link: " + url);
						listURL.add(url);
						data_url.setListurl(listURL);
						sharepreferencesBK.setposition(listURL.size());
					}

					// QR login shows the tabs, switches the pager to page 2 and asks the ticket
					// fragment to load its QR login page.
					if (mUri.getScheme().equals("hawksticketapp") && mUri.getHost().equals("qr_login")) {
						homeActivity.getHomeTabsLayout().setVisibility(View.VISIBLE);
						if (homeActivity.getVpHome().getCurrentItem() != 2) {
							homeActivity.getVpHome().setCurrentItem(2, false);
						}
						Fragment myTicketFragment = ((MenuActivity) getActivity()).getMyTicketFragment();
						if (myTicketFragment != null) {
							((MyTicketFragment) myTicketFragment).loadPage_QRLogin();
						}
						return true;
					} else if (mUri.getScheme().equals("hawksticketapp") && mUri.getHost().equals("delete_account")) {

						// Show reset app page
						resetLockLayout.setVisibility(View.VISIBLE);
						disableTouchEvent();

						// Drop login information
						homeActivity.dropLoginInformation();

						Fragment myTicketFragment = ((MenuActivity) getActivity()).getMyTicketFragment();
						if (myTicketFragment != null) {
							((MyTicketFragment) myTicketFragment).clearCacheAndCookie();
							((MyTicketFragment) myTicketFragment).loadPage();
						}

						// Clicks tab 1 and then tab 0, so the home tab ends up selected.
						homeActivity.onHomeTabClicked(1);
						homeActivity.onHomeTabClicked(0);

						// Show homepage after timeout
						new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
							@Override
							public void run() {
								// Runs 7000 ms later. The null check stops the delayed task from
								// touching views that are already gone.
								if (progressbarMenuview != null) {
									resetLockLayout.setVisibility(View.GONE);
									enableTouchEvent();
									gotoHome();
								}
							}
						}, 7000);
						return true;
					} else {

						if (url.startsWith("mailto:")) {
							// Open email app
							Intent openEmailIntent = new Intent(Intent.ACTION_VIEW);
							openEmailIntent.setData(Uri.parse(url));
							homeActivity.startActivity(openEmailIntent);
							return true;
						}


						// Custom link
						if (mUri.getScheme().equals("hawksticketapp")) {

							String baseUrl = Consts.BASE_URL_;
							if (mUri.getHost().equals("passcode")) {
								// Strips the leading slash: path "/ab/12" gives "ab/12", split
								// into tguardId "ab" and passCode "12". A single segment sets only
								// tguardId. An empty path skips this block, and control goes on to
								// the checks below.
								String sub = mUri.getPath().length() > 0 ? mUri.getPath().substring(1) : "";
								if (!sub.equals("")) {
									// Limit 0 drops trailing empty strings, so "ab/" yields one
									// element.
									String[] splitted = sub.split("/", 0);
									String tguardId = null;
									String passCode = null;
									if (splitted != null && splitted.length == 2) {
										tguardId = splitted[0];
										passCode = splitted[1];
									} else if (splitted.length == 1) {
										tguardId = splitted[0];
									}

									view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
									String regId = homeActivity.getRegistrationId(homeActivity);
									view.postUrl(baseUrl + Consts.PROVISIONAL_URL, EncodingUtils.getBytes("device_id=" + regId + "&passcode=" + passCode + "&session=" + tguardId + "&v="
											+ Utils.getVersionName(homeActivity), "UTF-8"));
									return true;
								}
							} else if (mUri.getHost().equals("regist")) {
								// Saves the uuid when the path has one, then posts version, uuid
								// and device id to the register endpoint.
								String sub = mUri.getPath().length() > 0 ? mUri.getPath().substring(1) : "";
								if (!sub.equals("")) {
									PreferenceHelper.saveUuid(homeActivity, sub);
								}

								view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
								String regId = homeActivity.getRegistrationId(homeActivity);
								view.postUrl(baseUrl + Consts.REGISTER_URL,
										EncodingUtils.getBytes("v=" + Utils.getVersionName(homeActivity) + "&uuid=" + sub + "&device_id=" + regId, "UTF-8"));
								return true;
							} else if (mUri.getHost().equals("data_takeover")) {
								// Same as "regist", but posts to the data-takeover endpoint with
								// update=1.
								String sub = mUri.getPath().length() > 0 ? mUri.getPath().substring(1) : "";
								if (!sub.equals("")) {
									PreferenceHelper.saveUuid(homeActivity, sub);
								}

								view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
								String regId = homeActivity.getRegistrationId(homeActivity);
								view.postUrl(baseUrl + Consts.DATA_TAKEOVER_URL,
										EncodingUtils.getBytes("v=" + Utils.getVersionName(homeActivity) + "&uuid=" + sub + "&device_id=" + regId + "&update=1", "UTF-8"));
								return true;
							} else {
								// Any other custom-scheme host is consumed and nothing loads.
								return true;
							}
						}

						// Logout links clear the WebView cache before they load.
						if (url.indexOf("logout=1") > -1) {
							view.clearCache(true);
						}

						if (url.startsWith("http")) {
							// Flagged links are recorded here because the push above excluded
							// them.
							if (url.contains("_nb_=1") || url.indexOf("?_post_=1") > -1) {
								listURL.add(url);
							}
							if (url.indexOf("?tguard_id") > -1) {
								String tguardId = url.substring(url.indexOf("=") + 1);
								if (tguardId.contains("&")) {
									tguardId = tguardId.substring(0, tguardId.indexOf("&"));
								}
								if (!tguardId.equals("")) {
									PreferenceHelper.saveTguardId(homeActivity, tguardId);
								}
							} else {

								// Opens the link in an outside app after removing the
								// external-link flag.
								if (url.indexOf("_nb_=1") > -1) {
									// link has nb flag
									Intent sender = new Intent(Intent.ACTION_VIEW, Uri.parse(LinkUrlUtil.removeExternalLinkFlag(url)));
									homeActivity.startActivity(sender);
									return true;
								}

								// A registration flow with more than one history entry goes to the
								// ticket screen when the app holds a pending Uri, goes home on a
								// first registration, and otherwise posts the uuid to the mail
								// page.
								if ("register".equals(type) && (url.indexOf("?_post_=1") > -1) && (url.indexOf("register") <= -1) && (url.indexOf("mail") <= -1) && listURL.size() >
										1) {
									String firstRegister = getArguments().getString("firstRegister");
									if (TicketApplication.getInstance().getUri() != null) {
										gotoTicket();
									} else if ("firstRegister".equals(firstRegister)) {
										gotoHome();
										homeActivity.onHomeTabClicked(0);
									} else {
										view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
										view.postUrl(Consts.URL_MAIL, EncodingUtils.getBytes("uuid=" + uuid, "UTF-8"));
									}
									return true;
								}

								else if (!"register".equals(type) && url.indexOf("?_post_=1") > -1) {
									// Reads the uuid again from preferences. This shadows the
									// field, so a uuid saved after setupUI ran is used.
									String uuid = PreferenceHelper.getUuid(homeActivity);
									view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
									Log.e("TEST", "Size: " + listURL.size() + ", link: " + url);
									listURL.add(url);
									data_url.setListurl(listURL);
									sharepreferencesBK.setposition(listURL.size());
									view.postUrl(url, EncodingUtils.getBytes("uuid=" + uuid, "UTF-8"));
									return true;
								} else if (url.indexOf("?_regist_=1") > -1) {
									String regId = homeActivity.getRegistrationId(homeActivity);
									view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
									String tguardId = PreferenceHelper.getTguardId(homeActivity);
									String url2 = Consts.DATA_TAKEOVER_URL2 + tguardId;
									Log.e("TEST", "Size: " + listURL.size() + ", link: " + url2);
									listURL.add(url2);
									data_url.setListurl(listURL);
									sharepreferencesBK.setposition(listURL.size());
									view.postUrl(url2, EncodingUtils.getBytes("device_id=" + regId + "&v=" + Utils.getVersionName(homeActivity), "UTF-8"));
									return true;
								}
								else if(url.indexOf("calendar") > -1)
								{
									// Calendar links are posted with device id and version instead
									// of loaded by GET.
									String regId = homeActivity.getRegistrationId(homeActivity);
									view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
									Log.e("TEST", "Size: " + listURL.size() + ", link: " + url);
									listURL.add(url);
									data_url.setListurl(listURL);
									sharepreferencesBK.setposition(listURL.size());
									view.postUrl(url, EncodingUtils.getBytes("device_id=" + regId + "&v=" + Utils.getVersionName(homeActivity), "UTF-8"));
									return true;
								}
							}
						}


						try {
							// Used as a validity check: URI.create throws IllegalArgumentException
							// on a malformed URL, and that URL is then rewritten by encodeUrl and
							// loaded.
							URLEncodedUtils.parse(URI.create(url), "UTF-8");
						} catch (IllegalArgumentException ex) {
							view.loadUrl(encodeUrl(url));
							return true;
						}

						// Loads with the extra headers when there are any. Otherwise it falls
						// through to false and the WebView loads the link itself.
						Map<String, String> extraheaders = Consts.getExtraHeaders();
						if (extraheaders != null && extraheaders.size() > 0) {
							view.loadUrl(url, extraheaders);
							return true;
						}
					}


					return false;
				}
				return false;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Replaces the failed page with a blank one. The dialog's button clears the
				// history and closes the fragment.
				view.loadUrl("about:blank");
				wv_infomenu.setBackgroundColor(Color.WHITE);
				showDialogOffline(new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						listURL.clear();
						closeFragment();
					}
				});
			}
		});
	}

	/**
	 * Posts the uuid to the start link again, not to the page currently shown.
	 */
	public void reload() {
		Log.e("TAG", "reload: " + link);
		String postData = "uuid=" + uuid;
		wv_infomenu.postUrl(link, EncodingUtils.getBytes(postData, "UTF-8"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_settings_view, container, false);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Returns the shared static list itself, so changes a caller makes affect this fragment's
	 * history.
	 */
	public List<String> getList() {
		return listURL;
	}

	public void goBack() {
		// A page whose last path segment is "feed" closes the fragment at once. A null URL or path
		// throws here, is swallowed, and falls through to the normal back logic.
		try {
			String url = wv_infomenu.getUrl();
			if(Uri.parse(url).getLastPathSegment().equals("feed")) {
				listURL.clear();
				closeFragment();
				return;
			}
		}catch (Exception ex) {
		}
		// Steps back only when the WebView can go back and the history has more than one entry,
		// popping one entry to keep the two aligned. Otherwise it clears the history and closes.
		if (wv_infomenu.canGoBack() && listURL.size() > 1) {
			MenuActivity.checkSettingBack = 1;
			listURL.remove(listURL.size() - 1);
			wv_infomenu.goBack();


		} else {
			listURL.clear();
			closeFragment();
		}
	}

	public void closeFragment() {
		// Pops only when the parent's child stack holds more than one entry, so its root is never
		// removed; with a single entry nothing happens.
		FragmentManager fm = getParentFragment().getChildFragmentManager();
		Log.e("TAG", "closeFragment: " + fm.getBackStackEntryCount());
		if (fm.getBackStackEntryCount() > 1) {
			fm.popBackStack();
			MenuActivity.checkSettingBack = 0;
			SettingInfoFragment.checkInfo = 0;
		}
	}

	/*
	 * Set title from URl and show view!
	 */
	private void setTitle(String url) {

		// The first three checks choose at most one title. The checks after them run in order, so
		// the last matching pattern sets the final title. The overlay is hidden and touch restored
		// on every call, whatever countLoading is.
		try {
			if (url.startsWith("http")) {
				if (url.indexOf("hawks_native/feed/") > -1) {

					tv_title.setText(getResources().getString(R.string.tv_menu_title_box));

				} else if (url.indexOf("hawks/feed/detail.php?_post_") > -1) {

					tv_title.setText(getResources().getString(R.string.tv_menu_box));

				} else if (url.indexOf("register/provisional") > -1) {


					tv_title.setText(getResources().getString(R.string.tv_menu_title_Mail));


				}


				if (url.indexOf("complete.php?session") > -1) {
					tv_title.setText("メールアドレスの登録");
				}

				if (url.indexOf("register/change/complete/") > -1) {
					tv_title.setText("メールアドレス登録完了 ");
				}

				if (url.indexOf("register/change/?tguard_id") > -1) {
					tv_title.setText("データ引き継ぎの確認");
				}

				if (url.indexOf("email/check?_post_=1") > -1) {
					tv_title.setText("メールアドレスの変更");
				}
				if(url.indexOf("/appli/hawks_native/user/unsubsribe_notice") > -1){
					tv_title.setText("アカウント削除");
				}
				if(url.indexOf("/appli/hawks_native/user/mail/") > -1){
					tv_title.setText("メールアドレスの変更");
				}
			}
			progressbarMenuview.setVisibility(View.GONE);
			enableTouchEvent();
		}catch (Exception pex) {

		}
	}

	/**
	 * Read from the TYPE argument. Compared with "register" and "mail_changed" to pick navigation
	 * behavior.
	 */
	private String type;
	private String title;

	public String encodeUrl(String url) {
		if (url == null || url.length() == 0) {
			return url;
		}

		int possiblePos = url.indexOf("url=");
		if (possiblePos != -1) {
			possiblePos += "url=".length();

			String urlParamValue = url.substring(possiblePos);
			if (urlParamValue.indexOf("=") != -1) {
				// encode the value after "url=" when it contains '='
				try {
					url = url.substring(0, possiblePos) + URLEncoder.encode(urlParamValue, "utf-8");
				}catch (UnsupportedEncodingException ex) {
					ex.printStackTrace();
				}
			}
		}

		return url;
	}
}

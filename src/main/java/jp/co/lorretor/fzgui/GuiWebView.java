/*
 * Shows web pages inside the app in a WebView activity and reports page events to
 * GuiManager.onWebviewEvent with a numeric code. Static methods open, script and close the view
 * through the live instance held in current. The static setters for window options, credentials
 * and extra headers must run before openWebview, because onCreate reads them. A clicked link is
 * not loaded at once: the page is asked for that link's target attribute, and an empty target
 * loads the URL here while any other target is reported instead. Pop-up windows only report the
 * first URL they start and are then destroyed.
 */
package jp.co.lorretor.fzgui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

public class GuiWebView extends Activity {

	/**
	 * The running instance, set in onCreate and cleared on close or destroy; static methods and
	 * script callbacks reach the WebView through it and do nothing while it is null.
	 */
	static GuiWebView current;
	private WebView webview;
	static boolean  backAndSuspend;
	static boolean  isWindowClosing;
	/**
	 * True from a link click until the first script result arrives; that result is then read as
	 * the clicked link's target instead of a script result.
	 */
	private boolean targetcheck;
	private static String target;
	/**
	 * URL of the last clicked link, held until its target is known and then loaded here or
	 * reported with code 3.
	 */
	static String urltmp;
	static boolean keyclose;
	static boolean useWindowOpen;
	static boolean openFromIFrame;

	static String authUser;
	static String authPass;

	/**
	 * Applied only to the first load of the next opened view and emptied right after, so headers
	 * must be added again before each openWebview.
	 */
	static Map<String,String> addHeaderMap = new HashMap<String,String>();

	/**
	 * Hands the URL to whatever app handles ACTION_VIEW; the request goes out through the
	 * Application context, so NEW_TASK is needed.
	 */
	public static void openUrl(String url, String target) {
		if (GuiManager.getActivity() == null) {
			return;
		}
		Activity act = (Activity)GuiManager.getActivityClass().cast(GuiManager.getActivity());
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		act.getApplication().startActivity(intent);
	}

	/**
	 * The URL travels as the "url" extra, which onCreate loads and proceedAuth compares hosts
	 * against.
	 */
	public static void openWebview(String url) {
		if (GuiManager.getActivity() == null) {
			return;
		}
		final Activity act = (Activity)GuiManager.getActivityClass().cast(GuiManager.getActivity());
		Intent intent = new Intent(act.getApplication(), GuiWebView.class);
		intent.putExtra("url", url);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		act.startActivity(intent);
	}

	public static void closeWebview() {
		// isWindowClosing blocks re-entry, for example when onCloseWindow calls back in while a
		// close is already running.
		if ((current != null) && !isWindowClosing)
		{
			isWindowClosing = true;
			// Setting keyclose stops onDestroy from asking the external API to destroy its
			// WebView.
			keyclose = true;
			GuiManager.onWebviewEvent("", 4);
			if (current.webview != null) {
				current.webview.stopLoading();
				current.webview.setVisibility(View.INVISIBLE);
			}
			current.finish();
			current = null;
			isWindowClosing = false;
		}
	}

	public static void runScriptWebview(String jsscript) {
		if (current != null) {
			current.onExecJavaScript(jsscript);
		}
	}

	public static void setBackAndSuspend(boolean bvalue) {
		backAndSuspend = bvalue;
	}

	public static void setUseWindowOpen(boolean bvalue) {
		useWindowOpen = bvalue;
	}

	public static void setOpenFromIFrame(boolean bvalue) {
		openFromIFrame = bvalue;
	}

	public static void setAuth(String user, String pass) {
		authUser = user;
		authPass = pass;
	}

	public static void addHeader(String key, String value) {
		addHeaderMap.put(key, value);
	}

	/**
	 * evaluateJavascript only exists from KitKat on, so older systems run script through a
	 * javascript: URL and get results back through the "android" bridge.
	 */
	public static boolean isOldStyleJavascript() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			return true;
		}
		return false;
	}

	private static void addLog(String logStr) {
		Log.d("smash", "[webview] :" + logStr);
	}

	private static String toJsStringLiteral(String s) {
		String str = String.valueOf(s);
		StringBuilder sb = new StringBuilder("\"");
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.append('"').toString();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before anything else so static calls made during setup already reach this instance.
		current = this;
		title =  "fzguiwebviewtitle";

		super.onCreate(savedInstanceState);

		keyclose = false;

		webview = null;

		// 拡張APIにWebViewの生成をお任せする
		if (GuiManager.getGuiExternalAPI() != null) {
			webview = GuiManager.getGuiExternalAPI().setupWebView(this);
		}

		boolean bAddAndroidWebView = false;
		// A WebView from the external API is assumed to be placed on screen by that API, so only a
		// WebView built here is set as the content view below.
		if (webview == null) {
			// WebViewを生成する
			webview = new WebView(this);
			bAddAndroidWebView = true;
		} else {
			// 表示
			webview.setVisibility(View.VISIBLE);
		}

		webview.getSettings().setLoadWithOverviewMode(true);
		webview.getSettings().setJavaScriptEnabled(true);
		// Both window options are read once here, so changing them affects only views opened
		// later.
		webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(useWindowOpen);
		webview.getSettings().setSupportMultipleWindows(openFromIFrame);
		// Before API 17 every public method of the object, getClass included, is open to script.
		if (isOldStyleJavascript() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			webview.addJavascriptInterface(new JavascriptInterface(), "android");
		}
		targetcheck = false;

		webview.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String urlcallback, Bitmap favicon) {
				GuiManager.onWebviewEvent(urlcallback, 1);
			}

			@Override
			public void onPageFinished(WebView view, String urlcallback) {
				GuiManager.onWebviewEvent(urlcallback, 0);
			}

			@Override
			public void	onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host,String realm) {
				addLog("onReceivedHttpAuthRequest : host=" +host+", realm=" +realm);
				proceedAuth(handler, host);
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				addLog("onReceivedError: " + request.getUrl().toString());
				if (request.isForMainFrame() == true)
				{
					addLog("at mainFrame");
					GuiManager.onWebviewEvent(request.getUrl().toString(), 0);
				}
			}

			// Always returns true, so the WebView never follows the link by itself; the target
			// lookup below decides whether it is loaded here.
			public boolean shouldOverrideUrlLoading(final WebView view, String url) {
				target="";
				targetcheck = true;
				urltmp =url;
				// Both branches run the same search for the first element whose href equals the
				// URL and return its target; they differ only in how the result comes back.
				if (!isOldStyleJavascript()) {
					addLog("evaluateJavascript");
					String jsscript = String.format("function f() { var attr = \"\"; var listarray = document.querySelectorAll(\"[href]\"); for (var i = 0; i < listarray.length; i++) { if (listarray[i].getAttribute('href') === %s) { attr = listarray[i].getAttribute('target'); break; } } return attr; } f()", toJsStringLiteral(url));
					view.evaluateJavascript(jsscript, new ValueCallback<String>() {
						@Override
						public void onReceiveValue(String value) {
							// evaluateJavascript returns its result JSON-encoded, so a missing
							// value arrives as the text null and a string arrives in quotes; for
							// example "_blank" becomes _blank and null becomes the empty string.
							if ("null".equals(value)) {
								value = null;
							}
							if (value != null) {
								int len = value.length();
								if ((len >= 2) && (value.charAt(0) == '"') && (value.charAt(len - 1) == '"')) {
									value = value.substring(1,len - 1);
								}
							} else {
								value = "";
							}
							// Once targetcheck is cleared, later results are treated as script
							// results and sent with code 5.
							if (targetcheck) {
								targetcheck = false;
								target = value;
								// An empty or missing target means the link opens in the same
								// window, so it is loaded here; any other target such as _blank is
								// reported with code 3 and not loaded.
								if (TextUtils.isEmpty(target)) {
									if (current != null) {
										current.webview.loadUrl(urltmp);
									}
								} else {
									GuiManager.onWebviewEvent(urltmp, 3);
								}
							} else {
								GuiManager.onWebviewEvent(value, 5);
							}
						}
					});
				} else {
					addLog("loadUrl");
					String jsscript = String.format("function f() { var attr = \"\"; var listarray = document.querySelectorAll(\"[href]\"); for (var i = 0; i < listarray.length; i++) { if (listarray[i].getAttribute('href') === %s) { attr = listarray[i].getAttribute('target'); break; } } return attr; } android.resultjs(f())", toJsStringLiteral(url));
					// The script passes its result to android.resultjs, which makes the same
					// decision as the callback above.
					view.loadUrl("javascript:" + jsscript);
				}

				return true;
			}

			@Override
			public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
				Activity act = (Activity)GuiManager.getActivityClass().cast(GuiManager.getActivity());
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(act);

				// Codes not listed below are shown as unknown; the user chooses whether to
				// proceed, and the back key cancels the same way as "no".
				int certErrorId = error.getPrimaryError();
				String certErrorType = "unknown";
				if (certErrorId == android.net.http.SslError.SSL_DATE_INVALID) {
					certErrorType = "SSL_DATE_INVALID";
				} else if (certErrorId == android.net.http.SslError.SSL_EXPIRED) {
					certErrorType = "SSL_EXPIRED";
				} else if (certErrorId == android.net.http.SslError.SSL_IDMISMATCH) {
					certErrorType = "SSL_IDMISMATCH";
				} else if (certErrorId == android.net.http.SslError.SSL_INVALID) {
					certErrorType = "SSL_INVALID";
				} else if (certErrorId == android.net.http.SslError.SSL_NOTYETVALID) {
					certErrorType = "SSL_NOTYETVALID";
				} else if (certErrorId == android.net.http.SslError.SSL_UNTRUSTED) {
					certErrorType = "SSL_UNTRUSTED";
				}

				alertDialogBuilder.setMessage("SSL Certificate error [" + certErrorType + "]");
				alertDialogBuilder.setPositiveButton("yes", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						handler.proceed();
					}});
				alertDialogBuilder.setNegativeButton("no", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						handler.cancel();
						return;
					}});
				alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
							handler.cancel();
							dialog.dismiss();
							return true;
						}
						return false;
					}
				});

				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		});

		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
				//新しくWebViewオブジェクトを生成
				ifwebview = new WebView(webview.getContext());
				// The pop-up WebView is never shown: its first page start is reported with code 6
				// and the view is destroyed, so the pop-up's URL is handled by GuiManager.
				ifwebview.setWebViewClient(new WebViewClient() {
					private boolean pagestarted;
					private String failingurl;

					@Override
					public void onPageStarted(WebView view, String urlcallback, Bitmap favicon) {
						pagestarted = true;
						// A page start for a URL whose main frame already failed after a start is
						// skipped, so that URL is not reported twice.
						if (TextUtils.equals(urlcallback, failingurl)) {
							return;
						}
						GuiManager.onWebviewEvent(urlcallback, 6);
						ifwebview.stopLoading();
						ifwebview.setWebViewClient(null);
						ifwebview.setWebChromeClient(null);
						ifwebview.destroy();
						ifwebview = null;
					}

					@Override
					public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
						addLog("onReceivedError2: " + request.getUrl().toString());
						if (request.isForMainFrame() == true)
						{
							addLog("at mainFrame");
							if (pagestarted == true) {
								failingurl = request.getUrl().toString();
								addLog("set failing url");
							}
							super.onReceivedError(view, request, error);
						}
					}

					@Override
					public void	onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host,String realm) {
						addLog("onReceivedHttpAuthRequest : host=" +host+", realm=" +realm);
						proceedAuth(handler, host);
					}

				});
				// WebView waits for the new view in the transport; sending the message completes
				// the window request.
				WebView.WebViewTransport transport=(WebView.WebViewTransport)resultMsg.obj;
				transport.setWebView(ifwebview);
				resultMsg.sendToTarget();
				return true;
			}

			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,  FileChooserParams fileChooserParams) {
				// Callback を初期化する (重要!)
				if (fileChooserCallback != null) {
					// A pending callback is answered with null before it is replaced, because
					// WebView expects each callback to be answered once.
					fileChooserCallback.onReceiveValue(null);
				}
				fileChooserCallback = filePathCallback;

				// ファイル選択Intent生成
				Intent intent = fileChooserParams.createIntent();
				try {
					// Activity を起動する
					startActivityForResult(intent, FILECHOOSER_RESULTCODE);
				} catch (ActivityNotFoundException e) {
					// Returning false tells WebView that no chooser opened, so the callback is not
					// kept.
					fileChooserCallback = null;
					return false;
				}

				return true;
			}

			@Override
			public void onCloseWindow(WebView window) {
				super.onCloseWindow(window);
				// Only a close request from the main view closes the activity; pop-up views are
				// destroyed on their own.
				if (webview == window) {
					closeWebview();
				}
			}
		});

		if (bAddAndroidWebView) {
			setContentView(webview,
					new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.FILL_PARENT));
		}

		Intent intent = getIntent();
		String url = intent.getStringExtra("url");
		if (addHeaderMap.isEmpty()) {
			webview.loadUrl(url);
		} else {
			webview.loadUrl(url, addHeaderMap);
			// Headers are cleared after this single load, so later navigations send none.
			addHeaderMap.clear();
		}
	}

	// The credentials set by setAuth answer only the host of the page opened, and only until that
	// host has refused them.
	private void proceedAuth(HttpAuthHandler handler, String host) {
		if (handler.useHttpAuthUsernamePassword() && TextUtils.equals(host, Uri.parse(getIntent().getStringExtra("url")).getHost())) {
			handler.proceed(authUser, authPass);
		} else {
			handler.cancel();
		}
	}

	/**
	 * On the modern path, a non-empty result is reported with code 5, unless a link lookup is
	 * still pending, in which case this result is taken as the link target.
	 */
	public void onExecJavaScript(String jsscript) {
		if (!isOldStyleJavascript()) {
			addLog("evaluateJavascript");
			webview.evaluateJavascript(jsscript, new ValueCallback<String>() {
				@Override
				public void onReceiveValue(String value) {
					if ("null".equals(value)) {
						value = null;
					}
					if (value != null) {
						int len = value.length();
						if ((len >= 2) && (value.charAt(0) == '"') && (value.charAt(len - 1) == '"')) {
							value = value.substring(1,len - 1);
						}
					} else {
						value = "";
					}
					if (targetcheck) {
						targetcheck = false;
						target = value;
						if (TextUtils.isEmpty(target)) {
							if (current != null) {
								current.webview.loadUrl(urltmp);
							}
						} else {
							GuiManager.onWebviewEvent(urltmp, 3);
						}
					} else {
						GuiManager.onWebviewEvent(value, 5);
					}
				}
			});
		} else {
			addLog("loadUrl");
			webview.loadUrl("javascript:" + jsscript);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 戻るボタンが押されたかどうか
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// WebViewに戻れるページがあれば戻る
			if (webview.canGoBack() == true) {
				webview.goBack();
				return true;
			}
			// Reached only when there is no history left; code 4 is reported before the activity
			// is either sent to the back or closed by the default handling.
			GuiManager.onWebviewEvent("", 4);
			if (backAndSuspend) {
				moveTaskToBack(true);
				return true;
			} else {
				// The default back handling finishes the activity, and keyclose keeps onDestroy
				// from destroying the external WebView.
				keyclose = true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public static String getRefTargetString() {
		return target;
	}
	////////////////////////////////////////////////////////////
	//Activity lifecycle functions
	////////////////////////////////////////////////////////////
	@Override
	public void onStart() {
		addLog("********** onStart()");
		super.onStart();
	}
	@Override
	public void onResume() {
		addLog("********** onResume()");
		super.onResume();
	}
	@Override
	public void onRestart() {
		addLog("********** onRestart()");
		super.onRestart();
	}
	@Override
	public void onPause() {
		addLog("********** onPause()");
		super.onPause();
	}
	@Override
	public void onStop() {
		addLog("********** onStop()");
		super.onStop();
	}
	@Override
	public void onDestroy() {
		addLog("********** onDestroy()");
		super.onDestroy();
		// Cleared only if no newer instance has replaced this one.
		if (current == this) {
			current = null;
		}
		// The external API is asked to destroy its WebView only when the activity ends some other
		// way than through closeWebview or the back key.
		if (!keyclose) {
			if (GuiManager.getGuiExternalAPI() != null) {
				GuiManager.getGuiExternalAPI().destroyWebView();
			}
		}
	}

	////////////////////////////////////////////////////////////
	//JavascriptInterface
	////////////////////////////////////////////////////////////
	private class JavascriptInterface {
		@android.webkit.JavascriptInterface
		public void resultjs(String value){
			if (targetcheck) {
				targetcheck = false;
				target = value;
				if (target == null || target.isEmpty()) {
					if (current != null) {
						current.webview.loadUrl(urltmp);
					}
				} else {
					GuiManager.onWebviewEvent(urltmp, 3);
				}
			} else {
				GuiManager.onWebviewEvent(value, 5);
			}
		}
	}

	// 定数
	private static final int FILECHOOSER_RESULTCODE = 10001;
	private ValueCallback<Uri[]> fileChooserCallback;
	private String title;
	private WebView ifwebview;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == FILECHOOSER_RESULTCODE) {
			if (fileChooserCallback == null) {
				return;
			}
			// parseResult turns the chooser result into URIs, or null when it was cancelled; the
			// callback is then dropped so the next chooser starts fresh.
			fileChooserCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
			fileChooserCallback = null;
		}
	}
}

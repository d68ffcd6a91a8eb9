package com.mibevo.device;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mibevo.MibevoClientLib.LmiPortal;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Device stand-in: the phone's web view, with the JavaScript that Robolectric's lacks (Mozilla
 * Rhino). The scripts of a page loaded as data (loadDataWithBaseURL) and "javascript:" URLs run in
 * the page, with the objects given to addJavascriptInterface as its globals and document.getElementById(id)
 * giving the innerHTML of that element of the page. A stand-in portal that signs in on the web
 * (LmiPortal) answers its address with its identity provider's HTTP authentication (the client's
 * onReceivedHttpAuthRequest); the name and password go back through the handler, and the portal's
 * page then comes with its connectInfo tag. No network reaches other addresses: their load ends as
 * on a phone without one (page started, page finished).
 */
@Implements(WebView.class)
public class DeviceWebView extends ShadowWebView {
	private static final String TAG = "DeviceWebView";

	@RealObject
	WebView view;
	private final Map<String, Object> interfaces = new HashMap<String, Object>();
	private String html = "";
	private Scriptable page;

	@Implementation
	protected void addJavascriptInterface(Object object, String name) {
		super.addJavascriptInterface(object, name);
		interfaces.put(name, object);
		page = null;
	}

	@Implementation
	protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		show(data);
		Matcher m = Pattern.compile("(?is)<script[^>]*>(.*?)</script>").matcher(data);
		while (m.find())
			run(m.group(1));
	}

	@Implementation
	protected void loadUrl(String url) {
		if (url.startsWith("javascript:")) {
			run(Uri.decode(url.substring(11)));
			return;
		}
		super.loadUrl(url);
		final String host = Uri.parse(url).getHost();
		// A new page: a portal's entry page sends on to its identity provider, which asks who signs in.
		opened(url, "");
		if (host != null && LmiPortal.webSignIn(host))
			ask(host);
	}

	private void ask(final String host) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				getWebViewClient().onReceivedHttpAuthRequest(view, new HttpAuthHandler() {
					@Override
					public void proceed(String user, String password) {
						String answer = LmiPortal.samlPage(host, user, password);
						if (answer == null)
							ask(host);
						else
							opened("https://" + host + "/saml/return", answer);
					}

					@Override
					public void cancel() {
					}
				}, host, "Mibevo");
			}
		});
	}

	/**
	 * A page loads: the client hears it start and finish, its HTML showing in place of the last
	 * page's (no network: other addresses end with an empty page; the app has no error callback).
	 */
	private void opened(final String url, final String data) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				WebViewClient client = getWebViewClient();
				client.onPageStarted(view, url, null);
				show(data);
				client.onPageFinished(view, url);
			}
		});
	}

	private void show(String data) {
		html = data;
		page = null;
	}

	/** The script runs in the page; an error is logged as a browser's console does. */
	private void run(String script) {
		Context cx = Context.enter();
		try {
			cx.setOptimizationLevel(-1);
			cx.getWrapFactory().setJavaPrimitiveWrap(false);
			if (page == null) {
				page = cx.initStandardObjects();
				ScriptableObject.putProperty(page, "window", page);
				ScriptableObject.putProperty(page, "document", Context.javaToJS(new Document(), page));
				for (Map.Entry<String, Object> e : interfaces.entrySet())
					ScriptableObject.putProperty(page, e.getKey(), bridge(e.getValue()));
			}
			cx.evaluateString(page, script, "page", 1, null);
		} catch (RhinoException e) {
			Log.e(TAG, "script error: " + e.getMessage());
		} finally {
			Context.exit();
		}
	}

	/**
	 * An interface object as a page sees it: its @JavascriptInterface methods, whatever the class's
	 * visibility, the one taken having as many parameters as the call has arguments, of their kinds.
	 */
	private Scriptable bridge(final Object object) {
		Scriptable bridge = new NativeObject();
		for (final Method m : object.getClass().getMethods()) {
			if (!m.isAnnotationPresent(JavascriptInterface.class))
				continue;
			m.setAccessible(true);
			ScriptableObject.putProperty(bridge, m.getName(), new BaseFunction() {
				@Override
				public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
					for (Method o : object.getClass().getMethods()) {
						Class<?>[] types = o.getParameterTypes();
						boolean fits = o.getName().equals(m.getName()) && types.length == args.length;
						for (int i = 0; fits && i < types.length; i++)
							fits = (types[i] == String.class) == (args[i] instanceof CharSequence);
						if (!fits)
							continue;
						Object[] values = new Object[args.length];
						for (int i = 0; i < args.length; i++)
							values[i] = Context.jsToJava(args[i], types[i]);
						try {
							o.setAccessible(true);
							return Context.javaToJS(o.invoke(object, values), scope);
						} catch (ReflectiveOperationException e) {
							throw Context.throwAsScriptRuntimeEx(e);
						}
					}
					throw Context.reportRuntimeError("no " + m.getName() + " for these arguments");
				}
			});
		}
		return bridge;
	}

	public class Document {
		public Element getElementById(String id) {
			Matcher m = Pattern.compile("(?is)<(\\w+)[^>]*\\bid=[\"']" + Pattern.quote(id) + "[\"'][^>]*>(.*?)</\\1>").matcher(html);
			return m.find() ? new Element(m.group(2)) : null;
		}
	}

	public static class Element {
		public final String innerHTML;

		Element(String innerHTML) {
			this.innerHTML = innerHTML;
		}
	}
}

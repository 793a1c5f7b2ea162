/*
 * Host stand-in for the WebView's renderer, which is not rebuilt here: a Robolectric shadow that
 * runs the <script>s of a page loaded with loadDataWithBaseURL in Rhino, with a minimal document
 * (getElementById(...).innerHTML, getElementsByTagName(...)[i].innerHTML) and each object handed
 * to addJavascriptInterface bound as window.<name>. It then calls the WebViewClient's
 * onPageFinished, and runs javascript: URLs in the same page. Like a WebView it works on the main
 * looper after the call returns, and logs script errors instead of throwing them.
 */
package com.dravitor.prayertime.host;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrappedException;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(WebView.class)
public class ScriptedWebView extends ShadowWebView {
	private static final String ASSETS = "file:///android_asset/";
	private static final Pattern SCRIPT = Pattern.compile(
			"<script[^>]*?(?:src=\"([^\"]*)\"[^>]*)?>([\\s\\S]*?)</script>", Pattern.CASE_INSENSITIVE);
	/** The page's document: elements by id, and tags found again in all their markup. */
	private static final String DOCUMENT = "var window = this;\n"
			+ "var document = { elements: {},\n"
			+ "  getElementById: function (id) {\n"
			+ "    return this.elements[id] || (this.elements[id] = { innerHTML: '' }); },\n"
			+ "  getElementsByTagName: function (tag) {\n"
			+ "    var html = '', found = [], match;\n"
			+ "    for (var id in this.elements) html += this.elements[id].innerHTML;\n"
			+ "    var re = new RegExp('<' + tag + '\\\\b[^>]*>([\\\\s\\\\S]*?)</' + tag + '>', 'gi');\n"
			+ "    while ((match = re.exec(html)) != null) found.push({ innerHTML: match[1] });\n"
			+ "    return found; } };\n";

	@RealObject
	private WebView realView;
	private final Map<String, Object> interfaces = new LinkedHashMap<>();
	private Scriptable page;

	@Override
	@Implementation
	protected void addJavascriptInterface(Object object, String name) {
		super.addJavascriptInterface(object, name);
		interfaces.put(name, object);
	}

	@Override
	@Implementation
	protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding,
			String historyUrl) {
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		new Handler(Looper.getMainLooper()).post(() -> {
			page = newPage();
			Matcher script = SCRIPT.matcher(data);
			while (script.find())
				run(script.group(1) != null ? asset(script.group(1)) : script.group(2));
			if (getWebViewClient() != null)
				getWebViewClient().onPageFinished(realView, baseUrl);
		});
	}

	@Override
	@Implementation
	protected void loadUrl(String url) {
		super.loadUrl(url);
		if (url.startsWith("javascript:"))
			new Handler(Looper.getMainLooper()).post(() -> run(url.substring("javascript:".length())));
	}

	private Scriptable newPage() {
		Context cx = enter();
		try {
			Scriptable scope = cx.initStandardObjects();
			cx.evaluateString(scope, DOCUMENT, "document", 1, null);
			for (Map.Entry<String, Object> bound : interfaces.entrySet())
				scope.put(bound.getKey(), scope, bridge(bound.getValue()));
			return scope;
		} finally {
			Context.exit();
		}
	}

	private void run(String script) {
		if (page == null)
			return;
		Context cx = enter();
		try {
			cx.evaluateString(page, script, "page", 1, null);
		} catch (RhinoException e) {
			Log.e("WebView", "script error: " + e.getMessage());
		} finally {
			Context.exit();
		}
	}

	private static Context enter() {
		Context cx = Context.enter();
		cx.setOptimizationLevel(-1);
		cx.setLanguageVersion(Context.VERSION_1_8);
		return cx;
	}

	private static String asset(String src) {
		if (!src.startsWith(ASSETS))
			return "";
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(src.substring(ASSETS.length()))) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			Log.e("WebView", "cannot load " + src + ": " + e);
			return "";
		}
	}

	/** Each public method of the app's interface object, callable from the page. */
	private static Scriptable bridge(Object target) {
		NativeObject bridge = new NativeObject();
		for (Method method : target.getClass().getDeclaredMethods()) {
			if (!Modifier.isPublic(method.getModifiers()))
				continue;
			method.setAccessible(true);
			bridge.put(method.getName(), bridge, new BaseFunction() {
				@Override
				public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
					Class<?>[] types = method.getParameterTypes();
					Object[] values = new Object[types.length];
					for (int i = 0; i < types.length && i < args.length; i++)
						values[i] = Context.jsToJava(args[i], types[i]);
					try {
						return Context.javaToJS(method.invoke(target, values), scope);
					} catch (ReflectiveOperationException e) {
						throw new WrappedException(e);
					}
				}
			});
		}
		return bridge;
	}
}

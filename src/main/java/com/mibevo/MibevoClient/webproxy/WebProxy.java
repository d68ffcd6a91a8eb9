/*
 * Resolves the app's web proxy configuration as an Android AsyncTask. In the background it reads
 * the settings through ApplicationJni into a WebProxyEntity and, when an auto-config script is
 * configured, loads the script text from a file or over HTTP. Back on the main thread it either
 * fills the entity with the operating system's proxy address and port, or runs the script in the
 * supplied WebView with PACMethods as its helper object and records the PROXY entries returned for
 * the host. A run that changed something, or a forced run, writes the entity back through
 * ApplicationJni.
 */
package com.mibevo.MibevoClient.webproxy;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.mibevo.MibevoClient.ApplicationJni;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

public class WebProxy extends AsyncTask<WebProxy.Arguments, Integer, WebProxy.Arguments> {

    private final String TAG = "WebProxy";
    /**
     * Returned when nothing is found, so callers get a one-element array holding "" rather than an
     * empty array.
     */
    private String[] emptyList = {""};
    private String webProxyAddress;
    private String webProxyPort;

    /**
     * jsHeader and jsFooter wrap the script text in a minimal HTML page so the WebView can load it
     * as a document.
     */
    private String jsHeader =
            "<html>" + "<head>" + "<script type=\"text/javascript\">";
    private String jsFooter = "</script>" + "</head>" + "</html>";

    /**
     * Carries the task's inputs and, after doInBackground, its results: the entity read from the
     * native settings and the script text. A null script means no script is to run.
     */
    public static class Arguments {
        public Context context;
        public ApplicationJni app;
        public boolean force;
        public WebView wv;
        public String host;
        public WebProxyEntity wpeEntry;
        public String pacScript;
        public Arguments(Context context, ApplicationJni app, boolean force, WebView wv, String host) {
            this.context = context;
            this.app = app;
            this.force = force;
            this.wv = wv;
            this.host = host;
            pacScript = "";
        }
    }

    @Override
    protected Arguments doInBackground(Arguments... pArgs) {
        Log.i(TAG, "doInBackground Begin");
        Arguments argv = pArgs[0]; // THe only Argument
        WebProxyEntity wpe = new WebProxyEntity();

        argv.wpeEntry = wpe;
        if (argv.app == null) {
            // A null result makes onPostExecute return at once, so nothing is written back.
            return null;
        }

        // Fills the new entity from the native settings; every later decision reads what this call
        // sets.
        argv.app.LmiAndroidJniGetWebProxySettings(argv.wpeEntry);

        if (argv.wpeEntry.getUseSettingsFromOS() == false) {

            // True only when a WebView and a host are present, auto-config is enabled and the
            // script setting is non-empty. In every other case pacScript becomes null and no
            // script runs.
            boolean bNewScript = (argv.wv != null) ? (argv.host != null) ? (argv.wpeEntry.getUseAutoConfigScript() ? ((argv.wpeEntry.getConfigScript().length() > 0) ? true : false) : false) : false : false;

            if (bNewScript) {

                String ScriptContent = argv.wpeEntry.getConfigScript();
                argv.pacScript = setScript(ScriptContent);

            } else {
                argv.pacScript = null;
            }
        } else {
            argv.pacScript = null;
        }

        Log.i(TAG, "doInBackground End");
        return argv;
    }

    @Override
    protected void onPostExecute(Arguments pArgs) {

        if (pArgs == null) {
            return;
        }

        // Starting from force means a forced run writes the settings back even when neither branch
        // changes anything.
        boolean bModified = pArgs.force;

        if (pArgs.wpeEntry.getUseSettingsFromOS()) {
            calculateAndroidWebProxy(pArgs.context);
            pArgs.wpeEntry.setOSAddress(this.webProxyAddress);
            pArgs.wpeEntry.setOSPort(this.webProxyPort);
            bModified = true;
            Log.d(TAG, "WebProxy: " + "Address=" + pArgs.wpeEntry.getAddress() + ", Port=" + pArgs.wpeEntry.getPort());
        } else {
            if (pArgs.pacScript != null) {
            	String[] ProxyPACString = executeScript(pArgs);
                for (String str : ProxyPACString) {
                	Log.d(TAG, "ProxyPACString: " + str);
                }            	            	
            	// The host that was evaluated is stored beside the proxy list it produced.
            	pArgs.wpeEntry.setPacDestURL(pArgs.host);
            	pArgs.wpeEntry.setPacHosts(ProxyPACString);
                bModified = true;
            }
        }

        if (bModified) {
            /* Update ApplicationJni with latest WebProxyEntity info */
            pArgs.app.LmiAndroidJniSetWebProxySettings(pArgs.wpeEntry);
        }
        Log.i(TAG, "onPostExecute End");

    }

    private String setScript(String script) {
        if ((script.startsWith("file:/")) || (script.indexOf(":/") == -1)) {
            return readPacFileContent(script);
        } else {
            return downloadPacContent(script);
        }
    }

    private String readPacFileContent(String fileName) {
        try {
            File configFile = null;
            // A plain path is used directly, while a "file:" URL is converted through its URI.
            if (fileName.indexOf(":/") == -1) {
                configFile = new File(fileName);
            }
            else {
                URL url = new URL(fileName);
                configFile = new File(url.toURI());
            }

            BufferedReader in =
                    new BufferedReader(new FileReader(configFile));

            try {
                StringBuilder content = new StringBuilder();
                String nextLine;
                while ((nextLine = in.readLine()) != null) {
                    // Lines are rejoined with "\n". Any failure, including a missing file, gives
                    // "", which later makes executeScript return the empty list.
                    content.append(nextLine).append("\n");
                }
                return content.toString();
            } finally {
                if (in != null)
                    in.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "File reading error.", e);
            return "";
        }
    }

    private String downloadPacContent(String urlStr) {
        if (urlStr == null) {
            return "";
        }

        /** Fetch the script directly, bypassing any proxy **/
        HttpURLConnection connection;
        URL url;
        try {
            url = new URL(urlStr);
            connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        } catch (MalformedURLException ex) {
            return "";
        } catch (IOException ie) {
            return "";
        }

        // Limits of 15 s to connect and 20 s to read bound how long the background step can wait.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        connection.setInstanceFollowRedirects(true);

        // Set Accept headers
        connection.setRequestProperty("accept",
                "application/x-ns-proxy-autoconfig, */*;q=0.8");

        // send the request
        int responseCode;
        try {
            responseCode = connection.getResponseCode();

            // Any status other than 200 counts as no script.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "responsecode =" + responseCode);
                connection.disconnect();
                return "";
            }
        } catch (Exception e) {
            Log.e(TAG, "getResponseCode() failure: " + e.toString());
            connection.disconnect();
            return "";
        }

        String ct = connection.getContentType();
        // The body is decoded with the charset named in Content-Type, or ISO-8859-1 when none is
        // named. A charset name the reader does not know makes the download return "".
        String encode = parseCharsetFromHeader(ct);
        BufferedReader input = null;
        try {
            // Let's read the response
            input = new BufferedReader(new InputStreamReader(
                    connection.getInputStream(), encode));
        } catch (UnsupportedEncodingException e1) {
            connection.disconnect();
            return "";
        }
        catch (Exception e1) {
            Log.e(TAG, "BufferReader or InputStreamReader Failure: " + e1.toString());
            connection.disconnect();
            return "";
        }
        String line = "";
        String lineBreak = "\n";
        StringBuilder payload = new StringBuilder();
        try {
            while ((line = input.readLine()) != null) {
                payload.append(line).append(lineBreak);
            }
            input.close();
            connection.disconnect();
        } catch (Exception e) {
            Log.e(TAG, "read() or disconnect() Failure: " + e.toString());
            IOUtils.closeQuietly(input);
            connection.disconnect();
            return "";
        }
        return payload.toString();
    }

    /**
     * For example, "application/x-ns-proxy-autoconfig; charset=UTF-8" gives "UTF-8". The last
     * charset parameter wins, surrounding quotes are removed, and the default is ISO-8859-1.
     */
    String parseCharsetFromHeader(String cth) {
        String charset = "ISO-8859-1";
        if (cth != null) {
            String[] csps = cth.split(";");
            for (String csp : csps) {
                // The parameter name is matched ignoring case and leading spaces; a "charset" part
                // without "=" is ignored.
                if (csp.toLowerCase().trim().startsWith("charset") && csp.indexOf("=") != -1) {
                    charset = csp.substring(csp.indexOf("=") + 1).trim();
                    if (charset.length() > 1 && charset.startsWith("\"") && charset.endsWith("\"")) {
                        charset = charset.substring(1, charset.length() - 1).trim();
                    }
                }
            }
        }
        return charset;
    }

    /**
     * Each name's replacement is applied to the output of the previous one, so "dnsResolve(h)"
     * becomes "WebProxy.dnsResolve(h)". The names are used as regular expressions, and for these
     * letter-only names they match literally.
     */
    private String convertString(String htmlString, String CLSNAME, String[] methodList) {
        String rs = "";
        for (String name : methodList) {
            // Prefix each PAC helper call with the JavaScript interface name
            rs = htmlString.replaceAll(name, CLSNAME + "." + name);
            htmlString = rs;
        }
        return rs;
    }

    @SuppressLint("JavascriptInterface")
    public String[] executeScript(Arguments args) {

        String   CLSNAME = "WebProxy";
        String[] ProxyPACString = emptyList;
        // The Wi-Fi address is passed in, so myIpAddress returns it instead of enumerating
        // interfaces.
        PACMethods pacMethods = new PACMethods(getIPAddress(args.context));

        String url = args.host.toLowerCase();
        String host = url;

        if (url.startsWith("http")) {
            // Drops the scheme and "://" as a first guess, which is replaced below whenever Uri
            // finds a host.
            host = url.substring(args.host.indexOf(":") + 3);
        } else {
            url = "http://" + url;
        }
        String uriHost = Uri.parse(url).getHost();
        if (uriHost != null) {
            host = uriHost;
        }

        // Together these allow at most ten tries, 0.5 s apart, about 5 s in all, for the script to
        // answer.
        int msdelay = 500; // 0.5 sec time out per try
        int maxiteration = 10;

        String s = jsHeader + args.pacScript + jsFooter;
        if ("".equals(args.pacScript)) {
            return emptyList;
        }

        // After this step, helper calls in the script go through the bridge object registered
        // below under the same name.
        String htmlData = convertString(s, CLSNAME, pacMethods.getMethodList());

        WebView wv = args.wv;
        WebSettings cwv = wv.getSettings();
        cwv.setSavePassword(false);
        cwv.setSaveFormData(false);
        // JavaScript must be enabled for both the loaded script and the javascript: calls below to
        // run.
        cwv.setJavaScriptEnabled(true);
        cwv.setSupportZoom(false);

        wv.addJavascriptInterface(pacMethods, CLSNAME);

        // loadDataWithBaseURL returns before the script is ready, which is why the call below is
        // retried after a delay.
        wv.loadDataWithBaseURL(null, htmlData, "text/html", "UTF-8", null);

        // url and host are escaped before they are placed in string literals, so none of their
        // characters can end a literal and change the call.
        String jsUrl = "javascript:" + CLSNAME + ".printString(FindProxyForURL (\"" + toJsStringContent(url)
                + "\",\"" + toJsStringContent(host) + "\"))";

        try {
            do {
                Log.d(TAG, "Waiting for a javascript result!");
                Thread.sleep(msdelay);
                // Each try reloads the call. The loop ends once printString has raised the flag or
                // the tries run out, and an interruption also ends it, keeping whatever output
                // exists.
                wv.loadUrl(jsUrl);
            } while (!pacMethods.gotResult() && (--maxiteration != 0));
        } catch (Exception e) {
        }

        String resultstr = pacMethods.getOutputString();

        if (resultstr.length() > 0) {
            // Keep the host:port of every PROXY entry; other entries such as DIRECT are skipped
            String[] alist = resultstr.split(";");
            // Counts the entries that start with PROXY to size the array, then copies them and
            // drops the 6-character "PROXY " prefix. For example, "PROXY a:8080; DIRECT; PROXY
            // b:3128" gives {"a:8080", "b:3128"}. With no such entry, the one-element empty list
            // is returned.
            int prcount = 0;
            for (String ss : alist) {
                ss = ss.trim();
                if (ss.startsWith("PROXY")) {
                    prcount++;
                }
            }
            if (prcount > 0) {
                ProxyPACString = new String[prcount];
                prcount = 0;
                for (String ss : alist) {
                    ss = ss.trim();
                    if (ss.startsWith("PROXY")) {
                        ProxyPACString[prcount] = ss.substring(6);
                        prcount++;
                    }
                }
            }
        }

        return ProxyPACString;
    }

    private static String toJsStringContent(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '.' || c == '-' || c == '_' || c == ':' || c == '/') {
                sb.append(c);
            } else {
                sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    public void calculateAndroidWebProxy(Context context) {
        // Look for OS Web Proxy properties
        // If found, add them into our webproxy config
        this.webProxyAddress = System.getProperty("http.proxyHost");
        this.webProxyPort = System.getProperty("http.proxyPort");
        // When the JVM properties name no host, the address and port come from android.net.Proxy
        // instead.
        if (this.webProxyAddress == null) {
            this.webProxyAddress = android.net.Proxy.getHost(context);
            if ( this.webProxyAddress != null ) {
                this.webProxyPort = Integer.valueOf(android.net.Proxy.getPort(context)).toString();            	
            }
        }
        if (this.webProxyAddress != null) {
            Log.d(TAG ,"OS " + "WebProxy=" + this.webProxyAddress + ", Port=" + this.webProxyPort);
            Log.d(TAG ,"Setting " + "WebProxy configuration with OS settings");
        } else {
            // With no proxy found anywhere, both fields become "", so onPostExecute never stores a
            // null address.
            this.webProxyAddress = "";
            this.webProxyPort = "";
            Log.d(TAG ,"No " + "WebProxy set in OS");
        }
    }

    private String getIPAddress(Context context) {
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        int ip = wifiInfo.getIpAddress();
        // The int holds the address with its first octet in the low byte, so 0x0100A8C0 formats as
        // 192.168.0.1.
        String sip = String.format("%d.%d.%d.%d",(ip&0xff), (ip>>8&0xff), (ip>>16&0xff), (ip>>24&0xff));

        return sip;
    }


}

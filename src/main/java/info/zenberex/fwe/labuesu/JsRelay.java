/*
 * Exposes two methods that page JavaScript can call to make POST requests through the app and feed
 * the results back into the same XWalkView. submit loads the response HTML into the view. post
 * turns the response into a JavaScript value and runs caller-supplied success, failed and complete
 * code. The app's extra headers and cookies are added only when the target URL starts with the
 * server base URL. The stored context must be a MainActivity, because both methods cast it to that
 * type to read cookies and to reach the UI thread.
 */
package info.zenberex.fwe.labuesu;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Xml;

import java.io.PrintStream;
import java.io.StringReader;
import java.net.ContentHandler;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xwalk.core.JavascriptInterface;
import org.xwalk.core.XWalkView;

public class JsRelay {
    private XWalkView webView;
    private Context context;
    private Map<String, String> extraHeaders;
    private SharedPreferences pref;
    private ContentHandler xmlHandler;
    public JsRelay(Context context, XWalkView webView, Map<String, String> extraHeaders) {
        this.context = context;
        this.webView = webView;
        this.extraHeaders = extraHeaders;
        // Reads the same "user_pref" preferences that ServerConfig uses for the launch count; the
        // "USER-AGENT" value read by both methods comes from here.
        this.pref = context.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
    }

    @JavascriptInterface
    public void submit(String url, final String param) {
        // Any failure is dropped silently, including a context that is not a MainActivity, a bad
        // URL or a network error, and the page gets no callback.
        try {
            if (!url.contains("://")) {
                // A path without "://" is treated as relative, so "api/x" becomes the base URL
                // followed by "api/x".
                url = ServerConfig.getBaseUrl() + url;
            }
            URL urlObj = new URL(url);
            final String pageUrl = url;

            HttpURLConnection mConn = (HttpURLConnection) urlObj.openConnection();
            mConn.setRequestMethod("POST");
            final MainActivity mActivity = (MainActivity) context;
            // the app's headers and session cookies go to the game server only
            if (url.startsWith(ServerConfig.getBaseUrl())) {
                for (String key: extraHeaders.keySet()) {
                    mConn.setRequestProperty(key, extraHeaders.get(key));
                }
                String cookies = mActivity.getCookies();
                mConn.addRequestProperty("Cookie", cookies);
            }

            String agent = pref.getString("USER-AGENT", null);
            // When no "USER-AGENT" has been stored, null is passed as the header value.
            mConn.setRequestProperty("User-Agent", agent);
            mConn.setDoInput(true);
            mConn.setDoOutput(true);
            mConn.connect();

            // send the parameters as the request body
            PrintStream ps;
            ps = new PrintStream(mConn.getOutputStream());
            ps.print(param);
            ps.close();

            Map<String, List<String>>  responseHeaders = mConn.getHeaderFields();

            mActivity.handleResponseHeaders(responseHeaders);
            // Response headers are handed to the activity first, and the body is read on the
            // calling bridge thread. Only the view update below is posted to the UI thread.
            String htmlStr = mActivity.readStream(mConn.getInputStream());

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The fetched HTML is loaded with pageUrl and the same extra headers, so the
                    // page shows the POST result under the requested URL.
                    webView.load(pageUrl, htmlStr, extraHeaders);
                }
            });

            mConn.disconnect();
        } catch (MalformedURLException | ProtocolException e) {
        } catch (Exception e) {
        }
    }
    /**
     * return_value, success, failed and complete are pieces of JavaScript source that are pasted
     * into the generated script.
     */
    @JavascriptInterface
    public void post(String url, final String param, final String return_value, final String success, final String failed, final String complete) {
        try {
            if (!url.contains("://")) {
                   url = ServerConfig.getBaseUrl() + url;
            }
            URL urlObj = new URL(url);

            HttpURLConnection mConn = (HttpURLConnection) urlObj.openConnection();
            mConn.setRequestMethod("POST");
            final MainActivity mActivity = (MainActivity) context;
            // the app's headers and session cookies go to the game server only
            if (url.startsWith(ServerConfig.getBaseUrl())) {
                for (String key: extraHeaders.keySet()) {
                    mConn.setRequestProperty(key, extraHeaders.get(key));
                }
                String cookies = mActivity.getCookies();
                mConn.addRequestProperty("Cookie", cookies);
            }

            String agent = pref.getString("USER-AGENT", null);
            mConn.setRequestProperty("User-Agent", agent);
            mConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;");
            mConn.setDoInput(true);
            mConn.setDoOutput(true);

            PrintStream ps;
            ps = new PrintStream(mConn.getOutputStream());
            ps.print(param);
            ps.close();

            // getOutputStream has already opened the connection, so this call does no more
            // connecting.
            mConn.connect();

            Map<String, List<String>>  responseHeaders = mConn.getHeaderFields();

            mActivity.handleResponseHeaders(responseHeaders);
            String htmlStr = mActivity.readStream(mConn.getInputStream());

            String trim_result;
            // The response is handled in one of three ways. Text that does not start with "<?xml
            // version" but starts with "{" or "[" is passed through as JSON. Any other non-XML
            // text becomes a double-quoted string. XML is converted below.
            if(!htmlStr.startsWith("<?xml version") && (htmlStr.startsWith("{") || htmlStr.startsWith("["))) {
                trim_result = htmlStr;
            } else if(!htmlStr.startsWith("<?xml version")) {

                // Backslashes are doubled, double quotes become single quotes and newlines are
                // removed, so a"b followed by a newline becomes "a'b".
                String replace_string = htmlStr;
                replace_string = replace_string.replace("\\", "\\\\");
                replace_string = replace_string.replaceAll("\"", "'");
                replace_string = replace_string.replaceAll("\n", "");

                trim_result = "\"" + replace_string + "\"";

            } else {
                // convert the XML response into a JavaScript object literal
                XmlPullParser xmlPullParser = Xml.newPullParser();
                xmlPullParser.setInput(new StringReader(htmlStr));
                StringBuilder result_string = new StringBuilder();
                int eventType = xmlPullParser.getEventType();
                // Tracks whether any text arrived since the last closing tag, so an element with
                // no text is written as ''.
                boolean empty_tag = true;
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if(eventType == XmlPullParser.START_DOCUMENT) {
                        result_string.append("{");
                    }else if(eventType == XmlPullParser.END_DOCUMENT) {
                        result_string.append("}");
                    }else if(eventType == XmlPullParser.START_TAG) {
                        // The root "xml" element adds no key. Every other element name becomes a
                        // quoted key in one flat object, with no nesting. For example,
                        // <xml><a>12</a><b>hi</b></xml> (no whitespace) gives {'a' : 12, 'b' :
                        // 'hi', }.
                        if(!xmlPullParser.getName().equals("xml")) {
                            result_string.append("'" + xmlPullParser.getName() + "' : ");
                        }

                    }else if(eventType == XmlPullParser.END_TAG) {
                        if(!xmlPullParser.getName().equals("xml")) {
                            if(empty_tag) result_string.append("'', ");
                            else result_string.append(", ");
                            empty_tag = true;
                        }

                    }else if(eventType == XmlPullParser.TEXT) {
                        empty_tag = false;
                        Pattern text_pattern = Pattern.compile("^[0-9]*$");
                        // Text made only of digits is written bare, as a number. Other text is
                        // single-quoted, with backslash, single quote and newline escaped.
                        if(text_pattern.matcher(xmlPullParser.getText()).find())
                          result_string.append(xmlPullParser.getText());
                        else
                          result_string.append("'" + xmlPullParser.getText().replace("\\", "\\\\")
                                  .replace("'", "\\'").replace("\n", "\\n") +"'");
                    }
                    eventType = xmlPullParser.next();
                }
                // The closing brace is added here because the loop stops as soon as END_DOCUMENT
                // is reached.
                result_string.append("}");

                trim_result = new String(result_string);

            }
            // With return_value "r", success "ok();" and complete "done();", the script is "var r
            // = {...};\nok();\ndone();".
            final String return_script = "var " + return_value + " = " + trim_result + ";\n" + success + "\n" + complete;

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.load("javascript:" + return_script, null);
                }
            });

            mConn.disconnect();
        } catch (Exception e) {
            ((MainActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The failed and complete code are joined with no separator between them.
                    webView.load("javascript:" + failed + complete, null);
                }
            });
        }
    }

}

/*
 * Wraps one HttpURLConnection for a single request. A constructor opens the connection and stores
 * the method, body, content type and response encoding. Process then configures the connection,
 * sends the body for POST, checks the status, optionally copies the response headers into a map
 * and returns the body text. Process disconnects at the end and also on a non-200 status, so a new
 * instance is needed for each request. All fields are public, and the settings fetch reads
 * Connection after Process returns.
 */
package com.torrano.utilities;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

public class HttpRequest {

    public static final String POST_METHOD = "POST";
    public static final String GET_METHOD = "GET";

    public URL Url;
    public HttpURLConnection Connection;
    public String Data;
    public String ContentType;
    public String Method;
    public String Encoding;

    public HttpRequest(String url, String method, String data,
                       String contentType, String urlEncoding, boolean useSSL)
        throws Exception{

        // openConnection does not contact the server; the connection is actually made later,
        // inside Process.
        Url = new URL(url);

        Connection = (HttpURLConnection)Url.openConnection();

        Method = method;
        ContentType = contentType;
        Data = data;
        Encoding = urlEncoding;
    }

    public HttpRequest(String url, String method,
                       String data, String contentType, String urlEncoding)
            throws Exception {
        this(url, method, data, contentType, urlEncoding, false);
    }

    public HttpRequest(String url, String method,
                       String data, String contentType)
            throws Exception {
        this(url,method,data,contentType,"UTF-8");
    }

    public HttpRequest(String url, String method, String data)
            throws Exception {
        // Defaults the content type to form url-encoded and, through the next constructor, the
        // encoding to UTF-8.
        this(url, method, data, "application/x-www-form-urlencoded");
    }

    public String Process(HashMap<String, String> inputCookies,
                          HashMap<String, String> outputCookies,
                          int timeout) throws Exception{

        // Despite the name, each entry becomes a request header named by its key, so a cookie must
        // be passed under the key "Cookie".
        if (inputCookies != null)
            for( String key : inputCookies.keySet())
                Connection.setRequestProperty(key, inputCookies.get(key));

        // A timeout of 0 or less, as the two-argument overload passes, keeps the connection's
        // default timeouts. A positive value is in milliseconds and applies to both connect and
        // read.
        if (timeout > 0) {
            Connection.setConnectTimeout(timeout);
            Connection.setReadTimeout(timeout);
        }

        Connection.setUseCaches(false);
        // Only POST has a body: Android's connection sends a request with output as POST.
        Connection.setDoOutput(POST_METHOD.equals(Method));
        Connection.setDoInput(true);
        // All of these must be set before getOutputStream or getResponseCode connects, because
        // HttpURLConnection refuses changes after that.
        Connection.setRequestMethod(Method);
        Connection.setRequestProperty("Content-type", ContentType);

        Writer wout;

        if (POST_METHOD.equals(Method)) {
            wout = new OutputStreamWriter(Connection.getOutputStream());
            wout.write(Data);
            wout.flush();
            wout.close();
        }

        // Any status other than 200, including other 2xx codes, closes the connection and throws
        // ConnectException, and the body is not read.
        if (Connection.getResponseCode() != 200) {
            ConnectException error = new ConnectException("Error code: " + Connection.getResponseCode() + ". Error message: " + Connection.getResponseMessage() + ".");
            Close();
            throw error;
        }

        // Each header with a non-null, non-empty name is stored with its values joined by ';'. For
        // example, two Set-Cookie values "a=1" and "b=2" become "a=1;b=2". HttpURLConnection lists
        // the status line under a null key, which is skipped.
        if (outputCookies != null)
            for (String key : Connection.getHeaderFields().keySet()) {

                if (key != null && !key.isEmpty()){

                    List<String> list = Connection.getHeaderFields().get(key);

                    String result = "";
                    for (String value: list)
                        result += value + ";";

                    // The last character is the trailing ';' added by the loop, so cutting it
                    // leaves only the joined values.
                    outputCookies.put(key, result.substring(0, result.length() - 1));
                }
            }

        StringBuilder outputStr = new StringBuilder();
        BufferedReader in = new BufferedReader(
                new InputStreamReader(Connection.getInputStream(), Encoding));

        String nextLine;

        try {
            // readLine drops line endings and each line gets "\n" back, so a non-empty body always
            // ends with a newline.
            while ((nextLine = in.readLine()) != null)
                outputStr.append(nextLine).append("\n");
        } finally {
            in.close();
            Close();
        }

        return outputStr.toString();
    }

    public String Process(HashMap<String, String> inputCookies,
                          HashMap<String, String> outputCookies) throws Exception {
        return Process(inputCookies, outputCookies, -1);
    }

    public void Close(){
        Connection.disconnect();
    }
}

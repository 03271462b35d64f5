/*
 * Builds HttpRequest objects through static overloads that either fix the method to POST or GET or
 * take it as an argument. Each overload only forwards to an HttpRequest constructor, so omitted
 * arguments get that constructor's defaults: UTF-8 as the response encoding and, when the content
 * type is also left out, form url-encoded content.
 */
package com.torrano.utilities;

public class HttpFactory {

    public static HttpRequest CreateRequest(String url, String method,
                                            String data, String contentType, String urlEncoding)
            throws Exception {
        // The constructor opens the connection object, so a malformed URL throws here, before any
        // request is sent.
        return new HttpRequest(url, method, data, contentType, urlEncoding);
    }

    public static HttpRequest CreateRequest(String url, String method,
                                            String data, String contentType)
            throws Exception {
        return new HttpRequest(url, method, data, contentType);
    }

    public static HttpRequest CreateRequest(String url, String method, String data)
            throws Exception {
        return new HttpRequest(url, method, data);
    }

    public static HttpRequest CreatePostRequest(String url, String data, String contentType, String urlEncoding)
            throws Exception {
        return CreateRequest(url, HttpRequest.POST_METHOD, data, contentType, urlEncoding);
    }

    public static HttpRequest CreatePostRequest(String url, String data, String contentType)
            throws Exception {
        return new HttpRequest(url, HttpRequest.POST_METHOD, data, contentType);
    }

    public static HttpRequest CreatePostRequest(String url, String data) throws Exception {
        return new HttpRequest(url, HttpRequest.POST_METHOD, data);
    }

    public static HttpRequest CreateGetRequest(String url, String data, String contentType, String urlEncoding)
        throws Exception{
        return new HttpRequest(url, HttpRequest.GET_METHOD, data, contentType, urlEncoding);
    }

    public static HttpRequest CreateGetRequest(String url, String data, String contentType)
        throws Exception{
        return new HttpRequest(url, HttpRequest.GET_METHOD, data, contentType);
    }

    /**
     * For GET the data string is stored but never written, because Process sends a body only for
     * POST.
     */
    public static HttpRequest CreateGetRequest(String url, String data) throws Exception{
        return new HttpRequest(url, HttpRequest.GET_METHOD, data);
    }
}

package com.soldetix.muse.proxy.web;

import com.soldetix.muse.proxy.core.ProxyHarness;
import com.soldetix.muse.proxy.core.ProxyHarness.Reply;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A browser talking to the proxy's web contexts over loopback: origin-form requests with a Host
 * header, the proxy's session cookie kept between requests (and dropped when the proxy expires
 * it), forms posted URL-encoded.
 */
public class Browser {

    private final ProxyHarness proxy;
    /**
     * Holds only the "name=value" part of the proxy's session cookie; null before the first
     * Set-Cookie and after one that expires it.
     */
    private String cookie;

    public Browser(ProxyHarness proxy) {
        this.proxy = proxy;
    }

    public Reply get(String path) throws IOException {
        return send("GET", path, null);
    }

    /** Posts the form fields given as name, value, name, value... */
    public Reply post(String path, String... fields) throws IOException {
        return send("POST", path, form(fields));
    }

    public Reply send(String method, String path, String body) throws IOException {
        List<String> headers = new ArrayList<String>();
        headers.add("Host: 127.0.0.1:" + proxy.port());
        if (cookie != null) {
            headers.add("Cookie: " + cookie);
        }
        if (body != null) {
            headers.add("Content-Type: application/x-www-form-urlencoded");
        }
        Reply reply = proxy.request(method, path, body, headers.toArray(new String[0]));
        String setCookie = reply.header("Set-Cookie");
        if (setCookie != null) {
            // A Set-Cookie with Expires= is taken as the proxy ending the session, so the cookie
            // is dropped. Otherwise only the text before the first ';' is kept: "SID=abc; Path=/"
            // keeps "SID=abc".
            cookie = setCookie.contains("Expires=") ? null : setCookie.split(";")[0];
        }
        return reply;
    }

    /** The session cookie ("name=value") the proxy gave, or null. */
    public String cookie() {
        return cookie;
    }

    /** The client session id of the cookie, or null. */
    public String sessionId() {
        // Everything after the first '=': "SID=abc" gives "abc".
        return cookie == null ? null : cookie.substring(cookie.indexOf('=') + 1);
    }

    public static String form(String... fields) {
        StringBuilder sb = new StringBuilder();
        // The i + 1 bound skips a trailing name that has no value.
        for (int i = 0; i + 1 < fields.length; i += 2) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(encode(fields[i])).append('=').append(encode(fields[i + 1]));
        }
        return sb.toString();
    }

    public static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}

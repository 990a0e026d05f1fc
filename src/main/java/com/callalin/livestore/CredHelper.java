package com.callalin.livestore;

import android.net.Uri;

import java.util.regex.Matcher;

public class CredHelper {
    public static String inject(String url, String user, String pass) {
        if (url == null) return url;
        if (user == null || user.length() == 0) return url;
        if (pass == null || pass.length() == 0) return url;
        try {
            // quoteReplacement keeps '$' and '\' in credentials literal instead of group
            // references; Uri.encode keeps '&', '#' and spaces from breaking the query.
            String u = Matcher.quoteReplacement(Uri.encode(user));
            String p = Matcher.quoteReplacement(Uri.encode(pass));
            // Each value runs to the next '&': "?username=a&password=b" becomes
            // "?username=bob&password=pw".
            String result = url.replaceAll("username=[^&]*", "username=" + u);
            result = result.replaceAll("password=[^&]*", "password=" + p);
            return result;
        } catch (Exception e) {
            // on failure the original URL is returned unchanged
        }
        return url;
    }
}

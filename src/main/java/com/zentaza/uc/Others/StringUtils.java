package com.zentaza.uc.Others;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

    private static final String TRACKING_QUERY = "?utm_source=nodo_app&utm_medium=mobile";


    /**
     * Appends the tracking query to each link, so href="x" becomes
     * href="x?utm_source=nodo_app&utm_medium=mobile" followed by a space; a link that already
     * has a query gets it after an '&'.
     */
    public static String addTagToTextLinks(String content) {
        Pattern patt = Pattern.compile("<a (href=\".*?\")");
        Matcher m = patt.matcher(content);

        while (m.find()) {
            String href = m.group(1);
            String hrefAux = href.substring(0, href.length() - 1);  // Remove last character ' " '
            hrefAux += (hrefAux.contains("?") ? "&" + TRACKING_QUERY.substring(1) : TRACKING_QUERY) + "\" ";
            content = content.replace(href, hrefAux);
        }

        return content;
    }

}

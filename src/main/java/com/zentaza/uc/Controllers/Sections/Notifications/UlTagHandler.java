/*
 * Html.fromHtml calls handleTag for tags it doesn't handle itself. Here the start or end of a ul,
 * and the end of an li, only end the line; the start of an li ends the line and adds a bullet.
 */
package com.zentaza.uc.Controllers.Sections.Notifications;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

/**
 * Turns <ul>/<li> into bulleted lines, one per item.
 */
public class UlTagHandler implements Html.TagHandler {

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equalsIgnoreCase("ul") || (tag.equalsIgnoreCase("li") && !opening)) {
            newLine(output);
        } else if (tag.equalsIgnoreCase("li")) {
            newLine(output);
            output.append("\u2022 ");
        }
    }

    private void newLine(Editable output) {
        // Adds a newline only after text that doesn't already end with one, so the output never
        // starts with a blank line or gains doubled breaks.
        if (output.length() > 0 && output.charAt(output.length() - 1) != '\n')
            output.append("\n");
    }
}

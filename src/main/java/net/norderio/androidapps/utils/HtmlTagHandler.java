/*
 * The handler keeps state while a parse runs. A stack of open lists counts the items of ordered
 * lists. Each open li leaves a zero-width ItemStart mark in the output. At the closing li, the
 * newest mark is replaced by a span that covers the item's text. Html calls handleTag in document
 * order, so the stack and the marks follow the nesting of the markup.
 */
package net.norderio.androidapps.utils;

import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.BulletSpan;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Renders HTML lists, which Html.fromHtml drops (ol always, ul and li before API 24). Run the HTML
 * through overrideTags() first: it renames ul, ol and li so that Html hands them to this handler on
 * every API level, and lists look the same everywhere. Each li becomes its own paragraph with a
 * bullet (ul) or a number from 1 (ol). A list nested in an item is indented by that item's margin.
 */
public class HtmlTagHandler implements Html.TagHandler {

    /**
     * These are compared, ignoring case, with the tag names that Html passes to handleTag.
     */
    private static final String UL = "ulist";
    private static final String OL = "olist";
    private static final String LI = "litem";

    private final TextPaint textPaint;
    /**
     * Open lists, innermost first.
     */
    private final Deque<ListState> lists = new ArrayDeque<>();

    public HtmlTagHandler(TextPaint textPaint) {
        this.textPaint = textPaint;
    }

    /**
     * For example, "<UL><li>a</li></UL>" becomes "<ulist><litem>a</litem></ulist>". Attributes are
     * kept; other tags are left unchanged.
     */
    public static String overrideTags(String html) {
        // The lookahead needs whitespace, "/" or ">" after the name, so "<link>" or "<olive>" are
        // not renamed. For example, "<li class=x>" becomes "<litem class=x>".
        return html.replaceAll("(?i)<(/?)ul(?=[\\s/>])", "<$1" + UL)
                .replaceAll("(?i)<(/?)ol(?=[\\s/>])", "<$1" + OL)
                .replaceAll("(?i)<(/?)li(?=[\\s/>])", "<$1" + LI);
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equalsIgnoreCase(UL) || tag.equalsIgnoreCase(OL)) {
            // Both opening and closing a list start a new line, so list text never runs on from
            // the text around it.
            ensureNewLine(output);
            if (opening) {
                lists.push(new ListState(tag.equalsIgnoreCase(OL)));
            } else if (!lists.isEmpty()) {
                lists.pop();
            }
        } else if (tag.equalsIgnoreCase(LI)) {
            ensureNewLine(output);
            if (opening) {
                // A zero-width SPAN_MARK_MARK placed at the end stays where it is as text is
                // appended, which records where the item's first character is.
                output.setSpan(new ItemStart(), output.length(), output.length(), Spanned.SPAN_MARK_MARK);
            } else {
                endItem(output);
            }
        }
    }

    private void endItem(Editable output) {
        ItemStart[] marks = output.getSpans(0, output.length(), ItemStart.class);
        if (marks.length == 0) {
            return;
        }
        // The last mark is the one of the innermost item still open.
        ItemStart mark = marks[marks.length - 1];
        int start = output.getSpanStart(mark);
        output.removeSpan(mark);
        // An empty item gets no span, and in an ordered list it uses up no number.
        if (start == output.length()) {
            return;
        }

        // An li outside any list is drawn as a bullet.
        ListState list = lists.peek();
        Object span;
        if (list != null && list.ordered) {
            // The count is incremented before use, so the first item is 1. The count belongs to
            // the innermost list, so a nested ol starts again at 1.
            span = new NumberSpan(textPaint, ++list.count);
        } else {
            // The gap between the bullet and the text is the width of one space in textPaint.
            span = new BulletSpan((int) textPaint.measureText(" "));
        }
        // EXCLUSIVE_EXCLUSIVE keeps text appended later, such as the next item, out of this span.
        output.setSpan(span, start, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private static void ensureNewLine(Editable output) {
        // Empty output gets no leading newline, and a newline already at the end is not doubled,
        // so tags that follow each other give a single line break.
        if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
            output.append('\n');
        }
    }

    private static class ListState {
        private final boolean ordered;
        private int count = 0;

        ListState(boolean ordered) {
            this.ordered = ordered;
        }
    }

    /**
     * Marks where an open li starts.
     */
    private static class ItemStart {
    }
}

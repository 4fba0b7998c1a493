package com.cytavan.utilities.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import android.support.v4.content.ContextCompat;

import com.cytavan.utilities.constants.Localize;

import java.util.regex.Pattern;

/**
 * Builds HTML pages and spannable text with custom fonts, colours and currency.
 */
public class StringFormatter {

    //////////////////////////////////////////////////
    // HTML FORMATTING
    //////////////////////////////////////////////////

    public static String convertGameInformerRSSDescriptionIntoStyledHTML(
      final String descriptionHTML, final String title,
      final String url, final String fontName,
      final String fontURL, final String fontFormat) {
        // title and url are escaped, but descriptionHTML is inserted as given, so any markup it
        // holds is rendered.
        return "<!DOCTYPE html>" +
          "<html>" +
          "<head>" +
          "<meta charset=\"utf-8\">" +
          "<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge,chrome=1\">" +
          "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">" +
          "<style>" +
          String.format(Holder.injectableFontStyle, fontName, fontURL, fontFormat) +
          "</style>" +
          "</head>" +
          "<body>" +
          "<h1>&nbsp;</h1>" +
          "<h1 class=\"header center\">" + escapeHtml(title) + "</h1>" +
          descriptionHTML +
          "<br>" +
          "<a class=\"footer\" href=\"" + escapeHtml(url) + "\">Continue to Full Article</a>" +
          "<br>" +
          "<br>" +
          "<h1>&nbsp;</h1>" +
          "</body>" +
          "</html>";
    }

    private static String escapeHtml(final String value) {
        // A null value becomes the text "null" instead of throwing.
        final String text = String.valueOf(value);
        final StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                // Single quotes are escaped too, so the result is usable inside either quote style
                // of an attribute.
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    public static String injectCustomFontStyleIntoHTML(
      final String htmlStringIn,
      final String fontName,
      final String fontURL,
      final String fontFormat) {
        final String fontStyle =
          String.format(Holder.injectableFontStyle, fontName, fontURL, fontFormat);

        // Splits at the first "<style>" only, matched literally and case-insensitively. The split
        // drops the matched tag, so it is added back before the font CSS. For example,
        // "<HEAD><STYLE>p{}" gives "<HEAD><style>" + font CSS + "p{}". The page's own rules then
        // come later and win on equal specificity.
        final String[] returnValue = Holder.injectWithinStylePattern.split(htmlStringIn, 2);
        if (returnValue.length == 2) {
            return returnValue[0] + "<style>" + fontStyle + returnValue[1];
        }

        // A style tag with attributes does not match above. The fallback inserts a new style block
        // right after the first "<head>".
        final String[] returnValueHead = Holder.injectWithinHeadPattern.split(htmlStringIn, 2);
        if (returnValueHead.length == 2) {
            return returnValueHead[0] + "<head><style type=\"text/css\">" + fontStyle + "</style>" + returnValueHead[1];
        }

        // HTML with neither tag is returned unchanged, without the font.
        return htmlStringIn;
    }

    //////////////////////////////////////////////////
    // CURRENCY FORMATTING
    //////////////////////////////////////////////////

    public static String makeCurrencyFormattedString(final float money) {
        return Localize.CURRENCY_SYMBOL() + Localize.CURRENCY_FORMAT().format(money);
    }

    public static String makeCurrencyFormattedString(final double money) {
        return Localize.CURRENCY_SYMBOL() + Localize.CURRENCY_FORMAT().format(money);
    }

    //////////////////////////////////////////////////
    // FONT TYPEFACE SPANNABLE FORMATTING
    //////////////////////////////////////////////////

    /**
     * Provides font markup for an entire string when setting text on a text field.
     *
     * @param text     the string of text to style with the provided font face.
     * @param typeface the typeface to apply
     * @return a string with font markup
     */
    public static SpannableStringBuilder makeFont(String text, Typeface typeface) {
        return makeFont(text, 0, typeface);
    }

    /**
     * Provides a color markup for an entire string when setting text on a text field.
     *
     * @param text    the string of text to color
     * @param color   the color resource id
     * @return the string markup
     */
    public static SpannableStringBuilder makeFontColored(Context context, String text, int color) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        // color is resolved through ContextCompat.getColor with the context. The overload below instead takes a
        // colour value directly. text must not be null.
        builder.setSpan(
          new ForegroundColorSpan(ContextCompat.getColor(context, color)),
          0,
          text.length(),
          Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    /**
     * Provides font markup for a string of text when setting text on a text field.
     *
     * @param text     the text to markup
     * @param start    the position to start the markup at
     * @param typeface the typeface to apply
     * @return a string with font markup from start to the end of the text
     */
    public static SpannableStringBuilder makeFont(String text, int start, Typeface typeface) {
        // start must lie between 0 and text.length(), or setSpan throws IndexOutOfBoundsException.
        return makeFont(text, start, text.length(), typeface);
    }

    public static SpannableStringBuilder makeFont(String text, int start, int end, Typeface typeface) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        // With SPAN_EXCLUSIVE_EXCLUSIVE, text inserted later at either edge does not take the
        // font.
        builder.setSpan(
          new SpanCustomFont(typeface),
          start,
          end,
          Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    /**
     * Provides a color markup for an entire string.
     *
     * @param text  the text to color
     * @param color the color to use to mark up the text
     * @return a string with color markup
     */
    public static SpannableStringBuilder makeFontColored(String text, int color) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        builder.setSpan(
          new ForegroundColorSpan(color),
          0,
          text.length(),
          Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    /**
     * The patterns and the CSS template are built on first use, not when StringFormatter is
     * loaded.
     */
    private static class Holder {
        private static final Pattern injectWithinHeadPattern = Pattern.compile("<head>", Pattern.LITERAL | Pattern.CASE_INSENSITIVE);
        private static final Pattern injectWithinStylePattern = Pattern.compile("<style>", Pattern.LITERAL | Pattern.CASE_INSENSITIVE);
        private static final String injectableFontStyle =
          "*,:after,:before{box-sizing:border-box}" +
            "html{min-height:100%%}@font-face{font-family:'%1$s';src:url(%2$s) format('%3$s')}" +
            "body{margin:0 auto;min-height:100%%;max-width:620px;font-family:'%1$s';-webkit-font-smoothing:antialiased;-moz-osx-font-smoothing:grayscale}" +
            "h1,h2{text-align:left;padding:0 5px}" +
            ".header{font-size:34px}" +
            ".center{text-align:center}" +
            ".underline{text-decoration:underline}" +
            "div img,p img{width:100%%}" +
            "img{max-width:100%%;height:auto;border:0}" +
            "p,ul li{padding:10px 10px 10px 5px;margin:0 auto}" +
            "a{text-decoration:none;color:#ef3124}" +
            "strong{font-weight:900}" +
            "i{font-style:italic}" +
            ".footer{font-size:28px;padding:0 5px}" +
            "@media screen and (max-width:650px){" +
            "p,ul li{padding:10px}" +
            ".footer,h1,h2{padding:0 10px}" +
            "}";
    }
}

/*
 * Builds platform spannable strings and styles the first occurrence of a substring in them with a
 * foreground color and a style, plus a text size in the second overload.
 */
package com.velrodor.messenger.util;

import com.tortalia.core.text.ISpannableStringBuilder;
import com.tortalia.mobile.MobilePlatformFactoryLocator;

public class SpannableStringUtil {

    public static ISpannableStringBuilder getNewSpannableStringBuilder(String str)
    {
        // A null input is treated as empty text, so callers always get a builder back.
        if(str == null) str = "";
        ISpannableStringBuilder builder =  MobilePlatformFactoryLocator.getMobilePlatformFactory().newSpannableStringBuilder();
        builder.appendString(str);
        return builder;
    }

    public static void spanText(String foreGroundColor, int style, ISpannableStringBuilder builder, String subString)
    {
        if(subString == null) return;
        // Only the first match is styled; if the substring is absent the builder is left
        // unchanged.
        int startSpan = builder.indexOf(subString);

        if(startSpan==-1)
            return ;

        // The span ends one past the last character, e.g. a 5-character substring found at index 3
        // gives a span from 3 to 8.
        int endSpan =  startSpan + MobilePlatformFactoryLocator.getMobilePlatformFactory().getStringUtils().lengthOf(subString);
        builder.setForegroundColorSpan(foreGroundColor, startSpan, endSpan );
        builder.setStyleSpan(style,startSpan, endSpan );
    }


    /**
     * Same lookup and range as the overload above, plus a size span over that range.
     */
    public static void spanText(String foreGroundColor, int style,int textSize, ISpannableStringBuilder builder, String subString)
    {
        if(subString == null) return;
        int startSpan = builder.indexOf(subString);

        if(startSpan==-1)
            return ;

        int endSpan =  startSpan + MobilePlatformFactoryLocator.getMobilePlatformFactory().getStringUtils().lengthOf(subString);
        builder.setForegroundColorSpan(foreGroundColor, startSpan, endSpan );
        builder.setStyleSpan(style,startSpan, endSpan );
        builder.setSizeSpan(textSize,startSpan, endSpan );
    }


}

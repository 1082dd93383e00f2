/*
 * Turns emoticon code points in text into image spans, and rewrites some of them to other code
 * points. getEmotIconString copies the text into a SpannableStringBuilder and passes it to
 * setEmotIcons. setEmotIcons clears the old EmotIconSpan spans and attaches a new one for each
 * code point found in the emoticon tables, which it tries in a fixed order. getMappedString builds
 * a plain string in which codes from the first three tables are replaced through each table's
 * mapCodePoint and everything else is copied unchanged.
 */
package quarivik.jeeoplus.core.ui.emoticons;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import quarivik.jeeoplus.core.ui.BaseChatToolsData;
import quarivik.jeeoplus.core.ui.EmotIconSpan;

public abstract class EmotIconHelper {
    /**
     * The input is not modified; the result is a new spannable copy whose icon spans are sized
     * from fontSize.
     */
    public static CharSequence getEmotIconString(Context context, CharSequence text, float fontSize) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        setEmotIcons(context, builder, fontSize);
        return builder;
    }

    public static void setEmotIcons(Context context, Spannable body, float fontSize) {
        //
        // Remove previously set emotion icon spans
        //
        EmotIconSpan[] spans = body.getSpans(0, body.length(), EmotIconSpan.class);
        for (EmotIconSpan span : spans)
            body.removeSpan(span);

        // Body of two chars may be a single icon on its own
        boolean isSingle = (body.length() == 2);

        // The index moves by whole code points, so a surrogate pair is read as one code and
        // covered by a single span from i to upto.
        for (int i = 0; i < body.length(); ) {
            int code = Character.codePointAt(body, i);
            int upto = i + Character.charCount(code);

            // do not count single basic ASCII characters as icons
            if (code > 255) {
                // Tables are tried in the order yellow smileys, black smileys, animals, people,
                // nature, objects, places, symbols; the first hit wins, so a code present in two
                // tables gets the earlier table's drawable.
                BaseChatToolsData iconInfo = EmotSmileysYellow.getData(code);
                // SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed at either edge of the icon from being
                // pulled into the span.
                if (iconInfo != null)
                    body.setSpan(new EmotIconSpan(context, iconInfo.getResourceId(), fontSize, isSingle), i, upto, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                else {
                    iconInfo = EmotSmileysBlack.getData(code);
                    if (iconInfo != null)
                        body.setSpan(new EmotIconSpan(context, iconInfo.getResourceId(), fontSize, isSingle), i, upto, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    else {
                        iconInfo = EmotAnimals1.getData(code);
                        if (iconInfo != null)
                            body.setSpan(new EmotIconSpan(context, iconInfo.getResourceId(), fontSize, isSingle), i, upto, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        else {
                            iconInfo = EmotIconPeople.getData(code);
                            if (iconInfo != null)
                                body.setSpan(new EmotIconSpan(context, iconInfo.getResourceId(), fontSize, isSingle), i, upto, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            else {
                                iconInfo = EmotIconNature.getData(code);
                                if (iconInfo != null)
                                    body.setSpan(new EmotIconSpan(context, iconInfo.getResourceId(), fontSize, isSingle), i, upto, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                else {
                                    iconInfo = EmotIconObjects.getData(code);
                                    if (iconInfo != null)
                                        body.setSpan(new EmotIconSpan(context, iconInfo.getResourceId(), fontSize, isSingle), i, upto, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    else {
                                        iconInfo = EmotIconPlaces.getData(code);
                                        if (iconInfo != null)
                                            body.setSpan(new EmotIconSpan(context, iconInfo.getResourceId(), fontSize, isSingle), i, upto, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        else {
                                            // A code found in no table gets no span and is drawn
                                            // as ordinary text.
                                            iconInfo = EmotIconSymbols.getData(code);
                                            if (iconInfo != null)
                                                body.setSpan(new EmotIconSpan(context, iconInfo.getResourceId(), fontSize, isSingle), i, upto, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            i = upto;
        }
    }

    /**
     * Only the first three tables are checked here, so a code found only in people, nature,
     * objects, places or symbols is copied unchanged.
     */
    public static String getMappedString(String body) {
        String mappedStr = "";
        // Walks by code point in the same way as setEmotIcons; each code point that is not
        // replaced is copied as its one or two chars through substring.
        for (int i = 0; i < body.length(); ) {
            int code = Character.codePointAt(body, i);
            int upto = i + Character.charCount(code);

            // do not count single basic ASCII characters as icons
            if (code > 255) {
                BaseChatToolsData iconInfo = EmotSmileysYellow.getData(code);
                if (iconInfo != null) {
                    code = EmotSmileysYellow.mapCodePoint(iconInfo.getDataId());
                    // new String(int[], 0, 1) encodes the mapped code point, so a supplementary
                    // result becomes a surrogate pair and a BMP result becomes a single char.
                    mappedStr += new String(new int[]{ code }, 0, 1);
                }
                else {
                    iconInfo = EmotSmileysBlack.getData(code);
                    if (iconInfo != null) {
                        code = EmotSmileysBlack.mapCodePoint(iconInfo.getDataId());
                        mappedStr += new String(new int[]{ code }, 0, 1);
                    }
                    else {
                        iconInfo = EmotAnimals1.getData(code);
                        if (iconInfo != null) {
                            // Every animals code maps to 0x1F43C, so 0x5F055 and 0x5F096 both come
                            // out as the same two-char sequence.
                            code = EmotAnimals1.mapCodePoint(iconInfo.getDataId());
                            mappedStr += new String(new int[]{ code }, 0, 1);
                        } else
                            mappedStr += body.substring(i, upto);
                    }
                }
            } else
                mappedStr += body.substring(i, upto);
            i = upto;
        }
        return mappedStr;
    }
}

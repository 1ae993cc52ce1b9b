/*
 * Turns emoji characters in a Spannable into EmojiconSpan images. emojifyRange removes every
 * existing EmojiconSpan, then walks the chosen range one code point at a time and looks each up in
 * EmojiDrawableLoader by its hex value. When that lookup fails, it tries keycap sequences and
 * paired flag code points, and spans the whole sequence. The style value picks the package whose
 * flag table is read through EmojiPackLoader; emojify is the whole-text case.
 */
package call.free.international.phone.callfree.module.message.keyboard.emoji.emojicion;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.TextUtils;

import call.free.international.phone.callfree.module.message.keyboard.emoji.EmojiDrawableLoader;
import call.free.international.phone.callfree.tools.TextSplitUtils;

import theme.EmojiPackLoader;

public abstract class EmojiconSpanner {
    /**
     * replace emojicon text with images
     */
    public static void emojify(Context context, Spannable text, int emojiconSize, int emojiStyle) {
        emojifyRange(context, text, emojiconSize, 0, -1, emojiStyle);
    }

    /**
     * replace emojicon text with images
     */
    public static void emojifyRange(Context context, Spannable text, int emojiconSize, int emojiStart, int emojiLength, int emojiStyle) {
        // Style 2 leaves the text and any spans it already has untouched.
        if (emojiStyle == 2)
            return;
        int start = emojiStart;
        int emojiEnd;
        int textLength = text.length();
        // calculate the end of span
        if (emojiLength < 0 || emojiLength >= textLength - emojiStart) {
            emojiEnd = textLength;
        } else {
            emojiEnd = emojiStart + emojiLength;
        }

        // remove spans throughout the text
        EmojiconSpan[] oldSpans = text.getSpans(0, text.length(), EmojiconSpan.class);
        for (int i = 0; i < oldSpans.length; i++) {
            text.removeSpan(oldSpans[i]);
        }

        String packageName = context.getPackageName();
        // Styles 3 and 5 read the flag table from fixed external packages; any other style uses
        // this app's own package.
        if(emojiStyle == 3){
            packageName = "com.emojifamily.emoji.keyboard.font.twitteremoji";
        }else if( emojiStyle == 5){
            packageName = "com.emojifamily.emoji.keyboard.style.coloremoji";
        }
        String[] flagCodePoints = EmojiPackLoader.getStringArray(context, packageName, "emoji_eight_flags");
        while (start < emojiEnd) {
            //得到codePoint值
            int codePoint = Character.codePointAt(text, start);
            //unicode的个数
            int charSize = Character.charCount(codePoint);
            // Code points in this range are not looked up alone; they are matched only as pairs
            // below.
            boolean nationFlag = (codePoint >= 127232 && codePoint <= 127487);
            Drawable d = null;
            if (codePoint > 255&& !nationFlag) {
               // Keys are lower-case hex without padding, so U+1F600 becomes "1f600"; code points
               // up to 255 are never looked up alone.
               String unicode = Integer.toHexString(codePoint);
                d = EmojiDrawableLoader.getInstance(context).getDrawable(unicode);
            }

            // Pair matching runs only when no single drawable was found and a second code point
            // starts inside the range.
            if (d == null && (start + charSize) < emojiEnd ) {
//                新的一个unicode值
                int smallCodePoint = Character.codePointAt(text, start + charSize);

                if (smallCodePoint == 8419) {// keycap sequence: '#', '*' or a digit followed by U+20E3
                    // Only '#', '*' and the ten digits map to an image, and the span then covers
                    // the base char plus U+20E3; for any other base, keycapSize drops to 0 and
                    // only the base char is consumed.
                    int keycapSize = Character.charCount(smallCodePoint);
                    switch (codePoint){
                        case 0x23:
                            d = EmojiDrawableLoader.getInstance(context).getDrawable("fe82c");
                            break;
                        case 0x2a:
                            d = EmojiDrawableLoader.getInstance(context).getDrawable("fe62b");
                            break;
                        case 0x30:
                            d = EmojiDrawableLoader.getInstance(context).getDrawable("fe837");
                            break;
                        case 0x31:
                            d = EmojiDrawableLoader.getInstance(context).getDrawable("fe82e");
                            break;
                        case 0x32:
                            d = EmojiDrawableLoader.getInstance(context).getDrawable("fe82f");
                            break;
                        case 0x33:
                            d = EmojiDrawableLoader.getInstance(context).getDrawable("fe830");
                            break;
                        case 0x34:
                            d = EmojiDrawableLoader.getInstance(context).getDrawable("fe831");
                            break;
                        case 0x35:
                            d = EmojiDrawableLoader.getInstance(context).getDrawable("fe832");
                            break;
                        case 0x36:
                            d = EmojiDrawableLoader.getInstance(context).getDrawable("fe833");
                            break;
                        case 0x37:
                            d = EmojiDrawableLoader.getInstance(context).getDrawable("fe834");
                            break;
                        case 0x38:
                            d = EmojiDrawableLoader.getInstance(context).getDrawable("fe835");
                            break;
                        case 0x39:
                            d = EmojiDrawableLoader.getInstance(context).getDrawable("fe836");
                            break;
                        default:
                            keycapSize = 0;
                            break;
                    }
                    charSize += keycapSize;

                }else {
                    if(nationFlag){
                        // The second code point is consumed even when no table entry matches, so a
                        // flag pair is never split across two loop steps.
                        charSize += Character.charCount(smallCodePoint);
//                        国旗单独处理
                        for (String flagCodePoint : flagCodePoints != null ? flagCodePoints : new String[0]){
                            if(TextUtils.isEmpty(flagCodePoint)){
                                continue;
                            }
                            // An entry counts only if the part returned by
                            // TextSplitUtils.getDisplayPart holds at least two comma-separated
                            // values.
                            String content = TextSplitUtils.getDisplayPart(flagCodePoint);
                            if(TextUtils.isEmpty(content) || content.indexOf(',') < 0){
//                                异常规则
                                continue;
                            }
                            String[] splitCodePoints = content.split(",");
                            if(splitCodePoints == null || splitCodePoints.length < 2){
//                                异常规则
                                continue;
                            }

                            String fileName = null;
                            // The drawable name is everything before the first '|'; with no '|'
                            // present, split returns the whole entry as the name.
                            String[] splitFilePath = flagCodePoint.split("\\|", -1);
                            if(splitFilePath!=null && splitFilePath.length >= 1){
                                fileName = splitFilePath[0];
                            }

                            if(!TextUtils.isEmpty(splitCodePoints[0]) && !TextUtils.isEmpty(splitCodePoints[1])){
                                // Both values are parsed as hex; a part that is not hex throws
                                // NumberFormatException out of emojifyRange.
                                int u1 = Integer.parseInt(splitCodePoints[0], 16); //转成10进制int类型
                                int u2 = Integer.parseInt(splitCodePoints[1], 16); //转成10进制int类型
                                if(codePoint==u1 && smallCodePoint == u2
                                        && !TextUtils.isEmpty(fileName)){
                                    d = EmojiDrawableLoader.getInstance(context).getDrawable(fileName);
                                    // The first matching entry wins.
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            //向字符中设置表情
            if (d != null) {
                EmojiconSpan span = new EmojiconSpan(context, d, emojiconSize);
                // EXCLUSIVE_EXCLUSIVE keeps text typed at either edge outside the span.
                text.setSpan(span, start, start + charSize, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Advancing by charSize skips every char the span covered, so a keycap or flag
            // sequence is never revisited.
            start += charSize;
        }
    }

}

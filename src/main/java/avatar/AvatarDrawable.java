package avatar;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

/**
 * Letter avatar: the first letter of a name on a coloured square or circle. The colour is picked
 * from the identifier (or the name) so one contact always gets the same colour. Scale sizes the
 * letter against the shorter side, offset moves it down by that fraction of the height.
 */
public class AvatarDrawable extends Drawable {

    private static final int[] COLORS = {
            0xFFDB4437, 0xFFE91E63, 0xFF9C27B0, 0xFF673AB7, 0xFF3F51B5, 0xFF4285F4,
            0xFF039BE5, 0xFF0097A7, 0xFF009688, 0xFF0F9D58, 0xFF689F38, 0xFFEF6C00,
            0xFFFF5722, 0xFF757575
    };
    /** Colour of a contact without a name (type 2 and up: business and voicemail look alike). */
    private static final int DEFAULT_COLOR = 0xFF9E9E9E;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect bounds = new Rect();
    private final char[] letter = new char[1];
    private boolean hasLetter;
    private int color = DEFAULT_COLOR;
    private int contactType = 1;
    private float scale = 1.0f;
    private float offset = 0.0f;
    private boolean circular;

    public AvatarDrawable(Resources resources) {
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setLetterAndColor(String displayName, String identifier) {
        hasLetter = !TextUtils.isEmpty(displayName) && Character.isLetter(displayName.charAt(0));
        if (hasLetter) {
            letter[0] = Character.toUpperCase(displayName.charAt(0));
        }
        String key = TextUtils.isEmpty(identifier) ? displayName : identifier;
        color = TextUtils.isEmpty(key) ? DEFAULT_COLOR : COLORS[Math.abs(key.hashCode() % COLORS.length)];
        invalidateSelf();
    }

    public void setContactType(int contactType) {
        this.contactType = contactType;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setOffset(float offset) {
        this.offset = offset;
    }

    public void setCircular(boolean circular) {
        this.circular = circular;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect area = getBounds();
        if (!isVisible() || area.isEmpty()) {
            return;
        }
        paint.setColor(contactType == 1 ? color : DEFAULT_COLOR);
        if (circular) {
            canvas.drawCircle(area.centerX(), area.centerY(), Math.min(area.width(), area.height()) / 2f, paint);
        } else {
            canvas.drawRect(area, paint);
        }
        if (hasLetter) {
            int minSide = Math.min(area.width(), area.height());
            paint.setTextSize(scale * 0.67f * minSide);
            paint.getTextBounds(letter, 0, 1, bounds);
            paint.setColor(0xFFFFFFFF);
            canvas.drawText(letter, 0, 1, area.centerX(),
                    area.centerY() + offset * area.height() + bounds.height() / 2f, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}

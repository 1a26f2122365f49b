/*
 * Builds bitmap tiles filled with one colour. Each tile shows the upper-cased first character of a
 * string in white, or a default icon when that character is not an ASCII letter, digit or '+'. One
 * paint, bounds rectangle, canvas and one-character buffer are reused by every call, so calls must
 * not overlap. The colour comes from the caller or at random from a palette resource. The letter
 * size comes from a dimension resource and can be changed with setFontSize.
 */
package com.velrodor.droid.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.velrodor.droid.R;

import java.util.Random;

public class LetterTileProvider
{
    private final TextPaint textPaint = new TextPaint();
    private final Rect textBounds = new Rect();
    private final Canvas canvas = new Canvas();
    /**
     * Holds the single character passed to getTextBounds and drawText, so no String is built per
     * tile.
     */
    private final char[] letterBuffer = new char[1];

    private Context context;
    private Bitmap defaultIcon;
    private int fontSize;

    public LetterTileProvider(Context context) {
        this.context = context;

        final Resources res = context.getResources();

        textPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        textPaint.setFlags(TextPaint.ANTI_ALIAS_FLAG);
        fontSize = res.getDimensionPixelSize(R.dimen.tile_letter_font_size);

        defaultIcon = BitmapFactory.decodeResource(res, android.R.drawable.sym_def_app_icon);
        if (defaultIcon == null) {
            // Fall back to the app's own default drawable
            int iconId = res.getIdentifier("ic_guardian_default", "drawable", context.getApplicationContext().getPackageName());
            defaultIcon = BitmapFactory.decodeResource(res, iconId);
        }
    }

    /**
     * Creates a {@link Bitmap} letter tile.
     */
    public Bitmap getLetterTile(String letter, int width, int height) {
        final int color = getRandomColor();

        return getLetterTile(letter, width, height, color);
    }

    public Bitmap getLetterTile(String letter, int width, int height, int color) {
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // An empty string makes charAt throw StringIndexOutOfBoundsException.
        final char firstChar = letter.charAt(0);

        final Canvas c = canvas;
        // Rebinds the shared canvas to the new bitmap, so tiles made earlier are not drawn on.
        c.setBitmap(bitmap);
        c.drawColor(color);

        final boolean drawLetterCharacter =
                'A' <= firstChar && firstChar <= 'Z' ||
                'a' <= firstChar && firstChar <= 'z' ||
                '0' <= firstChar && firstChar <= '9' ||
                firstChar == '+';

        if (drawLetterCharacter) {
            // Draw the character only if it is an ASCII letter, a digit or '+'
            letterBuffer[0] = Character.toUpperCase(firstChar);
            textPaint.setTextSize(this.fontSize);
            textPaint.getTextBounds(letterBuffer, 0, 1, textBounds);
            // With centre alignment, x is the middle, and y is the baseline pushed down by half
            // the glyph height: height 100 with bounds top -30 and bottom 0 gives 50 + 15 = 65, so
            // the glyph spans 35 to 65.
            c.drawText(letterBuffer, 0, 1, 0 + width / 2, 0 + height / 2
                + (textBounds.bottom - textBounds.top) / 2, textPaint);
        } else {
            // Draw tile icon for anything else
            c.drawBitmap(defaultIcon, 0, 0, null);
        }

        c.save();
        return bitmap;
    }

    public int getRandomColor() {
        Resources res = context.getResources();

        int[] paletteColors = res.getIntArray(R.array.contact_background_colors);
        Random rnd = new Random();
        // A new Random is made on each call, and an empty palette makes nextInt throw
        // IllegalArgumentException.
        return paletteColors[rnd.nextInt(paletteColors.length)];
    }

    public void setFontSize(int resId) {
        Resources res = context.getResources();
        // Takes a dimension resource id, not a pixel size, and affects only tiles made afterwards.
        fontSize = res.getDimensionPixelSize(resId);
    }
}

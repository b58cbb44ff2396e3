package com.evvetia.library.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class ImageUtils {
    /**
     * The drawable drawn into a square the size of its shorter side, cut to a circle.
     * The drawable needs an intrinsic size (a bitmap, or a shape with a size).
     */
    public static Bitmap createRoundedBitmap(Resources res, int drawableResId) {
        Drawable drawable = res.getDrawable(drawableResId);
        int size = Math.min(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        Bitmap source = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, size, size);
        drawable.draw(new Canvas(source));

        Bitmap rounded = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(rounded).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return rounded;
    }
}

/*
 * Draws a radar-style circle overlay on top of a LinearLayout's children. On each draw it paints
 * the circle into a fresh off-screen bitmap and then copies that bitmap over the finished
 * children. The radius comes from a layout attribute or the radius setters and is scaled by
 * pixelsPerMeter at draw time. The circle and icon are centred on the view, and that centre is
 * kept for getCenterX and getCenterY.
 */
package com.velrodor.falcontrack.droid.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.velrodor.falcontrack.droid.R;

/**
 * Draws a translucent circle with the launcher icon at its centre, on top of its children. The
 * circle's on-screen radius is radius times pixelsPerMeter.
 */
public class RadarOverlayView extends LinearLayout {
    private double radius = 0;

    private Bitmap frameBitmap;

    private int centerX =0;
    private int centerY =0;

    /**
     * Only stored and returned here; nothing in this class reads it when drawing.
     */
    private float zoomLevel = 14.71f;
    private double pixelsPerMeter = 1;

    public RadarOverlayView(Context context) {
        super(context);
    }

    public RadarOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final TypedArray styled = context.getTheme().obtainStyledAttributes(attrs,R.styleable.RadarOverlayView,0,0);
        try{
            // Reads the first attribute of the RadarOverlayView styleable as a dimension,
            // defaulting to 0, which leaves the circle undrawn until a radius is set.
            radius = styled.getDimension(0,0);
        }finally{
            styled.recycle();
        }
    }

    public float getZoomLevel() {
        return zoomLevel;
    }

    public void setZoomLevel(float zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    public double getPixelsPerMeter() {
        return pixelsPerMeter;
    }

    public float getCircleRadius(){
        // Example: a radius of 100 and pixelsPerMeter of 1.5 give a drawn radius of 150 px.
        return (float)(radius*pixelsPerMeter);
    }

    public void setPixelsPerMeter(double pixelsPerMeter) {
        this.pixelsPerMeter = pixelsPerMeter;
    }

    /**
     * These overrides ignore setEnabled and setClickable, so the view always reports itself
     * disabled and not clickable.
     */
    @Override
    public boolean isEnabled(){
        return false;
    }

    @Override
    public boolean isClickable(){
        return false;
    }

    @Override
    public boolean isInEditMode() {
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas){
        // The children are drawn first so that the overlay bitmap lands over them.
        super.dispatchDraw(canvas);
        createWindowFrame();
        canvas.drawBitmap(frameBitmap,0,0,null);
    }

    protected void createWindowFrame(){
        // Needs a laid-out view, because Bitmap.createBitmap throws for a width or height of 0.
        frameBitmap = Bitmap.createBitmap(getWidth(),getHeight(),Bitmap.Config.ARGB_8888);

        Canvas osCanvas =new Canvas(frameBitmap);
        // Example: a 1080 by 1920 view gives a centre of 540, 960.
        centerX=getWidth()/2;
        centerY=getHeight()/2;
        if(radius>0) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.parseColor("#00796b"));
            // setAlpha must come after setColor, because setColor replaces the alpha with that of
            // the parsed colour, which is opaque here.
            paint.setAlpha(200);
            paint.setStrokeWidth(7.5f);

            osCanvas.drawCircle(centerX, centerY, getCircleRadius(), paint);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.parseColor("#00A68B"));
            paint.setAlpha(25);
            osCanvas.drawCircle(centerX, centerY, getCircleRadius(), paint);
            // Restores full opacity so the icon is drawn solid rather than at the fill's alpha of
            // 25.
            paint.setAlpha(255);

            Bitmap ic_default = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher) ;
            osCanvas.drawBitmap(ic_default,centerX - ic_default.getWidth()/2,centerY - ic_default.getHeight()/2,paint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        frameBitmap =null;
    }

    public float getRadius(){
        return (float)radius;
    }

    public void setRadius(float value){
        radius=value;
    }

    /**
     * Scales the stored radius in place: 100 with a factor of 1.5 becomes 150, and a factor of 0
     * leaves 0, which stops the circle being drawn.
     */
    public void updateRadius(float factor){
        radius=(radius*factor);
    }

    /**
     * Set only in createWindowFrame, so it stays 0 until the first draw.
     */
    public int getCenterX(){
        return centerX;
    }

    public int getCenterY(){
        return centerY;
    }
}

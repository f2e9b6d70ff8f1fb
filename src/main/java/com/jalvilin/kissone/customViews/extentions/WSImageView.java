/*
 * Image view that paints its drawable through a bitmap shader into a rounded rectangle, replacing
 * the normal image drawing, and loads remote images into itself with Glide. onDraw turns the
 * current drawable into a bitmap and scales it to cover the view. It then draws the bitmap with
 * the corner radius from setBorderRadius, which defaults to half the view width. The Glide helpers
 * center-crop and can request a thumbnail first, and cancel clears any pending request for this
 * view.
 */
package com.jalvilin.kissone.customViews.extentions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

public class WSImageView extends AppCompatImageView {
    //圆角大小
    private int mBorderRadius = -1;
    //画笔
    private Paint mPaint;
    //着色器
    private BitmapShader mBitmapShader;

    /**
     * Reused on each draw to hold the uniform scale applied to the shader.
     */
    private Matrix mMatrix;

    public WSImageView(Context context) {
        this(context, null);
    }

    public WSImageView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WSImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mMatrix = new Matrix();
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw is never called, so without a drawable nothing is painted and the scaleType
        // setting has no effect on the result.
        if(getDrawable() == null) return;
        Bitmap bitmap = drawableToBitamp(getDrawable());

        mBitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        //定义图片缩放的大小比例
        float scale = 1.0f;
        // The larger of the two ratios is used so that the bitmap covers the whole view; with no
        // translation, any overflow is cut off at the right or bottom. For example, a 100x200
        // bitmap in a 300x300 view gives max(3, 1.5) = 3, so it is drawn as 300x600 and its top
        // half shows.
        if (!(bitmap.getWidth() == getWidth() && bitmap.getHeight() == getHeight()))
            //若图片的宽高跟view的宽高不匹配，计算出需要缩放的比例，进行缩放
            scale = Math.max(getWidth() * 1.0f / bitmap.getWidth(), getHeight() * 1.0f / bitmap.getHeight());
        mMatrix.setScale(scale, scale);
        //设置着色器的缩放比例
        mBitmapShader.setLocalMatrix(mMatrix);
        mPaint.setShader(mBitmapShader);
        // A radius of -1 means unset and gives half the width, which turns a square view into a
        // circle; 0 gives sharp corners.
        int radius = mBorderRadius == -1 ? (int) (0.5 * getWidth()) : mBorderRadius;
        RectF rectF = new RectF(0,0, getWidth(), getHeight());
        canvas.drawRoundRect(rectF, radius, radius,mPaint);
    }

    private Bitmap drawableToBitamp(Drawable drawable) {
        // Bitmap drawables are used as they are; any other drawable is rasterized at its intrinsic
        // size. When that size is 0 or negative, as with color drawables, the view's size is used
        // instead.
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            return bitmapDrawable.getBitmap();
        }
        int w = drawable.getIntrinsicWidth() <= 0 ? getWidth() : drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight() <= 0 ? getHeight() : drawable.getIntrinsicHeight();

        Bitmap bitmap = Bitmap.createBitmap(w, h,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    public void setBorderRadius(int borderRadius) {
        mBorderRadius = borderRadius;
    }

    /**
     * Glide's centerCrop fits the loaded image to this view before onDraw applies its own cover
     * scale; placeHolder is a drawable resource shown until the load finishes.
     */
    public void setImageWithUrl(String url, int placeHolder){
        // 创建RequestOptions
        RequestOptions options = new RequestOptions()
                // 占位符
                .placeholder(placeHolder)
                .centerCrop();
        // 链式调用各种API
        Glide.with(getContext())
                // ImageProvider(可以是图片资源的id、uri、url、bitmap、byte[]等)
                .load(url)
                // RequestOptions
                .apply(options)
                // target，可以是ImageView
                .into(this);
    }

    /**
     * thumbnail(multiplier) also loads the same URL at that fraction of the target size, for
     * example 0.1 for a tenth, and shows it until the full image arrives.
     */
    public void setThumbnailWithUrl(String url, int placeHolder, float multiplier){
        // 创建RequestOptions
        RequestOptions options = new RequestOptions()
                // 占位符
                .placeholder(placeHolder)
                .centerCrop();
        // 链式调用各种API
        Glide.with(getContext())
                // ImageProvider(可以是图片资源的id、uri、url、bitmap、byte[]等)
                .load(url)
                .thumbnail(multiplier)
                // RequestOptions
                .apply(options)
                // target，可以是ImageView
                .into(this);
    }

    public void setThumbnailWithUrl(String url, float multiplier){
        // 创建RequestOptions
        RequestOptions options = new RequestOptions()
                .centerCrop();
        // 链式调用各种API
        Glide.with(getContext())
                // ImageProvider(可以是图片资源的id、uri、url、bitmap、byte[]等)
                .load(url)
                .thumbnail(multiplier)
                // RequestOptions
                .apply(options)
                // target，可以是ImageView
                .into(this);
    }

    //取消加载
    public void cancel() {
        // Clears this view's Glide request, which stops any load still running for it.
        Glide.with(getContext()).clear(this);
    }
}

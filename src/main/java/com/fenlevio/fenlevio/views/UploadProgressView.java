/*
 * Upload progress view. It draws an orange pentagon behind a cloud bitmap, clips the pentagon
 * horizontally to the progress percentage, and centres an "N%" label. The cloud is scaled to the
 * content width with its own aspect ratio. setCurrentProgress only stores the 0 to 100 value; the
 * view shows it on its next redraw.
 */
package com.fenlevio.fenlevio.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.fenlevio.fenlevio.R;

public class UploadProgressView extends View
{
    public int progress = 0;
    public final Path path = new Path();
    /**
     * Decoded once, during field initialisation, from the cloud_upload resource; its size sets the
     * drawing's aspect ratio.
     */
    public final Bitmap cloudBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.cloud_upload);
    public final BitmapDrawable cloudDrawable = new BitmapDrawable(this.getResources(), this.cloudBitmap);

   public Paint paint;
   public int paddingLeft, paddingRight;

	public UploadProgressView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		this.progress = 0;
		this.paint = new Paint();

        // Padding is captured once here, so later padding changes do not affect onDraw.
        this.paddingLeft = this.getPaddingLeft();
        this.paddingRight = this.getPaddingRight();
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		int viewWidth = this.getWidth() - this.paddingLeft - this.paddingRight;
        // Height follows the bitmap's aspect ratio: a 200 by 100 bitmap in a 300 px content width
        // gives ratio 0.5 and height 150.
        float ratio = this.cloudBitmap.getHeight() / (float)this.cloudBitmap.getWidth();
        int viewHeight = (int)(viewWidth * ratio);

        this.paint.setColor(ContextCompat.getColor(this.getContext(), R.color.lighter_orange));

        this.path.setFillType(Path.FillType.WINDING);

        // draw progress bar
        canvas.save();
        int offset = viewWidth / 10;
        // Fill starts a tenth of the width in from the left. Width 300 at 50 percent gives offset
        // 30 and right edge 30 + 240*50/100 = 150, in integer math.
        canvas.clipRect(offset, 0, offset + (viewWidth - (2 * offset)) * this.progress / 100, viewHeight);
        this.path.reset();
        // The pentagon's points sit near the cloud outline: a bottom edge at eleven twelfths of
        // the height, and an apex 5 px below the top.
        this.path.moveTo(viewWidth / 10.0f, viewHeight * 11/12.0f);
        this.path.lineTo(5, viewHeight * 4/6.0f);
        this.path.lineTo(viewWidth / 2.0f, 5);
        this.path.lineTo(viewWidth - 5, viewHeight * 4/6.0f);
        this.path.lineTo(viewWidth * 9/10.0f, viewHeight * 11/12.0f);
        this.path.lineTo(viewWidth / 10.0f, viewHeight * 11/12.0f);
        this.path.close();
        canvas.drawPath(this.path, this.paint);

        canvas.clipRect(0, 0, viewWidth, viewHeight);
        canvas.restore();

        // draw the cloud symbol
        this.cloudDrawable.setBounds(0, 0, viewWidth, viewHeight);
        this.cloudDrawable.draw(canvas);

        // draw text
        this.paint.setFakeBoldText(true);

        // find a suitable text size
        int step = 1;
        // The size is searched upward from 1 until "100%" is at least a sixth of the height tall,
        // so every percentage fits. The loop leaves step one above the last size measured.
        float targetHeight = viewHeight / 6.0f;
        float originalSize = this.paint.getTextSize();
        this.paint.setTextSize(step);
        Rect bounds = new Rect();
        do
        {
            this.paint.getTextBounds("100%", 0, "100%".length(), bounds);
            this.paint.setTextSize(++step);
        }
        while (bounds.height() < targetHeight);

        this.paint.setTextSize(originalSize);
        this.paint.setTextSize(step);

        this.paint.setColor(ContextCompat.getColor(this.getContext(), R.color.progressbar_blue));
        String text = this.progress + "%";
        // Text is centred horizontally, with its baseline at 70 percent of the cloud height.
        canvas.drawText(text, viewWidth / 2.0f - this.paint.measureText(text) / 2.0f, (float)(viewHeight * 0.70), this.paint);
        this.paint.setFakeBoldText(false);
    }

    public void setCurrentProgress (int progress)
    {
        this.progress = progress;
    }
}

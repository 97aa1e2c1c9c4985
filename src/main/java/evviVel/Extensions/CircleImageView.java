package evviVel.Extensions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import evviVel.Preferences.UiColors;

/**
 * A Custom Circular ImageView with additional functionality to support alternate texts on Image View
 */
public class CircleImageView extends AppCompatImageView {
    String altText; //alternate text to show with imageView
    float textFontSize = 25; //font size of alternate text, the same default as the TextFontSize attribute
    /**
     * Only the two-argument constructor reads these attributes; views built with the other
     * constructors keep 0 padding, no frame and no default picture.
     */
    int PadX = 0, PadY = 0; //padding around the circle in % of the view size on each side
    int frameImage = 0; //if not zero it will hold resourceId for frame image
    int defaultPicture = 0; //if not zero it will hold resourceId for default picture

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        PadX = attrs.getAttributeIntValue("http://schemas.android.com/apk/res-auto", "PadX", 0); //size of padding in % on X-Axis
        PadY = attrs.getAttributeIntValue("http://schemas.android.com/apk/res-auto", "PadY", 0); //size of padding in % on Y-Axis
        // The default size of 25 is scaled by the view width in onDraw, so it is not a pixel size.
        textFontSize = attrs.getAttributeFloatValue("http://schemas.android.com/apk/res-auto", "TextFontSize", 25); //font size of alternate text
        altText = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "AltText"); //if there is an alternative text to be shown
        defaultPicture = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "DefaultPicture", 0); //set this to the default picture in case we have no user picture
        frameImage = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "Frame", 0); //if a picture frame is to be applied
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets alternate text to show on this image view
     *
     * @param text alternate text
     */
    public void setAlternateText(String text) {
        altText = text;
        // Null or empty text leaves altText as given and still redraws. Text of 1 to 3 characters
        // is kept whole.
        if (altText != null && !altText.isEmpty()) {
            //texts longer than 3 characters are shortened to the initials of their words, e.g. "John Doe" = "J D"
            try {
                if (altText.length() > 3) {
                    altText = "";
                    if (text.contains(" ")) {
                        // Splitting on anything but letters, digits and "_" drops punctuation, so
                        // "Mary-Ann Lee" gives "M A L" and "Élise Roy" gives "É R". A leading symbol
                        // can yield an empty first token, which is skipped.
                        for (String word : text.trim().split("[^\\p{L}\\p{N}_]+")) {
                            if (!word.isEmpty()) {
                                altText = altText + word.substring(0, 1) + " ";
                            }
                        }
                        altText = altText.trim();
                    } else {
                        // Text with no space keeps only its first character, e.g. "Robert" gives
                        // "R".
                        altText = text.substring(0, 1);
                    }
                }
            } catch (Exception ex) {
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // create new empty clipping path with padding
        Path clip = new Path();
        // Padding is a percentage of the canvas size. With a width of 200 and PadX 10, left is 20
        // and right is 180.
        float left = canvas.getWidth() / 100f * PadX;
        float top = canvas.getHeight() / 100f * PadY;
        float right = canvas.getWidth() - left;
        float bottom = canvas.getHeight() - top;
        clip.addOval(new RectF(left, top, right, bottom), Path.Direction.CCW);

        // set clip path for the canvas
        canvas.clipPath(clip);

        //draw alternate text (in case photo, or avatar was not set, i.e. null
        if (this.getDrawable() == null) {
            // This fills the whole clipped oval with the canvas colour before the text or icon is
            // drawn, so nothing from earlier drawing shows through.
            Paint textPainter = new Paint();
            textPainter.setColor(UiColors.getColor(UiColors.CANVAS));
            canvas.drawPaint(textPainter);

            if (altText != null && !altText.isEmpty()) {
                Rect bounds = new Rect();
                textPainter.getTextBounds(altText, 0, altText.length(), bounds);

                // The text size grows with the view width. With a width of 106 and the default
                // size of 25, this gives 106*0.8/53*25 = 40.
                float textSize = (canvas.getWidth() * 0.80f / 53f) * textFontSize;
                textPainter.setColor(Color.BLACK);
                textPainter.setTextSize(textSize);
                textPainter.setTextAlign(Paint.Align.CENTER);
                // The baseline is set at the middle plus the top padding, not at the middle of the
                // text bounds, so the text sits below the exact centre.
                canvas.drawText(altText, canvas.getWidth() / 2, (canvas.getHeight() / 2) + top, textPainter);
            } else if (defaultPicture != 0) {
                //in case we have no provisions for showing a photo we will show a default icon
                Drawable defaultIcon;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    defaultIcon = this.getResources().getDrawable(defaultPicture, null);
                } else {
                    defaultIcon = this.getResources().getDrawable(defaultPicture);
                }
                int marginPer = 75;
                // The icon fills the middle half of the view. With a width of 200, its bounds run
                // from 50 to 150.
                defaultIcon.setBounds(canvas.getWidth() * (100 - marginPer) / 100, canvas.getHeight() * (100 - marginPer) / 100, canvas.getWidth() * marginPer / 100, canvas.getHeight() * marginPer / 100);
                defaultIcon.draw(canvas);
            }
        }

        // The image is drawn after the fill and before the frame, so it covers the fallback and
        // the frame stays on top.
        super.onDraw(canvas);

        if (frameImage != 0) {
            // draw the frame image over the clipped circle
            Drawable d = this.getResources().getDrawable(frameImage);
            // The frame uses the same bounds as the clip oval, truncated to whole pixels.
            d.setBounds((int) left, (int) top, (int) right, (int) bottom);
            d.draw(canvas);
        }
    }
}

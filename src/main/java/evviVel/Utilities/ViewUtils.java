/*
 * Holds static helpers that resolve colour resources through the application context and apply
 * background tints to buttons and text views across API levels. On Lollipop and later, AppCompat
 * widgets are tinted through the view's own methods. Any other case goes through ViewCompat.
 */
package evviVel.Utilities;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Build;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.view.ViewCompat;

import evviVel.Preferences.App;

public class ViewUtils
{
    private ViewUtils() {}

    public static int getResourceColor(int color) {
        // From API 23 the overload that takes a theme is used with a null theme. Older versions
        // use the single-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return App.context.getResources().getColor(color, null);
        else
            return App.context.getResources().getColor(color);
    }

    public static void setBackgroundTint(Button v, @ColorInt int color) {
        // Buttons default to ADD blending. The TextView overload has no mode parameter and always
        // uses SRC_ATOP.
        setBackgroundTint(v, color, PorterDuff.Mode.ADD);
    }

    public static void setBackgroundTint(Button v, @ColorInt int color, PorterDuff.Mode mode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && v instanceof AppCompatButton) {
            v.setBackgroundTintList(ColorStateList.valueOf(color));
            v.setBackgroundTintMode(mode);
        } else {
            ViewCompat.setBackgroundTintList(v, ColorStateList.valueOf(color));
            ViewCompat.setBackgroundTintMode(v, mode);
        }
    }

    public static void setBackgroundTint(TextView v, @ColorInt int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && v instanceof AppCompatTextView) {
            v.setBackgroundTintList(ColorStateList.valueOf(color));
            v.setBackgroundTintMode(PorterDuff.Mode.SRC_ATOP);
        } else {
            ViewCompat.setBackgroundTintList(v, ColorStateList.valueOf(color));
            ViewCompat.setBackgroundTintMode(v, PorterDuff.Mode.SRC_ATOP);
        }
    }
}

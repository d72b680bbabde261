// Stand-in for a tooltip library (ViewTooltip), which is not served. It shows the text in a small
// PopupWindow above the anchor view.
package d.b.b.a;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A tooltip for one view. Set it up with the setters, then j() shows it.
 */
public class a {

    /**
     * Where the tooltip stands next to its view. TOP is the only position the app uses, and the
     * only one offered.
     */
    public enum i_2 {
        TOP
    }

    private final View anchor;
    private boolean autoHide;
    private long duration;
    private int corner;
    private int textColor = 0xFFFFFFFF;
    private int backgroundColor = 0xFF000000;
    private String text = "";

    private a(View anchor) {
        this.anchor = anchor;
    }

    /**
     * A tooltip for anchor.
     */
    public static a h(View anchor) {
        return new a(anchor);
    }

    /**
     * When autoHide is true the tooltip disappears millis after it is shown.
     */
    public a c(boolean autoHide, long millis) {
        this.autoHide = autoHide;
        this.duration = millis;
        return this;
    }

    /**
     * Corner radius of the bubble, in pixels.
     */
    public a e(int corner) {
        this.corner = corner;
        return this;
    }

    public a l(int textColor) {
        this.textColor = textColor;
        return this;
    }

    public a d(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    /**
     * The tooltip always stands above its view (TOP).
     */
    public a i(i_2 position) {
        return this;
    }

    public a k(String text) {
        this.text = text;
        return this;
    }

    /**
     * Shows the text centred above the anchor. The popup takes no focus, so the remote keeps
     * moving between the player's buttons.
     */
    public void j() {
        try {
            Context context = anchor.getContext();
            TextView textView = new TextView(context);
            textView.setText(text);
            textView.setTextColor(textColor);
            int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
            textView.setPadding(padding, padding / 2, padding, padding / 2);
            GradientDrawable background = new GradientDrawable();
            background.setColor(backgroundColor);
            background.setCornerRadius(corner);
            textView.setBackground(background);

            PopupWindow popup = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setFocusable(false);
            popup.setTouchable(false);

            textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int[] location = new int[2];
            anchor.getLocationInWindow(location);
            int x = location[0] + (anchor.getWidth() - textView.getMeasuredWidth()) / 2;
            int y = location[1] - textView.getMeasuredHeight() - padding / 2;
            popup.showAtLocation(anchor, Gravity.NO_GRAVITY, x, Math.max(0, y));

            if (autoHide) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    try {
                        popup.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, duration);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

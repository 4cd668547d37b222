// Stand-in for uk.co.deanwild.materialshowcaseview.MaterialShowcaseView (MaterialShowcaseView): a
// full-screen overlay in the mask colour over the activity, with the content text placed beside the
// target view and a dismiss text the user taps to close it. Also keeps the single-use records.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MaterialShowcaseView extends FrameLayout {

    private static final String PREFS = "showcase_single_use";

    private View target;
    private CharSequence contentText;
    private CharSequence dismissText;
    private boolean targetTouchable = true;
    private Integer maskColour;
    private Integer contentTextColor;
    private Integer dismissTextColor;
    private MaterialShowcaseSequence sequence;

    private MaterialShowcaseView(Context context) {
        super(context);
    }

    /** Forgets that the sequence (or view) with this id was completed, so it shows again. */
    public static void resetSingleUse(Context context, String showcaseId) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(showcaseId).apply();
    }

    static boolean hasFired(Context context, String showcaseId) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(showcaseId, false);
    }

    static void markFired(Context context, String showcaseId) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(showcaseId, true).apply();
    }

    /** Takes the sequence's colours for those this item did not set. */
    void applyDefaults(ShowcaseConfig config) {
        if (maskColour == null) {
            maskColour = config.maskColor;
        }
        if (contentTextColor == null) {
            contentTextColor = config.contentTextColor;
        }
        if (dismissTextColor == null) {
            dismissTextColor = config.dismissTextColor;
        }
    }

    /** Builds the overlay and lays it over the activity's window. */
    void show(Activity activity, MaterialShowcaseSequence owner) {
        sequence = owner;
        removeAllViews();
        setBackgroundColor(maskColour != null ? maskColour : 0xDD000000);

        TextView content = new TextView(activity);
        content.setText(contentText);
        content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        content.setTextColor(contentTextColor != null ? contentTextColor : Color.WHITE);

        TextView dismiss = new TextView(activity);
        dismiss.setText(dismissText);
        dismiss.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        dismiss.setTextColor(dismissTextColor != null ? dismissTextColor : Color.WHITE);
        int pad = dp(12);
        dismiss.setPadding(0, pad, pad, pad);
        dismiss.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(dp(24), dp(24), dp(24), dp(24));
        texts.addView(content);
        texts.addView(dismiss);

        // The texts go below a target in the upper half of the screen, above one in the lower half.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int gravity = Gravity.CENTER_VERTICAL;
        LayoutParams textParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        Rect targetRect = targetRect();
        if (targetRect != null && decor.getHeight() > 0) {
            if (targetRect.centerY() < decor.getHeight() / 2) {
                gravity = Gravity.TOP;
                textParams.topMargin = targetRect.bottom;
            } else {
                gravity = Gravity.BOTTOM;
                textParams.bottomMargin = decor.getHeight() - targetRect.top;
            }
        }
        textParams.gravity = gravity;
        addView(texts, textParams);

        decor.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private void dismiss() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent == null) {
            return;
        }
        parent.removeView(this);
        if (sequence != null) {
            sequence.onItemDismissed(this);
        }
    }

    /** The target's bounds in window coordinates, or null without a laid-out target. */
    private Rect targetRect() {
        if (target == null || target.getWidth() == 0) {
            return null;
        }
        int[] location = new int[2];
        target.getLocationInWindow(location);
        return new Rect(location[0], location[1], location[0] + target.getWidth(), location[1] + target.getHeight());
    }

    /** The overlay takes every touch, except on a touchable target, which gets it instead. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Rect targetRect = targetTouchable ? targetRect() : null;
        return targetRect == null || !targetRect.contains((int) event.getX(), (int) event.getY());
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public static class Builder {
        private final MaterialShowcaseView view;

        public Builder(Activity activity) {
            view = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        public Builder setContentText(CharSequence text) {
            view.contentText = text;
            return this;
        }

        public Builder setDismissText(CharSequence text) {
            view.dismissText = text;
            return this;
        }

        /** Whether touches on the target go through the overlay to the target. */
        public Builder setTargetTouchable(boolean touchable) {
            view.targetTouchable = touchable;
            return this;
        }

        public Builder setMaskColour(int colour) {
            view.maskColour = colour;
            return this;
        }

        public Builder setContentTextColor(int color) {
            view.contentTextColor = color;
            return this;
        }

        public Builder setDismissTextColor(int color) {
            view.dismissTextColor = color;
            return this;
        }

        public MaterialShowcaseView build() {
            return view;
        }
    }
}

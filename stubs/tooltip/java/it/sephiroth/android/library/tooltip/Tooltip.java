/*
 * Stand-in for the tooltip library it.sephiroth.android.library.tooltip (target tooltip library,
 * Tooltip.make / Tooltip.Builder), which is served by no repository here. It keeps only the members
 * that ChatMessageWithTooltipBinder calls: the text is shown in a PopupWindow under its anchor after
 * the show delay, styled with the given style (its android: items such as textAppearance, padding and
 * background), and closed by a touch inside or outside as the close policy says, after the timeout
 * if one is given, or by Tooltip.remove. The arrow and the overlay are accepted and not drawn.
 */
package it.sephiroth.android.library.tooltip;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public final class Tooltip {

    private static final Map<Integer, TooltipView> SHOWN = new HashMap<>();

    private Tooltip() {
    }

    public static TooltipView make(Context context, Builder builder) {
        return new TooltipView(context, builder);
    }

    /**
     * Hides the tooltip with this id that was shown for this context.
     */
    public static boolean remove(Context context, int id) {
        TooltipView view = SHOWN.get(id);
        if (view == null || view.context != context) {
            return false;
        }
        view.hide();
        return true;
    }

    public enum Gravity {
        BOTTOM
    }

    public static final class ClosePolicy {
        private boolean insideClose;
        private boolean insideConsume;
        private boolean outsideClose;

        public ClosePolicy insidePolicy(boolean close, boolean consume) {
            insideClose = close;
            insideConsume = consume;
            return this;
        }

        /**
         * A touch outside goes on to the views under the tooltip, so only the close flag counts.
         */
        public ClosePolicy outsidePolicy(boolean close, boolean consume) {
            outsideClose = close;
            return this;
        }
    }

    public static final class Builder {
        private final int id;
        private View anchor;
        private ClosePolicy closePolicy = new ClosePolicy();
        private long timeout;
        private long showDelay;
        private CharSequence text;
        private int styleId;
        private int maxWidth;

        public Builder(int id) {
            this.id = id;
        }

        public Builder anchor(View view, Gravity gravity) {
            anchor = view;
            return this;
        }

        public Builder closePolicy(ClosePolicy policy, long timeout) {
            closePolicy = policy;
            this.timeout = timeout;
            return this;
        }

        public Builder showDelay(long delay) {
            showDelay = delay;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder withStyleId(int styleId) {
            this.styleId = styleId;
            return this;
        }

        public Builder maxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        public Builder withArrow(boolean arrow) {
            return this;
        }

        public Builder withOverlay(boolean overlay) {
            return this;
        }

        public Builder build() {
            return this;
        }
    }

    public static final class TooltipView {
        private final Context context;
        private final Builder builder;
        private final Runnable showRunnable = this::showNow;
        private final Runnable hideRunnable = this::hide;
        private PopupWindow popup;

        TooltipView(Context context, Builder builder) {
            this.context = context;
            this.builder = builder;
        }

        public void show() {
            SHOWN.put(builder.id, this);
            builder.anchor.postDelayed(showRunnable, builder.showDelay);
        }

        public void hide() {
            builder.anchor.removeCallbacks(showRunnable);
            builder.anchor.removeCallbacks(hideRunnable);
            if (popup != null) {
                popup.dismiss();
                popup = null;
            }
            if (SHOWN.get(builder.id) == this) {
                SHOWN.remove(builder.id);
            }
        }

        private void showNow() {
            // The anchor may have left the window while the show was delayed.
            if (builder.anchor.getWindowToken() == null) {
                SHOWN.remove(builder.id);
                return;
            }
            TextView textView = new TextView(context, null, 0, builder.styleId);
            textView.setText(builder.text);
            if (builder.maxWidth > 0) {
                textView.setMaxWidth(builder.maxWidth);
            }
            ClosePolicy policy = builder.closePolicy;
            popup = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setOutsideTouchable(policy.outsideClose);
            popup.setTouchInterceptor((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE && policy.outsideClose) {
                    hide();
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN && policy.insideClose) {
                    hide();
                    return policy.insideConsume;
                }
                return false;
            });
            popup.showAsDropDown(builder.anchor);
            if (builder.timeout > 0) {
                builder.anchor.postDelayed(hideRunnable, builder.timeout);
            }
        }
    }
}

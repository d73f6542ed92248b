/*
 * Shows a star-rating dialog and reports the choice through StarDialogListener. onCreateView
 * inflates the layout and lets RateBar add starsCount stars. It then restores text, star count and
 * rating from saved state and applies that rating. Each rating change reports onSelect. OK reports
 * onConfirm with the chosen count, or switches to an info message when none is chosen, and every
 * dismissal reports onCancel.
 */
package ru.weldalix.chat.chatsdk.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.weldalix.chat.chatsdk.R;
import ru.weldalix.chat.chatsdk.ui.conversation.binder.HtmlHelper;
import ru.weldalix.chat.chatsdk.ui.view.like.LikeButton;
import ru.weldalix.chat.chatsdk.ui.view.like.OnLikeListener;
import ru.weldalix.chat.chatsdk.util.ext.TextViewExtKt;

public class StarRateDialog extends DialogFragment {
    private static final String KEY_TEXT = "TEXT";
    private static final String KEY_STARS_COUNT = "STARS_COUNT";
    private static final String KEY_RATING = "RATING";
    /**
     * Child indexes of the ViewSwitcher: the first is shown once a star is chosen, the second when
     * OK is pressed with no rating.
     */
    private static final int SWITCHER_RATE_BUTTON = 0;
    private static final int SWITCHER_INFO_MESSAGE = 1;

    private boolean isShowing;
    private RateBar rateBar;
    private String requestText;
    private int starsCount;
    /**
     * Initial rating from get or setRating. Star taps change RateBar's own rating, not this field,
     * so onSaveInstanceState stores this initial value.
     */
    private int rating;
    private StarDialogListener starDialogListener;
    private TextView rateRequestText;
    private Button cancelButton;
    private LinearLayout ratingBarNew;
    private Button okButton;
    private ViewSwitcher stateSwitcher;

    public static StarRateDialog get(int starsCount, int rating, String questionText) {
        StarRateDialog dialog = new StarRateDialog();
        dialog.starsCount = starsCount;
        dialog.rating = rating;
        dialog.requestText = questionText;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.nchat_fragment_rating_dialog, container, false);

        rateRequestText = view.findViewById(R.id.rate_request_text);
        TextViewExtKt.trySetMovementMethod(rateRequestText, LinkMovementMethod.getInstance());
        ratingBarNew = view.findViewById(R.id.rate_request_stars_new);
        stateSwitcher = view.findViewById(R.id.switcher);
        okButton = view.findViewById(R.id.ok_button);
        cancelButton = view.findViewById(R.id.cancel_button);

        // Runs on every RateBar rating change, including the one from setRating below. With rating
        // 0, setRatingByClick(-1, true) leaves the index at -1, so getRating is 0 and the switcher
        // is left as it is. A set listener still gets onSelect(0).
        rateBar = new RateBar(getContext(), ratingBarNew, rate -> {
            if (rate.getRating() > 0) {
                stateSwitcher.setDisplayedChild(SWITCHER_RATE_BUTTON);
            }
            if (starDialogListener != null) {
                starDialogListener.onSelect(rate.getRating());
            }
        });


        // A recreated instance is built without the values passed to get, so the saved ones take
        // over.
        if (savedInstanceState != null) {
            requestText = savedInstanceState.getString(KEY_TEXT);
            starsCount = savedInstanceState.getInt(KEY_STARS_COUNT);
            rating = savedInstanceState.getInt(KEY_RATING);
        }

        if (requestText != null) {
            rateRequestText.setText(HtmlHelper.linkifyHtml(requestText));
        }

        // The stars must exist before setRating, which indexes them. A rating above starsCount,
        // such as 6 of 5, makes the fill loop ask for a star past the end of the list.
        rateBar.setNumStars(starsCount);

        rateBar.setRating(rating);

        okButton.setOnClickListener(v -> {
            if (rateBar.getRating() == 0) {
                stateSwitcher.setDisplayedChild(SWITCHER_INFO_MESSAGE);
            } else {
                if (starDialogListener != null) {
                    starDialogListener.onConfirm(rateBar.getRating());
                }
            }
        });

        // onDismiss reports the cancel, as for any other dismissal.
        cancelButton.setOnClickListener((v -> dismiss()));

        return view;
    }

    /**
     * Lights the first rating stars, capped at the number of stars: rating 3 of 5 lights stars 0
     * to 2, and rating 7 of 5 lights all five. rateBar is null until onCreateView has run, and
     * until then nothing happens.
     */
    private void refreshStars() {
        if (rateBar != null) {
            if (rating < rateBar.stars.size()) {
                for (int i = 0; i < rating; i++) {
                    rateBar.stars.get(i).setLiked(true);
                }
            } else {
                for (int i = 0; i < rateBar.stars.size(); i++) {
                    rateBar.stars.get(i).setLiked(true);
                }
            }


        }
    }

    @Override
    public void show(@NonNull FragmentManager manager, String tag) {
        super.show(manager, tag);
        isShowing = true;
        refreshStars();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (starDialogListener != null) {
            starDialogListener.onCancel();
        }
        isShowing = false;
    }

    public boolean isShowing() {
        return isShowing;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final TypedValue typedValue = new TypedValue();
        // The dialog's theme comes from the nchat_rating_dialog_theme attribute of the host theme,
        // and its title bar is dropped.
        requireContext().getTheme().resolveAttribute(R.attr.nchat_rating_dialog_theme, typedValue, true);
        final Dialog dialog = new Dialog(requireContext(), typedValue.resourceId);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_TEXT, requestText);
        outState.putInt(KEY_STARS_COUNT, starsCount);
        outState.putInt(KEY_RATING, rating);
        // The listener is not saved, so the owner has to set it again after recreation. Without
        // recreation (the app only went to the background) this instance keeps it.
    }

    public void setStarDialogListener(StarDialogListener dialogListener) {
        this.starDialogListener = dialogListener;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    /**
     * Maps star indexes 0 to 9 onto ten fixed view ids. Any other index, such as 10, falls back to
     * the first star's id.
     */
    @IdRes
    private static int idByNum(int num) {
        switch (num) {
            case 0:
                return R.id.nchat_star1;

            case 1:
                return R.id.nchat_star2;

            case 2:
                return R.id.nchat_star3;

            case 3:
                return R.id.nchat_star4;

            case 4:
                return R.id.nchat_star5;

            case 5:
                return R.id.nchat_star6;

            case 6:
                return R.id.nchat_star7;

            case 7:
                return R.id.nchat_star8;

            case 8:
                return R.id.nchat_star9;

            case 9:
                return R.id.nchat_star10;

        }
        return R.id.nchat_star1;
    }

    public interface StarDialogListener {
        void onSelect(int rate);

        void onCancel();

        void onConfirm(int rate);
    }

    /**
     * Builds a row of LikeButton stars inside a parent view and turns a tap on star n into a lit
     * run of stars 0 to n. It reports each change to a StarClickListener.
     */
    static class RateBar {
        private Handler handler = new Handler();

        private List<LikeButton> stars = new ArrayList<>();

        // marks stars whose like state is being changed programmatically
        private boolean[] recorded;

        private ViewGroup parent;

        private Context context;

        private StarClickListener starOnClickListener;

        private int starsCount;

        private int rating = -1;

        RateBar(Context context, ViewGroup parent, StarClickListener starOnClickListener) {
            this.context = context;
            this.parent = parent;
            this.starOnClickListener = starOnClickListener;
        }


        void setNumStars(final int number) {
            parent.removeAllViews();
            this.starsCount = number;
            LayoutInflater inflater = LayoutInflater.from(context);

            for (int i = 0; i < number; i++) {
                final int count = i;
                final LikeButton star = (LikeButton) inflater.inflate(R.layout.nchat_star_item, parent, false);
                star.setId(idByNum(i));
                parent.addView(star);

                star.setOnLikeListener(new OnLikeListener() {
                    @Override
                    public void liked(LikeButton likeButton) {
                        // A set flag marks a change that setRatingByClick caused itself. The flag
                        // is cleared and the event ignored, so only user taps change the rating.
                        if (recorded[count]) {
                            recorded[count] = false;
                            return;
                        }
                        // The tap has already lit this star, so only the stars below it need
                        // filling.
                        setRatingByClick(count, false);
                    }

                    @Override
                    public void disliked(LikeButton likeButton) {
                        if (recorded[count]) {
                            recorded[count] = false;
                            return;
                        }

                        // The tap unlit this star, and passing true makes the fill loop light it
                        // again. Tapping lit star 1 of a three-star rating therefore leaves stars
                        // 0 and 1 lit and unlights star 2.
                        setRatingByClick(count, true);
                    }
                });

                stars.add(star);
            }

            recorded = new boolean[stars.size()];
        }


        private void setRatingByClick(int count, boolean fillCell) {
            this.rating = count;
            for (int i = 0; i <= (fillCell ? count : count - 1); i++) {
                final LikeButton star = stars.get(i);
                final int index = i;
                // Posted, so the simulated click runs after the current listener returns. Only
                // unlit stars are clicked, each after its flag is set.
                handler.postDelayed(() -> {
                    if (!star.isLiked()) {
                        recorded[index] = true;
                        star.onClick(star);
                    }
                }, 0);
            }

            for (int j = count + 1; j < starsCount; j++) {
                stars.get(j).setLiked(false);
            }

            // Clears any flags still set after 100 ms per filled position, 300 ms for count 2. A
            // flag whose event never came then cannot swallow a later tap.
            handler.postDelayed(() -> Arrays.fill(recorded, false), 100 * (count + 1));

            if (starOnClickListener != null) {
                starOnClickListener.onStarClicked(this);
            }
        }

        /**
         * Turns the index into a count: -1 gives 0 and index 4 gives 5.
         */
        int getRating() {
            return rating + 1;
        }

        /**
         * Takes a one-based count: 0 becomes index -1, which lights no star and unlights all of
         * them.
         */
        void setRating(int rating) {
            setRatingByClick(rating - 1, true);
        }

        interface StarClickListener {
            void onStarClicked(RateBar rateBar);
        }
    }
}

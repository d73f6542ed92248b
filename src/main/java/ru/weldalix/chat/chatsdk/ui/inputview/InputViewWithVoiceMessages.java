/*
 * Adds hold-to-record voice messages to the chat input bar. A press on the record button starts a
 * TimeAnimator, and the recording begins only if the press lasts past a timeout. Once it begins,
 * the UI switches to recording mode and the listener receives a RecordSessionImpl that drives the
 * elapsed-time label. While the finger is down, RecordButtonMoveController reads the drag: a
 * leftward drag cancels the recording, and an upward drag moves a hint popup until the recording
 * is pinned and a stop popup appears. Every stop goes through onRecordStop, which asks the
 * listener to end, attach or cancel, then animates the button back. The flags recordingInProgress,
 * recordingPinned and inRecordAttachedMode are shared by the touch handling, the button swapping
 * and the send click.
 */
package ru.weldalix.chat.chatsdk.ui.inputview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.CycleInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.LifecycleCoroutineScope;

import com.squareup.picasso.Picasso;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowKt;

import ru.weldalix.chat.chatsdk.R;
import ru.weldalix.chat.chatsdk.audioplayer.presentation.view.PlayerView;
import ru.weldalix.chat.chatsdk.audioplayer.presentation.view.PlayerViewDefault;
import ru.weldalix.chat.chatsdk.audiorecord.VoiceMessagesRecordListener;
import ru.weldalix.chat.chatsdk.audiorecord.VoiceRecordSession;
import ru.weldalix.chat.chatsdk.chatapi.config.Config;
import ru.weldalix.chat.chatsdk.ui.UiUtils;
import ru.weldalix.chat.chatsdk.ui.common.ShowcaseBlockedType;
import ru.weldalix.chat.chatsdk.ui.common.SimpleAnimatorListener;
import ru.weldalix.chat.chatsdk.util.Utils;

public class InputViewWithVoiceMessages extends InputView implements RecordingView {

  /**
   * How long the press must last before recording starts, measured by the TimeAnimator in
   * onRecordStart; it can be overridden by a theme attribute.
   */
  private static final long START_RECORD_TIMEOUT_MILLIS = 150;
  /**
   * Full duration of the scale animation between 1.0 and the started scale; the press and finish
   * animators scale it by how far the scale already is.
   */
  private static final long START_RECORD_DURATION_MILLIS = 250;
  /**
   * CycleInterpolator cycles for the larger wobble; the small value is used by the stop wobble.
   */
  private static final float RECORD_BUTTON_WOBBLE_CYCLES_NORMAL = 3f;
  private static final float RECORD_BUTTON_WOBBLE_CYCLES_SMALL = 2f;
  private static final long RECORD_BUTTON_CANCEL_WOBBLE_ANIMATION_DURATION_MILLIS = START_RECORD_TIMEOUT_MILLIS;
  private static final int RECORD_BUTTON_WOBBLE_OFFSET_NORMAL_PX = 20;
  private static final int RECORD_BUTTON_WOBBLE_OFFSET_SMALL_PX = 15;
  private static final long CANCEL_MOVE_BACK_ANIMATION_DURATION_MILLIS = 200;
  /**
   * Scale the button background shrinks to while pressed and recording.
   */
  private static final float RECORD_BUTTON_STARTED_SCALE = 0.9f;
  /**
   * Offsets subtracted from the record button container's screen position when placing both
   * popups.
   */
  private static final int PIN_RECORDING_POPUP_WINDOW_RIGHT_MARGIN_PX = 15;
  private static final int PIN_RECORDING_POPUP_WINDOW_BOTTOM_MARGIN_PX = 50;

  private static final String TAG = InputViewWithVoiceMessages.class.getName();

  // region VIEWS
  private View recordButtonContainer;
  private View recordButton;
  private View recordTimeContainer;
  private TextView recordTime;
  private SwipeRecordButtonsAnimator swipeRecordButtonsAnimator;
  private View recordButtonBackground;
  private ViewGroup attachedRecordPanel;
  private View cancelRecordingLayout;
  private ImageView cancelRecordingImage;
  private PopupWrapper pinningRecordingPopup;
  // endregion

  private boolean recordAvailable = false;
  /**
   * These three start at the constants and are replaced in initViews when the theme defines the
   * matching attribute.
   */
  private long startRecordTimeoutMillis = START_RECORD_TIMEOUT_MILLIS;
  private long startRecordDurationMillis = START_RECORD_DURATION_MILLIS;
  private float recordButtonStartedScale = RECORD_BUTTON_STARTED_SCALE;

  /**
   * The one scale/finish animator currently attached to the button; it is always canceled via
   * cancelRecordAnimation before a new one is assigned, so two animators never drive the same
   * scale.
   */
  private AnimatorSet recordAnimation;
  /**
   * Recreated on every press; it only measures the hold timeout.
   */
  private TimeAnimator timerRecording;

  private VoiceMessagesRecordListener recordListener;
  /**
   * True only after the hold timeout passed or a pinned recording was restored; moves, attach
   * clicks and the full stop path depend on it.
   */
  private boolean recordingInProgress = false;
  /**
   * While true, the touch listener returns false, so the button ignores touches and the recording
   * is stopped from the stop popup.
   */
  private boolean recordingPinned = false;
  /**
   * In this mode the send button forwards to the listener's attached-record callback instead of
   * the normal send.
   */
  private boolean inRecordAttachedMode = false;

  /**
   * Last raw pointer position; each move event passes only the delta since the previous event.
   */
  private float recordButtonTraceX;
  private float recordButtonTraceY;
  /**
   * Created fresh on each ACTION_DOWN and cleared when a recording stops.
   */
  private RecordButtonMoveController recordButtonMoveController;

  /**
   * The active session; RecordSessionImpl.startRecordingTimer checks identity against this field,
   * so it must be assigned before the timer is started.
   */
  private RecordSessionImpl currentRecordSession;

  private PlayerView attachedRecordPlayerViewInterface;

  public InputViewWithVoiceMessages(Context context, Picasso picasso, Config config) {
    super(context, picasso, config);
  }

  @Override
  protected void inflateLayout(Context context) {
    LayoutInflater.from(getContext()).inflate(R.layout.nchat_input_view_with_voice_messages, this, true);
  }

  @Override
  protected void initViews(Context context) {
    super.initViews(context);
    // With clipping off, the dragged and wobbling button can draw outside this view's bounds.
    setClipChildren(false);
    setClipToPadding(false);
    // One TypedValue is reused; each successful resolveAttribute overwrites it before it is read.
    TypedValue typedValue = new TypedValue();
    if (context.getTheme().resolveAttribute(R.attr.nchat_record_start_record_timeout, typedValue, true)) {
      // The int data is widened to long; the default stays in place when the attribute is absent.
      startRecordTimeoutMillis = typedValue.data;
    }
    if (context.getTheme().resolveAttribute(R.attr.nchat_record_start_record_animation_duration, typedValue, true)) {
      startRecordDurationMillis = typedValue.data;
    }
    if (context.getTheme().resolveAttribute(R.attr.nchat_record_start_record_animation_scale, typedValue, true)) {
      recordButtonStartedScale = typedValue.getFloat();
    }
    recordButtonContainer = findViewById(R.id.record_button_container);
    this.swipeRecordButtonsAnimator = new SwipeRecordButtonsAnimator(this.recordButtonContainer);
    recordButton = findViewById(R.id.record_button);
    recordButtonBackground = findViewById(R.id.record_button_background_container);
    recordTimeContainer = findViewById(R.id.record_time_container);
    recordTime = findViewById(R.id.record_time);
    cancelRecordingLayout = findViewById(R.id.cancel_record_layout);
    cancelRecordingLayout.setOnClickListener(__ -> cancelRecording());
    cancelRecordingImage = findViewById(R.id.cancel_record_image);
    attachedRecordPanel = findViewById(R.id.attached_record_panel);
    ViewGroup attachedRecordPlayer = findViewById(R.id.attached_record_player);
    View attachedRecordDeleteButton = findViewById(R.id.attached_record_delete_button);

    ViewFlipper controlButtonsContainer = attachedRecordPlayer.findViewById(R.id.control_buttons_container);
    TextView playTime = attachedRecordPlayer.findViewById(R.id.play_time);
    SeekBar playProgress = attachedRecordPlayer.findViewById(R.id.play_progress);

    // Built from the attached player's sub-views and handed to the listener in onAttachRecord
    // after a recording is attached.
    attachedRecordPlayerViewInterface = new PlayerViewDefault(controlButtonsContainer, playProgress, playTime);

    // The button stays hidden until setRecordAvailable(true) shows it.
    if (!recordAvailable) {
      recordButtonContainer.setVisibility(GONE);
    }
    initRecordButton();
  }

  @Override
  public void setupViewsListeners() {
    // The send click is routed by mode: attached-record send in attached mode, otherwise the
    // normal send listener if one is set.
    send.setOnClickListener(__ -> {
      if (inRecordAttachedMode) {
        if (recordListener != null) {
          recordListener.onSendAttachedRecord();
        }
      } else {
        if (onSendButtonClickListener != null) {
          onSendButtonClickListener.invoke();
        }
      }
    });
    // Seeds the attach-visible flag from the view's current visibility;
    // refreshDefaultModeViewsVisibility and setAttachBlocked read it back later.
    setAttachVisible(attach.getVisibility() == VISIBLE);
    attach.setOnClickListener(v -> {
      // Attach clicks are ignored while a recording is in progress.
      if (!recordingInProgress && attachClickListener != null) {
        attachClickListener.onClick(v);
      }
    });

    findViewById(R.id.attached_record_delete_button).setOnClickListener(__ -> {
      if (recordListener != null) {
        recordListener.onDeleteAttachedRecord();
      }
    });

    input.addTextChangedListener(new TextWatcher() {
      @Override
      public void afterTextChanged(Editable editable) {
        String newText = editable.toString();
        boolean turnToEmpty = editable.length() <= 0;
        // The emptiness change is passed as the action to toggleSendOrRecordButton, so the
        // send/record swap is decided together with it.
        toggleSendOrRecordButton(() -> {
          InputViewWithVoiceMessages.this.setEmpty(turnToEmpty);
          return Unit.INSTANCE;
        });
        // Called without a null check, so onTextChangeListener must be set before any text
        // changes.
        onTextChangeListener.invoke(newText);
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }
    });
  }

  @Override
  public void setupShowcaseBlockedObserver(LifecycleCoroutineScope lifecycleCoroutineScope,
      Function0<? extends Flow<? extends ShowcaseBlockedType>> showcaseBlockedTypeFlow) {
    // Collects the blocked-state flow in the given scope; a Blocked value cancels the recording,
    // and if none has started yet it only ends the hold timer and restores the button scale.
    FlowKt.launchIn(
        FlowKt.onEach(
            showcaseBlockedTypeFlow.invoke(),
            (blockedType, completion) -> {
              if (blockedType instanceof ShowcaseBlockedType.Blocked) {
                onRecordStop(true);
              }
              return Unit.INSTANCE;
            }),
        lifecycleCoroutineScope);
  }

  @Override
  public void handleAttachSelected(boolean selected) {
    toggleSendOrRecordButton(() -> {
      setAttachSelected(selected);
      return Unit.INSTANCE;
    });
  }

  // region RECORD BUTTON

  @SuppressLint("ClickableViewAccessibility")
  private void initRecordButton() {
    recordButton.setOnTouchListener((v, event) -> {
      // Returning false while blocked or pinned leaves the gesture unhandled, so a pinned
      // recording cannot be re-grabbed.
      if (!canStartRecording() || recordingPinned) {
        return false;
      }
      int pointerIndex = event.getActionIndex();
      int pointerId = event.getPointerId(pointerIndex);
      int maskedAction = event.getActionMasked();
      switch (maskedAction) {
        case MotionEvent.ACTION_DOWN:
          recordButtonTraceX = event.getRawX();
          recordButtonTraceY = event.getRawY();
          // A new controller resets the accumulated drag for this press.
          recordButtonMoveController = createRecordButtonMoveController();
          onRecordStart();
          // Consuming ACTION_DOWN is what makes the later move and up events reach this listener.
          return true;
        case MotionEvent.ACTION_MOVE:
          float currentX = event.getRawX();
          float currentY = event.getRawY();
          // Per-event delta; the trace is updated afterwards, and the controller sums these deltas
          // into a total offset.
          float dx = currentX - recordButtonTraceX;
          float dy = currentY - recordButtonTraceY;
          onMoveRecordButton(dx, dy);
          recordButtonTraceX = currentX;
          recordButtonTraceY = currentY;
          return false;
        case MotionEvent.ACTION_POINTER_UP:
          // Only the lifting of the pointer with id 0 stops the recording; other fingers lifting
          // are ignored.
          if (pointerId == 0) {
            onRecordStop();
          }
          return false;
        case MotionEvent.ACTION_UP:
        // A system cancel is handled like a release, so the recording is ended normally, not
        // canceled.
        case MotionEvent.ACTION_CANCEL:
          onRecordStop();
          return false;
        default:
          return false;
      }
    });
  }

  private RecordButtonMoveController createRecordButtonMoveController() {
    // Этого расстояния нужно достичь, чтобы максимально отвести кнопку записи по любой из осей.
    // половина кнопки.
    float moveSlopDistancePx = recordButton.getWidth() / 2.0f;
    // Example: a 120 px wide button gives a 60 px slop on each axis.
    return new RecordButtonMoveController(moveSlopDistancePx);
  }

  private void onMoveRecordButton(float dx, float dy) {
    // Moves during the hold timeout and zero deltas are dropped, so the controller only sees an
    // active recording.
    if (!recordingInProgress || (dx == 0 && dy == 0)) {
      return;
    }
    recordButtonMoveController.onMove(dx, dy);
  }

  private void pinRecording() {
    // Setting this first makes the touch listener ignore the rest of the gesture, including its
    // ACTION_UP, so the recording keeps running.
    recordingPinned = true;
    showCancelRecordingLayout(true, true);
    // The hint popup is replaced by the stop popup only if it still exists; a horizontal drag
    // earlier in the gesture has already dismissed it.
    if (pinningRecordingPopup != null) {
      pinningRecordingPopup.dismiss();
      showStopPinnedRecordingPopup();
    }
  }

  private void showPinRecordingPopup() {
    View popupView =
            LayoutInflater.from(getContext()).inflate(R.layout.nchat_pin_voice_recording_popup, null);
    // Measuring with UNSPECIFIED gives the content's natural size, which is needed for the radius,
    // the width and the Y offset before showing.
    popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
    // A radius of half the width rounds the ends fully.
    setPinRecordingPopupBackground(popupView, popupView.getMeasuredWidth() / 2f);
    PopupWindow popupWindow = new PopupWindow(popupView, popupView.getMeasuredWidth(),
            ViewGroup.LayoutParams.WRAP_CONTENT);
    popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
    int desiredX = 0;
    int desiredY = 0;
    int[] locationOnScreen = new int[2];
    recordButtonContainer.getLocationOnScreen(locationOnScreen);
    desiredX = locationOnScreen[0];
    desiredX -= PIN_RECORDING_POPUP_WINDOW_RIGHT_MARGIN_PX;
    desiredY = locationOnScreen[1];
    // Placed above the record button. Example: container at (900, 1700), popup 200 px tall → x =
    // 900 − 15 = 885, y = 1700 − 200 − 50 = 1450.
    desiredY -= popupView.getMeasuredHeight();
    desiredY -= PIN_RECORDING_POPUP_WINDOW_BOTTOM_MARGIN_PX;
    popupWindow.showAtLocation(this, Gravity.NO_GRAVITY, desiredX, desiredY);
    // The wrapper keeps the coordinates so a vertical drag can move the popup and measure how far
    // it has travelled.
    this.pinningRecordingPopup = new PopupWrapper(popupWindow, desiredX, desiredY);
  }

  private void setPinRecordingPopupBackground(View popupView, float radius) {
    // Eight values: an x and y radius for each of the four corners.
    float[] cornerRadii = new float[8];
    Arrays.fill(cornerRadii, radius);
    Drawable mDrawable = new ShapeDrawable(new RoundRectShape(cornerRadii, null, null));
    setPinRecordingPopupBackgroundColor(mDrawable);
    popupView.setBackground(mDrawable);
  }

  private void setPinRecordingPopupBackgroundColor(Drawable drawable) {
    TypedValue typedValue = new TypedValue();
    if (getContext().getTheme().resolveAttribute(R.attr.nchat_pin_record_popup_color, typedValue, true)) {
      // SRC_ATOP tints the shape with the theme color; without the attribute the shape keeps its
      // default paint.
      drawable.setColorFilter(typedValue.data, PorterDuff.Mode.SRC_ATOP);
    }
  }

  private void showStopPinnedRecordingPopup() {
    View popupView =
            LayoutInflater.from(getContext()).inflate(R.layout.nchat_stop_pinned_voice_recording_popup, null);
    View pinRecordingStopImage = popupView.findViewById(R.id.pin_recording_stop_image);
    popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
    setPinRecordingPopupBackground(popupView, popupView.getMeasuredWidth() / 2f);

    ConstraintLayout.LayoutParams layoutParams =
            new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
    // The popup's content is constrained above the input field.
    layoutParams.bottomToTop = input.getId();
    popupView.setLayoutParams(layoutParams);

    PopupWindow popupWindow = new PopupWindow(popupView, popupView.getMeasuredWidth(),
            ViewGroup.LayoutParams.WRAP_CONTENT);
    popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
    // The stop button closes its own window and then stops the recording without canceling it.
    pinRecordingStopImage.setOnClickListener(__ -> {
      popupWindow.dismiss();
      onRecordStop();
    });
    // Same placement as the hint popup, and the result also replaces pinningRecordingPopup, so a
    // later stop dismisses this window.
    int desiredX = 0;
    int desiredY = 0;
    int[] locationOnScreen = new int[2];
    recordButtonContainer.getLocationOnScreen(locationOnScreen);
    desiredX = locationOnScreen[0];
    desiredX -= PIN_RECORDING_POPUP_WINDOW_RIGHT_MARGIN_PX;
    desiredY = locationOnScreen[1];
    desiredY -= popupView.getMeasuredHeight();
    desiredY -= PIN_RECORDING_POPUP_WINDOW_BOTTOM_MARGIN_PX;
    popupWindow.showAtLocation(this, Gravity.NO_GRAVITY, desiredX, desiredY);
    this.pinningRecordingPopup = new PopupWrapper(popupWindow, desiredX, desiredY);
  }

  //endregion

  public boolean isRecordAvailable() {
    return recordAvailable;
  }

  public void setIsInRecordAttachedMode(boolean value) {
    // Repeated calls with the same value do nothing.
    if (inRecordAttachedMode == value) {
      return;
    }
    if (value) {
      toggleSendOrRecordButton(() -> {
        inRecordAttachedMode = true;
        return Unit.INSTANCE;
      });
      attachedRecordPanel.setVisibility(VISIBLE);
      hideDefaultModeViews();
    } else {
      toggleSendOrRecordButton(() -> {
        inRecordAttachedMode = false;
        return Unit.INSTANCE;
      });
      // INVISIBLE keeps the panel's layout space, unlike GONE.
      attachedRecordPanel.setVisibility(INVISIBLE);
      refreshDefaultModeViewsVisibility();
    }
  }

  private void hideDefaultModeViews() {
    attach.setVisibility(GONE);
    input.setVisibility(GONE);
  }

  public PlayerView getAttachedRecordPlayerViewInterface() {
    return attachedRecordPlayerViewInterface;
  }

  /**
   * Make record button available or unavailable by changing its visibility.
   *
   * @param isAvailable whether the record button should be available.
   * @param animated whether to use or not animation while changing the button visibility to the
   * target state.
   */
  public void setRecordAvailable(boolean isAvailable, boolean animated) {
    recordAvailable = isAvailable;
    if (recordAvailable) {
      // When the send button must show, only the flag is stored; the button is shown later by
      // toggleSendOrRecordButton when the send button goes away.
      if (!needShowSendButton()) {
        if (animated) {
          swipeRecordButtonsAnimator.showButton();
        } else {
          // Any running press or finish animation is canceled before the instant visibility
          // change.
          cancelRecordAnimation();
          recordButtonContainer.setVisibility(VISIBLE);
        }
      }
    } else {
      if (recordButtonContainer.getVisibility() == VISIBLE) {
        if (animated) {
          swipeRecordButtonsAnimator.hideButton();
        } else {
          cancelRecordAnimation();
          recordButtonContainer.setVisibility(GONE);
        }
      }
    }
  }

  public void cancelRecording() {
    // Passing true skips the listener's end callbacks and calls onStopRecording instead.
    onRecordStop(true);
  }

  public void restorePinnedRecordingMode(int initialDurationMillis) {
    // Ignored if a recording is already running.
    if (recordingInProgress) {
      return;
    }
    recordingInProgress = true;
    recordingPinned = true;
    // The session starts counting from initialDurationMillis, so the label continues from the
    // restored length.
    currentRecordSession = new RecordSessionImpl(initialDurationMillis);
    currentRecordSession.startRecordingTimer();
    // The UI work runs on a later message-loop pass, and the nested post pushes the popup one pass
    // further, after adjustRecordingUi has changed the views it is positioned against.
    post(() -> {
      adjustRecordingUi(true);
      setRecordButtonTargetScale();
      post(this::showStopPinnedRecordingPopup);
    });
  }

  private void setRecordButtonTargetScale() {
    float scale = getRecordButtonStartedScale();
    recordButtonBackground.setScaleX(scale);
    recordButtonBackground.setScaleY(scale);
  }

  private void cancelRecordAnimation() {
    if (recordAnimation != null) {
      recordAnimation.cancel();
      recordAnimation = null;
    }
  }

  private boolean canStartRecording() {
    return !isInputBlocked() && !isAttachSelected();
  }

  @Override
  public void onRecordStart() {
    // Both flags reset at each press; recording counts as started only once the timeout passes.
    recordingInProgress = false;
    recordingPinned = false;
    // An AtomicBoolean serves as a mutable flag captured by both listeners.
    AtomicBoolean recordStarted = new AtomicBoolean(false);
    timerRecording = new TimeAnimator();
    timerRecording.setTimeListener((animation, totalTime, deltaTime) -> {
      // totalTime is measured from timerRecording.start(); with the default 150 ms, the first
      // frame at or after 150 ms starts the recording.
      if (totalTime >= getStartRecordTimeoutMillis()) {
        // record timeout is reached, the recording starts
        timerRecording.setTimeListener(null);
        recordStarted.set(true);
        // Its work is done: ended here, it no longer runs every frame for the rest of the recording.
        animation.end();
        recordingInProgress = true;
        adjustUiOnStartRecording();
        if (recordListener != null) {
          // A session is created only when a listener exists; it is assigned to the field before
          // being handed over because startRecordingTimer checks that identity.
          currentRecordSession = new RecordSessionImpl();
          recordListener.onStartRecording(currentRecordSession);
        }
      }
    });
    timerRecording.addListener(new SimpleAnimatorListener() {
      @Override
      public void onAnimationEnd(Animator animation) {
        // This end callback runs both when the timeout ends the animator and when onRecordStop
        // ends it early.
        if (timerRecording != null) {
          timerRecording.setTimeListener(null);
        }
        // released before the timeout, show record cancel message
        if (!recordStarted.get() && recordListener != null) {
          recordListener.onShowRecordCancelMessage();
        }
      }
    });
    cancelRecordAnimation();
    // scale the button background to the started scale
    float startedScale = getRecordButtonStartedScale();
    // Example: at rest, scale 1.0 gives a ratio of 0.9 and 250 × 0.9 = 225 ms; a background
    // already at 0.9 gives a ratio of 1 and 250 ms.
    float durationRatio = startedScale / recordButtonBackground.getScaleX();
    recordAnimation = new AnimatorSet();
    recordAnimation.setInterpolator(new OvershootInterpolator());
    recordAnimation.setDuration((long) (getStartRecordDurationMillis() * durationRatio));
    recordAnimation.playTogether(
        ObjectAnimator.ofFloat(recordButtonBackground, View.SCALE_X, recordButtonBackground.getScaleX(), startedScale),
        ObjectAnimator.ofFloat(recordButtonBackground, View.SCALE_Y, recordButtonBackground.getScaleY(), startedScale)
    );
    recordAnimation.start();
    // Shrink and timeout start together, so a short tap still shows the press.
    timerRecording.start();
  }

  private void adjustUiOnStartRecording() {
    adjustRecordingUi(false);
    showPinRecordingPopup();
  }

  /**
   * hideImage is true for a restored pinned recording, which keeps the cancel image invisible; a
   * fresh start shows it.
   */
  private void adjustRecordingUi(boolean hideImage) {
    showRecordStartedMarker();
    hideDefaultModeViews();
    showCancelRecordingLayout(true, hideImage);
  }

  @Override
  public void onRecordError(Exception e) {
    Log.w(TAG, e);
    // An error takes the normal stop path, so the listener is still asked to end the recording.
    onRecordStop(false);
  }

  @Override
  public void onRecordStop() {
    onRecordStop(false);
  }

  private void onRecordStop(boolean isCanceled) {
    // Released during the timeout: end() fires the timer's end callback, which shows the cancel
    // message, and the background scales back with no wobble.
    if (!recordingInProgress) {
      if (timerRecording != null) {
        timerRecording.end();
      }
      // The background that the press scaled down grows back.
      cancelRecordAnimation();
      recordAnimation = createFinishRecordingAnimator(false, false);
      recordAnimation.start();
      return;
    }
    showCancelRecordingLayout(false, true);
    // The controller becomes null while onMove may still be running; later move events return
    // early because recordingInProgress is now false.
    recordButtonMoveController = null;
    dismissPinningRecordingPopup();
    if (currentRecordSession != null) {
      currentRecordSession.stop();
      currentRecordSession = null;
    }
    // This is always true here, since the not-recording case returned above.
    boolean wasRecordingInProgress = recordingInProgress;
    // The theme flag chooses between producing an attachable result and ending the recording
    // directly.
    boolean isAttachedToChatSupported =
            Utils.getBooleanFromTheme(getContext(), R.attr.nchat_allow_record_attachment);
    // The flags are cleared before calling the listener, so its callbacks see a finished
    // recording.
    recordingInProgress = false;
    recordingPinned = false;
    hideRecordStartedMarker();
    AtomicReference<Object> attachedRecordingResult = new AtomicReference<>();
    if (wasRecordingInProgress && !isCanceled && recordListener != null) {
      if (isAttachedToChatSupported) {
        // A null result means the listener produced nothing to attach, and this counts as a
        // cancel.
        attachedRecordingResult.set(recordListener.onEndPinnedRecording());
        isCanceled = attachedRecordingResult.get() == null;
      } else {
        isCanceled = !recordListener.onEndRecording();
      }
    }
    // onStopRecording is called only on the cancel paths: an explicit cancel, a null attach result
    // or a false from onEndRecording.
    if (isCanceled && recordListener != null) {
      recordListener.onStopRecording();
    }
    cancelRecordAnimation();
    // The wobble plays only when the result is a cancel, and since the first argument is true
    // here, it is the larger, normal-amplitude wobble.
    recordAnimation = createFinishRecordingAnimator(wasRecordingInProgress, isCanceled);
    recordAnimation.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        // Once the button is back in place, a non-null result switches to attached mode and hands
        // the result and player to the listener; otherwise the default views return if no mode
        // took over.
        Object recordingResult = attachedRecordingResult.get();
        if (recordingResult != null) {
          toggleSendOrRecordButton(() -> {
            inRecordAttachedMode = true;
            return Unit.INSTANCE;
          });
          attachedRecordPanel.setVisibility(VISIBLE);
          if (recordListener != null) {
            recordListener.onAttachRecord(recordingResult, attachedRecordPlayerViewInterface);
          }
        } else {
          if (isInDefaultMode()) {
            refreshDefaultModeViewsVisibility();
          }
        }
      }
    });
    recordAnimation.start();
  }

  private void toggleSendOrRecordButton(Function0<Unit> runnable) {
    // The base class calls back with needShow; the record button swaps in opposition to the send
    // button, but only while recording is available.
    super.toggleSendOrRecordButton(runnable, (needShow) -> {
      animateSendButton(needShow);
      if (recordAvailable) {
        if (needShow) {
          swipeRecordButtonsAnimator.hideButton();
        } else {
          swipeRecordButtonsAnimator.showButton();
        }
      }
      return Unit.INSTANCE;
    });
  }

  private void showCancelRecordingLayout(boolean show, boolean hideImage) {
    // INVISIBLE hides the image but keeps its space in the cancel layout.
    cancelRecordingImage.setVisibility(hideImage ? INVISIBLE : VISIBLE);
    cancelRecordingLayout.setVisibility(show ? VISIBLE : GONE);
  }

  private void dismissPinningRecordingPopup() {
    if (pinningRecordingPopup != null) {
      pinningRecordingPopup.dismiss();
      // Nulling the field also decides pinRecording: once the popup is dismissed, pinning no
      // longer shows the stop popup.
      pinningRecordingPopup = null;
    }
  }

  private void refreshDefaultModeViewsVisibility() {
    // INVISIBLE keeps attach's space when it is blocked.
    attach.setVisibility(isAttachVisible() ? View.VISIBLE : View.INVISIBLE);
    input.setVisibility(View.VISIBLE);
  }

  // region ANIMATIONS
  private AnimatorSet createFinishRecordingAnimator(boolean isCancel, boolean animateWobble) {
    // восстанавливаем все свойства кнопки записи обратно и при этом пытаемся не ломать анимацию
    float currentScaleX = recordButtonBackground.getScaleX();
    float currentScaleY = recordButtonBackground.getScaleY();
    float startedAnimatedScale = getRecordButtonStartedScale();
    // Fraction of the way from the started scale back to 1. With a started scale of 0.9: at 0.9 →
    // 0, duration 250 ms; at 0.95 → 0.5, 125 ms; at 1.0 → 1, 0 ms.
    float alreadyScaledBy = (startedAnimatedScale - currentScaleX) / (startedAnimatedScale - 1.f);
    // An overshoot above 1 (e.g. 1.02 → 1.2) is clamped to 1, giving 0 ms; an overshoot below the
    // started scale (0.88 → −0.2) gives 300 ms.
    alreadyScaledBy = Math.min(alreadyScaledBy, 1.f);
    long animationDuration = (long) (getStartRecordDurationMillis() * (1.f - alreadyScaledBy));
    OvershootInterpolator interpolator = new OvershootInterpolator();

    ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(recordButtonBackground, View.SCALE_X, currentScaleX, 1.f);
    scaleXAnim.setInterpolator(interpolator);
    scaleXAnim.setDuration(animationDuration);
    ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(recordButtonBackground, View.SCALE_Y, currentScaleY, 1.f);
    scaleYAnim.setInterpolator(interpolator);
    scaleYAnim.setDuration(animationDuration);

    // The drag translations of the container, time label and cancel layout all return to 0 over a
    // fixed 200 ms.
    ObjectAnimator translationXAnim = ObjectAnimator.ofFloat(recordButtonContainer, View.TRANSLATION_X,
        recordButtonContainer.getTranslationX(), 0.f);
    translationXAnim.setInterpolator(interpolator);
    translationXAnim.setDuration(CANCEL_MOVE_BACK_ANIMATION_DURATION_MILLIS);
    ObjectAnimator translationYAnim = ObjectAnimator.ofFloat(recordButtonContainer, View.TRANSLATION_Y,
        recordButtonContainer.getTranslationY(), 0.f);
    translationYAnim.setInterpolator(interpolator);
    translationYAnim.setDuration(CANCEL_MOVE_BACK_ANIMATION_DURATION_MILLIS);
    ObjectAnimator recordTimeTranslationXAnim = ObjectAnimator.ofFloat(recordTimeContainer, View.TRANSLATION_X,
        recordTimeContainer.getTranslationX(), 0.f);
    recordTimeTranslationXAnim.setInterpolator(interpolator);
    recordTimeTranslationXAnim.setDuration(CANCEL_MOVE_BACK_ANIMATION_DURATION_MILLIS);
    ObjectAnimator cancelTranslationXAnim = ObjectAnimator.ofFloat(cancelRecordingLayout, View.TRANSLATION_X,
        cancelRecordingLayout.getTranslationX(), 0.f);
    cancelTranslationXAnim.setInterpolator(interpolator);
    cancelTranslationXAnim.setDuration(CANCEL_MOVE_BACK_ANIMATION_DURATION_MILLIS);
    AnimatorSet finishAnimator = new AnimatorSet();
    // Every animator in the builder starts together.
    AnimatorSet.Builder builder =
        finishAnimator.play(scaleXAnim).with(scaleYAnim)
            .with(translationXAnim).with(translationYAnim)
            .with(recordTimeTranslationXAnim).with(cancelTranslationXAnim);

    if (animateWobble) {
      if (isCancel) {
        // должно быть большее амплитуды и больше раз
        long cancelAnimationDuration =
            Math.max(animationDuration, RECORD_BUTTON_CANCEL_WOBBLE_ANIMATION_DURATION_MILLIS);
        Animator cancelWobbleAnimator = createRecordCancelAnimator(cancelAnimationDuration,
            RECORD_BUTTON_WOBBLE_OFFSET_NORMAL_PX, RECORD_BUTTON_WOBBLE_CYCLES_NORMAL);
        builder.with(cancelWobbleAnimator);
      } else {
        // Fixed duration, with a smaller amplitude and fewer cycles than the cancel wobble.
        Animator stopWobbleAnimator =
            createRecordCancelAnimator(RECORD_BUTTON_CANCEL_WOBBLE_ANIMATION_DURATION_MILLIS,
                RECORD_BUTTON_WOBBLE_OFFSET_SMALL_PX, RECORD_BUTTON_WOBBLE_CYCLES_SMALL);
        builder.with(stopWobbleAnimator);
      }
    }
    return finishAnimator;
  }

  private Animator createRecordCancelAnimator(long animationDuration, int offsetPx,
      float cycles) {
    // The start time is taken when the animator is created, and the amplitude decays linearly with
    // real elapsed time. Example: 20 px and 150 ms, 75 ms in → scale 0.5, at most ±10 px.
    long localStartTime = SystemClock.elapsedRealtime();
    ValueAnimator cancelAnimator = ValueAnimator.ofFloat(0.f, 1.f);
    // The CycleInterpolator maps progress to a sine in [−1, 1], so the button swings both ways.
    cancelAnimator.setInterpolator(new CycleInterpolator(cycles));
    cancelAnimator.setDuration(animationDuration);
    cancelAnimator.addUpdateListener(animValue -> {
      long passedTime = SystemClock.elapsedRealtime() - localStartTime;
      long remainTime = animationDuration - passedTime;
      remainTime = Math.max(0L, remainTime);
      float scale = remainTime / (float) animationDuration;
      float addOffset = (float) animValue.getAnimatedValue() * offsetPx * (scale);
      // Equal X and Y offsets shake the inner button diagonally, apart from the container's
      // translation.
      recordButton.setTranslationX(addOffset);
      recordButton.setTranslationY(addOffset);
    });
    cancelAnimator.addListener(new SimpleAnimatorListener() {
      @Override
      public void onAnimationEnd(Animator animation) {
        // Resets the offset so the button ends exactly in place even if the last frame was
        // off-center.
        recordButton.setTranslationX(0.f);
        recordButton.setTranslationY(0.f);
      }
    });

    return cancelAnimator;
  }
  // endregion

  private long getStartRecordDurationMillis() {
    return startRecordDurationMillis;
  }

  private long getStartRecordTimeoutMillis() {
    return startRecordTimeoutMillis;
  }

  private float getRecordButtonStartedScale() {
    return recordButtonStartedScale;
  }

  private void showRecordStartedMarker() {
    // The pressed and enabled state switches the background drawable to its recording look; the
    // empty array below clears it.
    recordButtonBackground.getBackground().setState(new int[] { android.R.attr.state_pressed,
    android.R.attr.state_enabled });
  }

  private void hideRecordStartedMarker() {
    recordButtonBackground.getBackground().setState(new int[]{});
  }

  public void setRecordListener(VoiceMessagesRecordListener recordListener) {
    this.recordListener = recordListener;
  }

  @Override
  public void setAttachBlocked(boolean isAttachBlocked) {
    // A blocked attach is marked not visible; the view is updated now only in default mode, and
    // otherwise when refreshDefaultModeViewsVisibility runs.
    setAttachVisible(!isAttachBlocked);
    if (isInDefaultMode()) {
      attach.setVisibility(isAttachVisible() ? View.VISIBLE : View.INVISIBLE);
    }
  }

  private boolean isInDefaultMode() {
    return !recordingInProgress && !inRecordAttachedMode;
  }

  @Override
  public void setInputBlocked(boolean isInputBlocked) {
    // Only a real change triggers the swap, and the base setter runs inside the toggle's action.
    if (super.isInputBlocked() != isInputBlocked) {
      toggleSendOrRecordButton(() -> {
        InputViewWithVoiceMessages.super.setInputBlocked(isInputBlocked);

        return Unit.INSTANCE;
      });
    }
  }

  /**
   * A per-recording elapsed-time label driven by its own TimeAnimator. Example: a 65000 ms
   * restored session shows 65000 + 3000 after three seconds.
   */
  private final class RecordSessionImpl implements VoiceRecordSession, TimeAnimator.TimeListener {

    private final TimeAnimator timeAnimator = new TimeAnimator();
    private long lastRecordedTimeMillis = 0;
    private final long initialDurationMillis;

    RecordSessionImpl(long initialDurationMillis) {
      this.initialDurationMillis = initialDurationMillis;
    }

    RecordSessionImpl() {
      this(0L);
    }

    @Override
    public void startRecordingTimer() {
      // Calls from a session that is no longer current are ignored.
      if (this == InputViewWithVoiceMessages.this.currentRecordSession) {
        recordTime.setVisibility(VISIBLE);
        // The starting value appears at once, without waiting for the first second.
        updateElapsedTime(0);
        timeAnimator.setTimeListener(this);
        timeAnimator.start();
      }
    }

    @Override
    public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
      // lastRecordedTimeMillis takes the frame time, not +1000, so each update comes at least a
      // second after the previous frame: e.g. 1016 → next at 2016 or later.
      if (totalTime - lastRecordedTimeMillis >= 1000L) {
        lastRecordedTimeMillis = totalTime;
        updateElapsedTime(totalTime);
      }
    }

    void stop() {
      recordTime.setVisibility(GONE);
      timeAnimator.cancel();
    }

    private void updateElapsedTime(long elapsedMillis) {
      recordTime.setText(UiUtils.getElapsedTime(initialDurationMillis + elapsedMillis));
    }
  }

  private enum MoveDirection {
    HORIZONTAL,
    VERTICAL
  }

  /**
   * The wrapper keeps its own coordinates because PopupWindow.update takes absolute positions.
   */
  private static final class PopupWrapper {

    PopupWrapper(PopupWindow window, int xPosition, int yPosition) {
      this.popup = window;
      this.x = xPosition;
      this.y = yPosition;
      this.initialY = yPosition;
    }

    void dismiss() {
      popup.dismiss();
    }

    /**
     * Move popup window by dy pixels.
     *
     * @param dy delta Y
     * @return absolute value returned means current distance from the initial y position. positive
     * value means move to the top, negative - move to the bottom.
     */
    float moveByY(int dy) {
      y += dy;
      // Width and height of −1 keep the current size.
      popup.update(x, y, -1, -1);
      // Example: y 1450 with dy −30 → 1420, returns 30 (moved up).
      return initialY - y;
    }

    private final PopupWindow popup;
    private final int x;
    private int y;
    private final int initialY;
  }

  private final class RecordButtonMoveController {

    RecordButtonMoveController(float moveSlopDistancePx) {
      this.moveSlopDistancePx = moveSlopDistancePx;
    }

    void onMove(float dx, float dy) {
      // moveX and moveY are the total offset since the press.
      moveX += dx;
      moveY += dy;
      // Inside the slop box the direction resets, and the X translation is set to this event's
      // delta dx, not the total.
      if (Math.abs(moveX) < moveSlopDistancePx && Math.abs(moveY) < moveSlopDistancePx) {
        MoveDirection oldDirection = currentMoveDirection;
        if (oldDirection != null) {
          currentMoveDirection = null;
        }
        applyTranslation(dx, null);
        // Returning from a horizontal drag re-shows the hint popup, which the horizontal drag had
        // dismissed.
        if (oldDirection == MoveDirection.HORIZONTAL) {
          // вернулись к старту сдвига по x
          showPinRecordingPopup();
        }
        return;
      }
      // The direction is chosen once per exit from the slop box, and only left or up count, with X
      // checked first. With a 60 px slop, moveX −65 → HORIZONTAL; a drag right or down leaves it
      // null and does nothing.
      if (currentMoveDirection == null) {
        if (moveX <= -moveSlopDistancePx) {
          currentMoveDirection = MoveDirection.HORIZONTAL;
        } else if (moveY <= -moveSlopDistancePx) {
          currentMoveDirection = MoveDirection.VERTICAL;
        }
      }
      // A horizontal drag moves the container and time label by the total offset, updates the
      // cancel progress and dismisses the hint popup.
      if (currentMoveDirection == MoveDirection.HORIZONTAL) {
        applyTranslation(moveX, null);
        onMoveHorizontal(moveX);
        dismissPinningRecordingPopup();
      } else if (currentMoveDirection == MoveDirection.VERTICAL) {
        if (pinningRecordingPopup != null) {
          // Only the popup moves vertically, by this event's dy truncated to int; beyond 190 px
          // from its start the recording is pinned and the button snaps back.
          float absDistFromInitialY = Math.abs(pinningRecordingPopup.moveByY((int) dy));
          boolean shouldPinRecording = absDistFromInitialY > 190f;
          if (shouldPinRecording) {
            // pin
            applyTranslation(0f, 0f);
            pinRecording();
          }
        }
      }
    }

    /**
     * A null dy leaves the Y translation untouched.
     */
    private void applyTranslation(float dx, Float dy) {
      recordButtonContainer.setTranslationX(dx);
      recordTimeContainer.setTranslationX(dx);
      if (dy != null) {
        recordButtonContainer.setTranslationY(dy);
      }
    }

    private void onMoveHorizontal(float moveX) {
      int recordButtonContainerWidth = recordButtonContainer.getWidth();
      // Example: width 1080, container 120 → soft 270, hard 420. At |moveX| 300, progress is
      // 0.714, which is past soft, so the recording is canceled and the cancel layout shifts left
      // by 0.714 × half its width. Past 420, nothing changes.
      float softCancel = getWidth() / 4f;
      float hardCancel = getWidth() / 2f - recordButtonContainerWidth;
      float currentX = Math.abs(moveX);
      float currentProgress = currentX / hardCancel;
      float cancelLayoutWidth = cancelRecordingLayout.getWidth() / 2f;
      if (currentX < hardCancel) {
        if (currentX >= softCancel) {
          onRecordStop(true);
        }
        cancelRecordingLayout.setTranslationX(-currentProgress * cancelLayoutWidth);
      }
    }

    // direction in which the button was dragged beyond the slop distance, if any
    private MoveDirection currentMoveDirection = null;
    private float moveX = 0.f;
    private float moveY = 0.f;
    private final float moveSlopDistancePx;
  }
}

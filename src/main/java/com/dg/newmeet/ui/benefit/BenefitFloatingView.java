/*
 * Shows a draggable floating entrance in the host activity's window, added and removed directly
 * through WindowManager. onAttach binds it to BenefitViewModel. The first-visit LiveData adds or
 * removes the view and starts the countdown text. The active-state LiveData re-reports the show
 * and re-applies the saved position. Finger movement within a small slop falls through as a click,
 * which opens BenefitDialogFragment; larger moves drag the window and store the offset in the
 * inherited position. shouldShow gates the popup on the repository's config and first-visit flags.
 */
package com.dg.newmeet.ui.benefit;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.dg.newmeet.MeetApp;
import com.dg.newmeet.analytics.StatReporter;
import com.dg.newmeet.im.helper.CustomDialog;
import com.dg.newmeet.ui.widget.WidgetPopupManager;
import com.dg.newmeet.utils.DensityUtils;
import com.dg.newmeet.vip.state.model.VipInfo;
import com.videochat.livechat.wemeet.R;

import java.lang.ref.WeakReference;
import java.util.Collections;

public class BenefitFloatingView extends WidgetPopupManager.Popup<FragmentActivity> implements
    View.OnTouchListener,
    CustomDialog.DismissListener {

  private WeakReference<FragmentActivity> hostRef;
  private BenefitViewModel viewModel;
  private WindowManager windowManager;
  private View floatView;
  private TextView timerText;
  private Observer<String> timerObserver;
  private boolean isShowing = false;
  private int touchOffsetX = 0;
  private int touchOffsetY = 0;
  private boolean isDragging = false;
  private int downRawX = 0;
  private int downRawY = 0;
  /**
   * Drag threshold of 10 dp converted to pixels, e.g. 30 px at density 3; smaller finger movement
   * still counts as a tap.
   */
  private int touchSlop = DensityUtils.dp2px(MeetApp.getContext(), 10f);
  private String entranceFrom;

  public BenefitFloatingView(String entranceFrom) {
    // Passes the full screen width and three fifths of the screen height to the base popup, e.g.
    // 1080 and 1152 on a 1080x1920 screen.
    super(DensityUtils.getScreenWidth(MeetApp.getContext()), DensityUtils.getScreenHeight(MeetApp.getContext()) * 3 / 5);
    this.entranceFrom = entranceFrom;
  }

  @Override
  protected boolean shouldShow() {
    return BenefitRepository.isConfigEnabled() && BenefitRepository.isFirstVisitAnnounced();
  }

  @Override
  protected View createView() {
    floatView = LayoutInflater.from(MeetApp.getContext()).inflate(R.layout.layout_new_user_benefit_floatinging_view, null, false);
    timerText = floatView.findViewById(R.id.timer);
    floatView.setOnClickListener(this::onFloatClicked);
    floatView.setOnTouchListener(this);
    return floatView;
  }

  private void onFloatClicked(View view) {
    // hostRef is only set in onAttach, and the weakly held activity may have been collected since.
    if (hostRef == null || hostRef.get() == null) {
      return;
    }
    // Users for whom VipInfo.isWemeetNewer is true get the entrance removed on tap instead of the
    // dialog.
    if (!VipInfo.isWemeetNewer()) {
      BenefitDialogFragment.tryShow(hostRef.get(), null, "m_benefit_entrance");
      StatReporter.reportClick("m_benefit_entrance", Collections.singletonMap("key_from", entranceFrom));
    } else {
      removeFloatView();
    }
  }

  @Override
  public void onShow() {
    // Attaches only when the view is not already in a window, so repeated visible events do not
    // add it twice.
    if (windowManager != null && floatView != null && floatView.getParent() == null) {
      windowManager.addView(floatView, layoutParams);
      reportShow();
      WidgetPopupManager.getInstance().addDismissListener(this,  DialogMarker.class);
    }
  }

  @Override
  protected int getWidth() {
    return ViewGroup.LayoutParams.WRAP_CONTENT;
  }

  @Override
  protected int getHeight() {
    return ViewGroup.LayoutParams.WRAP_CONTENT;
  }

  @Override
  protected void onAttach(FragmentActivity activity, WindowManager windowManager) {
    // The ViewModel is scoped to the activity, and both observers below are tied to the activity's
    // lifecycle.
    viewModel = ViewModelProviders.of(activity).get(BenefitViewModel.class);
    viewModel.getActiveState()
        .observe(activity, value -> {
          if (value) {
            if (floatView != null && position != null) {
              // The show is re-reported only while the first-visit flag was last seen true; moving
              // to the stored offset restores the spot left by the last drag.
              if (isShowing) {
                reportShow();
              }
              moveFloatView(floatView, position.getOffsetX(), position.getOffsetY());
            }
          } else {
            viewModel.cancelTimer();
          }
        });

    viewModel.getFirstVisitAnnounced()
        .observe(activity, visible -> {
          isShowing = visible;
          if (visible) {
            onShow();
            observeTimer(activity);
          } else {
            removeFloatView();
            viewModel.cancelTimer();
          }
        });
    hostRef = new WeakReference<>(activity);
    this.windowManager = windowManager;
    BenefitRepository.getInstance().fetchCharge();
  }

  private void observeTimer(FragmentActivity activity) {
    // One timer observer per instance, so later visible events don't register another on the same
    // LiveData.
    if (timerObserver == null) {
      timerObserver = text -> {
        if (timerText != null) {
          timerText.setText(text);
        }
      };
      viewModel.getTimerText().observe(activity, timerObserver);
    }
  }

  private void moveFloatView(View view, int x, int y) {
    // A drag or re-activation after the flag turned false removes the view instead of moving it.
    if (!BenefitRepository.isFirstVisitAnnounced()) {
      removeFloatView();
    } else {
      // The window is updated only while attached, but the offset is stored either way so a later
      // active event places the view there.
      if (view != null && view.getParent() != null) {
        layoutParams.x = x;
        layoutParams.y = y;
        windowManager.updateViewLayout(view, layoutParams);
      }
      position.setOffsetX(x);
      position.setOffsetY(y);
    }
  }

  private void removeFloatView() {
    // Removing a view that isn't attached to a window would throw, hence the parent check.
    if (windowManager != null && floatView != null && floatView.getParent() != null) {
      windowManager.removeView(floatView);
    }
  }

  private void reportShow() {
    StatReporter.reportShow("m_benefit_entrance", Collections.singletonMap("key_from", entranceFrom));
  }

  @Override
  public void onDismiss() {
    removeFloatView();
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean onTouch(View view, MotionEvent event) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        // Keeps the touch point inside the view as well as on screen; the inner offset keeps the
        // grabbed point under the finger while dragging.
        touchOffsetX = (int) event.getX();
        touchOffsetY = (int) event.getY();
        downRawX = (int) event.getRawX();
        downRawY = (int) event.getRawY();
        break;
      case MotionEvent.ACTION_MOVE:
        // Once either axis exceeds touchSlop, the gesture stays a drag until up or cancel.
        if (!isDragging && (Math.abs(downRawX - event.getRawX()) > touchSlop || Math.abs(downRawY - event.getRawY()) > touchSlop)) {
          isDragging = true;
        }
        if (isDragging) {
          // Example: grabbed at (20, 15) inside the view with the finger at raw (300, 500), the
          // view moves to (280, 485).
          moveFloatView(view, (int) event.getRawX() - touchOffsetX, (int) event.getRawY() - touchOffsetY);
        }
        break;
      case MotionEvent.ACTION_UP:
        if (isDragging) {
          isDragging = false;
          // Consuming the up after a drag stops the view from treating it as a click; a tap
          // returns false below and reaches onFloatClicked.
          return true;
        }
        break;
      case MotionEvent.ACTION_CANCEL:
        isDragging = false;
        break;
    }
    return false;
  }

}

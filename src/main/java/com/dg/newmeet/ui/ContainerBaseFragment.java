/*
 * Base fragment for pages hosted in MEContainerActivity. The host reference is set when the
 * fragment attaches and cleared on detach, and the helpers here return early when it is missing or
 * finishing. The fragment also manages one lazily built loading dialog, which is dismissed and
 * discarded on every pause. It closes the host with one of four exit animations, chosen by an
 * integer flag. The empty hook methods are left for subclasses to override.
 */
package com.dg.newmeet.ui;

import android.content.Context;
import android.widget.Toast;

import com.dg.newmeet.MeetApp;
import com.dg.newmeet.ui.guide.MEContainerActivity;
import com.dg.newmeet.utils.ActivityAnimator;
import com.dg.newmeet.utils.Logger;
import com.videochat.livechat.wemeet.R;

import com.timmy.tdialog.TDialog;

public abstract class ContainerBaseFragment extends BaseFragment {

    public static final String TAG = ContainerBaseFragment.class.getSimpleName();

    public MEContainerActivity container = null;
    private TDialog loadingDialog;

    /**
     * Called when this fragment is attached to its container.
     */
    protected void onContainerAttached(MEContainerActivity container) {

    }

    /**
     * Calls finishActivity on the host first, then applies the exit animation for the flag: 1 runs
     * pageFinishUp, 2 pageFinishFade, 3 pageFinishDown and 4 pageFinish. Any other value runs no
     * animation call. Each animation call is wrapped so that a Throwable from it is logged, not
     * thrown. Does nothing when there is no host or it is finishing.
     */
    public void runPresentAnim(int presentFlags) {
        if (container == null || container.isFinishing()) {
            return;
        }
        container.finishActivity();
        switch (presentFlags) {
            case 1:
                try {
                    ActivityAnimator.pageFinishUp(container);
                } catch (Throwable e) {
                    Logger.logException(TAG, "Present anim error.", e);
                }
                break;
            case 2:
                try {
                    ActivityAnimator.pageFinishFade(container);
                } catch (Throwable e) {
                    Logger.logException(TAG, "Present anim error.", e);
                }
                break;
            case 3:
                try {
                    ActivityAnimator.pageFinishDown(container);
                } catch (Throwable e) {
                    Logger.logException(TAG, "Present anim error.", e);
                }
                break;
            case 4:
                try {
                    ActivityAnimator.pageFinish(container);
                } catch (Throwable e) {
                    Logger.logException(TAG, "Present anim error.", e);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets the field before the hook runs, so onContainerAttached sees the host already assigned.
     */
    public final void attachContainer(MEContainerActivity container) {
        this.container = container;
        onContainerAttached(container);
    }

    protected void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Builds the dialog once, on the host's support fragment manager, 300 by 300, and not closable
     * by touching outside it. The isAdded check stops a second show while it is already up. This
     * relies on an attached host.
     */
    protected void showLoading() {
        if (loadingDialog == null) {
            TDialog.Builder builder = new TDialog.Builder(container.getSupportFragmentManager());
            builder.setLayoutRes(R.layout.meet_dialog_loading);
            builder.setWidth(300);
            builder.setHeight(300);
            builder.setCancelableOutside(false);
            loadingDialog = builder.create();
        }
        if (!loadingDialog.isAdded()) {
            loadingDialog.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    /**
     * Goes through getPresentType(), which returns 1 by default, so subclasses pick the exit
     * animation by overriding that method.
     */
    public void presentAnim() {
        runPresentAnim(getPresentType());
    }

    protected int getPresentType() {
        return 1;
    }

    /**
     * Uses the application context rather than this page's activity, and is skipped once the page
     * is detached or finishing.
     */
    protected void showToastRes(int res) {
        if (isDetachedOrFinishing()) {
            return;
        }
        Toast.makeText(MeetApp.getAppContext(), res, Toast.LENGTH_SHORT).show();
    }

    /**
     * @return true if the container is missing or finishing, or the current fragment
     * is detached.
     */
    public final boolean isDetachedOrFinishing() {
        return container == null
                || container.isFinishing()
                || isDetached()
                || getActivity() == null
                || getActivity().isFinishing();
    }

    public void onFirstShow() {
    }

    public void onResumeFragment() {
    }

    public void onReady() {
    }

    public void onInit() {
    }

    public void prepareContainer() {
        if (container != null && !container.isFinishing()) {
            container.callSuperOnBackPressed();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other host throws at attach time, so later code can treat container as this activity
        // type.
        if (context instanceof MEContainerActivity) {
            container = (MEContainerActivity) context;
            container.findViewById(android.R.id.content);
        } else {
            throw new RuntimeException("base fragment can only attached to ZayhuContainerActivity, got: " + context);
        }
    }

    @Override
    public void onDetach() {
        // Cleared before super.onDetach, so from here on the checks in this class treat the page
        // as having no host.
        container = null;
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Nulled after dismissing, so the next showLoading builds a fresh dialog.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

}

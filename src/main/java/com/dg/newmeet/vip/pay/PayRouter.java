/*
 * Chooses which pay-related dialog to show from the cached VipInfo: the old-user repurchase dialog
 * for paid users without wemeet599Double, or the benefit dialog for unpaid, non-newer users.
 * payIfAllowed and payWallet return whether a dialog was shown, while the two home-page methods
 * store that result in HomeViewModel flags. The decisions read VipStateManager, RepurchasePrefs
 * and BenefitRepository state.
 */
package com.dg.newmeet.vip.pay;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.dg.newmeet.im.helper.CustomDialog;
import com.dg.newmeet.ui.HomeViewModel;
import com.dg.newmeet.ui.benefit.BenefitDialogFragment;
import com.dg.newmeet.ui.benefit.BenefitRepository;
import com.dg.newmeet.vip.pay.repurchase.RepurchaseManager;
import com.dg.newmeet.vip.pay.repurchase.RepurchasePrefs;
import com.dg.newmeet.vip.state.VipStateManager;
import com.dg.newmeet.vip.state.model.VipInfo;

/**
 * 支付路由：按会员状态决定是否展示老用户复购弹窗或福利弹窗。
 * 返回值表示弹窗是否已展示。
 */
public class PayRouter {

    public static boolean payIfAllowed(long showOrder, @Nullable FragmentActivity context, @Nullable CustomDialog.ToggleListener payListener, String payScene) {
        VipInfo vipInfo = VipStateManager.getInstance().getVipInfo();
        if (vipInfo == null) {
            // With no VipInfo cached yet, nothing is shown and the caller is told so.
            return false;
        }

        boolean shown = false;
        // 已付费且未复购：老用户复购弹窗
        if (RepurchasePrefs.shouldShowRepurchase() && vipInfo.paid && !vipInfo.wemeet599Double) {
            shown = RepurchaseManager.getInstance().showRepurchaseDialog(context, payListener, payScene);
        }
        // 展示顺序匹配且非新用户、未付费：福利弹窗
        else if (showOrder == BenefitRepository.getConfig().getChargeIndex() && !vipInfo.wemeetNewer && !vipInfo.paid) {
            shown = BenefitDialogFragment.tryShow(context, payListener, payScene);
        }
        return shown;
    }

    public static boolean payWallet(FragmentActivity context, @Nullable CustomDialog.ToggleListener payListener) {
        VipInfo vipInfo = VipStateManager.getInstance().getVipInfo();
        // Unlike payIfAllowed, paid status is not checked here; only a missing VipInfo or a
        // wemeetNewer user is skipped.
        if (vipInfo != null && !vipInfo.wemeetNewer) {
            return BenefitDialogFragment.tryShow(context, payListener, "m_wallet");
        }
        return false;
    }

    // 首页：已自动展示过复购弹窗且已付费、未复购时，按次数与间隔限制再次展示
    public static void showRepurchasePage(HomeViewModel viewModel, VipInfo vipInfo, AppCompatActivity context) {
        // hasShownOnce turns true only after the first automatic show, so this limited re-show
        // path starts after payIfAllowed's branch has shown the dialog once.
        if (RepurchasePrefs.hasShownOnce() && viewModel.isUnblocked() && vipInfo.paid && !vipInfo.wemeet599Double) {
            viewModel.setBlocked(RepurchaseManager.getInstance().showRepurchaseDialogSimple(context, "m_main"));
        }
    }

    // 首页：非新用户展示福利弹窗
    public static void openMainPage(HomeViewModel viewModel, VipInfo vipInfo, AppCompatActivity context) {
        if (!vipInfo.wemeetNewer) {
            if (viewModel.isRunning()) {
                // No pay listener is passed, and whether the periodic dialog was shown is stored
                // through setPaused.
                viewModel.setPaused(BenefitDialogFragment.tryShowPeriodic(context, null, "m_main"));
            }
        }
    }
}

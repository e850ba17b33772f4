/*
 * Shows a bottom sheet where the user picks a coin package to buy. When the view is created it
 * shows the cached balance, then requests the product list and the server balance. The product
 * list fills the grid and starts a billing SKU query; the localized prices that come back are
 * written into the same VipProduct objects before the grid refreshes. Tapping an item records it
 * as selectedProduct and opens PayTypeDialog with a WalletPaymentCallback. That callback stores
 * the chosen pay type, forwards events to the caller's PayCallback and reports analytics.
 */
package com.dg.newmeet.ui.my;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.dg.newmeet.MeetApp;
import com.dg.newmeet.analytics.StatReporter;
import com.dg.newmeet.network.ApiClient;
import com.dg.newmeet.network.BillingManager;
import com.dg.newmeet.network.response.DataResponse;
import com.dg.newmeet.network.response.VipProduct;
import com.dg.newmeet.network.response.VipStatus;
import com.dg.newmeet.network.user.UserApi;
import com.dg.newmeet.network.user.UserSessionManager;
import com.dg.newmeet.prefs.ConfigPrefs;
import com.dg.newmeet.ui.BaseRecyclerAdapter;
import com.dg.newmeet.utils.DensityUtils;
import com.dg.newmeet.utils.Logger;
import com.videochat.livechat.wemeet.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Arguments from newInstance are read back in onCreate. The outer PayCallback is set on the field
 * and is not kept in the Bundle, so an instance the framework recreates through the no-arg
 * constructor has a null paymentCallback.
 */
public class WalletDialog extends com.google.android.material.bottomsheet.BottomSheetDialogFragment implements View.OnClickListener {

  /**
   * The dialog's own copy of the last server product list. onProductDetails changes these objects
   * in place and then calls notifyDataSetChanged.
   */
  private List<VipProduct> products = new ArrayList<>();
  /**
   * SKU ids in the same order as products. The list is rebuilt on each load and passed to the
   * billing query.
   */
  private List<String> productIds = new ArrayList<>();
  private PayTypeDialog.PayCallback paymentCallback;
  /**
   * Set on item tap before the pay dialog opens. WalletPaymentCallback.onSuccess reads it for the
   * analytics product id and price.
   */
  private VipProduct selectedProduct;

  private TextView coinRemainText;
  private RecyclerView recyclerView;
  ProductAdapter productAdapter;

  private String babyId;
  private String fromPage;
  /**
   * A pay-type tag written by WalletPaymentCallback when the user picks a method. It is null until
   * then and is sent with the success event.
   */
  private String payType;

  /**
   * Stores the page and id under the same keys that onCreate reads. The callback goes straight
   * into the field rather than the Bundle.
   */
  public static WalletDialog newInstance(String fromPage, String babyId, PayTypeDialog.PayCallback paymentCallback) {
    WalletDialog walletDialog = new WalletDialog();
    Bundle bundle = new Bundle();
    bundle.putString("from_page", fromPage);
    bundle.putString("attach_babyid", babyId);

    walletDialog.setArguments(bundle);
    walletDialog.setPaymentCallback(paymentCallback);
    return walletDialog;
  }


  private void setCoinRemain(int coinRemain) {
    coinRemainText.setText(String.valueOf(coinRemain));
  }

  private void initViews(View view) {
    view.findViewById(R.id.imv_back).setOnClickListener(this);

    coinRemainText = view.findViewById(R.id.tv_coin_remain);

    recyclerView = view.findViewById(R.id.recycler_view);

    // Three columns; the item decoration below depends on this count through its modulo 3.
    GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
    recyclerView.setLayoutManager(layoutManager);
    productAdapter = new ProductAdapter(getContext());
    // Each tap reports the product and remembers it. The pay chooser opens only while the host
    // activity exists and is not finishing.
    productAdapter.setOnItemClickListener((v, position) -> {
      VipProduct product = productAdapter.getItem(position);
      HashMap<String, String> statData = new HashMap<>();
      statData.put("prod_id", product.productId);
      StatReporter.reportEvent("m_half_recharge", statData);

      this.selectedProduct = product;
      androidx.fragment.app.FragmentActivity activity = getActivity();
      if (activity != null && !activity.isFinishing()) {
        PayTypeDialog.showPayDialog(activity, product, fromPage, babyId, new WalletPaymentCallback(this));
      }
    });
    recyclerView.setAdapter(productAdapter);

    // Computed once, in pixels, from 10dp using the app context, so it does not need the fragment
    // to be attached.
    final int dp10 = DensityUtils.dp2px(MeetApp.getAppContext(), 10.0F);
    recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
      @Override
      public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Items in the last of the three columns also get spacing on the right
        if (parent.getChildAdapterPosition(view) % 3 == 2) {
          outRect.set(0, 0, dp10, dp10);
        } else {
          outRect.set(0, 0, 0, dp10);
        }
      }
    });
  }

  private void setPaymentCallback(PayTypeDialog.PayCallback callback) {
    this.paymentCallback = callback;
  }

  /**
   * Replaces the list as a whole, so a repeated response does not duplicate items. Items show
   * whatever price text they already carry until the billing query answers.
   */
  private void loadProducts(List<VipProduct> products) {
    this.products.clear();
    this.products.addAll(products);
    productIds.clear();
    for (VipProduct product : this.products) {
      productIds.add(product.productId);
    }
    productAdapter.replaceItems(this.products);
    // Queries one-time in-app product details. The answer arrives through BillingCallback and ends
    // up in onProductDetails.
    BillingManager.getInstance()
            .querySkuDetails("inapp", productIds, new BillingCallback(this));
  }

  private void onProductDetails(List<SkuDetails> details) {
    // A null or empty detail list leaves the existing price fields as they are and skips the
    // refresh.
    if (details == null || details.isEmpty()) {
      return;
    }

    // Matches each product id against each SKU and stops at the first match. Products without a
    // matching SKU keep their previous price fields. With 6 products and 6 details this is at most
    // 36 comparisons.
    for (VipProduct product : this.products) {
      for (SkuDetails detail : details) {
        if (TextUtils.equals(product.productId, detail.getSku())) {
          product.localizedPrice = detail.getPrice();
          // The amount is in micros: 1990000 means 1.99 in the currency code stored on the next
          // line.
          product.priceMicros = detail.getPriceAmountMicros();
          product.currency = detail.getPriceCurrencyCode();
          break;
        }
      }
    }
    productAdapter.notifyDataSetChanged();
  }


  /**
   * Shows the locally cached balance right away, so the header is filled before the server answer
   * from fetchCoinRemain replaces it.
   */
  private void showCoinCount() {
    coinRemainText.setText(String.valueOf(UserSessionManager.getBalance()));
  }


  /**
   * Asks for the COIN product list in the currency from ConfigPrefs.getGpCurrency(). The result
   * goes to ProductListCallback.
   */
  private void fetchProducts() {
    ApiClient.createService(UserApi.class)
            .getCurrencyList("COIN", ConfigPrefs.getGpCurrency())
            .enqueue(new ProductListCallback(this));
  }

  private void fetchCoinRemain() {
    ApiClient.createService(UserApi.class)
        .getRemaining()
        .enqueue(new RemainCallback(this));
  }

  @Override
  public void onClick(View v) {
    // Only the back icon has this listener. dismissAllowingStateLoss avoids the
    // IllegalStateException that dismiss() throws after the host has saved its state.
    if (v.getId() == R.id.imv_back) {
      dismissAllowingStateLoss();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Starts the billing manager's query-and-consume pass over existing purchases. It runs each
    // time the dialog is created.
    BillingManager.getInstance().queryPurchaseAndConsume();
    // Arguments can be absent. In that case babyId and fromPage stay null, and the show event is
    // reported with a null source.
    Bundle args = getArguments();
    if (args != null) {
      babyId = args.getString("attach_babyid");
      fromPage = args.getString("from_page");
    }

    HashMap<String, String> customData = new HashMap<>();
    customData.put("key_from", fromPage);
    StatReporter.reportShow("m_half_recharge", customData);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.layout_wallet_dialog, container);
    // initViews must run before the two fetches below, because their callbacks write to
    // coinRemainText and productAdapter.
    initViews(view);
    showCoinCount();
    fetchProducts();
    fetchCoinRemain();

    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }

  @Override
  public void show(androidx.fragment.app.FragmentManager manager, String tag) {
    androidx.fragment.app.FragmentTransaction ft = manager.beginTransaction();
    ft.add(this, tag);
    ft.commitAllowingStateLoss();
  }


  // The callbacks below hold the dialog weakly so pending requests do not keep it alive.
  private static class RemainCallback implements Callback<DataResponse<VipStatus>> {

    WeakReference<WalletDialog> dialogRef;

    RemainCallback(WalletDialog dialog) {
      this.dialogRef = new WeakReference<>(dialog);
    }

    private WalletDialog getWalletDialog() {
      return dialogRef != null ? dialogRef.get() : null;
    }

    @Override
    public void onFailure(Call<DataResponse<VipStatus>> call, Throwable t) {
      Logger.error("WalletDialog", t.getMessage());
    }

    @Override
    public void onResponse(Call<DataResponse<VipStatus>> call, Response<DataResponse<VipStatus>> response) {
      // A cleared reference or a detached dialog drops the result. The fresh balance is also
      // cached in UserSessionManager for the next showCoinCount.
      WalletDialog dialog = getWalletDialog();
      if (dialog == null || !dialog.isAdded()) {
        return;
      }
      DataResponse<VipStatus> dataResponse = response.body();
      if (dataResponse != null && dataResponse.isSuccess() && dataResponse.data != null) {
        int coinCount = dataResponse.data.getCoin();
        UserSessionManager.setBalance(coinCount);
        dialog.setCoinRemain(coinCount);
      } else {
        // A missing body, an unsuccessful flag or null data is routed to onFailure, which only
        // logs the message.
        onFailure(call, new Exception("getUserRemain response or body or result is null"));
      }
    }
  }

  /**
   * Passes PayTypeDialog events on to the caller's PayCallback. Every method except onPaymentReady
   * returns early once the dialog has been garbage-collected.
   */
  private static class WalletPaymentCallback implements PayTypeDialog.PayCallback {

    private WeakReference<WalletDialog> dialogRef;

    WalletPaymentCallback(WalletDialog dialog) {
      this.dialogRef = new WeakReference<>(dialog);
    }

    private WalletDialog getWalletDialog() {
      return dialogRef != null ? dialogRef.get() : null;
    }

    @Override
    public void onPaytmSelected() {
      WalletDialog dialog = getWalletDialog();
      if (dialog == null) {
        return;
      }
      // The pay-type tag is stored before forwarding, so onSuccess can report which method was
      // used.
      dialog.payType = "paytm";
      if (dialog.paymentCallback != null) {
        dialog.paymentCallback.onPaytmSelected();
      }

      HashMap<String, String> customeParams = new HashMap<>();
      customeParams.put("key_from", dialog.fromPage);
      customeParams.put("paytype", "paytm");
      StatReporter.reportClick("m_half_recharge", "btn_paytype", customeParams);
    }

    @Override
    public void onGooglePaySelected() {
      WalletDialog dialog = getWalletDialog();
      if (dialog == null) {
        return;
      }
      dialog.payType = "gppay";
      if (dialog.paymentCallback != null) {
        dialog.paymentCallback.onGooglePaySelected();
      }
      HashMap<String, String> customeParams = new HashMap<>();
      customeParams.put("key_from", dialog.fromPage);
      customeParams.put("paytype", "gppay");
      StatReporter.reportClick("m_half_recharge", "btn_paytype", customeParams);
    }

    @Override
    public void onPaymentReady() {
      MyPageUtils.bindFooter(this);
    }

    @Override
    public void onFailed(int resultCode) {
      WalletDialog dialog = getWalletDialog();
      if (dialog == null) {
        return;
      }
      // The dialog is dismissed only when an outer callback exists to receive the failure;
      // otherwise it stays open.
      if (dialog.paymentCallback != null) {
        dialog.paymentCallback.onFailed(resultCode);
        dialog.dismiss();
      }

    }

    @Override
    public void onSuccess() {
      WalletDialog dialog = getWalletDialog();
      if (dialog == null) {
        return;
      }
      HashMap<String, String> customeParams = new HashMap<>();
      customeParams.put("key_from", dialog.fromPage);
      customeParams.put("paytype", dialog.payType);
      // Depends on selectedProduct, which the item click handler set before it opened the pay
      // dialog.
      customeParams.put("prod_id", dialog.selectedProduct.productId);
      customeParams.put("price", dialog.selectedProduct.getDisplayPriceText());
      StatReporter.reportAction("m_half_recharge", "paysuccess", customeParams);
      if (dialog.paymentCallback != null) {
        dialog.paymentCallback.onSuccess();
        dialog.dismiss();
      }
    }
  }


  /**
   * The billing result code is not inspected; only the list is passed on. onProductDetails treats
   * a null or empty list as no update.
   */
  private static class BillingCallback implements SkuDetailsResponseListener {

    private WeakReference<WalletDialog> dialogRef;

    BillingCallback(WalletDialog dialog) {
      this.dialogRef = new WeakReference<>(dialog);
    }

    private WalletDialog getWalletDialog() {
      return dialogRef != null ? dialogRef.get() : null;
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
      WalletDialog dialog = getWalletDialog();
      if (dialog != null && dialog.isAdded()) {
        dialog.onProductDetails(list);
      }
    }
  }


  private static class ProductListCallback implements Callback<DataResponse<List<VipProduct>>> {

    private WeakReference<WalletDialog> dialogRef;

    ProductListCallback(WalletDialog dialog) {
      this.dialogRef = new WeakReference<>(dialog);
    }

    private WalletDialog getWalletDialog() {
      return dialogRef != null ? dialogRef.get() : null;
    }

    @Override
    public void onFailure(Call<DataResponse<List<VipProduct>>> call, Throwable t) {
      Logger.error("WalletDialog", t.getMessage());
    }

    @Override
    public void onResponse(Call<DataResponse<List<VipProduct>>> call, Response<DataResponse<List<VipProduct>>> response) {
      WalletDialog dialog = getWalletDialog();
      if (dialog == null) {
        return;
      }
      // On success the list goes to loadProducts, which fills the grid and then starts the price
      // query.
      DataResponse<List<VipProduct>> dataResponse = response.body();
      if (dataResponse != null && dataResponse.isSuccess() && dataResponse.data != null) {
        dialog.loadProducts(dataResponse.data);
      } else {
        onFailure(call, new Throwable("data is not success or null"));
      }
    }
  }

  /**
   * An inner, non-static class, so onCreateViewHolder can inflate with the dialog's context.
   */
  class ProductAdapter extends BaseRecyclerAdapter<VipProduct> {

    ProductAdapter(Context context) {
      super(context);
    }

    class ProductViewHolder extends BaseRecyclerAdapter.ItemViewHolder {

      private TextView coinCountText;
      private TextView priceText;
      private TextView discountText;
      private ImageView hotIcon;

      ProductViewHolder(View itemView) {
        super(itemView);
        bindViews();
      }

      private void bindViews() {
        coinCountText = itemView.findViewById(R.id.tv_coin_count);
        priceText = itemView.findViewById(R.id.tv_coin_price);
        discountText = itemView.findViewById(R.id.discount_tv);
        hotIcon = itemView.findViewById(R.id.hot_icon);
      }

      /**
       * A discount takes precedence over the hot flag. Discount 20 shows the discount icon and
       * "20%\noff" on two lines; discount 0 with hot 1 shows only the best icon; anything else
       * hides both. Each branch sets both views, because recycled holders keep visibility from
       * earlier items.
       */
      void bindProduct(VipProduct product) {
        coinCountText.setText(String.valueOf(product.coin));
        priceText.setText(product.getDisplayPriceText());
        if (product.discount > 0) {
          hotIcon.setVisibility(View.VISIBLE);
          hotIcon.setImageResource(R.drawable.meet_vip_discount_icon);
          discountText.setVisibility(View.VISIBLE);
          discountText.setText(product.discount + "%\noff");
        } else if (product.hot == 1) {
          hotIcon.setVisibility(View.VISIBLE);
          hotIcon.setImageResource(R.drawable.meet_vip_best_icon);
          discountText.setVisibility(View.GONE);
        } else {
          discountText.setVisibility(View.GONE);
          hotIcon.setVisibility(View.GONE);
        }
      }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // Inflated with parent and attachToRoot false, so the grid's layout params apply without
      // attaching the view immediately.
      View itemView = LayoutInflater.from(WalletDialog.this.getContext()).inflate(R.layout.layout_item_product, parent, false);
      return new ProductViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      // The cast holds because onCreateViewHolder only creates ProductViewHolder instances.
      VipProduct product = this.getItem(position);
      ProductViewHolder pvh = (ProductViewHolder) holder;
      pvh.bindProduct(product);
    }
  }
}

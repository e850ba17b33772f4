/*
 * Lists coin packs for sale in a two-column grid under a full-width balance header, with an
 * optional repurchase card placed after the header. loadWallet fetches the packs, rebuilds the
 * rows through refreshItems and asks BillingManager for store prices. For eligible users,
 * checkPurchases watches VIP state, and when the user has paid, loadRepurchaseItem adds the
 * repurchase product. Store prices return through BillingResultListener to onProductDetails, which
 * writes them onto the products and redraws. Card taps open PayTypeDialog with WalletPayCallback
 * or RepurchasePayCallback, which reach back into walletItems, adapter, repurchaseProduct and
 * setSkipResume.
 */
package com.dg.newmeet.ui.my;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.dg.newmeet.MeetApp;
import com.dg.newmeet.analytics.StatReporter;
import com.dg.newmeet.im.helper.EventPoster;
import com.dg.newmeet.network.ApiClient;
import com.dg.newmeet.network.BillingManager;
import com.dg.newmeet.network.Resource;
import com.dg.newmeet.network.ResponseCallback;
import com.dg.newmeet.network.response.DataResponse;
import com.dg.newmeet.network.response.VipProduct;
import com.dg.newmeet.network.response.VipStatus;
import com.dg.newmeet.network.user.UserApi;
import com.dg.newmeet.prefs.ConfigPrefs;
import com.dg.newmeet.ui.ContainerBaseFragment;
import com.dg.newmeet.ui.benefit.BenefitRepository;
import com.dg.newmeet.utils.DensityUtils;
import com.dg.newmeet.utils.NetworkUtils;
import com.dg.newmeet.vip.pay.PayAnalytics;
import com.dg.newmeet.vip.pay.PayRouter;
import com.dg.newmeet.vip.pay.repurchase.RepurchaseManager;
import com.dg.newmeet.vip.state.VipStateManager;
import com.dg.newmeet.vip.state.model.VipInfo;
import com.facebook.drawee.view.SimpleDraweeView;
import com.videochat.livechat.wemeet.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lib.ui.statusbar.StatusBarUtil;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyWalletFragment extends ContainerBaseFragment implements View.OnClickListener {

    /**
     * Source tag read from "key_from" in the arguments; it is sent with the show, card click and
     * pay-success reports.
     */
    String fromKey;
    /**
     * Read from the "atch_byid" argument and reported under the "attach_babyid" key in the show
     * event.
     */
    private String attachedId;

    WalletAdapter adapter;
    private View rootView;
    private ImageView backIcon;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private TextView emptyView;

    /**
     * Coin packs from the last successful server load. VipProduct is itself a WalletItem, so these
     * go straight into walletItems.
     */
    private List<VipProduct> coinProducts = new ArrayList<>();
    /**
     * Rows shown by WalletAdapter, in the order header, optional repurchase card, then coin packs.
     * refreshItems replaces the whole list, and RepurchasePayCallback removes from it in place.
     */
    List<WalletItem> walletItems = new ArrayList<>();
    /**
     * SKUs sent to the store price query. The list is rebuilt on each successful load.
     */
    private List<String> productIds = new ArrayList<>();
    /**
     * 续购商品
     */
    VipProduct repurchaseProduct = null;
    /**
     * Holds the ConfigPrefs counter read in onCreateView. prepareContainer compares it with the
     * benefit wallet index and sets it to -1 once PayRouter takes over.
     */
    private long lastPayCheckTime;
    /**
     * Counts VIP state retries after errors. checkPurchases stops at 3, and nothing here resets
     * the count, so each fragment instance retries at most three times.
     */
    private int retryCount = 0;

    /**
     * Set to true by WalletPayCallback after a coin purchase succeeds, which stops
     * prepareContainer from handing off to PayRouter.
     */
    private boolean skipResume = false;
    void setSkipResume(boolean skipResume){
        this.skipResume = skipResume;
    }

    /**
     * Holds the fragment through a weak reference, so a store reply that arrives late does not
     * keep the fragment alive. Replies for a detached fragment are dropped.
     */
    private static class BillingResultListener implements SkuDetailsResponseListener {
        private WeakReference<MyWalletFragment> fragmentRef;

        public BillingResultListener(MyWalletFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onSkuDetailsResponse(BillingResult billingResult,
                      List<SkuDetails> details) {
            // isAdded is checked because onProductDetails redraws the adapter, which needs the
            // fragment's view.
            if (fragmentRef.get() == null || !fragmentRef.get().isAdded()) {
                return;
            }
            fragmentRef.get().onProductDetails(details);
        }
    }

    /**
     * Rebuilds the row list from scratch. For example, with a header, a repurchase product and 6
     * packs there are 8 rows: the header at 0, the repurchase card at 1 and the packs at 2 to 7.
     * The capacity of size + 2 covers the header and repurchase rows.
     */
    private void refreshItems(){
        ArrayList<WalletItem> items = new ArrayList<>(coinProducts.size() + 2);
        // addHeader runs in onCreateView before loadWallet starts, so by the time any load
        // callback calls this, the header row is present.
        if (adapter.headerView != null) {
            items.add(new HeaderItem(adapter.headerView));
        }
        if (repurchaseProduct != null){
            items.add(new RepurchaseItem(repurchaseProduct));
        }
        items.addAll(coinProducts);
        walletItems = items;
        adapter.notifyDataSetChanged();
    }

    private void checkPurchases(){
        // Users not eligible for the offer skip the VIP check entirely, so no repurchase card is
        // ever added for them.
        if (!RepurchaseManager.isNewUserEligible()){
            return;
        }
        LiveData<Resource<VipInfo>> vipLiveData = VipStateManager.getInstance().fetchVipLiveData(true);
        // One observer per view: a retry or a refresh replaces the earlier one.
        vipLiveData.removeObservers(getViewLifecycleOwner());
        vipLiveData.observe(getViewLifecycleOwner(), resource -> {
            if (Resource.isSuccess(resource)){
                VipInfo vipInfo = resource.getData();
                // The repurchase card loads only for users who have paid and whose wemeet599Double
                // flag is false; any other VIP state leaves the list unchanged.
                if (vipInfo.paid && !vipInfo.wemeet599Double){
                    loadRepurchaseItem();
                }
            }else if (Resource.isError(resource)){
                // After three failed retries, further errors are ignored. While offline no retry
                // happens and retryCount stays the same.
                if (retryCount == 3){
                    return;
                }
                if (NetworkUtils.isNetworkConnected(MeetApp.getContext())) {
                    retryCount++;
                    checkPurchases();
                }
            }
        });
    }

    private void loadWallet() {
        // Requests the "COIN" products priced in the stored store currency; both callbacks stop
        // the refresh spinner.
        enqueueRequest(ApiClient.createService(UserApi.class).getCurrencyList("COIN", ConfigPrefs.getGpCurrency()), new ResponseCallback<List<VipProduct>>() {
            @Override
            public void onFailure(Throwable t) {
                refreshLayout.setRefreshing(false);
                // On failure the old rows stay. The empty text shows only when the adapter has no
                // rows at all.
                emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onSuccess(List<VipProduct> data) {
                if (data != null) {
                    coinProducts.clear();
                    coinProducts.addAll(data);
                    // 准备商品ID列表
                    productIds.clear();
                    for (VipProduct item : coinProducts) {
                        productIds.add(item.productId);
                    }
                    refreshItems();
                    // The repurchase SKU is added after refreshItems, so the price query below
                    // covers the packs plus any repurchase product that was already loaded.
                    if (repurchaseProduct != null){
                        productIds.add(repurchaseProduct.productId);
                    }                    
                }
                refreshLayout.setRefreshing(false);
                emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                // 从google play取商品详情
                BillingManager.getInstance().querySkuDetails("inapp", productIds, new BillingResultListener(MyWalletFragment.this));
            }
        });
        // Runs alongside the pack request, so the repurchase card may arrive before or after the
        // packs; refreshItems keeps the same row order either way.
        checkPurchases();
    }
    private void loadRepurchaseItem(){
        // 刷新续购商品
        LiveData<Resource<List<VipProduct>>> productsLiveData = RepurchaseManager.getInstance().getProducts();
        // Removing the earlier observer first keeps a refresh from stacking a second observer on
        // the same LiveData.
        productsLiveData.removeObservers(getViewLifecycleOwner());
        productsLiveData.observe(getViewLifecycleOwner(), resource -> {
            if (Resource.isSuccess(resource)) {
                List<VipProduct> vipProducts = resource.getData();
                if (vipProducts != null && !vipProducts.isEmpty()) {
                    // Only the first product of the returned list is offered as the repurchase
                    // card.
                    repurchaseProduct = vipProducts.get(0);
                    refreshItems();
                    // 更新商品信息
                    List<String> itemList = new ArrayList<>();
                    itemList.add(repurchaseProduct.productId);
                    // Queries only this SKU, so its store price fills in without waiting for the
                    // next full load.
                    BillingManager.getInstance().querySkuDetails("inapp", itemList, new BillingResultListener(MyWalletFragment.this));
                }
            }
        });
    }
    /**
     * Copies store prices onto matching products. For each coin pack it scans the details: a
     * matching SKU prices that pack, a detail with the repurchase SKU prices repurchaseProduct
     * instead, and any other SKU is skipped. The first hit in either branch sets the currency and
     * ends the scan for that pack. With no coin packs loaded, the loop body never runs and no
     * price is applied.
     */
    public void onProductDetails(List<SkuDetails> details) {
        // A null or empty reply changes nothing and triggers no redraw.
        if (details == null || details.isEmpty()) {
            return;
        }
        for (VipProduct product : coinProducts) {
            for (SkuDetails detail : details) {
                if (TextUtils.equals(product.productId, detail.getSku())) {
                    product.localizedPrice = detail.getPrice();
                    product.priceMicros = detail.getPriceAmountMicros();
                } else {
                    if (repurchaseProduct == null || !TextUtils.equals(repurchaseProduct.productId, detail.getSku())) {
                        continue;
                    }
                    repurchaseProduct.formatLocalPrice(detail.getPriceCurrencyCode(), detail.getPriceAmountMicros());
                    repurchaseProduct.localizedPrice = detail.getPrice();
                    repurchaseProduct.priceMicros = detail.getPriceAmountMicros();
                    // Reassigning the loop variable makes the shared currency line below write to
                    // repurchaseProduct.
                    product = repurchaseProduct;
                }
                product.currency = detail.getPriceCurrencyCode();
                break;
            }
        }
        // A full redraw, since the price text on any card may have changed.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void prepareContainer() {
        // Runs only when the stored page mark equals the benefit config wallet index and no purchase has
        // just completed. If PayRouter handles it, the normal close is skipped.
        if (lastPayCheckTime == BenefitRepository.getConfig().getWalletIndex() && !skipResume) {
            if (PayRouter.payWallet(getActivity(), null)){
                lastPayCheckTime = -1;
                return;
            }
        }
        // Reached when the counter does not match, a purchase just completed, or PayRouter
        // declined; the base class then closes the page as usual.
        super.prepareContainer();
    }

    @Override
    public void onClick(View v) {
        if (v == null ) {
            return;
        }
        // Only the back icon uses this listener, so taps from any other view do nothing here.
        if(v == backIcon){
            prepareContainer();
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with destroy in onDestroy.
        BillingManager.getInstance().execute(null);
        
        Bundle args = getArguments();
        if(args != null){
            fromKey = args.getString("key_from");
            attachedId = args.getString("atch_byid");
        }
        // Registered for the whole fragment lifetime so onEvent can redraw the cards; unregistered
        // in onDestroy.
        EventPoster.register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        HashMap<String , String> params = new HashMap<>();
        params.put("key_from", fromKey);
        params.put("attach_babyid", attachedId);
        // Reported each time the view is created, with the values read from the arguments in
        // onCreate.
        StatReporter.reportShow("m_wallet", params);

        StatusBarUtil.setColor(this.container, Color.LTGRAY);

        rootView = inflater.inflate(R.layout.meet_my_wallet_fragment, container, false);
        backIcon = rootView.findViewById(R.id.back_icon);
        backIcon.setOnClickListener(this);

        refreshLayout = rootView.findViewById(R.id.refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.colorAccent);

        emptyView = rootView.findViewById(R.id.tv_empty);
        recyclerView = rootView.findViewById(R.id.recycler_view);

        // Two columns; setupSpanSize, called from addHeader, makes the header row span both.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getActivity(),2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration(){
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Adapter positions include the header, so the left-column cards sit at odd
                // positions. They get a 10dp right gap and a 15dp bottom gap. The header and the
                // right-column cards get only the bottom gap.
                int position = parent.getChildAdapterPosition(view);
                if(position %2 == 1) {
                    outRect.set(0, 0, DensityUtils.dp2px(MyWalletFragment.this.container, 10.0F), DensityUtils.dp2px(MyWalletFragment.this.container, 15.0F));
                }else {
                    outRect.set(0, 0, 0, DensityUtils.dp2px(MyWalletFragment.this.container, 15.0F));
                }
            }
        });
        adapter = new WalletAdapter();
        recyclerView.setAdapter(adapter);

        // 构建头部
        View walletTopView = LayoutInflater.from(this.container).inflate(R.layout.meet_wallet_top_view, null);
        // addHeader installs the span lookup now that the grid layout manager is attached. It
        // throws if a header already exists, which cannot happen here because the adapter is new.
        adapter.addHeader(walletTopView);


        // Pull-to-refresh reruns the whole load, including the VIP check.
        refreshLayout.setOnRefreshListener(this::loadWallet);

        // Shows the spinner for the first load; both loadWallet callbacks turn it off.
        refreshLayout.setRefreshing(true);
        loadWallet();
        // Read before incrementKepcp below, so prepareContainer compares against the mark from the
        // previous visit.
        lastPayCheckTime = ConfigPrefs.getKepcp(MyWalletFragment.class.getName());

        if (BenefitRepository.isConfigEnabled() && BenefitRepository.isOfferEnabled()){
            // The counter advances only when both benefit switches are on; otherwise the stored
            // mark stays the same across visits.
            ConfigPrefs.incrementKepcp(MyWalletFragment.class.getName());
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventPoster.unregister(this);
        // 结束billing client
        BillingManager.getInstance().destroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Integer what) {
        // Event 4 redraws the cards without reloading, and other values are ignored. The adapter
        // check covers events that arrive after registration in onCreate but before onCreateView
        // creates the adapter.
        if(what == 4 && adapter != null){
            adapter.notifyDataSetChanged();
        }
    }

    class WalletAdapter extends RecyclerView.Adapter<BaseViewHolder> {

        /**
         * The single header view set by addHeader. HeaderViewHolder wraps this same instance,
         * which is never inflated again.
         */
        private View headerView;
        @Override
        public int getItemCount() {
            return walletItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            return walletItems.get(position).getViewType();
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Any type other than header or repurchase gets a card holder, so coin pack rows land
            // here.
            if (viewType == WalletItemTypes.HEADER_TYPE) {
                return new HeaderViewHolder(headerView);
            }
            if (viewType == WalletItemTypes.REPURCHASE_TYPE) {
                return new RepurchaseViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.meet_wallet_repurchase_card_view, parent, false));
            }
            return new CardViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.meet_wallet_card_view, parent, false));
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            // Each holder looks up its own row in walletItems from the position.
            holder.bind(position);
        }


        private boolean isHeaderPosition(int position) {
            // Used by the span lookup, so it reads the live walletItems list on every layout pass.
            return walletItems.get(position).getViewType() == WalletItemTypes.HEADER_TYPE;
        }

        public void addHeader(View v) {
            if (hasHeader()) {
                throw new IllegalStateException("hearview has already exists!");
            } else {
                // MATCH_PARENT width lets the header fill the full row it spans.
                v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                headerView = v;
                setupSpanSize();
                // walletItems may still be empty at this point; the header row itself is added by
                // the next refreshItems call.
                notifyItemInserted(0);
            }
        }

        private boolean hasHeader() {
            return headerView != null;
        }
        // Setup the number of columns that the view should take up.
        private void setupSpanSize() {
            // recyclerView is null before onCreateView assigns it. In that case no span lookup is
            // set and every row takes one column.
            if (recyclerView == null) {
                return;
            }
            final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof GridLayoutManager) {
                GridLayoutManager.SpanSizeLookup ssl = new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {

                        if (isHeaderPosition(position)) {
                            // The header spans every column, which is 2 in this grid; all other
                            // rows take one column.
                            return ((GridLayoutManager) layoutManager).getSpanCount();
                        }
                        return 1;
                    }
                };
                ((GridLayoutManager) layoutManager).setSpanSizeLookup(ssl);
            }
        }

    }

    /**
     * Holders fill themselves from a position by reading walletItems in the enclosing fragment.
     */
    private abstract static class BaseViewHolder extends RecyclerView.ViewHolder {

        BaseViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void bind(int position);
    }

    /**
     * A static class, so it holds no fragment reference; it shows the coin balance in the header.
     */
    public static class HeaderViewHolder extends BaseViewHolder {
        TextView balanceView;

        private VipStatus coinBalance;

        HeaderViewHolder(View itemView) {
            super(itemView);

            balanceView = itemView.findViewById(R.id.money);
        }
        /**
         * Each bind sends a new balance request, and a good reply sets the text on the view passed
         * in. A failure leaves the previous text as it was.
         */
        private void loadBalance(TextView moneyView) {
            if (moneyView == null) {
                return;
            }
            // 加载金币余额
            ApiClient.createService(UserApi.class).getRemaining().enqueue(new Callback<DataResponse<VipStatus>>() {
                @Override
                public void onFailure(Call<DataResponse<VipStatus>> call, Throwable t) {

                }

                @Override
                public void onResponse(Call<DataResponse<VipStatus>> call, Response<DataResponse<VipStatus>> response) {
                    DataResponse<VipStatus> dataResponse = response.body();
                    if (dataResponse != null && dataResponse.isSuccess() && dataResponse.data != null) {
                        coinBalance = dataResponse.data;
                        moneyView.setText(String.valueOf(coinBalance.getCoin()));
                    } else {
                        // A missing, unsuccessful or data-less body is routed to onFailure, which
                        // does nothing.
                        onFailure(call, new Throwable());
                    }
                }
            });

        }
        @Override
        public void bind(int position) {
            loadBalance(balanceView);
        }
    }
    public interface WalletItem {
        int getViewType();
    }
    private static class HeaderItem implements WalletItem {
        public HeaderItem(View headerView) {
        }

        @Override
        public int getViewType() {
            return WalletItemTypes.HEADER_TYPE;
        }
    }

    private static class RepurchaseItem implements WalletItem{
        private VipProduct goods;

        public RepurchaseItem(VipProduct goods) {
            this.goods = goods;
        }

        @Override
        public int getViewType() {
            return WalletItemTypes.REPURCHASE_TYPE;
        }

        public VipProduct getGoods(){
            return goods;
        }
    }

    public class CardViewHolder extends BaseViewHolder implements View.OnClickListener {

        /**
         * Exposed so WalletPayCallback can reach fromKey, container and setSkipResume through the
         * holder.
         */
        final MyWalletFragment fragment = MyWalletFragment.this;

        View cardLayout;
        TextView savePriceView;
        SimpleDraweeView goodsIcon;
        TextView coinNumberView;
        TextView sendPayButton;
        ImageView hotIconView;
        TextView discountView;

        public CardViewHolder(View itemView) {
            super(itemView);

            cardLayout = itemView.findViewById(R.id.card_ll);
            savePriceView = itemView.findViewById(R.id.save_money);
            goodsIcon = itemView.findViewById(R.id.sdv_good_icon);
            coinNumberView = itemView.findViewById(R.id.coin_number);
            sendPayButton = itemView.findViewById(R.id.send_pay);
            hotIconView = itemView.findViewById(R.id.hot_icon);
            discountView = itemView.findViewById(R.id.discount_tv);

            sendPayButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
        }

        @Override
        public void bind(int position) {
            WalletItem item = walletItems.get(position);
            if (item == null) {
                return;
            }
            int viewType = item.getViewType();
            // cardViewType always returns CARD_TYPE, so only rows whose own type is CARD_TYPE pass
            // this check. The cast below assumes those rows are VipProduct.
            if (viewType == WalletItemTypes.cardViewType(item)) {
                VipProduct good = (VipProduct) item;
                goodsIcon.setImageURI(good.icon);
                coinNumberView.setText(String.valueOf(good.coin));

                // INVISIBLE keeps the save line's space, so hiding it does not change the card's
                // height.
                if(good.vipDay <= 0){
                    savePriceView.setVisibility(View.INVISIBLE);
                }else{
                    savePriceView.setVisibility(View.VISIBLE);
                    savePriceView.setText(container.getResources().getString(R.string.meet_wallet_card_save_desc,  String.valueOf(good.vipDay)));
                }
                // The discount badge takes priority over the hot badge, and the hot badge shows
                // only while no repurchase card exists. A discount of 20 shows "20%" above "off".
                if (good.discount > 0){
                    hotIconView.setVisibility(View.VISIBLE);
                    discountView.setVisibility(View.VISIBLE);
                    discountView.setText(good.discount + "%\noff");
                    hotIconView.setImageResource(R.drawable.meet_vip_discount_icon);
                }else if (good.hot == 1 && repurchaseProduct == null){
                    discountView.setVisibility(View.GONE);
                    hotIconView.setVisibility(View.VISIBLE);
                    hotIconView.setImageResource(R.drawable.meet_vip_best_icon);
                }else {
                    discountView.setVisibility(View.GONE);
                    hotIconView.setVisibility(View.GONE);
                }

                sendPayButton.setText(good.getDisplayPriceText());

                // Created on each bind so the dialog gets this row's product. Both the button and
                // the whole card use the same listener.
                View.OnClickListener clickListener = (v)->{

                    PayTypeDialog.showPayDialog(container, good, null, null,new WalletPayCallback(CardViewHolder.this));
                    HashMap<String, String> params = new HashMap<>();
                    params.put("key_from", fromKey);
                    params.put("id", good.productId);
                    StatReporter.reportClick("m_wallet", "payitem", params);

                };

                sendPayButton.setOnClickListener(clickListener);
                cardLayout.setOnClickListener(clickListener);
            }

        }
    }

    public class RepurchaseViewHolder extends BaseViewHolder {

        final MyWalletFragment fragment = MyWalletFragment.this;

        View cardLayout;
        TextView savePriceView;
        SimpleDraweeView goodsIcon;
        TextView coinNumberView;
        TextView sendPayButton;
        TextView discountView;
        private View.OnClickListener clickListener;

        RepurchaseViewHolder(View itemView) {
            super(itemView);
            cardLayout = itemView.findViewById(R.id.card_ll);
            savePriceView = itemView.findViewById(R.id.save_money);
            goodsIcon = itemView.findViewById(R.id.sdv_good_icon);
            coinNumberView = itemView.findViewById(R.id.coin_number);
            sendPayButton = itemView.findViewById(R.id.send_pay);
            // Kept only as a local variable, so this holder never shows or hides the hot icon.
            ImageView hotIconView = itemView.findViewById(R.id.hot_icon);
            discountView = itemView.findViewById(R.id.discount_tv);
        }

        @Override
        public void bind(int position) {
            // Set before the type check, so every repurchase card shows the same fixed badge text.
            discountView.setText("GET 1\nFREE");
            WalletItem item = walletItems.get(position);
            if (item.getViewType() == WalletItemTypes.REPURCHASE_TYPE) {
                VipProduct good = ((RepurchaseItem)item).getGoods();
                // Shows half the coins followed by " x2": a coin value of 1000 gives "500 x2".
                // Integer division drops any remainder, so 1001 also gives "500 x2".
                coinNumberView.setText(String.valueOf(good.coin / 2).concat(" x2"));
                sendPayButton.setText(good.getDisplayPriceText());
                
                goodsIcon.setImageURI(good.icon);

                // Made on every bind, so the callback gets the card's position in the current list.
                clickListener = (v)->{
                    // 续购商品
                    PayAnalytics.trackPayClick("m_freeone_benefit", "m_wallet");
                    PayTypeDialog.showPayDialog(container, good, null, null,new RepurchasePayCallback(RepurchaseViewHolder.this, position));
                };

                sendPayButton.setOnClickListener(clickListener);
                cardLayout.setOnClickListener(clickListener);
            }
        }
    }
}

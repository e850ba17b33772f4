/*
 * A store product from the server that also serves as a wallet list item. Its getters build
 * display prices, using localized values set after loading when present and the server's strings
 * otherwise. getViewType lets WalletItemTypes choose its card layout.
 */
package com.dg.newmeet.network.response;

import android.text.TextUtils;

import com.dg.newmeet.config.VipConfig;
import com.dg.newmeet.ui.my.MyWalletFragment;
import com.dg.newmeet.ui.my.WalletItemTypes;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Currency;

public class VipProduct implements Serializable, MyWalletFragment.WalletItem {

    @SerializedName("icon")
    public String icon = "";

    @SerializedName("price")
    public String price = "";

    @SerializedName("title")
    public String title = "";

    @SerializedName("showPrice")
    public String showPrice = "";

    @SerializedName("productId")
    public String productId;

    @SerializedName("discount")
    public int discount;

    @SerializedName("hot")
    public int hot;

    @SerializedName("coin")
    public int coin;

    @SerializedName("sort")
    public int sort;

    @SerializedName("type")
    public String type;

    @SerializedName("give")
    public int give;

    @SerializedName("vipDay")
    public int vipDay;

    public String localizedPrice = "";

    /**
     * Set only by formatLocalPrice; until then getDisplayPrice falls back.
     */
    private String localizedShowPrice = "";

    @SerializedName("currency")
    public String currency = "";
    /**
     * Has no annotation. When it is below 1, getPriceValue returns coin instead.
     */
    public long priceMicros;

    @SerializedName("originalPrice")
    public String originalPrice = "";

    /**
     * Returns early on an empty code or symbol, keeping the old value; an unknown code makes
     * Currency.getInstance throw IllegalArgumentException. It uses the priceMicros parameter, not
     * the field. Example: USD and 4990000 double to 9980000, then divide to 9.98, giving "$9.98".
     * "##.##" drops trailing zeros, so 5000000 gives "$10".
     */
    public void formatLocalPrice(String currencyCode, long priceMicros) {
        if (TextUtils.isEmpty(currencyCode)) return;
        Currency currencyInstance = Currency.getInstance(currencyCode);
        if (null == currencyInstance) return;

        String symbol = currencyInstance.getSymbol();
        if (TextUtils.isEmpty(symbol)) return;

        double showPriceNumber = priceMicros * 2.0;
        DecimalFormat decimalFormat = new DecimalFormat("##.##");
        showPriceNumber /= 1000000.0;
        localizedShowPrice = symbol + decimalFormat.format(showPriceNumber);
    }

    /**
     * The fallback joins currency and originalPrice with no space, for example "USD" and "9.99"
     * give "USD9.99".
     */
    public String getDisplayPrice() {
        if (TextUtils.isEmpty(localizedShowPrice)) {
            return currency + originalPrice;
        }
        return localizedShowPrice;
    }

    /**
     * The fallback puts a space between currency and price.
     */
    public String getDisplayPriceText() {
        if (TextUtils.isEmpty(localizedPrice)) {
            return currency + " " + price;
        }
        return localizedPrice;
    }

    /**
     * Example: 4990000 micros gives 4.99; 0 micros gives coin as a double.
     */
    public double getPriceValue() {
        if (priceMicros < 1) {
            return (double) coin;
        }
        return priceMicros * 1.0 / 1000000.0;
    }

    /**
     * Loads VipConfig on every call to decide between the full price text and showPrice.
     */
    public String getShowPriceText() {
        if (VipConfig.load().vipShowTotalPrice) {
            return getDisplayPriceText();
        }
        return showPrice;
    }

    /**
     * True only when type equals "VIP_SUB"; a null type gives false.
     */
    public boolean isVipSubscription() {
        return "VIP_SUB".equals(type) || "VIP_SUB".equals(type);
    }

    @Override
    public int getViewType() {
        return WalletItemTypes.cardViewType(this);
    }
}

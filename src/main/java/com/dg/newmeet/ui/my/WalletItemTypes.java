/*
 * Holds the view type ids that WalletAdapter switches on: 1000 for the header, 1001 for a coin
 * card and 1002 for the repurchase card.
 */
package com.dg.newmeet.ui.my;

public final class WalletItemTypes {
    public static final int CARD_TYPE = 1001;
    public static final int HEADER_TYPE = 1000;
    public static final int REPURCHASE_TYPE = 1002;


    /**
     * Ignores its argument and always returns CARD_TYPE.
     */
    public static int cardViewType(MyWalletFragment.WalletItem item) {
        return CARD_TYPE;
    }


}

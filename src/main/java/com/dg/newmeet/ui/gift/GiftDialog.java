/*
 * A dialog fragment that shows the gift catalogue in a grid with the user's coin balance and a
 * recharge button, and sends the tapped gift to one peer. The peer id, the IM/video flag and the
 * starting balance travel in the fragment arguments and are read back in onCreate. setBalance
 * keeps the field, the arguments and the label in step. The grid fills from GiftManager's shared
 * LiveData, and each tap runs sendGift, which reports the outcome through GiftSendListener.
 * Listeners are plain fields set by the host, so the host must set them again after the system
 * recreates the fragment.
 */
package com.dg.newmeet.ui.gift;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dg.newmeet.network.ApiClient;
import com.dg.newmeet.network.NoOpObserver;
import com.dg.newmeet.network.api.GiftApi;
import com.dg.newmeet.network.response.DataResponse;
import com.dg.newmeet.network.response.GiftListResponse;
import com.dg.newmeet.network.response.WalletInfo;
import com.dg.newmeet.ui.BaseRecyclerAdapter;
import com.facebook.drawee.view.SimpleDraweeView;
import com.videochat.livechat.wemeet.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Gift box: lists the gift catalogue with prices and the user's coins. Tapping a gift sends it to
 * the peer through api/gift/send; a gift that costs more than the balance is refused before any
 * request.
 */
public class GiftDialog extends DialogFragment {

    /**
     * onGiftSent gets the coins left as the server reports them. onCoinNotEnough also covers the
     * local price check, and onRechargeClick is the recharge button.
     */
    public interface GiftSendListener {
        void onGiftSent(GiftListResponse.GiftInfo giftInfo, long remaining);

        void onCoinNotEnough(GiftListResponse.GiftInfo giftInfo);

        void onRechargeClick();
    }

    /**
     * onShow runs on every onStart, so it can fire more than once if the dialog is stopped and
     * started again while open.
     */
    public interface GiftDismissListener {
        void onShow();

        void onDismiss();
    }

    private long peerUserId;
    private boolean fromIm;
    private long balance;
    /**
     * True from the moment a request is posted until its onNext or onError runs; while it is set,
     * taps are ignored.
     */
    private boolean sending;
    private TextView balanceView;
    private GiftSendListener sendListener;
    private GiftDismissListener dismissListener;

    /**
     * Arguments survive fragment recreation, so these three values come back in onCreate even when
     * the fields are lost.
     */
    public static GiftDialog newInstance(long peerUserId, boolean fromIm, long balance) {
        GiftDialog dialog = new GiftDialog();
        Bundle args = new Bundle();
        args.putLong("peer_user_id", peerUserId);
        args.putBoolean("from_im", fromIm);
        args.putLong("balance", balance);
        dialog.setArguments(args);
        return dialog;
    }

    public void setGiftSendListener(GiftSendListener listener) {
        this.sendListener = listener;
    }

    public void setGiftDismissListener(GiftDismissListener listener) {
        this.dismissListener = listener;
    }

    public void setBalance(long balance) {
        this.balance = balance;
        // Kept in the arguments too, so a balance set before onCreate is not replaced by the first one.
        if (getArguments() != null) {
            getArguments().putLong("balance", balance);
        }
        // balanceView is null until onCreateView, so an early call only updates the field and the
        // arguments, and the label picks the value up when the view is built.
        if (balanceView != null) {
            balanceView.setText(getString(R.string.gift_balance, balance));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            peerUserId = args.getLong("peer_user_id");
            fromIm = args.getBoolean("from_im");
            balance = args.getLong("balance");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_gift, container, false);
        balanceView = root.findViewById(R.id.gift_balance);
        // Fills the label from the value read in onCreate, or from a setBalance that ran before
        // the view existed.
        setBalance(balance);
        root.findViewById(R.id.gift_recharge).setOnClickListener(v -> {
            if (sendListener != null) {
                sendListener.onRechargeClick();
            }
        });

        RecyclerView giftList = root.findViewById(R.id.gift_list);
        giftList.setLayoutManager(new GridLayoutManager(getContext(), 4));
        GiftAdapter adapter = new GiftAdapter(this);
        // The gift is looked up at click time, so it matches the list shown after any
        // replaceItems.
        adapter.setOnItemClickListener((itemView, position) -> sendGift(adapter.getItem(position)));
        giftList.setAdapter(adapter);
        // Observed with the view's lifecycle, so the observer goes away with the view and is added
        // again if the view is rebuilt. A null list, as held before the first load or after
        // GiftManager.reset, leaves the grid as it was.
        GiftManager.getGiftData().observe(getViewLifecycleOwner(), gifts -> {
            if (gifts != null) {
                adapter.replaceItems(gifts);
            }
        });
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (dismissListener != null) {
            dismissListener.onShow();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    /**
     * One send at a time. The server answers with the coins left; a refusal counts as too few
     * coins.
     */
    private void sendGift(GiftListResponse.GiftInfo gift) {
        if (gift == null || sending) {
            return;
        }
        // Only a price above the balance stops the send: with 100 coins, a gift priced 100 is
        // sent, while one priced 101 goes to onCoinNotEnough and no request is made.
        if (balance < gift.price) {
            if (sendListener != null) {
                sendListener.onCoinNotEnough(gift);
            }
            return;
        }
        sending = true;
        // The request runs on the IO scheduler and results arrive on the main thread, so the
        // callbacks below can touch the label and show a toast; the channel sent is IM or VIDEO
        // according to fromIm.
        ApiClient.createService(GiftApi.class)
                .sendGift(gift.code, String.valueOf(peerUserId), fromIm ? "IM" : "VIDEO")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NoOpObserver<DataResponse<WalletInfo>>() {
                    @Override
                    public void onNext(DataResponse<WalletInfo> response) {
                        sending = false;
                        if (response != null && response.isSuccess() && response.data != null) {
                            // setBalance reads a string resource once the label exists, which
                            // needs the fragment attached; after detaching, only the field takes
                            // the new balance.
                            if (isAdded()) {
                                setBalance(response.data.balance);
                            } else {
                                balance = response.data.balance;
                            }
                            if (sendListener != null) {
                                sendListener.onGiftSent(gift, response.data.balance);
                            }
                        } else if (sendListener != null) {
                            sendListener.onCoinNotEnough(gift);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Clearing the flag lets another tap retry; the listener is not told, and
                        // a toast shows only while a context is still there.
                        sending = false;
                        if (getContext() != null) {
                            Toast.makeText(getContext(), R.string.gift_send_fail, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    private static class GiftAdapter extends BaseRecyclerAdapter<GiftListResponse.GiftInfo> {

        GiftAdapter(GiftDialog dialog) {
            // requireContext throws when the fragment is not attached; the adapter is built only
            // in onCreateView, where it is attached.
            super(dialog.requireContext());
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemViewHolder(inflater.inflate(R.layout.item_gift_box, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            GiftListResponse.GiftInfo gift = getItem(position);
            ((SimpleDraweeView) holder.itemView.findViewById(R.id.gift_icon)).setImageURI(gift.icon);
            ((TextView) holder.itemView.findViewById(R.id.gift_name)).setText(gift.name);
            ((TextView) holder.itemView.findViewById(R.id.gift_price)).setText(String.valueOf(gift.price));
        }
    }
}

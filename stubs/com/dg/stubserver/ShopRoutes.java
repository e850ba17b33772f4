// Part of the stand-in for the app's backend (see StubServer): gifts (GiftApi: the catalog, sending
// takes coins from the sender's wallet and credits the host), products and payments (UserApi's
// api/pay/currency/*, api/pay/config and PayApi: Play purchases verified once per purchase token,
// web-pay orders), the common config and the remote configs SdkCore asks for.
//
// Play purchases: originalJson is the JSON the billing stand-in (stubs/com/android/billingclient)
// produces: productId, purchaseToken, orderId, purchaseTime, purchaseState (0 = purchased). The
// product of this server's own catalog is credited once per purchaseToken (coin + give coins, vipDay
// days of VIP); the same token again answers 5003.
package com.dg.stubserver;

import com.dg.stubserver.StubServer.ApiError;
import com.dg.stubserver.Store.Gift;
import com.dg.stubserver.Store.Order;
import com.dg.stubserver.Store.Product;
import com.dg.stubserver.Store.User;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static com.dg.stubserver.Store.CUSTOM;
import static com.dg.stubserver.Store.DAY;
import static com.dg.stubserver.Store.map;

final class ShopRoutes {
    private final Store st;

    ShopRoutes(StubServer s, Store st) {
        this.st = st;
        s.on("api/gift/list", r -> st.seed.gifts);
        s.on("api/gift/send", r -> sendGift(r.me(), r.user("toUserId"), (int) r.num("code"), r.str("scene")));

        s.on("api/pay/config", r -> map("icon", st.seed.currencyIcons.getOrDefault(r.str("currency"), "")));
        s.on("api/pay/currency/list", r -> {
            List<Product> out = new ArrayList<>();
            for (Product p : st.seed.products) if (p.type.equals(r.need("payType"))) out.add(p);
            out.sort(Comparator.comparingInt(p -> p.sort));
            return out;
        });
        s.on("api/pay/currency/payScene", r -> {
            List<Product> out = new ArrayList<>();
            for (String id : st.seed.scenes.getOrDefault(r.need("payScene"), new ArrayList<>())) out.add(st.product(id));
            return out;
        });
        // A web-pay order; it completes only through stub/webpay/complete.
        s.on("api/pay/currency/dp", r -> {
            User me = r.me();
            Order o = new Order();
            o.productId = product(r.need("productId")).productId;
            o.no = st.nextId("DP");
            o.userId = me.id;
            st.orders.put(o.no, o);
            return map("url", st.baseUrl + "webpay?merTransNo=" + o.no, "merTransNo", o.no);
        });
        s.on("webpay", r -> {
            Order o = st.orders.get(r.str("merTransNo"));
            Product p = o == null ? null : st.product(o.productId);
            String text = o == null ? "No such order." : "Order " + o.no + ": " + p.title + ", " + p.currency + " " + p.price + " (" + o.status + ")";
            return new StubServer.Raw("text/html; charset=utf-8", "<html><body><p>" + text + "</p></body></html>");
        });
        s.on("api/pay/order", r -> {
            User me = r.me();
            Order o = st.orders.get(r.need("merTransNo"));
            if (o == null || o.userId != me.id) throw new ApiError(400, "no such order");
            return map("tradeStatus", o.status);
        });
        s.on("api/pay/google", r -> verify(r.me(), r.need("originalJson")));
        s.on("api/pay/google/subscribe", r -> verify(r.me(), r.need("originalJson")));
        // The purchase behind the running subscription, or no result.
        s.on("api/pay/google/subscription/current", r -> {
            User me = r.me();
            Store.Purchase last = null;
            for (Store.Purchase p : st.purchases) {
                if (p.userId == me.id && "VIP_SUB".equals(st.product(p.productId).type)) last = p;
            }
            return last == null || !st.vip(me) ? null : map("productId", last.productId, "purchaseToken", last.token);
        });

        s.on("api/config/common", r -> st.seed.common);
        s.on("sdk/config", r -> st.configs.get(r.str("id")));
    }

    Map<String, Object> sendGift(User me, User to, int code, String scene) throws ApiError {
        Gift g = gift(code);
        if (to.id == me.id) throw new ApiError(400, "cannot send a gift to yourself");
        if (me.coins < g.price) throw new ApiError(7001, "not enough coins");
        me.coins -= g.price;
        to.income += g.price;
        Store.GiftLog log = new Store.GiftLog();
        log.from = me.id;
        log.to = to.id;
        log.code = code;
        log.coins = g.price;
        log.time = System.currentTimeMillis();
        st.gifts.add(log);
        // In the chat the sender's app sends the gift message itself; in a call the server tells the peer.
        if (!"IM".equals(scene)) st.push(to.id, me.id, CUSTOM, "GIFT", "1002", giftBody(g));
        return map("balance", me.coins, "isExchange", 0);
    }

    Map<String, Object> completeWebPay(String no, String status) throws ApiError {
        Order o = st.orders.get(no);
        if (o == null) throw new ApiError(400, "no such order");
        if (!"pending".equals(o.status)) throw new ApiError(5003, "order already " + o.status);
        if ("success".equals(status)) credit(st.users.get(o.userId), st.product(o.productId), "dp:" + o.no, o.no);
        o.status = "success".equals(status) ? "success" : "failed";
        return map("tradeStatus", o.status);
    }

    private Object verify(User me, String originalJson) throws ApiError {
        JsonObject j;
        try {
            j = JsonParser.parseString(originalJson).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new ApiError(400, "originalJson is not a purchase");
        }
        String token = text(j, "purchaseToken");
        if (token.isEmpty()) throw new ApiError(400, "no purchaseToken");
        if (j.has("purchaseState") && j.get("purchaseState").getAsInt() != 0) throw new ApiError(400, "purchase not completed");
        credit(me, product(text(j, "productId")), token, text(j, "orderId"));
        return null;
    }

    private void credit(User u, Product p, String token, String orderId) throws ApiError {
        if (!st.usedPurchaseTokens.add(token)) throw new ApiError(5003, "purchase already verified");
        long now = System.currentTimeMillis();
        u.coins += p.coin + p.give;
        u.amount += p.coin + p.give;
        if (p.vipDay > 0) u.vipExpire = Math.max(now, u.vipExpire) + p.vipDay * DAY;
        Store.Purchase rec = new Store.Purchase();
        rec.userId = u.id;
        rec.productId = p.productId;
        rec.token = token;
        rec.orderId = orderId;
        rec.time = now;
        st.purchases.add(rec);
    }

    private Product product(String productId) throws ApiError {
        Product p = st.product(productId);
        if (p == null) throw new ApiError(400, "unknown product " + productId);
        return p;
    }

    Gift gift(int code) throws ApiError {
        for (Gift g : st.seed.gifts) if (g.code == code) return g;
        throw new ApiError(400, "unknown gift " + code);
    }

    static Map<String, Object> giftBody(Gift g) {
        return map("code", g.code, "name", g.name, "icon", g.icon);
    }

    private static String text(JsonObject j, String k) {
        JsonElement e = j.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}

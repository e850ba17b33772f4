/*
 * Declares three static bind hooks, for header, body and footer, each taking a
 * PayTypeDialog.PayCallback.
 */
package com.dg.newmeet.ui.my;

public final class MyPageUtils {

    public static void bindHeader(PayTypeDialog.PayCallback payCallback) {

    }

    public static void bindBody(PayTypeDialog.PayCallback payCallback) {

    }

    public static void bindFooter(PayTypeDialog.PayCallback payCallback) {

    }
}

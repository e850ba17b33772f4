package com.dg.newmeet.utils;

import android.net.Uri;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.m0.d.b_2;
import com.facebook.o0.o.a_2;

public class FrescoImageUtils {

    /**
     * Does nothing for a null url, and the view keeps its current controller.
     */
    public static void loadImage(SimpleDraweeView simpleDraweeView, String url, a_2 imageControllerListener) {
        if (url != null) {
            com.facebook.o0.o.d_2 builder = com.facebook.o0.o.d_2.b(Uri.parse(url));
            builder.a(imageControllerListener);
            com.facebook.o0.o.c_2 request = builder.a();
            b_2 newBuilderWithSource = com.facebook.m0.b.a.c_2.a();
            newBuilderWithSource.b(request);
            ((com.facebook.m0.b.a.e_2) newBuilderWithSource).a_6(simpleDraweeView.getController());
            simpleDraweeView.setController((com.facebook.m0.b.a.d_2) ((com.facebook.m0.b.a.e_2) newBuilderWithSource).a());
        }
    }

}

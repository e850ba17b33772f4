/*
 * Loads an image URL into a SimpleDraweeView through Fresco, running the given postprocessor on
 * the decoded image.
 */
package com.dg.newmeet.utils;

import android.net.Uri;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.imagepipeline.request.BasePostprocessor;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

public class FrescoImageUtils {

    public static void loadImage(SimpleDraweeView simpleDraweeView, String url, BasePostprocessor postprocessor) {
        // A null URL leaves the view untouched, so it keeps whatever it showed before.
        if (url != null) {
            ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url));
            builder.setPostprocessor(postprocessor);
            ImageRequest request = builder.build();
            PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
            controllerBuilder.setImageRequest(request);
            // Passing the current controller lets Fresco reuse it rather than build a fresh one
            // for each load.
            controllerBuilder.setOldController(simpleDraweeView.getController());
            simpleDraweeView.setController(controllerBuilder.build());
        }
    }

}

/*
 * Binds AdsActivity: sets its layout by resource name, stores the image and skip views in its
 * fields, and routes a click on either view to host.onClick with that view's name.
 */
package com.zalrevio.plugin.ads;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrevio.bindview.Injector;
import com.zalrevio.bindview.finder.Finder;

public class AdsActivity$$Injector implements Injector<AdsActivity> {
    @Override
    public void inject(final AdsActivity host, Object root, final Finder finder) {
        // The layout is looked up by name and resource type, so renaming the layout file breaks it
        // at runtime rather than at compile time.
        host.setContentView(finder.resourceId(root, "activity_ads", "layout"));
        host.mImageView = (ImageView) finder.findView(root, "image");
        host.mSkip = (TextView) finder.findView(root, "skip");

        // The string passed here must match a case in AdsActivity.onClick, or the click only ends
        // the ad.
        finder.findView(root, "image").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.onClick("image");
            }
        });
        finder.findView(root, "skip").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.onClick("skip");
            }
        });
    }
}

/*
 * Sets up a GuideActivity in one inject call: the content view is set first from the
 * activity_guide layout, then the pager, dot indicator and taste image are looked up and stored in
 * the host's fields, along with the dot text and the dot drawables and colours.
 */
package com.zalrevio.plugin.guide;

import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalrevio.bindview.Injector;
import com.zalrevio.bindview.finder.Finder;

/**
 * Binds the layout, views and resources by name. The names must match the annotations on
 * GuideActivity.
 */
public class GuideActivity$$Injector implements Injector<GuideActivity> {
    @Override
    public void inject(final GuideActivity host, Object root, final Finder finder) {
        host.setContentView(finder.resourceId(root, "activity_guide", "layout"));
        host.mViewPager = (ViewPager) finder.findView(root, "view_pager");
        host.mIndicator = (LinearLayout) finder.findView(root, "indicator");
        host.mTaste = (ImageView) finder.findView(root, "taste");

        // dotShow gets the text of a string, while the four fields below get resource ids, looked
        // up by name and type.
        host.dotShow = finder.string(root, "guide_dot_show");
        host.dotSelResId = finder.resourceId(root, "guide_dot_select", "drawable");
        host.dotNorResId = finder.resourceId(root, "guide_dot_normal", "drawable");
        host.dotSelColorResId = finder.resourceId(root, "guide_dot_select_color", "color");
        host.dotNorColorResId = finder.resourceId(root, "guide_dot_normal_color", "color");
    }
}

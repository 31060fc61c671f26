/*
 * Shows a full-screen run of guide images that the user swipes through, with a row of indicator
 * dots under them. ViewInjector.inject fills the annotated views and resources first. The names in
 * the guide_img_ids array then set both how many dots there are and how many pages the pager
 * holds. A page listener keeps one dot enabled and shows the button only on the last page.
 * Pressing back is ignored, so that button, when its drawable exists, is the only way to leave.
 */
package com.zalrevio.plugin.guide;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalrevio.annotation.BindLayout;
import com.zalrevio.annotation.BindRes;
import com.zalrevio.annotation.BindView;
import com.zalrevio.annotation.ResType;
import com.zalrevio.bindview.ViewInjector;
import com.zalrevio.core.base.CoreEvent;
import com.zalrevio.core.utils.ResFinder;

@BindLayout("activity_guide")
public final class GuideActivity extends FragmentActivity {

    @BindView("view_pager")
    ViewPager mViewPager;

    @BindView("indicator")
    LinearLayout mIndicator;

    @BindView("taste")
    ImageView mTaste;

    /**
     * The dots are visible only when this string is exactly "1". Any other value makes them
     * INVISIBLE, and they still take up layout space.
     */
    @BindRes(value = "guide_dot_show", type = ResType.string)
    String dotShow;

    @BindRes(value = "guide_dot_select", type = ResType.drawable, returnId = true)
    int dotSelResId;

    @BindRes(value = "guide_dot_normal", type = ResType.drawable, returnId = true)
    int dotNorResId;

    /**
     * A value of 0 makes generateDotDrawable skip tinting, so the drawable keeps its own colors.
     */
    @BindRes(value = "guide_dot_select_color", type = ResType.color, returnId = true)
    int dotSelColorResId;

    @BindRes(value = "guide_dot_normal_color", type = ResType.color, returnId = true)
    int dotNorColorResId;

    /**
     * Drawable resource names, one for each page. This array's length sets both the page count and
     * the dot count.
     */
    private String[] imgIdNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing zero for both animations turns off the transition into this activity.
        overridePendingTransition(0, 0);

        // This must run before the lines below, because each of them reads fields that this call
        // fills.
        ViewInjector.inject(this);

        imgIdNames = getResources().getStringArray(ResFinder.arrayId(this, "guide_img_ids"));

        mIndicator.setVisibility("1".equals(dotShow) ? View.VISIBLE : View.INVISIBLE);
        for (int i = 0; i < imgIdNames.length; i++) {
            ImageView img = new ImageView(this);
            img.setImageDrawable(generateDotDrawable());
            // Only the first dot starts enabled, because the pager shows page 0 first. The enabled
            // state picks the selected image from the dot's state drawable.
            img.setEnabled(i == 0);
            mIndicator.addView(img, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Only the dot whose index matches the page is enabled. For example, with 4 dots,
                // position 2 enables child 2 and disables children 0, 1 and 3.
                for (int i = 0, n = mIndicator.getChildCount(); i < n; i++) {
                    mIndicator.getChildAt(i).setEnabled(i == position);
                }
                // With 4 images the button shows only at position 3 and is GONE on every other
                // page.
                mTaste.setVisibility(position == imgIdNames.length-1 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        int resId = ResFinder.drawableId(this, "guide_button");
        // ResFinder gives 0 when there is no guide_button drawable. In that case the button gets
        // no image and no click handler.
        if (resId != 0) {
            mTaste.setImageResource(resId);
            mTaste.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Posts event 101, then returns RESULT_OK to the caller and closes the guide.
                    CoreEvent.post(101, "引导页已关闭");
                    setResult(RESULT_OK);
                    finish();
                }
            });
        }


    }

    /**
     * The empty body swallows the back press, so the back key cannot dismiss the guide.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * The drawable is mutated before wrapping so that the tint does not spread to other drawables
     * loaded from the same resource.
     */
    private Drawable tintColor(int colorRes, Drawable d) {
        int color = ContextCompat.getColor(this, colorRes);
        d = DrawableCompat.wrap(d.mutate());
        DrawableCompat.setTintList(d, ColorStateList.valueOf(color));
        return d;
    }

    /**
     * Builds a new two-state drawable for each dot. The enabled state shows the selected image and
     * the disabled state shows the normal one, and each is tinted only when its color id is not 0.
     */
    private StateListDrawable generateDotDrawable() {
        Drawable select = ContextCompat.getDrawable(this, dotSelResId);
        Drawable nornal = ContextCompat.getDrawable(this, dotNorResId);

        if (dotSelColorResId != 0) {
            select = tintColor(dotSelColorResId, select);
        }
        if (dotNorColorResId != 0) {
            nornal = tintColor(dotNorColorResId, nornal);
        }

        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_enabled}, select);
        // The negated attribute matches views whose enabled state is false.
        drawable.addState(new int[]{-android.R.attr.state_enabled}, nornal);
        return drawable;
    }

    /**
     * This is a field initializer, but it reads imgIdNames only when the pager calls it.
     * setAdapter runs after onCreate has filled that array.
     */
    private PagerAdapter mPagerAdapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return imgIdNames.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView itemView = new ImageView(GuideActivity.this);
            // FIT_XY stretches the image to fill the page and ignores its aspect ratio.
            itemView.setScaleType(ImageView.ScaleType.FIT_XY);
            // Looks up the resource name at this position and turns it into a drawable id when the
            // page is built.
            itemView.setImageResource(ResFinder.drawableId(GuideActivity.this, imgIdNames[position]));
            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same view that instantiateItem added. isViewFromObject matches the two
            // by reference.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    };
}

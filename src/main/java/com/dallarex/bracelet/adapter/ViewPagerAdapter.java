/*
 * Serves a fixed, caller-filled list of views to a ViewPager, using each view as its own page key;
 * pageViews must be assigned before the pager counts pages.
 */
package com.dallarex.bracelet.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * ViewPager适配器，填充的view集合
 * **/
public class ViewPagerAdapter extends PagerAdapter {
    //界面列表
    public List<View> pageViews;
    @Override
    public int getCount() {
        return pageViews.size();
    }
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity works because instantiateItem returns the view itself as the key.
        return (view == object);
    }

    /**
     * 销毁view,这里不是销毁view对象,而是缓存view,使得要用的时候不用去设置视图，即不用去inflate.
     * ***/
    @Override
    public void destroyItem(ViewGroup container, int position, Object object)  {
        // Depends on list positions staying fixed while shown.
        container.removeView(pageViews.get(position));
    }

    /**
     * 产生view
     * **/
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(pageViews.get(position));
        return pageViews.get(position);
    }
}

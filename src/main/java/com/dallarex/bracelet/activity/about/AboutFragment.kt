/*
 * Shows an about screen with the app version and three rows that open bundled HTML pages in
 * WebActivity. onCreateView inflates the layout, onViewCreated fills the version text and
 * registers this fragment as the click listener for every row, and onClick picks the page from the
 * clicked row. DeviceUtils.isZh chooses between the zh and en assets for the describe and problem
 * pages, and the same check drives whether the agreement row is visible.
 */
package com.dallarex.bracelet.activity.about

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.util.DeviceUtils
import app.util.setViewVisible
import com.dallarex.bracelet.R
import com.dallarex.bracelet.activity.base.BaseFragment
import com.dallarex.bracelet.activity.other.WebActivity
import com.dallarex.bracelet.view.ItemSettingView
import kotlinx.android.synthetic.main.about_fragment.*

class AboutFragment : BaseFragment(), View.OnClickListener {
    override fun onClick(v: View?) {
        // The clicked view is matched against the synthetic view properties for the three row ids,
        // and a click from any other view does nothing.
        when (v) {
            mItemDescribe -> {
                val url = if (DeviceUtils.isZh(activity)) {
                    "file:///android_asset/bracelet/zh/introduce.html"
                } else {
                    "file:///android_asset/bracelet/en/introduce.html"
                }
                // activity!! throws if the click arrives after the fragment has been detached from
                // its activity.
                WebActivity.start(activity!!, url, getString(R.string.tv_use_document))
            }
            mItemAgreement -> {
                WebActivity.start(activity!!, "file:///android_asset/statement.html", getString(R.string.title_statement))
            }
            mItemProblem -> {
                val url = if (DeviceUtils.isZh(activity)) {
                    "file:///android_asset/problem_zh.html"
                } else {
                    "file:///android_asset/problem_en.html"
                }
                // Unlike the describe page, which sits under a per-language folder, the problem
                // page's language is in its file name.
                WebActivity.start(activity!!, url, getString(R.string.tv_common_problem))
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.about_fragment, container, false)
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // The version text has two lines: the version label, a newline, then the name returned by
        // DeviceUtils.getVersionName.
        requireView().findViewById<TextView>(R.id.mTvVersion).let {
            it.text = "${getString(R.string.about_version)}\n${DeviceUtils.getVersionName(activity)}"
        }
        requireView().findViewById<ItemSettingView>(R.id.mItemDescribe).setOnClickListener(this)
        requireView().findViewById<ItemSettingView>(R.id.mItemProblem).setOnClickListener(this)
        requireView().findViewById<ItemSettingView>(R.id.mItemAgreement).setOnClickListener(this)
        // Visibility comes from the same isZh check that onClick uses to choose languages.
        requireView().findViewById<ItemSettingView>(R.id.mItemAgreement).setViewVisible(DeviceUtils.isZh(activity))
    }


    override fun onDestroyView() {
        super.onDestroyView()

    }

    companion object {

        /**
         * Takes no arguments, so no Bundle has to survive re-creation.
         */
        fun newInstance(): AboutFragment {
            return AboutFragment()
        }
    }
}

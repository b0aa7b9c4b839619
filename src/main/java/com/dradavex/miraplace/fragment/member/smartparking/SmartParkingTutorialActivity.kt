/*
 * Shows a swipeable smart parking tutorial whose images come from the API, with a toolbar action
 * that closes the screen. onCreate binds the views and sets up the optional "don't show again"
 * checkbox from an intent flag. It then requests the images. Only when the request delivers a list
 * does setupViewPager attach the adapter, the page indicator and a page listener. That listener
 * labels the right toolbar button "done" on the last page and "skip" elsewhere. Both labels finish
 * the activity, as rightButtonClick does.
 */
package com.dradavex.miraplace.fragment.member.smartparking

import android.os.Bundle
import android.widget.ProgressBar
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import com.dradavex.miraplace.R
import com.dradavex.miraplace.Preferences
import com.dradavex.miraplace.api.APIManager
import com.dradavex.miraplace.api.APIResponseObserver
import com.dradavex.miraplace.base.BaseToolbarActivity
import com.dradavex.miraplace.extensions.getLanguageString
import com.dradavex.miraplace.model.SmartParkingTutorial
import com.dradavex.miraplace.setGone
import com.dradavex.miraplace.widget.MiraCheckBox
import com.rd.PageIndicatorView

class SmartParkingTutorialActivity : BaseToolbarActivity() {

    private lateinit var vp: ViewPager
    private lateinit var piv: PageIndicatorView
    private lateinit var checkBox: MiraCheckBox
    private lateinit var pb: ProgressBar
    private lateinit var tvDontShowAgain: TextView
    /**
     * Nullable because it is created only after the image request succeeds; until then the pager
     * has no adapter.
     */
    private var adapter: SmartParkingTutorialPagerAdapter? = null

    override val contentRes = R.layout.activity_smart_parking_tutorial

    override fun toolbarTitle(): String? = null

    override fun leftButtonRes(): Int = 0

    override fun backgroundDrawable(): Int {
        return R.drawable.bg_1
    }

    override fun leftButtonClick() {
    }

    override fun rightButtonText(): String? = getLanguageString("skip")

    override fun rightButtonClick() {
        finish()
    }

    override var toolbarHasLogo = false

    override fun setTextLang() {
        tvDontShowAgain.text = getLanguageString("smart_parking_tutorial_dont_show_again")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        vp = findViewById(R.id.vp_smart_parking_tutorial)
        piv = findViewById(R.id.piv_smart_parking_tutorial)
        checkBox = findViewById(R.id.checkbox_smart_parking_tutorial_dont_show_again)
        tvDontShowAgain = findViewById(R.id.tv_smart_parking_tutorial_dont_show_again)
        pb = findViewById(R.id.pb_smart_parking_tutorial)

        // The flag defaults to true, so the checkbox and its label are shown unless the caller
        // passes false.
        val showDontShowAgain = intent.getBooleanExtra("show_dont_show_again", true)
        if (!showDontShowAgain) {
            setGone(true, checkBox, tvDontShowAgain)
        } else {
            // The saved value is restored before the listener is attached, so restoring it does
            // not write it back; after that each toggle is saved at once.
            checkBox.setChecked(Preferences.getDontShowSmartParkingTutorial(this))
            checkBox.setOnCheckedChangeListener { _, isCheck ->
                Preferences.setDontShowSmartParkingTutorial(
                    this@SmartParkingTutorialActivity,
                    isCheck
                )
            }
        }

        // The observer is given the progress bar, and the pager is filled only in onNext.
        APIManager.getSmartParkingTutorialImages(this).subscribe(
            APIResponseObserver(
                activity = this, progressBar = pb, onNext = {
                    // success
                    setupViewPager(it)

                })
        )
    }

    private fun setupViewPager(tutorialImages: List<SmartParkingTutorial>) {
        adapter = SmartParkingTutorialPagerAdapter(this, tutorialImages)
        vp.adapter = adapter
        // The indicator is bound after the adapter is set, so it picks up the fetched page count.
        piv.setViewPager(vp)
        vp.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                // With N images the last index is N - 1, so with 4 images page 3 shows "done". The
                // first label comes from rightButtonText, because this listener runs only when the
                // selection changes.
                if (adapter != null && position == adapter!!.count - 1) {
                    val done = getLanguageString("done")
                    updateRightText(true, done, R.color.mira_black) {
                        finish()
                    }
                } else {
                    val skip = getLanguageString("skip")
                    updateRightText(true, skip, R.color.mira_black) {
                        finish()
                    }
                }
            }

            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

        })
    }
}

/*
 * Shows a full-screen welcome screen, optionally asks for consent through StatementDialogFragment,
 * then refreshes a locally stored database before handing off to MainActivity.
 * checkDatabaseVersion is reached either straight from onCreate or from the dialog's onConfirm. It
 * builds a chain: VersionFetcher emits one FirVersion, map downloads a newer database, and zip
 * pairs that with a tick. Success and error both end in openMainActivity, so the main screen opens
 * even when the check fails. The Disposable in subscription is the only state the chain shares
 * with the activity's lifecycle.
 */
package com.dallarex.bracelet.activity.other

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import androidx.viewpager.widget.ViewPager
import app.repository.base.DatabaseManager
import app.retry.RetryWithDelay
import app.retry.SchedulerUtils
import app.util.DeviceUtils
import app.util.FirmwareDownloader
import app.util.setViewVisible
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.ObservableOnSubscribe
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.BiFunction
import io.reactivex.rxjava3.functions.Consumer
import com.dallarex.bracelet.R
import com.dallarex.bracelet.activity.base.BaseActivity
import com.dallarex.bracelet.adapter.ViewPagerAdapter
import com.dallarex.bracelet.entity.data.FirVersion
import com.dallarex.bracelet.utils.SPUtils
import com.dallarex.bracelet.view.dialog.StatementDialogFragment
import java.util.concurrent.TimeUnit

class WelcomeActivity : BaseActivity(), StatementDialogFragment.Listener {

    /**
     * Holds the running version-check chain so onDestroy can dispose it and stop openMainActivity
     * from running after the activity is gone.
     */
    private var subscription: Disposable? = null

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_welcome)
        // The preference defaults to true, so on a first launch with no stored value the dialog
        // depends only on DeviceUtils.shouldShowStatement.
        if (SPUtils.getBoolean("SP_SHOW_AUTHORIZE", true) && DeviceUtils.shouldShowStatement(this)) {
            // The dialog is posted on the decor view and shown 300 ms later. Its onConfirm or
            // onCancel then either continues the check or closes the screen.
            window.decorView.postDelayed({
                StatementDialogFragment().show(supportFragmentManager, "StatementDialog")
            }, 300)
        } else {
            checkDatabaseVersion()
        }
    }

    override fun onDestroy() {
        subscription?.dispose()
        super.onDestroy()
    }

    override fun onConfirm() = checkDatabaseVersion()

    override fun onCancel() = finish()

    private fun checkDatabaseVersion() {
        val firVersion = Observable.create(VersionFetcher)
            .map {
                // Downloads the newer database when the server reports a higher version
                val oldVersion = SPUtils.getInt("SP_SERVICE_DB_VERSION", 0)
                if (oldVersion < it.versionCode) {
                    if (FirmwareDownloader.downloadPersonDb(it.loadUrl, this))
                        // The version is recorded only when the download reports success, so a
                        // failed download is attempted again on the next launch.
                        SPUtils.put("SP_SERVICE_DB_VERSION", it.versionCode)
                }
            }
        val seconds = Observable.intervalRange(0, 3, 0, 1, TimeUnit.SECONDS)
        // Zip emits once a version result and a tick are both available. IgnoreTickCombiner
        // discards both values, so only the timing and completion of the pair matter.
        subscription = Observable.zip(firVersion, seconds, IgnoreTickCombiner)
            .retryWhen(RetryWithDelay(2, 1000))
            .compose(SchedulerUtils.applySchedulers())
            .subscribe(Consumer { openMainActivity() }, Consumer { openMainActivity() })
    }

    private fun openMainActivity() {
        // The database is initialised before MainActivity starts, so a database downloaded during
        // the check is the one opened.
        DatabaseManager.getInstance().initDataBase(this)
        startActivity(Intent(this, MainActivity::class.java))
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        // Finishing removes the welcome screen from the back stack.
        finish()
    }

    private object IgnoreTickCombiner : BiFunction<Unit, Long, Unit> {
        override fun apply(unit: Unit, tick: Long) = Unit
    }

    private object VersionFetcher : ObservableOnSubscribe<FirVersion> {

        /**
         * A throw from fetchVersionInfo inside Observable.create is delivered as onError, which
         * sends the chain into its retry and then its error consumer.
         */
        override fun subscribe(emitter: ObservableEmitter<FirVersion>) {
            // The server base comes from preferences, falling back to a built-in default, and the
            // fixed version file path is appended to it.
            val firVersion = FirmwareDownloader.fetchVersionInfo(
                SPUtils.getString("SP_DB_SERVER", "https://static.vendor.example") + "/static/braceletDB/version.xml")
            emitter.onNext(firVersion)
            emitter.onComplete()
        }

    }

    class PageChangeListener : ViewPager.OnPageChangeListener {

        /**
         * Both lateinit fields must be assigned before the pager delivers onPageSelected, or
         * accessing them throws.
         */
        lateinit var activity: WelcomeActivity
        lateinit var pagerAdapter: ViewPagerAdapter

        override fun onPageScrollStateChanged(state: Int) = Unit

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) = Unit

        override fun onPageSelected(position: Int) {
            // Only the last page makes mBtnNext visible and fades it to full opacity over 500 ms.
            // Every other page fades it to transparent and hides it.
            if (position == pagerAdapter.count - 1) {
                activity.findViewById<Button>(R.id.mBtnNext).setViewVisible(true)

                activity.findViewById<Button>(R.id.mBtnNext).animate()
                        .alpha(1f)
                        .setDuration(500)
            } else {
                activity.findViewById<Button>(R.id.mBtnNext).animate()
                        .alpha(0f)
                        .setDuration(500)
                activity.findViewById<Button>(R.id.mBtnNext).setViewVisible(false)
            }
        }
    }
}

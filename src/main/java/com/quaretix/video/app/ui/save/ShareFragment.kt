/*
 * Shows a saved video's thumbnail and file path, and lets the user preview it or send it to other
 * apps. The path comes from the arguments that newInstance sets. onViewCreated loads the
 * thumbnail, shows the path and fills a horizontal list with one cell per SharePlatform. Tapping a
 * cell goes through ShareAdapter.onClick to one share method. Each share method builds a content
 * URI with ShareProvider and starts an activity for result under one shared request code.
 * onActivityResult hides the progress dialog for that code and passes the result to the Facebook
 * CallbackManager, which exists only once a Facebook share has been started.
 */
package com.quaretix.video.app.ui.save

import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import butterknife.BindView
import butterknife.OnClick
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.Sharer
import com.facebook.share.model.ShareVideo
import com.facebook.share.model.ShareVideoContent
import com.facebook.share.widget.ShareDialog
import com.google.android.gms.plus.PlusShare
import com.quaretix.video.R
import com.quaretix.video.app.TheApplication
import com.quaretix.video.app.ui.base.BaseFragment
import com.quaretix.video.app.config.AdConfig
import com.quaretix.video.app.config.Analytics
import com.quaretix.video.app.widget.ArrayRecyclerAdapter
import com.quaretix.video.app.widget.SparseViewHolder
import com.quaretix.video.util.CommonUtil
import com.quaretix.video.util.ScreenUtil
import com.trello.rxlifecycle2.android.FragmentEvent
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Predicate
import java.io.File
import java.util.concurrent.TimeUnit

class ShareFragment : BaseFragment() {

    /**
     * Stays null until shareToFacebook runs. Each Facebook share replaces it, and onActivityResult
     * forwards results to it.
     */
    private var callbackManager: CallbackManager? = null

    @BindView(R.id.er)
    lateinit var mImageView: ImageView

    @BindView(R.id.et)
    lateinit var mRecyclerView: RecyclerView

    @BindView(R.id.es)
    lateinit var mShareSavePath: TextView

    /**
     * Set only by newInstance, in the arguments, so a fragment the system recreates keeps it.
     * Create this fragment through newInstance.
     */
    private val mPath: String
        get() = arguments.getString(pathKey)!!

    /**
     * Built on first use with the fragment's context. hideProgress in onDestroyView also reaches
     * it, so it can be created without ever being shown. It is indeterminate because the share
     * apps report no progress.
     */
    private val mProgressDialog: ProgressDialog by lazy {
        ProgressDialog(context, R.style.ej).apply {
            isIndeterminate = true
        }
    }

    override fun getLayoutRes(): Int {
        return R.layout.ay
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Emits the path once and drops it if empty. It waits 500 ms on RxJava's default
        // computation scheduler, then switches to the main thread, which Glide needs to set the
        // ImageView. Binding to DESTROY_VIEW drops the pending emission if the view goes away
        // during the delay. DiskCacheStrategy.NONE makes Glide decode the file each time instead
        // of reusing a disk-cached copy.
        Observable.just(mPath).filter(NonEmptyFilter).delay(500L, TimeUnit.MILLISECONDS).compose(bindUntilEvent<String>(FragmentEvent.DESTROY_VIEW))
            .observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<String> { s ->
                Glide.with(this).load(s).centerCrop().placeholder(com.quaretix.video.R.color.cq).diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(getImageView())
            })
        mShareSavePath.text = mPath
        // One horizontal row of platforms.
        mRecyclerView.setLayoutManager(LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false))
        // Declaration order sets the row order: WhatsApp, Instagram, Facebook, GooglePlus, More.
        val list = SharePlatform.values().toList()
        // The same 20dp gap that ShareAdapter uses to work out item width.
        val spacing = ScreenUtil.dpToPx(20.0f)
        mRecyclerView.setAdapter(ShareAdapter(context, list))
        mRecyclerView.addItemDecoration(SpacingDecoration(spacing))
    }

    fun getImageView(): ImageView {
        return mImageView
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // All share launches use one request code, so the result cannot tell which platform was
        // used. The dialog is hidden for any of them. callbackManager is null unless a Facebook
        // share ran, so the safe call skips it otherwise.
        if (requestCode == Companion.getRequestCodeValue()) {
            hideProgress()
            callbackManager?.onActivityResult(requestCode, resultCode, data)
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onDestroyView() {
        // Dismissing here keeps the dialog from outliving the view's window.
        super.onDestroyView()
        hideProgress()
    }

    @OnClick
    fun previewVideo() {
        // Any app that views the video MIME type may open the file. The read-URI grant lets it
        // read the content URI. If no app matches, a toast is shown instead.
        val intent = Intent("android.intent.action.VIEW")
        intent.setDataAndType(ShareProvider.getShareUri(File(mPath)), AdConfig.getVideoMimeType())
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            ScreenUtil.showToastMessage(TheApplication.getInstance(), "No apps could open this video file")
        }
    }

    private fun showProgress() {
        mProgressDialog.show()
    }

    private fun hideProgress() {
        // Dismissing is skipped when the dialog is not showing.
        if (mProgressDialog.isShowing) {
            mProgressDialog.dismiss()
        }
    }

    private fun shareToInstagramIntent() {
        // Checks the app by package name before showing progress. Setting the package on the
        // intent limits delivery to that one app.
        if (CommonUtil.isAppInstalled(TheApplication.getInstance(), "com.instagram.android")) {
            showProgress()
            val intent = Intent("android.intent.action.SEND")
            intent.setPackage("com.instagram.android")
            intent.putExtra("android.intent.extra.STREAM", ShareProvider.getShareUri(File(mPath)))
            intent.setType(AdConfig.getVideoMimeType())
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            try {
                startActivityForResult(intent, Companion.getRequestCodeValue())
            } catch (e: ActivityNotFoundException) {
            }
        } else {
            ScreenUtil.showToast(TheApplication.getInstance(), com.quaretix.video.R.string.c4)
        }
    }

    private fun shareToWhatsApp() {
        // Same pattern as the Instagram share, aimed at another package with its own not-installed
        // message.
        if (CommonUtil.isAppInstalled(TheApplication.getInstance(), "com.whatsapp")) {
            showProgress()
            val intent = Intent("android.intent.action.SEND")
            intent.setPackage("com.whatsapp")
            intent.putExtra("android.intent.extra.STREAM", ShareProvider.getShareUri(File(mPath)))
            intent.setType(AdConfig.getVideoMimeType())
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            try {
                startActivityForResult(intent, Companion.getRequestCodeValue())
            } catch (e: ActivityNotFoundException) {
            }
        } else {
            ScreenUtil.showToast(TheApplication.getInstance(), com.quaretix.video.R.string.c5)
        }
    }

    private fun shareToFacebook() {
        // The SDK decides whether its dialog can show video content. A fresh CallbackManager is
        // registered under the shared request code, so onActivityResult can route the dialog's
        // result to it.
        if (ShareDialog.canShow(ShareVideoContent::class.java)) {
            showProgress()
            val uri = ShareProvider.getShareUri(File(mPath))
            val video = ShareVideo.Builder().setLocalUrl(uri).build()
            val content = ShareVideoContent.Builder().setVideo(video).setContentTitle("VideoEditor")
                .setContentDescription("The 'Hello Facebook' sample showcases simple Facebook integration").build()
            callbackManager = CallbackManager.Factory.create()
            val shareDialog = ShareDialog(this)
            shareDialog.registerCallback(callbackManager, FacebookCallbackHandler(), Companion.getRequestCodeValue())
            shareDialog.show(content)
        } else {
            ScreenUtil.showToast(TheApplication.getInstance(), com.quaretix.video.R.string.c2)
        }
    }

    private fun shareToGooglePlus() {
        if (CommonUtil.isAppInstalled(TheApplication.getInstance(), "com.google.android.apps.plus")) {
            showProgress()
            // PlusShare.Builder produces the send intent. The stream URI, MIME type and flags are
            // then set the same way as the other explicit shares.
            val builder = PlusShare.Builder(context)
            builder.addStream(ShareProvider.getShareUri(File(mPath)))
            builder.setType(AdConfig.getVideoMimeType())
            val intent = builder.intent
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            try {
                startActivityForResult(intent, Companion.getRequestCodeValue())
            } catch (e: ActivityNotFoundException) {
            }
        } else {
            ScreenUtil.showToast(TheApplication.getInstance(), com.quaretix.video.R.string.c3)
        }
    }

    private fun shareToMore() {
        // Makes no install check and shows no progress dialog. The chooser lists every app that
        // accepts the video MIME type, and its result still arrives under the shared request code.
        val intent = Intent("android.intent.action.SEND")
        intent.setType(AdConfig.getVideoMimeType())
        intent.putExtra("android.intent.extra.STREAM", ShareProvider.getShareUri(File(mPath)))
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivityForResult(
            Intent.createChooser(intent, getString(R.string.co)),
            Companion.getRequestCodeValue()
        )
    }

    /**
     * title serves both as the cell label and as the analytics label in ShareAdapter.onClick.
     */
    enum class SharePlatform(val iconRes: Int, val title: String) {
        WhatsApp(R.drawable.fr, "WhatsApp"),
        Instagram(R.drawable.f3, "Instagram"),
        Facebook(R.drawable.ex, "Facebook"),
        GooglePlus(R.drawable.f2, "Google+"),
        More(R.drawable.f5, "More")
    }

    /**
     * It is inner so onClick can call the fragment's private share methods.
     */
    private inner class ShareAdapter(context: Context, objects: List<SharePlatform>) :
        ArrayRecyclerAdapter<SharePlatform>(context, objects), View.OnClickListener {

        // Five items share the screen width minus six 20dp gaps
        private val itemWidth: Int = (ScreenUtil.getScreenWidth() - (ScreenUtil.dpToPx(20.0f) * 6)) / 5

        override fun onBindViewHolder(holder: SparseViewHolder, i: Int) {
            val titleView = holder.getView(R.id.fm) as TextView
            val iconView = holder.getView(R.id.fl) as ImageView
            val platform = getItem(i)
            titleView.text = platform.title
            iconView.setImageResource(platform.iconRes)
            // Storing the platform in the tag lets one listener, the adapter itself, serve every
            // cell.
            holder.itemView.tag = platform
            holder.itemView.setOnClickListener(this)
        }

        override fun onCreateViewHolder(parent: ViewGroup, i: Int): SparseViewHolder {
            val view = inflater.inflate(R.layout.bf, parent, false)
            // Inflating against the parent without attaching still gives the view layout params,
            // so the width can be fixed here.
            view.layoutParams.width = itemWidth
            return SparseViewHolder(view)
        }

        /**
         * Logs the tap before dispatching. The when has one branch for each of the five constants.
         */
        override fun onClick(v: View) {
            val platform = v.tag as SharePlatform
            Analytics.logEvent("Share", "Click", platform.title)
            when (platform) {
                SharePlatform.Instagram -> shareToInstagramIntent()
                SharePlatform.WhatsApp -> shareToWhatsApp()
                SharePlatform.Facebook -> shareToFacebook()
                SharePlatform.GooglePlus -> shareToGooglePlus()
                SharePlatform.More -> shareToMore()
            }
        }
    }

    /**
     * Ignores every outcome. The progress dialog is hidden by onActivityResult instead.
     */
    private class FacebookCallbackHandler : FacebookCallback<Sharer.Result> {

        override fun onCancel() {
            // Doing nothing
        }

        override fun onError(error: FacebookException) {
            // Doing nothing
        }

        override fun onSuccess(result: Sharer.Result) {
            // Doing nothing
        }
    }

    companion object {

        private val TAG = CommonUtil.getClassName(ShareFragment::class.java)
        /**
         * The single request code that all share and chooser launches use.
         */
        private const val requestCode = 16
        /**
         * Key under which newInstance stores the path and mPath reads it back.
         */
        private const val pathKey = "path"

        fun getTag(): String {
            return TAG
        }

        private fun getRequestCodeValue(): Int {
            return requestCode
        }

        fun newInstance(path: String): ShareFragment {
            // Putting the path in the arguments bundle rather than a field lets it survive when
            // the system recreates the fragment.
            return ShareFragment().apply {
                arguments = Bundle().apply { putString(pathKey, path) }
            }
        }
    }

    private object NonEmptyFilter : Predicate<String> {
        override fun test(s: String): Boolean {
            // Returns false for an empty string, so the thumbnail load is skipped.
            return !TextUtils.isEmpty(s)
        }
    }

    private class SpacingDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State?
        ) {
            // Only the right side gets an offset, so every cell, the last one included, has a 20dp
            // gap after it. The first cell has no gap before it.
            outRect.right = spacing
        }
    }


}

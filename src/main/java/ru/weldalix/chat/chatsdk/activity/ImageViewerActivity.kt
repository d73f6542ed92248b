/*
 * Shows one image from a URL passed in the launching intent, with zoom, a retry after a failed
 * download, and sharing through the system chooser. The static start launches it with a
 * clip-reveal animation from the tapped ImageView. onCreate binds the views, makes the window draw
 * fullscreen, then wires the view model to an interactor built on local and network data sources.
 * Button clicks go to the view model, and its flows (loaded image, share URI, errors, loading,
 * back) drive the private UI methods here. The first download is requested only after every flow
 * collection has been launched.
 */
package ru.weldalix.chat.chatsdk.activity

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.core.widget.ContentLoadingProgressBar
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope

import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView

import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.datasources.ImageViewerLocalDataSource
import ru.weldalix.chat.chatsdk.datasources.ImageViewerNetworkDataSource
import ru.weldalix.chat.chatsdk.interactors.ImageViewerInteractor
import ru.weldalix.chat.chatsdk.viewmodels.ImageViewerError
import ru.weldalix.chat.chatsdk.viewmodels.ImageViewerViewModel

import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Activity для просмотра и шаринга изображений
 */
class ImageViewerActivity : AppCompatActivity() {
  companion object {
    private const val KEY_IMG_URL = "IMG_URL"

    /**
     * A null url is still put in the intent, and the new activity then finishes itself in
     * onCreate; the reveal animation takes the image view's width and height.
     */
    @JvmStatic
    fun start(activityContext: Activity, imageView: ImageView, url: String?) {
      val intent = Intent(activityContext, ImageViewerActivity::class.java)
      intent.putExtra(KEY_IMG_URL, url)
      val activityOptions =
        ActivityOptionsCompat.makeClipRevealAnimation(
          imageView,
          imageView.x.toInt(),
          imageView.y.toInt(),
          imageView.width,
          imageView.height
        ).toBundle()
      ActivityCompat.startActivity(activityContext, intent, activityOptions)
    }
  }

  private lateinit var imageView: SubsamplingScaleImageView
  private lateinit var progressBar: ContentLoadingProgressBar
  private lateinit var errorView: ViewGroup
  private lateinit var reloadImageButton: Button
  private lateinit var shareButton: View
  private lateinit var backButton: View
  private lateinit var viewModel: ImageViewerViewModel
  private lateinit var shareTitleText: String
  private lateinit var imageErrorText: String

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.nchat_activity_image_viewer)
    shareTitleText = getString(R.string.nchat_image_share_request_title)
    imageErrorText = getString(R.string.nchat_image_share_error)
    imageView = findViewById(R.id.image)
    progressBar = findViewById(R.id.progress_bar)
    errorView = findViewById(R.id.error_view)
    reloadImageButton = findViewById(R.id.reload_image)
    shareButton = findViewById(R.id.share_button)
    backButton = findViewById(R.id.back_button)
    // Must run after imageView is bound, because it enables zoom on it and an unset lateinit would
    // throw.
    prepareImage()
    val imageUrl = intent.extras?.getString(KEY_IMG_URL)
    if (imageUrl != null) {
      initViewModel(imageUrl)
    } else {
      // Without a URL the view model is never created, and no click listeners are set, so nothing
      // can reach the uninitialized field.
      finish()
    }
  }

  private fun initViewModel(url: String) {
    val application = applicationContext as Application
    val viewModelFactory = ViewModelProvider.AndroidViewModelFactory(application)
    // The instance is scoped to this activity and kept across configuration changes, yet
    // initViewModel and startDownloadImage run on it again at every onCreate.
    viewModel = ViewModelProvider(this, viewModelFactory).get(ImageViewerViewModel::class.java)
    val dataSource = ImageViewerLocalDataSource(this)
    val networkDataSource = ImageViewerNetworkDataSource(this)
    viewModel.initViewModel(ImageViewerInteractor(this, dataSource, networkDataSource))
    shareButton.setOnClickListener { viewModel.shareImage(url) }
    backButton.setOnClickListener { viewModel.backButtonClick() }
    reloadImageButton.setOnClickListener { viewModel.startDownloadImage(url) }
    // Each collection runs in lifecycleScope, so it is cancelled when the activity is destroyed
    // and its UI calls run on the main thread.
    viewModel.observeImageLoadedFlow().onEach { showImage(it) }.launchIn(lifecycleScope)
    viewModel.observeSharedFlow().onEach { shareImage(it) }.launchIn(lifecycleScope)
    viewModel
      .observeErrorFlow()
      .onEach {
        when (it) {
          ImageViewerError.DownloadImageError -> {
            showDownloadImageError()
          }
          ImageViewerError.ShareImageError -> {
            showShareImageError()
          }
        }
      }
      .launchIn(lifecycleScope)
    viewModel.observeLoadingFlow().onEach { showLoading(it) }.launchIn(lifecycleScope)
    // Only a true emission closes the screen; false is ignored.
    viewModel.observeBackButtonFlow().onEach { if (it) onBackPressed() }.launchIn(lifecycleScope)
    // The reload button retries with this same url.
    viewModel.startDownloadImage(url)
  }

  private fun prepareImage() {
    window.decorView.apply {
      // Lets the layout extend under the status bar while keeping its insets stable.
      systemUiVisibility =
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
          View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      window.setFlags(
        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
      )
    }
    imageView.isZoomEnabled = true
  }

  private fun showLoading(isLoading: Boolean) {
    // Loading hides the error but leaves the image untouched; when loading ends, only the progress
    // bar is hidden, and showImage or showDownloadImageError settle the rest.
    if (isLoading) {
      errorView.visibility = View.GONE
      progressBar.show()
    } else {
      progressBar.hide()
    }
  }

  private fun showImage(uri: Uri) {
    errorView.visibility = View.GONE
    imageView.visibility = View.VISIBLE
    shareButton.visibility = View.VISIBLE
    // Passing a URI lets the view decode and subsample the image itself instead of loading a full
    // bitmap here.
    val source = ImageSource.uri(uri)
    imageView.setImage(source)
  }

  private fun shareImage(uri: Uri) {
    val sendIntent =
      Intent().apply {
        action = Intent.ACTION_SEND
        // A wildcard image type lets any app that accepts images appear in the chooser.
        type = "image/*"
        putExtra(Intent.EXTRA_STREAM, uri)
      }
    startActivity(Intent.createChooser(sendIntent, shareTitleText))
  }

  private fun showDownloadImageError() {
    // The share button is hidden along with the image so sharing cannot start with nothing shown;
    // showImage makes both visible again.
    imageView.visibility = View.GONE
    shareButton.visibility = View.GONE
    errorView.visibility = View.VISIBLE
  }

  private fun showShareImageError() {
    // A share failure only shows a toast, so the image and buttons stay as they were.
    Toast.makeText(this, imageErrorText, Toast.LENGTH_SHORT).show()
  }
}

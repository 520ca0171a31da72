/*
 * Shows the user's share code, recommend count and time, and a QR code for the cached share URL,
 * and lets the user share a link or a QR image. Counters are read once in onCreate; the cached
 * ShareInfo is re-read on every onResume, which fills shareUrl and shareContent for the dialog
 * listener and for image sharing. Image sharing runs file work on an IO coroutine and switches to
 * Main to build the FileProvider URI and chooser. A back callback, enabled only between onResume
 * and onPause, sends the user to the home tab instead of leaving.
 */
package com.lanviren.swkrylzj.ui

import android.Manifest
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.OnBackPressedCallback
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.lanviren.swkrylzj.R
import com.lanviren.swkrylzj.databinding.FragmentShareBinding
import com.lanviren.swkrylzj.model.ShareInfo
import com.lanviren.swkrylzj.storage.MmkvDataManager
import com.lanviren.swkrylzj.ui.menu.MenuViewModel
import com.lanviren.swkrylzj.util.QRUtils
import com.lanviren.swkrylzj.util.TimeUtils
import com.lanviren.swkrylzj.util.showToast
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.ClickActionHandler
import unnamed.QrCodeCallback
import unnamed.ResultObserver

class ShareFragment : Fragment() {
    private var _binding: FragmentShareBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws a
     * NullPointerException.
     */
    val binding get() = _binding!!

    private var recommendNumber: Int = 0
    private var recommendTime: Long = 0

    /**
     * The factory passes the host activity cast to BaseActivity, or null if the host is another
     * type; the view model is scoped to this fragment.
     */
    private val menuViewModel: MenuViewModel by viewModels {
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return MenuViewModel(requireActivity() as? BaseActivity) as T
            }
        }
    }

    private lateinit var backPressedCallback: OnBackPressedCallback
    var shareUrl: String = ""
    var shareContent: String = ""

    /**
     * Each read yields a new lambda. If the bottom navigation view is missing, the safe call does
     * nothing and no navigation happens; only a thrown exception falls through to the default back
     * behaviour.
     */
    private val ShareFragment.closeAction: () -> Unit
        get() = {
            try {
                requireActivity().findViewById<BottomNavigationView?>(R.id.bottomNavigation)?.selectedItemId = R.id.nav_home
            } catch (e: Exception) {
                // Disabled first, otherwise the dispatcher would route this back press to the same
                // callback again and loop.
                backPressedCallback.isEnabled = false
                requireActivity().onBackPressedDispatcher.onBackPressed()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val info = MmkvDataManager.getInfoStore()
        // A null store falls back to 0, like a missing key.
        recommendNumber = info?.decodeInt("RECOMMEND_NUMBER", 0) ?: 0
        recommendTime = MmkvDataManager.secureStore.getLong("RECOMMEND_TIME", 0L)
        // Created disabled so back presses before the first onResume go to other handlers.
        backPressedCallback = object : OnBackPressedCallback(false) {
            override fun handleOnBackPressed() {
                closeAction.invoke()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentShareBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onPause() {
        super.onPause()
        backPressedCallback.isEnabled = false
    }

    override fun onResume() {
        super.onResume()
        backPressedCallback.isEnabled = true
        // Re-shows the stored code so a change saved while paused is picked up.
        updateShareCode(null)
        val shareDiskCache = MmkvDataManager.getLineMmkv()?.decodeParcelable("SHARE_INFO", ShareInfo.Result::class.java)
        shareDiskCache?.let {
            shareUrl = it.share.url
            try {
                // 66/100.0 is the Double 0.66, passed where generateQrFile passes
                // overlaySizeRatio.
                val bitmap = QRUtils.generate(
                    requireContext(), shareUrl, R.drawable.share_qrcode_bg, 66/100.0, QrCodeCallback(6), QrCodeCallback(7)
                )
                // A null bitmap and a thrown exception both fall back to the home logo.
                bitmap?.let { binding.ivQrCode.setImageBitmap(bitmap) } ?: binding.ivQrCode.setImageResource(R.drawable.home_logo)
            } catch (e: Exception) {
                e.printStackTrace()
                binding.ivQrCode.setImageResource(R.drawable.home_logo)
            }
            binding.tvShareRule.text = it.share.rule
            shareContent = it.share.content
        } ?: run {
            menuViewModel.refresh(true)
            return
        }
        menuViewModel.refresh(false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        menuViewModel.loadingHandler = requireActivity() as? BaseActivity
        // Tied to viewLifecycleOwner, so it is removed with the view and re-added for each new
        // view.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backPressedCallback)
        updateShareCode(null)
        // These values come from onCreate, so they stay fixed until the fragment itself is
        // recreated.
        binding.tvRecommendNumber.text = recommendNumber.toString()
        binding.tvRecommendTime.text = TimeUtils.formatHours(recommendTime)

        menuViewModel.shareResult.observe(viewLifecycleOwner, ResultObserver(this, 2))

        binding.btnShareLink.setOnClickListener(ClickActionHandler(this, 5))

        binding.btnShareImage.setOnClickListener(ShareImageClickListener(this))

    }

    /**
     * Meant to run on an IO dispatcher: file checks and QR generation stay off the main thread,
     * and all UI work is wrapped in withContext(Dispatchers.Main).
     */
    private val shareImage: suspend () -> Unit
        get() = {
            try {
                val cacheDir = File(requireContext().applicationContext.cacheDir, "images").apply { mkdirs() }
                val destination = File(cacheDir, "qr_share.png")

                // A non-empty qr_share.png already in cache/images is reused as is; otherwise a
                // new QR file is generated, which may throw.
                val file = if (destination.exists() && destination.length() > 0) destination else generateQrFile(shareUrl)

                withContext(Dispatchers.Main) {
                    if (!file.exists()) {
                        requireContext().showToast(getString(R.string.error_share_image))
                    } else {
                        // The authority must match a FileProvider declared by the app; if the file
                        // lies outside its configured paths, getUriForFile throws and the catch
                        // below shows the error toast.
                        val uri = FileProvider.getUriForFile(requireContext(), "com.lanviren.swkrylzj.fileprovider", file)
                        val cR = requireActivity().contentResolver

                        // Determine the MIME type of the file
                        val type = cR.getType(uri) ?: MimeTypeMap.getFileExtensionFromUrl(uri.toString())
                            ?.lowercase()?.let { extension ->
                                when (extension) {
                                    "png" -> "image/png"
                                    "jpg", "jpeg" -> "image/jpeg"
                                    "gif" -> "image/gif"
                                    else -> "image/*"
                                }
                            } ?: "image/*"

                        // Create an Intent to share the image
                        val shareIntent = Intent(Intent.ACTION_SEND).apply {
                            putExtra(Intent.EXTRA_STREAM, uri)
                            putExtra(Intent.EXTRA_TEXT, shareContent)
                            setType(type)
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }

                        // Wrap the share intent in a chooser
                        val chooserIntent = Intent.createChooser(shareIntent, "Share image via")

                        // Grant permission to all apps that can handle the share intent
                        val resInfoList = requireActivity().packageManager.queryIntentActivities(chooserIntent, PackageManager.MATCH_DEFAULT_ONLY)
                        for (resolveInfo in resInfoList) {
                            val packageName = resolveInfo.activityInfo.packageName
                            requireActivity().grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }

                        // Then start the share intent
                        startActivity(chooserIntent)
                        requireContext().showToast(getString(R.string.share_success))
                    }
                }

            } catch (e: Exception) {
                // Any failure, including the exception rethrown by generateQrFile, ends here and
                // shows the error toast on the main thread.
                withContext(Dispatchers.Main) {
                    requireContext().showToast(getString(R.string.error_share_qr))
                }
            }
        }

    /**
     * Throws IllegalStateException when no bitmap is produced and IOException when caching fails;
     * both are logged and rethrown so shareImage reports them.
     */
    private suspend fun generateQrFile(url: String): File {
        return try {
            // Generate QR code
            val bitmap = QRUtils.generate(
                context = requireContext(),
                url = url,
                overlayResId = R.drawable.qrcode_share_bg,
                overlaySizeRatio = 0.45,
                QrCodeCallback(8),
                QrCodeCallback(9)
            ) ?: throw IllegalStateException("Failed to generate QR code")

            // Convert Bitmap to File
            QRUtils.saveToCache(requireContext(), bitmap) ?: throw IOException("Failed to cache QR code")
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }
    }

    /**
     * Blank or null input falls back to the stored code, or to an empty string if none is stored.
     * A non-blank code that differs from the stored one is saved. For example, with "ABC" stored,
     * "  " shows "ABC" and saves nothing, while "XYZ" is saved and shown.
     */
    fun updateShareCode(shareCode: String?) {
        val defaultCode = MmkvDataManager.getShareCode() ?: ""
        val currentCode = shareCode?.takeIf { it.isNotBlank() } ?: defaultCode
        // Save new code if provided and different
        shareCode?.takeIf { it.isNotBlank() && it != defaultCode }?.let {
            MmkvDataManager.setShareCode(it)
        }
        // Update UI
        binding.tvShareCode.text = String.format(getString(R.string.share_code), currentCode)
    }

    /**
     * Below Android 11 (R), sharing needs WRITE_EXTERNAL_STORAGE. Without it, the click only
     * launches the activity's permission request, if one exists, and the user must tap again once
     * it is granted. If the context is not a BaseActivity or it has no launcher, the click does
     * nothing.
     */
    private class ShareImageClickListener(private val fragment: ShareFragment) : View.OnClickListener {
        override fun onClick(view: View) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                if (ActivityCompat.checkSelfPermission(fragment.requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if ((fragment.requireContext() as? BaseActivity)?.permissionsRequestLauncher != null) {
                        (fragment.requireContext() as BaseActivity).permissionsRequestLauncher!!.launch(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    }
                } else {
                    // The view's lifecycleScope cancels the share coroutine if the view is
                    // destroyed mid-share.
                    fragment.viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) { fragment.shareImage.invoke() }
                }
            }else  {
                fragment.viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) { fragment.shareImage.invoke() }
            }
        }
    }
}

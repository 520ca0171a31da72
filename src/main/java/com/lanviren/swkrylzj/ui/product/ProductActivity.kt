/*
 * Runs the membership purchase screen: a pager of product pages that cannot be swiped, a header
 * showing membership status, and a pay button. On each resume the pager adapter gets product data
 * from two sources: the MMKV cache, then ProductViewModel after onResume posts a request. Either
 * source replaces the adapter data only when it differs from the current data. The pay button
 * checks for a stored user name and asks for confirmation. When payStatus is 1 it calls launchPay,
 * which rebuilds payUrl with the current common parameters and opens it in WebViewActivity. Back
 * from that page, a dialog lets the user send a detail request through LineNodeViewModel, and
 * ProductResultHandler handles its results.
 */
package com.lanviren.swkrylzj.ui.product

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import com.google.android.material.tabs.TabLayoutMediator
import com.lanviren.swkrylzj.R
import com.lanviren.swkrylzj.YunbaoApplication
import com.lanviren.swkrylzj.common.CommonDialogFragment
import com.lanviren.swkrylzj.databinding.ActivityProductBinding
import com.lanviren.swkrylzj.model.ProductInfo
import com.lanviren.swkrylzj.storage.MmkvDataManager
import com.lanviren.swkrylzj.ui.BaseActivity
import com.lanviren.swkrylzj.ui.WebViewActivity
import com.lanviren.swkrylzj.ui.line.LineNodeViewModel
import com.lanviren.swkrylzj.ui.login.LoginActivity
import com.lanviren.swkrylzj.util.RequestHelper
import com.lanviren.swkrylzj.util.TimeUtils
import com.lanviren.swkrylzj.util.LoadingHandlerViewModelFactory
import com.lanviren.swkrylzj.util.Utils
import com.lanviren.swkrylzj.util.showToast
import java.util.Date
import unnamed.ProductResultHandler

class ProductActivity : BaseActivity(), ProductListAdapter.OnItemSelectedListener {
    private lateinit var binding: ActivityProductBinding
    lateinit var viewPagerAdapter: ProductViewPagerAdapter

    var tabIndex: Int? = null
    var orderNo: String? = null
    /**
     * Only the value 1 lets the confirm dialog start launchPay; null or any other value makes
     * confirming do nothing.
     */
    var payStatus: Int? = null
    /**
     * Read by launchPay; if it is null or blank, no page opens and an error toast is shown.
     */
    var payUrl: String? = null

    /**
     * Set to true once the user confirms the dialog after the payment page; nothing in this class
     * resets it.
     */
    var returnedFromPay = false

    /**
     * The factory takes this activity, and onCreate also sets the activity as loadingHandler on
     * both view models.
     */
    private val productViewModel by viewModels<ProductViewModel> { LoadingHandlerViewModelFactory(this) }
    val lineNodeViewModel by viewModels<LineNodeViewModel> { LoadingHandlerViewModelFactory(this) }

    /**
     * The result code and data from WebViewActivity are ignored; every return shows the same
     * payment-result dialog.
     */
    private val payActivityResultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            val dialog = object : CommonDialogFragment.DialogClickListener {
                override fun onConfirm() {
                    returnedFromPay = true
                    // Posts the common params paired with true as a detail request; detailResults,
                    // observed in onCreate, is where this screen handles the answer.
                    lineNodeViewModel.detailRequests.value =
                        RequestHelper.buildCommonParams(YunbaoApplication.application) to true
                }

                override fun onCancel() {}
            }
            CommonDialogFragment.show(this, getString(R.string.tip_payment_result), listener = dialog)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before the observers and requests below, so that any loading callbacks already have
        // a handler.
        productViewModel.loadingHandler = this
        lineNodeViewModel.loadingHandler = this
        binding = ActivityProductBinding.inflate(layoutInflater).also {
            setContentView(it.root)
        }
        viewPagerAdapter = ProductViewPagerAdapter(this)

        binding.viewPager.apply {
            adapter = viewPagerAdapter
            isUserInputEnabled = false // 禁用左右滑动
        }

        // The configuration lambda is empty, so the tabs get no text or icon here; the mediator
        // only keeps the tab selection in step with the pager.
        TabLayoutMediator(binding.tabLayout, binding.viewPager) { _, _ ->
        }.attach()

        productViewModel.result.observe(this) { partialResult ->
            (partialResult.getOrNull() as ProductInfo?)?.result?.let {
                if (viewPagerAdapter.result != it) {
                    viewPagerAdapter.result = it
                    // Redraws only the first page (start 0, count 1), the one that shows the
                    // product list.
                    viewPagerAdapter.notifyItemRangeChanged(0, 1)
                }
            }
        }

        lineNodeViewModel.detailResults.observe(this) { partialResult ->
            ProductResultHandler(this, 1)(partialResult)
        }

        binding.backButton.setOnClickListener { onBackPressedDispatcher.onBackPressed() }

        binding.payButton.setOnClickListener {
            if (MmkvDataManager.getUserName().isNullOrEmpty()) {
                // Not signed in: offer to open the login page first
                val dialog = object : CommonDialogFragment.DialogClickListener {
                    override fun onConfirm() {
                        // binding.root.context is this activity, so the login page opens on top of
                        // the product screen.
                        binding.root.context.startActivity(
                            Intent(binding.root.context, LoginActivity::class.java)
                        )
                    }

                    override fun onCancel() {}
                }
                CommonDialogFragment.show(this, getString(R.string.tip_login), listener = dialog)
            } else {
                val dialog = object : CommonDialogFragment.DialogClickListener {
                    override fun onConfirm() {
                        // payStatus is read when the user confirms, not when the button is tapped.
                        if (payStatus == 1) {
                            launchPay()
                        }
                    }

                    override fun onCancel() {}
                }
                CommonDialogFragment.show(this, getString(R.string.tip_payment_import), listener = dialog)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // The cached product info is shown before the network refresh below; if mmkv is null or
        // nothing is stored, this step is skipped.
        MmkvDataManager.mmkv?.decodeParcelable(
            "PRODUCT_INFO",
            ProductInfo.Result::class.java
        )?.let {
            if (viewPagerAdapter.result != it) {
                viewPagerAdapter.result = it
                viewPagerAdapter.notifyItemRangeChanged(0, 1)
            }
        }

        // Requests fresh product data on every resume; the result observer in onCreate applies it
        // if it changed.
        productViewModel.request.postValue(RequestHelper.buildCommonParams(YunbaoApplication.application) to false)

        if (Utils.isVipActive()) {
            val vipType = MmkvDataManager.prefs.getString("VIP_TYPE", "")
            // Unknown or missing types fall back to the monthly badge; for example, "" gives
            // vip_badge_month.
            val vipBadge = when (vipType) {
                "quarter" -> R.drawable.vip_badge_quarter
                "month" -> R.drawable.vip_badge_month
                "year" -> R.drawable.vip_badge_year
                "week" -> R.drawable.vip_badge_week
                else -> R.drawable.vip_badge_month
            }
            binding.vipBadge.setImageResource(vipBadge)
            val vipTypeName = when (vipType) {
                "quarter" -> getString(R.string.vip_type_quarterly)
                "month" -> getString(R.string.vip_type_monthly)
                "year" -> getString(R.string.vip_type_yearly)
                "week" -> getString(R.string.vip_type_weekly)
                else -> getString(R.string.vip_type_default)
            }
            binding.userInfo.text = String.format("%s • %s", vipTypeName, MmkvDataManager.getUserName())
            // The stored end time is multiplied by 1000 because Date expects milliseconds, so the
            // value is taken as seconds.
            binding.vipStatus.text = String.format(
                getString(R.string.vip_end_time),
                TimeUtils.dateTimeFormat.format(Date(MmkvDataManager.getVipEndTime() * 1000))
            )
        } else {
            binding.vipBadge.setImageResource(R.drawable.vip_badge_default)
            if (!MmkvDataManager.getUserName().isNullOrEmpty()) {
                binding.userInfo.text =
                    String.format(
                        getString(R.string.member),
                        MmkvDataManager.getUserName()
                    )
            } else {
                binding.userInfo.text = getString(R.string.guest)
            }
            // A positive, expired paid end time shows "expired". Otherwise a local end time that
            // is not expired shows the trial text. For example, a paid end time of 0 with an
            // active local end time gives try_vip.
            if (MmkvDataManager.getVipEndTime() > 0 && Utils.isExpired(MmkvDataManager.getVipEndTime())) {
                binding.vipStatus.text = getString(R.string.vip_expired)
            } else if (!Utils.isExpired(MmkvDataManager.getLocalEndTime())) {
                binding.vipStatus.text = getString(R.string.try_vip)
            } else {
                binding.vipStatus.text = getString(R.string.try_vip_expired)
            }
        }
        // launchPay disables the button, and returning from the payment page resumes the activity,
        // so it is re-enabled here.
        binding.payButton.isEnabled = true
    }

    fun launchPay() {
        // Disabled at once so that a second tap cannot start a second payment page.
        binding.payButton.isEnabled = false
        val trimmedPayUrl = payUrl?.trim().orEmpty()
        // The URL is rebuilt: the reserved keys are dropped from its query and then appended with
        // values from the current common params. For example, "pay?token=old&id=7" becomes
        // "pay?id=7&token=T", with T as the current token; blank values are left out.
        val sanitizedPayUrl = if (trimmedPayUrl.isNotEmpty()) {
            try {
                val uri = Uri.parse(trimmedPayUrl)
                val reservedParams = setOf("token", "code", "uuid", "version", "platform")
                val merged = uri.buildUpon().clearQuery()

                uri.queryParameterNames.forEach { name ->
                    if (name in reservedParams) return@forEach
                    val values = uri.getQueryParameters(name)
                    if (values.isEmpty()) {
                        merged.appendQueryParameter(name, "")
                    } else {
                        // Repeated parameters keep all their values in their original order.
                        values.forEach { merged.appendQueryParameter(name, it) }
                    }
                }

                val commonParams = RequestHelper.buildCommonParams(this)
                // The keys are appended in the set's insertion order: token, code, uuid, version,
                // platform.
                reservedParams.forEach { key ->
                    commonParams[key]?.trim().orEmpty().takeIf { it.isNotEmpty() }
                        ?.let { merged.appendQueryParameter(key, it) }
                }

                merged.build().toString()
            } catch (e: Exception) {
                null
            }
        } else {
            null
        }

        if (!sanitizedPayUrl.isNullOrEmpty()) {
            // Opened through the result launcher so that coming back shows the payment-result
            // dialog.
            payActivityResultLauncher.launch(Intent(this, WebViewActivity::class.java).apply {
                putExtra("extra_url", sanitizedPayUrl)
                putExtra("extra_title", getString(R.string.pay))
            })
        } else {
            // Re-enabled so the user can try again after the error toast.
            binding.payButton.isEnabled = true
            showToast(getString(R.string.error_get_product))
        }
    }
}

/*
 * Binds a mixed list into a RecyclerView, where ProductInfo.Vip entries become subscription cards
 * and String entries become three-part info rows. getItemViewType maps each item's class to 0 or
 * 1. onCreateViewHolder inflates the binding for that number, and onBindViewHolder fills the
 * holder by its class, so all three must agree. Each subscription card reads the shared
 * selectedPosition on every bind to choose its active or default colors and drawables.
 */
package com.lanviren.swkrylzj.ui.product

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.Paint
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.text.style.SuperscriptSpan
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.lanviren.swkrylzj.R
import com.lanviren.swkrylzj.databinding.ItemInfoBinding
import com.lanviren.swkrylzj.databinding.ItemSubscriptionBinding
import com.lanviren.swkrylzj.model.ProductInfo
import unnamed.ActionClickListener

/**
 * items is kept as the same list the caller passed in, and any element that is neither String nor
 * ProductInfo.Vip makes getItemViewType throw.
 */
class ProductListAdapter(
    val items: ArrayList<Any>,
    val listener: OnItemSelectedListener
) : RecyclerView.Adapter<ViewHolder>() {
    /**
     * NO_POSITION (-1) matches no row, so every card starts in the default style. A change to this
     * value shows only after the affected rows are rebound.
     */
    var selectedPosition = RecyclerView.NO_POSITION

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        return when (items[position]) {
            is String -> 0
            is ProductInfo.Vip -> 1
            else -> throw IllegalArgumentException("Invalid type of data $position")
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when (holder) {
            is InfoViewHolder -> {
                // Info rows hold three "|"-separated parts
                val info = (items[position] as String).split("|")
                holder.binding.tvTitle.text = info[0]
                holder.binding.tvContent.text = info[1]
                holder.binding.tvDesc.text = info[2]
            }
            is SubscriptionViewHolder -> {
                val vip = items[position] as ProductInfo.Vip
                val symbol = vip.currency
                // The price is formatted to two decimals in the default locale, so 9.9 shows as
                // 9.90 and the separator may be a comma.
                val price = String.format("%.2f", vip.price)
                val priceText = "$symbol$price"

                val spannableString = SpannableString(priceText)
                // Both spans cover only index 0, so just the first character is shrunk to 60% and
                // raised. With "$" and 9.9, the "$" of "$9.90" is styled, and a two-character
                // symbol would have only its first character styled.
                spannableString.setSpan(RelativeSizeSpan(0.6f), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                spannableString.setSpan(SuperscriptSpan(), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                holder.binding.apply {
                    val ctx = holder.itemView.context
                    tvPrice.text = spannableString
                    tvOriginalPrice.paintFlags = tvOriginalPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                    tvOriginalPrice.text = ctx.getString(R.string.regular_price, vip.currency, vip.originalPrice.toString())
                    // The per-day price is price divided by useDay. For example, 29.99 over 30
                    // gives 0.9997, which is shown as 1.00 followed by the days string.
                    tvDailyPrice.text = "${vip.currency}${String.format("%.2f", vip.price / vip.useDay)}${ctx.getString(R.string.days)}"
                    // Both branches set the same views, so a recycled card is restyled for
                    // whichever state it now has.
                    if (position == selectedPosition) {
                        root.setBackgroundResource(R.drawable.vip_item_bg_active)
                        tvPrice.setTextColor(Color.WHITE)
                        tvOriginalPrice.setTextColor(ContextCompat.getColor(ctx, R.color.colorHint))
                        tvDailyPrice.setTextColor(ContextCompat.getColor(ctx, R.color.colorHint))
                        tvDailyPrice.setBackgroundResource(R.drawable.vip_day_active)
                        // Badges exist for exactly 7, 30 and 90 days and for 360 or more, and any
                        // other count leaves the badge background as it was.
                        if (vip.useDay == 7) {
                            vipNameBadge.setBackgroundResource(R.drawable.vip_name_week_active)
                        } else if (vip.useDay == 30) {
                            vipNameBadge.setBackgroundResource(R.drawable.vip_name_month_active)
                        } else if (vip.useDay == 90) {
                            vipNameBadge.setBackgroundResource(R.drawable.vip_name_season_active)
                        } else if (vip.useDay >= 360) {
                            vipNameBadge.setBackgroundResource(R.drawable.vip_name_year_active)
                        }
                    } else {
                        root.setBackgroundResource(R.drawable.vip_item_bg_default)
                        tvPrice.setTextColor(ContextCompat.getColor(ctx, R.color.colorItem))
                        tvOriginalPrice.setTextColor(ContextCompat.getColor(ctx, R.color.colorTitle))
                        tvDailyPrice.setTextColor(ContextCompat.getColor(ctx, R.color.colorTitle))
                        tvDailyPrice.setBackgroundResource(R.drawable.vip_day_default)
                        if (vip.useDay == 7) {
                            vipNameBadge.setBackgroundResource(R.drawable.vip_name_week_default)
                        } else if (vip.useDay == 30) {
                            vipNameBadge.setBackgroundResource(R.drawable.vip_name_month_default)
                        } else if (vip.useDay == 90) {
                            vipNameBadge.setBackgroundResource(R.drawable.vip_name_season_default)
                        } else if (vip.useDay >= 360) {
                            vipNameBadge.setBackgroundResource(R.drawable.vip_name_year_default)
                        }
                    }
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return when (viewType) {
            0 -> {
                val binding = ItemInfoBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                InfoViewHolder(binding)
            }
            1 -> {
                val binding = ItemSubscriptionBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                SubscriptionViewHolder(binding)
            }
            else -> {
                throw IllegalArgumentException("Invalid view type")
            }
        }
    }

    class InfoViewHolder(val binding: ItemInfoBinding) : ViewHolder(binding.root)

    inner class SubscriptionViewHolder(val binding: ItemSubscriptionBinding) : ViewHolder(binding.root) {
        init {
            // Being inner lets the listener receive this@ProductListAdapter. The listener is
            // attached once per created holder rather than on each bind, and it is given the
            // holder instead of a fixed position.
            binding.root.setOnClickListener(ActionClickListener(this, this@ProductListAdapter, 1))
        }
    }


    /**
     * This interface declares no methods. ProductListFragment requires its host activity to
     * implement it and passes that instance in as listener.
     */
    interface OnItemSelectedListener
}

/*
 * Replaces its whole list on submit and binds each card's name, url and localized tags. It also
 * sets a touch listener and a click that passes the bound site back.
 */
package com.lanviren.swkrylzj.ui.navigation

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lanviren.swkrylzj.databinding.ItemWebsiteCardBinding
import com.lanviren.swkrylzj.model.NavigationWebsite
import unnamed.TouchAlphaListener

/** Website cards: name, url and tag labels; a tap passes the site to [onClick]. */
class WebsiteCardAdapter(private val onClick: (NavigationWebsite) -> Unit) : RecyclerView.Adapter<WebsiteCardAdapter.ViewHolder>() {
    private var websites: List<NavigationWebsite> = emptyList()

    fun submit(list: List<NavigationWebsite>) {
        websites = list
        // notifyDataSetChanged rebinds every row with no diffing or item animation.
        notifyDataSetChanged()
    }

    override fun getItemCount() = websites.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemWebsiteCardBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val website = websites[position]
        val context = holder.binding.root.context
        holder.binding.tvName.text = website.name
        holder.binding.tvUrl.text = website.url
        // Each tag maps to a string resource and the results are joined with a middle dot, e.g.
        // two tags become "A · B"; an empty tag list leaves the text empty.
        holder.binding.tvTags.text = website.tags.joinToString(" · ") { context.getString(it.displayNameResId) }
        holder.binding.root.setOnTouchListener(TouchAlphaListener(1))
        // Listeners are set on every bind and replace the previous ones, so a recycled view always
        // reports the site now bound to it.
        holder.binding.root.setOnClickListener { onClick(website) }
    }

    class ViewHolder(val binding: ItemWebsiteCardBinding) : RecyclerView.ViewHolder(binding.root)
}

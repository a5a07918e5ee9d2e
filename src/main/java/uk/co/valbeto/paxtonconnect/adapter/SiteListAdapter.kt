/*
 * Shows the saved sites as a RecyclerView list with a checkbox on each row, and keeps a
 * multi-selection that rename and delete act on. Sites are loaded from PreferencesInteractor.
 * Filtering and sorting reload that list before narrowing or reordering it, and selectedSites is
 * held apart from the shown list. Each row holder passes taps, long presses and checkbox changes
 * to the adapter, which forwards them to public function properties the host assigns. A listener
 * registered at construction rebinds rows on SiteUpdate notifications, and destroy must be called
 * to unregister it.
 */
package uk.co.valbeto.paxtonconnect.adapter

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import kotlin.random.Random
import uk.co.valbeto.domain.enumeration.InternalNotificationTypeEnum
import uk.co.valbeto.domain.enumeration.SiteType
import uk.co.valbeto.domain.router.InternalNotificationManager
import uk.co.valbeto.paxtonconnect.R
import uk.co.valbeto.paxtonconnect.databinding.SiteListItemBinding
import uk.co.valbeto.paxtonconnect.entity.Site
import uk.co.valbeto.paxtonconnect.enumeration.IntentKeyEnum
import uk.co.valbeto.paxtonconnect.enumeration.SortMenuEnum
import uk.co.valbeto.paxtonconnect.interactor.PreferencesInteractor
import uk.co.valbeto.paxtonconnect.router.AppRouter

class SiteListAdapter(private val ctx: Context, private var sites: List<Site>) : RecyclerView.Adapter<SiteListAdapter.SiteItemHolder>() {

    /**
     * The callbacks default to doing nothing, so any event raised before the host assigns one is
     * dropped.
     */
    var siteClicked: (site: Site, view: View) -> Unit = { _, _ ->  }
    var siteLongPress: (site: Site) -> Unit = {  }
    var sitesDeleted: (sites: ArrayList<Site>) -> Unit = { }
    var siteSelectionChanged: (count: Int) -> Unit = { }
    private val tag = "SiteListAdaptor"
    private lateinit var viewBinding: SiteListItemBinding
    /**
     * Filtering and sorting do not clear this list, so a selection carries over while the shown
     * list changes.
     */
    var selectedSites = ArrayList<Site>()

    init {
        // Registration is keyed by tag, and destroy uses the same tag to remove it. A SiteUpdate
        // only rebinds the current sites list and does not reload it.
        InternalNotificationManager.registerNotificationListener(tag) { _, type ->
            when (type) {
                InternalNotificationTypeEnum.SiteUpdate -> notifyDataSetChanged()
                else -> { }
            }
        }
    }

    /**
     * Only the sizes are compared. For example, with three sites shown and three selected, this
     * returns true.
     */
    fun getAllSitesSelected(): Boolean = selectedSites.size == sites.size
    
    fun updateData(ctx: Context){
        this.sites = PreferencesInteractor.getAllSites(ctx)
        this.notifyDataSetChanged()
    }

    fun renameSite(){
        // Renaming goes ahead only when exactly one site is selected. Zero or two or more selected
        // sites return without doing anything.
        if(this.selectedSites.size > 1 || this.selectedSites.size == 0){
            return
        }
        
        val bundle = Bundle()
        bundle.putSerializable(IntentKeyEnum.Site.key, this.selectedSites[0])
        AppRouter.displayRenameDialog(this.ctx, bundle)
    }
    

    fun deleteSelectedSites(){
        if(this.selectedSites.size == 0){ return }
        // The callback gets the selection before it is deleted. Because selectedSites is later
        // replaced rather than cleared, the list the callback received is left unchanged.
        sitesDeleted(this.selectedSites)

        this.selectedSites.forEach {
            PreferencesInteractor.deleteSite(this.ctx, it.id)
        }

        // Rows are not rebound here. The shown list changes only when updateData, filterSites or
        // sortData reloads it.
        this.selectedSites = ArrayList();
    }

    fun clearSelectedSites(){
        // No notify is made, so rows that are already ticked keep their checkbox until they are
        // next bound.
        this.selectedSites = ArrayList()
    }
    
    fun filterSites(filter: String){
        updateData(this.ctx)
        
        if(filter.isNotEmpty()){
            // Matching is a case-insensitive substring test on either the id or the nickname, so
            // the filter "ab" matches the id "XAB1". An empty filter leaves the full reloaded
            // list.
            sites = sites.filter {
                it.id.lowercase().contains(filter.lowercase()) || it.nickname.lowercase().contains(filter.lowercase())
            }
        }  
        notifyDataSetChanged()
    }

    fun sortData(ctx: Context, sort: SortMenuEnum) {
        // The list is reloaded so that choices don't stack. Valbeto10 and Net2 filter by type
        // rather than reorder.
        updateData(ctx)
        sites = when (sort) {
            // Sorting is descending, so the newest dateAdded or dateUsed comes first.
            SortMenuEnum.RecentlyAdded -> sites.sortedByDescending { it.dateAdded }
            SortMenuEnum.Valbeto10 -> sites.filter { it.type == SiteType.Valbeto10 }
            SortMenuEnum.Net2 -> sites.filter { it.type == SiteType.Net2 }
            SortMenuEnum.Date -> sites.sortedByDescending { it.dateUsed }
        }

        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SiteItemHolder {
        this.viewBinding = SiteListItemBinding.inflate(LayoutInflater.from(ctx), parent, false)
        val itemView = this.viewBinding.root

        // Each lambda reads the adapter property at the moment it is called, so a callback the
        // host reassigns after holders exist still takes effect.
        return SiteItemHolder(
            itemView, 
            siteClicked = { site, view -> 
                siteClicked(site, view);
            }, 
            siteHeld = { site -> 
                siteLongPress(site);
            },
            onSelectionChanged = { selected, site ->
                when(selected){
                    // On true the site is added and on false it is removed. The new count is then
                    // reported, for example 2 after ticking a second row.
                    false -> this.selectedSites.remove(site)
                    true -> this.selectedSites.add(site)
                }
                this.siteSelectionChanged(this.selectedSites.size)
            }
        )
    }

    override fun onBindViewHolder(holder: SiteItemHolder, position: Int) {
        // The selection is matched by id, so a Site reloaded from preferences with the same id
        // still shows as ticked.
        holder.bind(this.ctx, sites[position], selectedSites.any { it.id == sites[position].id })
    }

    override fun getItemCount(): Int {
        return sites.size
    }

    fun destroy(){
        // The listener stays registered until this is called.
        InternalNotificationManager.unregisterNotificationListener(this.tag)
    }

    private fun populateFakeData(){
        val chars = ('A'..'F') + ('0'..'9')
        val newSites = sites.toMutableList()

        // The range 0..10 is inclusive, so 11 sites are appended. Each gets a random type and a
        // six-character authority drawn from A–F and 0–9.
        for(i in 0..10){
            val nums = (1..6).map {
                Random.nextInt(0, chars.size)
            }
                .map { i -> chars[i] }
                .joinToString("")

            newSites.add(Site(
                type = SiteType.values().random(),
                nickname = "",
                authority = nums,
                id = "",
                username = "",
                accessToken = "",
                userId = ""
            ))
            sites = newSites.toList()
        }
    }

    class SiteItemHolder(itemView: View, private val siteClicked: (site: Site, view: View) -> Unit, private val siteHeld: (site: Site) -> Unit, private val onSelectionChanged: (selected: Boolean, site: Site) -> Unit): RecyclerView.ViewHolder(itemView), View.OnClickListener, View.OnLongClickListener {
        var site: Site? = null;

        init {
            itemView.setOnClickListener(this)
            itemView.setOnLongClickListener(this)
        }

        override fun onClick(view: View) {
            site?.let { siteClicked(it, view) }
        }

        override fun onLongClick(v: View?): Boolean {
            site?.let { 
                siteHeld(it)

                // Ticking the box fires its checked-change listener, which adds the site to the
                // selection. If the box is already ticked, nothing changes.
                val checkBox = v?.findViewById<CheckBox>(R.id.siteitem_radio_select)
                checkBox?.isChecked = true;
            }
            // Returning true consumes the long press, so no click follows it.
            return true;
        }

        fun bind(ctx: Context, site: Site, selected: Boolean){
            this.site = site

            // The nickname wins when set. Otherwise a Valbeto10 site shows authority/id, so
            // authority "AB12" with id "7" gives "AB12/7", and any other type shows the id.
            val siteName = if(site.nickname.isEmpty()) { if(site.type == SiteType.Valbeto10) buildP10Url(site) else site.id } else { site.nickname }

            itemView.findViewById<TextView>(R.id.siteitem_text_siteId).text = siteName
            // Every type other than Net2 gets the Valbeto10 icon.
            itemView.findViewById<ImageView>(R.id.siteitem_image_logo).setImageDrawable(ContextCompat.getDrawable(ctx, if(site.type == SiteType.Net2) R.drawable.ic_net2_icon else R.drawable.ic_valbeto10_icon))
            // The checked-change listener is replaced on every bind, so it always reports the site
            // currently bound. A recycled row is first ticked only if its new site is selected.
            itemView.findViewById<CheckBox>(R.id.siteitem_radio_select).setOnCheckedChangeListener(null)
            itemView.findViewById<CheckBox>(R.id.siteitem_radio_select).isChecked = selected
            itemView.findViewById<CheckBox>(R.id.siteitem_radio_select).setOnCheckedChangeListener { checkBox, _ ->
                onSelectionChanged(checkBox.isChecked, site);
            }
        }

        /**
         * For example, authority "AB12" with id "7" gives "AB12/7".
         */
        private fun buildP10Url(site: Site): String {
            return "${site.authority}/${site.id}"
        }
    }
    
}

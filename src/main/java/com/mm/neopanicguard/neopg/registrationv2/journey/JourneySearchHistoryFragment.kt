/*
 * Shows the saved search history as a vertical list inside a host fragment and passes taps back to
 * that host. onViewCreated takes the parent fragment as the click listener and attaches a new
 * ResultsAdapter to the RecyclerView. The adapter reads the history once, when it is built, and
 * each row click forwards that row's text to the listener.
 */
package com.mm.neopanicguard.neopg.registrationv2.journey

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mm.neopanicguard.neopg.R

open class JourneySearchHistoryFragment : Fragment() {

  interface SearchHistoryClickListener {

    fun onItemClicked(text: String)
  }

  open var adapter: ResultsAdapter? = null
  open var clickListener: SearchHistoryClickListener? = null

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.fragment_journey_search_history, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // The fragment must sit inside a parent fragment that implements SearchHistoryClickListener. A
    // missing or different parent makes this cast throw.
    clickListener = parentFragment as SearchHistoryClickListener
    // Each new adapter reads the history again, so a recreated view also shows entries saved since
    // the last one.
    adapter = ResultsAdapter()
    requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(requireContext())
    requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
  }

  inner class ResultsAdapter : RecyclerView.Adapter<ResultsAdapter.ViewHolder>() {

    // Newest entries first, blank entries skipped
    private val history = SearchHistory.getAllEntries().reversed().filter { it.isNotEmpty() }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
      val address: TextView = itemView.findViewById(com.mm.hollieguard.R.id.textViewAddress)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
      val view =
        LayoutInflater.from(parent.context).inflate(R.layout.journey_searh_history_item_view, parent, false)
      return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
      holder.address.text = history[position]
      holder.itemView.setOnClickListener {
        // Forwards the row's own text, so the host can search for it without another lookup.
        clickListener?.onItemClicked(history[position])
      }
    }

    override fun getItemCount(): Int = history.size
  }

  companion object {

    @JvmStatic
    fun newInstance(): JourneySearchHistoryFragment {
      // Returns a JourneySearchHistoryFragment_ instance with no arguments.
      return JourneySearchHistoryFragment_()
    }

  }
}

package com.torterel.pci.Adapters

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

/**
 * Calls onLoadMore once when the user scrolls down to within VISIBLE_THRESHOLD rows of the end
 * of the list, and again only after the list has grown.
 */
abstract class EndlessRecyclerViewScrollListener(private val layoutManager: LinearLayoutManager) : RecyclerView.OnScrollListener() {
    private val VISIBLE_THRESHOLD = 5
    private var currentPage = 1
    private var previousTotalItemCount = 0
    private var loading = false

    override fun onScrolled(view: RecyclerView?, dx: Int, dy: Int) {
        val totalItemCount = layoutManager.itemCount
        if (totalItemCount > previousTotalItemCount) {
            loading = false
            previousTotalItemCount = totalItemCount
        }
        // Layout passes report dy = 0, so only a real downward scroll asks for the next page.
        if (dy > 0 && !loading && layoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD >= totalItemCount) {
            loading = true
            currentPage++
            onLoadMore(currentPage, totalItemCount, view)
        }
    }

    abstract fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView?)
}

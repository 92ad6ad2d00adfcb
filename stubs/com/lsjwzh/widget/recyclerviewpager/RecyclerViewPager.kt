// Stand-in for com.lsjwzh's RecyclerViewPager (com.lsjwzh:recyclerviewpager), which no registry here serves:
// a RecyclerView whose LinearSnapHelper brings the item nearest the centre to rest there, and which tells its
// listeners when it comes to rest on another item than before.
package com.lsjwzh.widget.recyclerviewpager

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView

class RecyclerViewPager(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {
    fun interface OnPageChangedListener {
        fun OnPageChanged(oldPosition: Int, newPosition: Int)
    }

    private val snapHelper = LinearSnapHelper()
    private val listeners = ArrayList<OnPageChangedListener>()
    private var position = 0

    init {
        snapHelper.attachToRecyclerView(this)
    }

    fun addOnPageChangedListener(listener: OnPageChangedListener) {
        listeners.add(listener)
    }

    override fun onScrollStateChanged(state: Int) {
        super.onScrollStateChanged(state)
        if (state != SCROLL_STATE_IDLE) return
        val view = snapHelper.findSnapView(layoutManager) ?: return
        val newPosition = getChildAdapterPosition(view)
        if (newPosition == NO_POSITION || newPosition == position) return
        val oldPosition = position
        position = newPosition
        listeners.forEach { it.OnPageChanged(oldPosition, newPosition) }
    }
}

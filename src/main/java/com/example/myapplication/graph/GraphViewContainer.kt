/*
 * Stacks one or three GraphView children and turns horizontal drags into one shared start index
 * that every graph renders from. initializeForECGMode must run first: it creates the children and
 * picks the primary graph, whose return-to-front button is hit-tested and toggled.
 * passGraphDataset records the latest dataset size, which the touch code compares with the view
 * width in pixels. onInterceptTouchEvent claims every gesture, and onTouchEvent derives the index
 * as _lastGraphRenderRangeFrom minus _scrollHorizontalOffset and sends it to all graphs, with -1
 * meaning follow the newest data.
 */
package com.example.myapplication.graph

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewGroup
import kotlin.math.min

class GraphViewContainer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) :
    ViewGroup(context, attrs, defStyleAttr, defStyleRes) {

    private var graphViews: ArrayList<GraphView> = ArrayList()
    /**
     * Index into graphViews of the graph that owns the return-to-front button; touch handling
     * reads it, so graphViews must not be empty by then.
     */
    private var _primaryGraphIndex: Int = 0
    private var currentGraphStyle = GraphView.Style.continuous
    private var _lastDatasetTimestamp: Long = 0
    private var _lastDatasetSize: Int = 0
    /**
     * Dataset index at which the current scroll is anchored; 0 while following the newest data.
     */
    private var _lastGraphRenderRangeFrom = 0
    private var _scrollHorizontalInProgress = false
    /**
     * Pixels dragged to the right since scrolling was anchored; the rendered start is
     * _lastGraphRenderRangeFrom minus this value.
     */
    private var _scrollHorizontalOffset = 0
    private var _scrollHorizontalOffsetOnTouch = 0
    private var _scrollTouchEventInitialPoint: Float = 0.0f

    fun initializeForECGMode(ecgMode: UInt)
    {
        // Modes 0 and 1 give one untitled graph and mode 3 gives three; any other value adds no
        // children.
        if (ecgMode == 0u || 1u == ecgMode)
        {
            _addGraphView("")
        }
        else if (3u == ecgMode)
        {
            _addGraphView("II")
            _addGraphView("I")
            _addGraphView("III")
            // Index 1 is the "I" graph, which onLayout draws in the top slot.
            _primaryGraphIndex = 1;
        }


    }

    fun passGraphDataset(dataset: ArrayList<GraphPoint>, subset: Int)
    {
        // A subset with no matching graph is ignored.
        if (subset >= graphViews.size)
            return

        graphViews[subset].updateDataset(dataset)
        _lastDatasetSize = dataset.size
        // The dataset must not be empty, since its last element is read.
        _lastDatasetTimestamp = dataset[dataset.size - 1].timestamp
    }

    fun switchGraphStyle()
    {
        currentGraphStyle = if (currentGraphStyle == GraphView.Style.continuous) GraphView.Style.loop else GraphView.Style.continuous
        for (el in graphViews)
        {
            el.setStyle(currentGraphStyle)
        }
    }

    private fun _addGraphView(title: String)
    {
        val newGraphView = GraphView(this.context, title)

        addView(newGraphView)
        graphViews.add(newGraphView)
    }

    override fun shouldDelayChildPressedState(): Boolean {
        return false
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // One child fills a landscape container, or gets a centred width-by-width square in
        // portrait; for 1080x1920 that square spans y 420 to 1500.
        if (1 == childCount)
        {
            if (this.width > this.height)
            {
                getChildAt(0).layout(0, 0, this.width, this.height)
            }
            else
            {
                getChildAt(0).layout(0, (this.height / 2) - (this.width / 2), this.width, (this.height / 2) + (this.width / 2))
            }
        }
        else if (3 == childCount)
        {
            // Integer division leaves any remainder unused at the bottom: a height of 1000 gives
            // three rows of 333 and one empty pixel.
            val graphHeight: Int = this.height / 3


            // Slot i shows child childOrder[i], so "I" is on top, "II" in the middle and "III" at
            // the bottom.
            val childOrder: IntArray = intArrayOf(1, 0, 2);
            for (i in 0..2)
            {
                val elem: Int = childOrder[i]
                getChildAt(elem).layout(0, graphHeight * i , this.width, graphHeight * (i + 1))
            }


        }
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // Always intercepting sends drags that start over a child here instead of to that child.
        return true
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // The button rect is in the child's own coordinates; adding the child's top moves
                // it into container space, and x needs no shift because every child is laid out at
                // left 0.
                val returnRectAlteredBounds = Rect(
                        graphViews[_primaryGraphIndex].getReturnToFrontButtonRect().left,
                        graphViews[_primaryGraphIndex].getReturnToFrontButtonRect().top + graphViews[_primaryGraphIndex].top,
                        graphViews[_primaryGraphIndex].getReturnToFrontButtonRect().right,
                        graphViews[_primaryGraphIndex].getReturnToFrontButtonRect().bottom + graphViews[_primaryGraphIndex].top
                )

                if (returnRectAlteredBounds.contains(event.getX(0).toInt(), event.getY(0).toInt()))
                {
                    _lastGraphRenderRangeFrom = 0
                    _scrollHorizontalOffset = 0
                    graphViews[_primaryGraphIndex].enableBackToFrontButton(false)
                    _setRenderFromIndexToAllGraphs(-1)
                    return true
                }

                // A scroll can only start when the dataset has more points than the view has
                // pixels of width.
                if (_lastDatasetSize > this.width)
                {
                    _scrollHorizontalInProgress = true
                    _scrollTouchEventInitialPoint = event.getX(0)
                    _scrollHorizontalOffsetOnTouch = _scrollHorizontalOffset
                    if (_scrollHorizontalOffsetOnTouch == 0)
                    {
                        // Starting from the live view anchors at the first index of the newest
                        // width-sized window: 1000 points on a 400 px view give 600.
                        _lastGraphRenderRangeFrom = _lastDatasetSize - this.width
                        graphViews[_primaryGraphIndex].enableBackToFrontButton(true)
                    }
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // Used only when the horizontal scrolling is active
                if (_scrollHorizontalInProgress)
                {
                    _scrollHorizontalOffset = _scrollHorizontalOffsetOnTouch + (event.getX(0) - _scrollTouchEventInitialPoint).toInt()
                    if (_lastDatasetSize != 0)
                    {
                        // Dragging back left far enough to reach the live window ends the scroll
                        // and returns every graph to following the newest data.
                        if (_lastGraphRenderRangeFrom - _scrollHorizontalOffset >= _lastDatasetSize - this.width && _scrollHorizontalOffset != 0)
                        {
                            _scrollHorizontalOffset = -(_lastDatasetSize - this.width - _lastGraphRenderRangeFrom - 1)
                            _scrollHorizontalInProgress = false
                            _scrollHorizontalOffset = 0
                            _lastGraphRenderRangeFrom = 0
                            graphViews[_primaryGraphIndex].enableBackToFrontButton(false)
                            _setRenderFromIndexToAllGraphs(-1)
                            return true
                        }
                        // The cap keeps the rendered start from going below 0: anchored at 600, a
                        // 700 px drag is held at 600, so graphs render from index 0.
                        _scrollHorizontalOffset = min(_scrollHorizontalOffset, _lastGraphRenderRangeFrom)
                    }
                }
            }
            MotionEvent.ACTION_UP -> {
                if (_scrollHorizontalInProgress)
                {
                    _scrollHorizontalInProgress = false
                    _scrollHorizontalOffset = _scrollHorizontalOffsetOnTouch + (event.getX(0) - _scrollTouchEventInitialPoint).toInt()
                    if (_lastDatasetSize != 0)
                    {
                        // With no drag nothing changes while live: anchor 600 and offset 0 give
                        // 600 >= 600, so a plain tap hides the button again.
                        if (_lastGraphRenderRangeFrom - _scrollHorizontalOffset >= _lastDatasetSize - this.width)
                        {
                            _scrollHorizontalOffset = 0
                            _lastGraphRenderRangeFrom = 0
                            graphViews[_primaryGraphIndex].enableBackToFrontButton(false)
                            _setRenderFromIndexToAllGraphs(-1)
                            return true
                        }
                        _scrollHorizontalOffset = min(_scrollHorizontalOffset, _lastGraphRenderRangeFrom)
                    }

                }
            }
        }

        // This runs only while a drag is active; after ACTION_UP the graphs keep the index from
        // the last move.
        if (_scrollHorizontalInProgress)
            _setRenderFromIndexToAllGraphs(_lastGraphRenderRangeFrom - _scrollHorizontalOffset)

        return true
    }

    /**
     * Every graph gets the same index, so all of them scroll together.
     */
    private fun _setRenderFromIndexToAllGraphs(index: Int)
    {
        for (graph in graphViews)
        {
            graph.setGraphRenderFromIndex(index)
        }
    }
}

/*
 * Exercises GraphViewContainer only through its public calls and dispatched touches, and reads the
 * results by drawing each child GraphView into a RecordingCanvas. Each container is built, set to
 * an ECG mode and laid out inside an activity at a fixed size. Datasets come from trace(), whose
 * peaks reach the top of the plot. peakColumns() therefore shows which column each peak sample
 * landed on, and from that which window of samples a lead draws.
 */
package com.example.myapplication.graph

import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GraphViewContainerTest {

  /**
   * initializeForECGMode runs inside the factory, before the activity attaches and lays out the
   * container.
   */
  private fun container(ecgMode: UInt, width: Int, height: Int) =
    inActivity(width, height) { GraphViewContainer(it).apply { initializeForECGMode(ecgMode) } }

  /**
   * Children are expected to be GraphView instances in lead order, so a cast by index reaches one
   * lead.
   */
  private fun GraphViewContainer.graph(index: Int) = getChildAt(index) as GraphView

  private fun GraphViewContainer.touch(action: Int, x: Float, y: Float) {
    // Down time and event time are equal and meta state is 0, so each event is built at the
    // container's own coordinates.
    val now = SystemClock.uptimeMillis()
    dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
  }

  @Test
  fun layoutPutsLeadsInRowsOrOneGraphInASquare() {
    // Children are II, I, III; the rows from the top are I, II, III.
    val three = container(3u, 600, 900)
    // An empty lead draws a single text, its name.
    assertEquals(listOf("II", "I", "III"), (0..2).map { recorded(three.graph(it)).texts.single() })
    // 900 px split into three rows gives 300 px each, so child 0 (II) spans 300 to 600.
    assertEquals(listOf(300, 0, 600), (0..2).map { three.getChildAt(it).top })
    assertEquals(listOf(600, 300, 900), (0..2).map { three.getChildAt(it).bottom })
    assertTrue((0..2).all { three.getChildAt(it).width == 600 })

    // With mode 1, the single graph is a 600 px square, centred vertically: (1000 - 600) / 2 =
    // 200.
    val portrait = container(1u, 600, 1000).getChildAt(0)
    assertEquals(listOf(0, 200, 600, 800), listOf(portrait.left, portrait.top, portrait.right, portrait.bottom))
    assertEquals(emptyList<String>(), recorded(portrait).texts)

    // Mode 0 is expected to fill the whole 1000 by 600 container.
    val landscape = container(0u, 1000, 600).getChildAt(0)
    assertEquals(listOf(0, 0, 1000, 600), listOf(landscape.left, landscape.top, landscape.right, landscape.bottom))
  }

  @Test
  fun aDatasetReachesTheLeadOfItsSubsetAndOnePastTheCountIsIgnored() {
    val container = container(3u, 600, 900)
    // 1000 samples on 600 columns show indices 400 to 999, so peaks 500 and 999 land at columns
    // 100 and 599.
    container.passGraphDataset(trace(1000, listOf(500, 999)), 1)
    // If this reached a lead, its peak at 700 would show at column 300.
    container.passGraphDataset(trace(1000, listOf(700, 999)), 5)

    assertEquals(listOf(100f, 599f), recorded(container.graph(1)).peakColumns())
    // Leads 0 and 2 got no data, so they draw no black trace segments.
    assertTrue(listOf(0, 2).all { i -> recorded(container.graph(i)).lines.none { it.color == Color.BLACK } })
  }

  @Test
  fun dragScrollsEveryLeadBackAndDragBackOrButtonReturnsToLive() {
    val container = container(3u, 600, 900)
    for (i in 0..2) container.passGraphDataset(trace(1000, listOf(500, 999)), i)

    // A 200 px drag along the middle row is expected to move all three leads together.
    container.touch(MotionEvent.ACTION_DOWN, 100f, 450f)
    container.touch(MotionEvent.ACTION_MOVE, 300f, 450f)
    container.touch(MotionEvent.ACTION_UP, 300f, 450f)
    // 200 px to the right: every lead starts 200 samples before the newest window, at 200.
    assertTrue((0..2).all { recorded(container.graph(it)).peakColumns() == listOf(300f) })
    assertTrue("Return to Front" in recorded(container.graph(1)).texts)

    container.touch(MotionEvent.ACTION_DOWN, 300f, 450f)
    // A 250 px drag back passes the live window, and the leads return to it before any ACTION_UP.
    container.touch(MotionEvent.ACTION_MOVE, 50f, 450f)
    assertTrue((0..2).all { recorded(container.graph(it)).peakColumns() == listOf(100f, 599f) })
    assertFalse("Return to Front" in recorded(container.graph(1)).texts)

    container.touch(MotionEvent.ACTION_DOWN, 100f, 450f)
    container.touch(MotionEvent.ACTION_MOVE, 300f, 450f)
    container.touch(MotionEvent.ACTION_UP, 300f, 450f)
    // The button rect is read from graph 1 and tapped through the container, so the container must
    // route the tap to that lead.
    val button = container.graph(1).getReturnToFrontButtonRect()
    container.touch(MotionEvent.ACTION_DOWN, button.exactCenterX(), button.exactCenterY())
    assertTrue((0..2).all { recorded(container.graph(it)).peakColumns() == listOf(100f, 599f) })
    assertFalse("Return to Front" in recorded(container.graph(1)).texts)
  }

  @Test
  fun loopStyleSweepsTheNewestSampleAcrossAndSwitchesBack() {
    val container = container(1u, 600, 400)
    // Loop style is set before any data arrives.
    container.switchGraphStyle()
    // A dataset no wider than the view is drawn as continuous style draws it.
    container.passGraphDataset(trace(500, listOf(250, 499)), 0)
    // 500 samples fit in 600 columns, so sample i is drawn at column i.
    assertEquals(listOf(250f, 499f), recorded(container.graph(0)).peakColumns())
    // Each update of a dataset wider than the view moves the sweep one column: 3 updates, x = 3.
    repeat(3) { container.passGraphDataset(trace(1000, listOf(500, 999)), 0) }

    val loop = recorded(container.graph(0))
    // The newest sample ends the segment at x = 3, and index 500 lands at 100 + 3 + 1.
    assertEquals(listOf(104f, 3f), loop.peakColumns())
    // The gap: no black segment starts at the sweep column 3.
    val trace = loop.lines.filter { it.color == Color.BLACK }
    assertTrue(trace.none { it.x1 == 3f })
    // A continuous 600-column trace has 599 segments; one fewer means only the segment across the
    // sweep is missing.
    assertEquals(598, trace.size)

    container.switchGraphStyle()
    // Switching back shows the newest 600 samples again, as in continuous style.
    assertEquals(listOf(100f, 599f), recorded(container.graph(0)).peakColumns())
  }
}

package com.example.myapplication.graph

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import java.text.SimpleDateFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Keeps the lines and texts drawn on it. */
class RecordingCanvas : Canvas() {
  data class Line(val x1: Float, val y1: Float, val x2: Float, val y2: Float, val color: Int)

  val lines = ArrayList<Line>()
  val texts = ArrayList<String>()

  override fun drawLine(startX: Float, startY: Float, stopX: Float, stopY: Float, paint: Paint) {
    lines.add(Line(startX, startY, stopX, stopY, paint.color))
  }

  override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
    texts.add(text)
  }

  /** The columns where a trace segment reaches the top, i.e. the visible maximum. */
  fun peakColumns() = lines.filter { it.color == Color.BLACK && it.y2 == 0f }.map { it.x2 }
}

/** Two minutes into an hour, so a trace from it crosses whole seconds and whole minutes. */
const val MINUTE_START = 1_700_000_040_000L

/**
 * One sample every 5 ms, starting 2 s before MINUTE_START: 0 mV everywhere but [peak] at each of
 * [peaksAt].
 */
fun trace(size: Int, peaksAt: List<Int>, peak: Double = 1.0, base: Double = 0.0) =
  ArrayList((0 until size).map {
    GraphPoint(MINUTE_START - 2000 + 5L * it, if (it in peaksAt) peak else base)
  })

fun recorded(view: View) = RecordingCanvas().also { view.draw(it) }

/** Puts the view into an activity at the given size and lets the activity lay it out. */
fun <T : View> inActivity(width: Int, height: Int, create: (Activity) -> T): T {
  val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  val view = create(activity)
  activity.setContentView(view, ViewGroup.LayoutParams(width, height))
  shadowOf(Looper.getMainLooper()).idle()
  return view
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GraphViewTest {

  @Test
  fun plotsTheNewestSamplesUntilPinnedToAnEarlierStart() {
    val graph = inActivity(600, 400) { GraphView(it, "II") }
    graph.updateDataset(trace(1000, listOf(500, 999)))

    // 1000 samples on 600 columns: indices 400..999, the newest at the right edge.
    val live = recorded(graph)
    assertEquals(listOf(100f, 599f), live.peakColumns())
    assertTrue("II" in live.texts)

    graph.setGraphRenderFromIndex(100)
    assertEquals(listOf(400f), recorded(graph).peakColumns())
  }

  @Test
  fun scaleTakesInTheNewestSampleAndCentresAFlatTrace() {
    val graph = inActivity(600, 400) { GraphView(it, "") }

    // The newest sample, 2 mV, tops the 1 mV peak at index 500: it sets the top of the scale.
    val rising = trace(1000, listOf(999), peak = 2.0)
    rising[500] = GraphPoint(rising[500].timestamp, 1.0)
    graph.updateDataset(rising)
    assertEquals(listOf(599f), recorded(graph).peakColumns())

    graph.updateDataset(trace(1000, emptyList(), base = 0.3))
    val flat = recorded(graph).lines.filter { it.color == Color.BLACK }
    assertEquals(599, flat.size)
    assertTrue(flat.all { it.y1 == 200f && it.y2 == 200f })
  }

  @Test
  fun axisLabelsShowWholeMillivoltsOrTheExactExtremes() {
    val graph = inActivity(600, 400) { GraphView(it, "") }

    // 0.2 to 0.7 mV holds no whole mV: the exact max and min stand in for them.
    graph.updateDataset(trace(1000, listOf(900), peak = 0.7, base = 0.2))
    val narrow = recorded(graph).texts
    assertTrue("0.70000mV" in narrow && "0.20000mV" in narrow)
    assertFalse(narrow.any { it.endsWith("0mV") && !it.contains(".") })

    graph.updateDataset(trace(1000, listOf(900), peak = 3.0))
    val wide = recorded(graph).texts
    assertTrue(listOf("2mV", "1mV", "0mV").all { it in wide })
    assertFalse(wide.any { it.contains(".") })
  }

  @Test
  fun timeLabelsAndRedMarksAtGaps() {
    val graph = inActivity(600, 400) { GraphView(it, "") }
    val data = trace(1000, listOf(900))
    // Samples from 700 on come 1.5 s late: more than a second is missing before 700.
    for (i in 700 until data.size) {
      data[i] = GraphPoint(data[i].timestamp + 1500, data[i].value)
    }
    graph.updateDataset(data)

    val canvas = recorded(graph)
    // Index 400 starts the minute and 600 its next second; after the gap, 900 starts second 4.
    val minuteLabel = SimpleDateFormat("HH'h'mm'm'").format(MINUTE_START)
    assertEquals(listOf(minuteLabel, "1", "4"), canvas.texts.filter { it == minuteLabel || it.all(Char::isDigit) })
    assertEquals(listOf(300f), canvas.lines.filter { it.color == Color.RED }.map { it.x1 })
  }
}

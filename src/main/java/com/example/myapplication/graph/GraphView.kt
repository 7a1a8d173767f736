/*
 * Plots a list of GraphPoint samples as a trace, one sample per pixel column. By default it shows
 * the newest width samples, or it starts from an index the caller pins. Callers pass the whole
 * list to updateDataset. onDraw then asks _getGraphRenderRange for the first index and the value
 * extremes. Every helper maps a value to y with height - (value - min)/(max - min) * height, so
 * max sits on the top edge and min on the bottom. Layers go down in this order: the mV grid, the
 * 100 ms columns, the trace, the title box, red gap markers, mV labels, second labels and the
 * optional return button.
 */
package com.example.myapplication.graph

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.max
import kotlin.math.min

/**
 * Needs a title at construction, and an empty title hides the title box.
 */
class GraphView : View {

  constructor(
    context: Context,
    title: String
  ) : this(context, title, null, 0, 0)
  constructor(
    context: Context,
    title: String,
    attrs: AttributeSet?
  ) : this(context, title, attrs, 0, 0)
  constructor(
    context: Context,
    title: String,
    attrs: AttributeSet?,
    defStyleAttr: Int
  ) : this(context, title, attrs, defStyleAttr, 0)
  constructor(
    context: Context,
    title: String,
    attrs: AttributeSet?,
    defStyleAttr: Int,
    defStyleRes: Int
  ) : super(context, attrs, defStyleAttr, defStyleRes) {
    // Every constructor ends up here, so title is set before any draw.
    this.title = title
  }

  /**
   * fromHorizontal is the dataset index drawn at x = 0. minVertical and maxVertical are the
   * extremes found over the visible samples, 1 apart from the value either way on a flat trace.
   */
  data class GraphRenderRange(
    val fromHorizontal: Int,
    val minVertical: Double,
    val maxVertical: Double
  )

  /**
   * The latest list given to updateDataset. It stays uninitialized until the first call, which is
   * why the draw code checks ::dataset.isInitialized.
   */
  private lateinit var dataset: ArrayList<GraphPoint>
  /**
   * The wall-clock second within the minute, 0 to 59, taken at the first updateDataset call.
   */
  private var _initialDatasetEntrySecondIndex: UInt? = null
  private val _msPerPixel: Int = 5
  private var title: String
  enum class Style { continuous, loop }
  private var style: Style = Style.continuous
  /**
   * The column where loop style puts the newest sample. updateDataset advances it and it cycles
   * through 0 to width - 3.
   */
  private var loopGraphIndex: Int = 0
  /**
   * Set to the size of the latest list passed to updateDataset, not summed across calls.
   */
  private var totalDataEntriesReceived: ULong = 0u
  /**
   * -1 follows the newest samples, and any other value pins the first drawn index.
   */
  private var _graphRenderFromIndex = -1
  private var _backToFrontButtonEnabled: Boolean = false
  private val _returnToFrontButtonTitle: String = "Return to Front"
  private val _returnToFrontButtonPaint = Paint()
  /**
   * This is measured only in onAttachedToWindow. Until then the Rect is empty, so
   * getReturnToFrontButtonRect gives a button sized for no text.
   */
  private val _returnToFrontButtonTitleBounds = Rect()

  /**
   * Sets up the button paint and measures its title, so both are ready for the first draw after
   * attaching.
   */
  override fun onAttachedToWindow() {
    super.onAttachedToWindow()

    with(_returnToFrontButtonPaint) {
      setARGB(255, 0, 0, 0)
      textSize = 30f
      typeface = Typeface.MONOSPACE
    }

    _returnToFrontButtonPaint.getTextBounds(
      _returnToFrontButtonTitle,
      0,
      _returnToFrontButtonTitle.length,
      _returnToFrontButtonTitleBounds)
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)

    val thinLinePaint = Paint()

    thinLinePaint.apply {
      color = Color.GRAY
    }

    // The top border row, with a bottom border below it at height - 1 so that line stays inside
    // the view.
    canvas.drawLine(
      0f,
      0f,
      width.toFloat(),
      0f,
      thinLinePaint)

    canvas.drawLine(
      0f,
      (height - 1).toFloat(),
      width.toFloat(),
      (height - 1).toFloat(),
      thinLinePaint)

    // These sentinels remain only when there is nothing to plot, and in that case no labels are
    // drawn from them.
    var min: Double = Double.MAX_VALUE
    var max: Double = -Double.MAX_VALUE

    var renderRange: GraphRenderRange? = null

    // At least two samples are needed for one segment. With fewer, only the borders and the title
    // appear.
    if (::dataset.isInitialized && dataset.size > 1) {
      renderRange = _getGraphRenderRange()

      // The grid goes down first so the trace is painted over it.
      _drawGrid(
        canvas,
        renderRange.minVertical,
        renderRange.maxVertical)

      _drawGridVerticalLines(canvas, renderRange)

      min = renderRange.minVertical
      max = renderRange.maxVertical

      // With min -1 and max 3 on a 400 px view, range is 4, and a value of 1 lands at y = 400 -
      // 2/4 * 400 = 200.
      val range: Float = (max - min).toFloat()
      val minF: Float = min.toFloat()

      val paint = Paint()

      with (paint) {
        color = Color.BLACK
        style = Paint.Style.STROKE
        strokeWidth = 2f
      }

      // Until the dataset is wider than the view, loop style draws as continuous style does.
      if (style == Style.continuous || dataset.size <= width) {

        // Segment i joins sample i at x = i - from to sample i + 1 in the next column. The last
        // segment therefore ends on sample min(size - 1, from + width).
        for (i in renderRange.fromHorizontal until min(dataset.size - 1, renderRange.fromHorizontal + width)) {
          canvas.drawLine(
            (i - renderRange.fromHorizontal).toFloat(),
            height - (dataset[i].value.toFloat() - minF)/range * height,
            (i - renderRange.fromHorizontal + 1).toFloat(),
            height - (dataset[i + 1].value.toFloat() - minF)/range * height,
            paint)
        }
      }
      else if (style == Style.loop) {
        // The same samples as above, rotated so the last one sits at x = loopGraphIndex and the
        // first at the column after it. No segment is drawn across the right edge.
        val visibleSamples = min(dataset.size - 1, renderRange.fromHorizontal + width) - renderRange.fromHorizontal + 1

        // When the dataset is wider than the view and from is the default, visibleSamples is
        // exactly width. For example, 1000 samples on 800 px gives from 200 and min(999, 1000) -
        // 200 + 1 = 800.
        for (i in renderRange.fromHorizontal until renderRange.fromHorizontal + visibleSamples - 1) {
          // With width 800 and loopGraphIndex 10, the sample at offset 0 goes to x = 11 and the
          // one at offset 789 wraps to x = 0.
          val x = (i - renderRange.fromHorizontal + loopGraphIndex + 1) % visibleSamples

          if (x + 1 < visibleSamples) {
            canvas.drawLine(
              x.toFloat(),
              height - (dataset[i].value.toFloat() - minF)/range * height,
              (x + 1).toFloat(),
              height - (dataset[i + 1].value.toFloat() - minF)/range * height,
              paint)
          }
        }
      }

    }

    // The title sits in a translucent white box in the top-right corner, 5 px in from the edges.
    // It is drawn after the trace so it covers it.
    if (title.length > 0) {
      val padding = 10f
      val titlePaint = Paint()
      titlePaint.apply {
        setARGB(255, 0, 0, 0)
        textSize = 30f
        typeface = Typeface.MONOSPACE
      }

      val titleBounds = Rect()
      titlePaint.getTextBounds(title, 0, title.length, titleBounds)

      val bgPaint = Paint()
      bgPaint.setARGB(223, 255, 255, 255)

      canvas.drawRect(Rect(
        (width - titleBounds.width() - padding - padding/2f).toInt(),
        (padding/2f).toInt(),
        (width - padding/2f).toInt(),
        (titleBounds.height() + padding + padding/2f).toInt()),
        bgPaint)

      canvas.drawText(
        title,
        (width - titleBounds.width() - padding),
        (titleBounds.height() + padding),
        titlePaint)
    }

    // The overlays come after the trace and title so they stay on top. renderRange is non-null
    // only when the plotting branch ran.
    if (::dataset.isInitialized && renderRange != null) {
      _drawGridInterruptionLines(canvas, renderRange)
      _drawGridVerticalAxisLabels(canvas, min, max)
      _drawGridHorizontalAxisLabels(canvas, renderRange)

      if (_backToFrontButtonEnabled) {
        _drawBackToFrontButton(canvas)
      }
    }

    // Requesting another frame from inside onDraw keeps the view redrawing for as long as it is
    // attached. Because of this, updateDataset needs no invalidate of its own.
    if (isAttachedToWindow()) {
      invalidate()
    }

  }

  /**
   * Stores the passed list itself, with no copy taken here, so later changes to it show on the
   * next frame.
   */
  fun updateDataset(newDataset: ArrayList<GraphPoint>) {
    val currentSecondCount = Date().time / 1000L

    if (!::dataset.isInitialized) {
      // Only the first call records this.
      _initialDatasetEntrySecondIndex = (currentSecondCount % 60).toUInt()
    }

    dataset = newDataset
    totalDataEntriesReceived = newDataset.size.toULong()

    if (::dataset.isInitialized && style == Style.loop && dataset.size > width) {
      loopGraphIndex += 1

      // With width 800 the index runs from 0 to 797. It wraps to 0 on the call that would make it
      // 798.
      if (loopGraphIndex > width - 3) {
        loopGraphIndex = 0
      }
    }
  }

  /**
   * Switching to loop restarts the newest-sample column at 0. Other styles leave it unchanged.
   */
  fun setStyle(newStyle: Style) {
    style = newStyle

    if (newStyle == Style.loop) {
      loopGraphIndex = 0
    }
  }

  /**
   * Any value other than -1 has to leave enough samples after it. _getGraphRenderRange reads up to
   * min(index + width, size - 1).
   */
  fun setGraphRenderFromIndex(index: Int) {
    _graphRenderFromIndex = index
  }

  fun enableBackToFrontButton(enable: Boolean) {
    _backToFrontButtonEnabled = enable
  }

  /**
   * This is the same Rect that _drawBackToFrontButton fills. It spans from 50 px plus the text
   * width left of the right edge to 10 px from that edge, and from y = 10 to the text height plus
   * 50.
   */
  fun getReturnToFrontButtonRect(): Rect {
    val buttonPadding = 10
    return Rect(width - 50 - _returnToFrontButtonTitleBounds.width(),
      buttonPadding,
      width - buttonPadding,
      _returnToFrontButtonTitleBounds.height() + 50)
  }

  /**
   * onDraw calls this only with at least two samples, so the default start always leaves an index
   * to scan.
   */
  private fun _getGraphRenderRange(): GraphRenderRange {
    var fromScrollAdjusted: Int
    var toScrollAdjusted: Int
    var minVertical: Double
    var maxVertical: Double

    minVertical = Double.MAX_VALUE
    maxVertical = -Double.MAX_VALUE

    // With 1000 samples and a view 800 px wide, drawing starts at index 200. With fewer samples
    // than columns it starts at 0.
    fromScrollAdjusted = max(dataset.size - width, 0)

    if (-1 != _graphRenderFromIndex) {
      fromScrollAdjusted = _graphRenderFromIndex
    }

    // The bound is inclusive and is the last sample drawn. In the example above, indices 200..999
    // are scanned for the extremes.
    toScrollAdjusted = min(fromScrollAdjusted + width, dataset.size - 1)

    // Starting from the sentinels lets the first scanned sample set both extremes.
    for (i in fromScrollAdjusted..toScrollAdjusted) {
      if (minVertical > dataset[i].value) {
        minVertical = dataset[i].value
      }
      if (maxVertical < dataset[i].value) {
        maxVertical = dataset[i].value
      }
    }

    // A flat trace has no span to scale by, so it is drawn across the middle of a 2 mV span.
    if (minVertical == maxVertical) {
      minVertical -= 1
      maxVertical += 1
    }

    return GraphRenderRange(
      fromHorizontal = fromScrollAdjusted,
      minVertical = minVertical,
      maxVertical = maxVertical)
  }

  /**
   * Draws horizontal lines at each whole millivolt and, when they are at least 2 px apart, at each
   * tenth in between. It uses the same scale as the trace.
   */
  private fun _drawGrid(
    canvas: Canvas,
    min: Double,
    max: Double) {

    val paint = Paint()

    // With max 2.3, min -0.7 and height 300, this gives 3 lines, 100 px apart.
    val majorVerticalLines: Int = (max - min).toInt()
    // This is the distance in mV from max down to the next whole value. toInt truncates toward
    // zero, so a negative max gives a negative fraction, and adding 1 below turns -0.4 into 0.6.
    var majorVerticalInitialOriginOffset: Double =
      max - max.toInt()

    if (majorVerticalInitialOriginOffset < 0) {
      majorVerticalInitialOriginOffset += 1
    }

    val majorVerticalLineOffset: Double =
      height/(max - min)

    // In the example, 0.3 * 100 puts the 2 mV line at y = 30, then 1 mV at 130 and 0 mV at 230.
    val majorVerticalInitialOriginOffsetInPixels =
      majorVerticalInitialOriginOffset * majorVerticalLineOffset

    val majorHorizontalLineOffset = 200

    var majorHorizontalInitialOriginOffset: Int

    if (
      style == Style.continuous &&
      totalDataEntriesReceived > width.toULong()) {

      // This is how many samples have scrolled past the left edge when following the newest data.
      // A pinned start index is used instead when one is set.
      val totalDataSpilledOffScreenSinceLaunch =
        (totalDataEntriesReceived - width.toULong())

      majorHorizontalInitialOriginOffset =
        (
          (
            if (-1 != _graphRenderFromIndex)
              _graphRenderFromIndex.toULong()
            else
              totalDataSpilledOffScreenSinceLaunch
          ) % majorHorizontalLineOffset.toULong()).toInt()
    }
    else {
      majorHorizontalInitialOriginOffset = 0
    }

    if (
      majorHorizontalInitialOriginOffset > 0) {

      // Turns the remainder into the distance to the next multiple of 200 samples.
      majorHorizontalInitialOriginOffset =
        majorHorizontalLineOffset -
        majorHorizontalInitialOriginOffset
    }

    paint.apply {
      color = Color.LTGRAY
      style = Paint.Style.FILL
    }

    // The number of 0.1 mV steps in the span, for example 30 for a 3 mV span.
    val minorVerticalLines: Int = (
      (max - min)/0.1
    ).toInt()

    val minorVerticalLineOffset: Double =
      height/(max - min) * 0.1

    // The same fraction as the major offset, but at tenth-mV resolution, so minor lines fall on
    // 0.1 mV multiples.
    var minorVerticalInitialOriginOffset: Double =
      (max * 10) - (max * 10).toInt()

    if (minorVerticalInitialOriginOffset < 0) {
      minorVerticalInitialOriginOffset += 1
    }

    // This marks the minor line that lands on the first whole-mV line, and (skip + i) % 10 == 0
    // then hits every tenth one after it. Those are left to the major pass. With max 2.5 and a 3
    // mV span on 300 px, skip is 5, so i = 5, 15 and so on are left out at y = 50, 150 and onward.
    val minorVerticalSkipIndex: Int =
      10 - (majorVerticalInitialOriginOffset/0.1).toInt()

    val minorVerticalInitialOriginOffsetInPixels =
      minorVerticalInitialOriginOffset * minorVerticalLineOffset

    // Minor lines are only drawn when they are far enough apart
    if (minorVerticalLineOffset >= 2) {
      for (i in 0..minorVerticalLines - 1) {
        if (
          (minorVerticalSkipIndex + i) % 10 != 0) {

          canvas.drawLine(
            0f,
            (
              minorVerticalInitialOriginOffsetInPixels +
                (i * minorVerticalLineOffset)).toFloat(),
            width.toFloat(),
            (
              minorVerticalInitialOriginOffsetInPixels +
                (i * minorVerticalLineOffset)).toFloat(),
              paint)
        }
      }
    }

    val minorHorizontalLines: Int = (
      width/(majorHorizontalLineOffset/10)
    )

    val minorHorizontalLineOffset = (majorHorizontalLineOffset/10)

    val minorHorizontalSkipIndex: Int =
      10 - (majorHorizontalInitialOriginOffset/minorHorizontalLineOffset)

    if (totalDataEntriesReceived > width.toULong()) {
      val totalDataSpilledOffScreenSinceLaunch =
        (totalDataEntriesReceived - width.toULong())

      val minorHorizontalInitialOriginOffset =
        (
          (
            if (-1 != _graphRenderFromIndex)
              _graphRenderFromIndex.toULong()
            else
              totalDataSpilledOffScreenSinceLaunch
          ) % minorHorizontalLineOffset.toULong()).toInt()

      if (minorHorizontalInitialOriginOffset > 0) {
        val minorHorizontalInitialOriginOffset =
          minorHorizontalLineOffset - minorHorizontalInitialOriginOffset
      }
    }

    paint.apply {
      color = Color.GRAY
      style = Paint.Style.STROKE
      strokeWidth = 2f
    }

    // Major lines come last and are 2 px wide, so they cover the fainter minor lines. Because i
    // reaches majorVerticalLines, the last one can fall at or past the bottom edge.
    for (i in 0..majorVerticalLines) {
      canvas.drawLine(
        0f,
        (
          majorVerticalInitialOriginOffsetInPixels +
          (i * majorVerticalLineOffset)).toFloat(),
          width.toFloat(),
          (
            majorVerticalInitialOriginOffsetInPixels +
            (i * majorVerticalLineOffset)).toFloat(),
          paint)
    }

  }

  /**
   * Draws a vertical line wherever consecutive samples fall in different 100 ms slots. The line is
   * dark when the new slot starts a whole second and light otherwise. The lower bound of 1 keeps i
   * - 1 valid, and starting at from - 1 puts that first line at x = -1.
   */
  private fun _drawGridVerticalLines(
    canvas: Canvas,
    range: GraphRenderRange) {

    val thickPaint = Paint()
    thickPaint.apply {
      color = Color.GRAY
      style = Paint.Style.STROKE
      strokeWidth = 2f
    }

    val thinPaint = Paint()
    thinPaint.apply {
      color = Color.LTGRAY
      style = Paint.Style.FILL
    }

    for (i in max(range.fromHorizontal - 1, 1) until min(dataset.size - 1, range.fromHorizontal + width)) {
      if (
        (dataset[i - 1].timestamp/100L) !=
        (dataset[i].timestamp/100L)) {
        // For example, timestamps 4,999 and 5,003 fall in slots 49 and 50. Since 50 % 10 == 0,
        // this draws a dark line.
        if (
          (dataset[i].timestamp/100L) % 10L == 0L) {

          canvas.drawLine(
            (i - range.fromHorizontal).toFloat() ,
              0f,
              (i - range.fromHorizontal).toFloat(),
            height.toFloat(),
            thickPaint
          )
        }
        else {

          canvas.drawLine(
            (i - range.fromHorizontal).toFloat(),
            0f,
            (i - range.fromHorizontal).toFloat(),
            height.toFloat(),
            thinPaint)
        }
      }
    }
  }

  /**
   * Drawn in red after the trace and title so that gaps stay visible.
   */
  private fun _drawGridInterruptionLines(
    canvas: Canvas,
    range: GraphRenderRange) {

    val interruptionPaint = Paint()
    interruptionPaint.apply {
      color = Color.RED
      style = Paint.Style.STROKE
      strokeWidth = 2f
    }

    for (i in max(range.fromHorizontal - 1, 1) until min(dataset.size - 1, range.fromHorizontal + width)) {
      // Marks a gap of more than one second between consecutive samples
      if (
        (dataset[i - 1].timestamp/1000L) <
        (dataset[i].timestamp/1000L - 1)) {

        // For example, 3,950 followed by 5,100 is seconds 3 and 5, so it is marked. 3,950 followed
        // by 4,100 is not.
        canvas.drawLine(
          (i - range.fromHorizontal).toFloat(),
          0f,
          (i - range.fromHorizontal).toFloat(),
          height.toFloat(),
          interruptionPaint)
      }
    }
  }

  /**
   * Labels each whole-mV line at the left edge, with the text baseline on the line. A label is
   * drawn only when it sits more than twice the text height below the previous one, and the first
   * label needs that much room below the top edge.
   */
  private fun _drawGridVerticalAxisLabels(
    canvas: Canvas,
    min: Double,
    max: Double) {

    // This gives the same line positions as _drawGrid, which loops over 0..(max - min).toInt().
    val majorVerticalLines: Int =
      (max - min).toInt() + 1

    var majorVerticalInitialOriginOffset: Double =
      max - max.toInt()

    val majorVerticalLineOffset: Double =
      height/(max - min)

    var majorVerticalInitialAxisLabelIndex = max.toInt()

    if (majorVerticalInitialOriginOffset < 0) {
      majorVerticalInitialOriginOffset += 1
      // For max 2.3 the first label is 2. For max -0.4, toInt gives 0, which is lowered to -1
      // because the first line under -0.4 is -1.
      majorVerticalInitialAxisLabelIndex -= 1
    }

    val majorVerticalInitialOriginOffsetInPixels =
      majorVerticalInitialOriginOffset * majorVerticalLineOffset

    val axisLabelPaint = Paint()
    axisLabelPaint.apply {
      setARGB(255, 0, 0, 0)
      textSize = 30f
      typeface = Typeface.MONOSPACE
    }

    val axisLabelBackgroundPaint = Paint()
    axisLabelBackgroundPaint.setARGB(223, 255, 255, 255)

    var totalMajorVerticalAxisLabelsDrawn = 0
    var previousMajorVerticalAxisLabelHeightOffset = 0f

    for (i in 0..majorVerticalLines - 1) {
      val majorVerticalLineAxisLabel =
        (majorVerticalInitialAxisLabelIndex - i).toString() + "mV"

      val axisLabelTitleBounds = Rect()
      axisLabelPaint.getTextBounds(majorVerticalLineAxisLabel, 0, majorVerticalLineAxisLabel.length, axisLabelTitleBounds)

      val axisLabelHeightOffset: Float = (
        majorVerticalInitialOriginOffsetInPixels +
          (i * majorVerticalLineOffset)).toFloat()

      if (axisLabelHeightOffset - previousMajorVerticalAxisLabelHeightOffset > (2 * axisLabelTitleBounds.height())) {
        previousMajorVerticalAxisLabelHeightOffset = axisLabelHeightOffset

        val axisLabelTop = ((majorVerticalInitialOriginOffsetInPixels.toFloat() - axisLabelTitleBounds.height()) + (i * majorVerticalLineOffset)).toInt()
        val axisLabelBottom = (axisLabelTop + axisLabelTitleBounds.height())

        // Only labels whose box overlaps the view count toward the two that are needed.
        if ((axisLabelBottom >= 0) &&
          (axisLabelTop < height)) {

          totalMajorVerticalAxisLabelsDrawn++

          canvas.drawRect(
            Rect(
              0,
              ((majorVerticalInitialOriginOffsetInPixels.toFloat() - axisLabelTitleBounds.height()) + (i * majorVerticalLineOffset)).toInt(),
              axisLabelTitleBounds.width(),
              (majorVerticalInitialOriginOffsetInPixels + (i * majorVerticalLineOffset)).toInt()),
            axisLabelBackgroundPaint)

          canvas.drawText(
            majorVerticalLineAxisLabel,
            0f,
            axisLabelHeightOffset,
            axisLabelPaint)
        }
      }
    }

    // With fewer than two whole-mV labels on screen, the exact extremes are shown instead, max at
    // top-left and min at bottom-left, each with five decimals.
    if (totalMajorVerticalAxisLabelsDrawn < 2) {

      val maxLabel = "${format(max, 5)}mV"

      var axisLabelTitleBounds = Rect()
      axisLabelPaint.getTextBounds(maxLabel, 0, maxLabel.length, axisLabelTitleBounds)

      canvas.drawRect(
        Rect(
          0,
          0,
          axisLabelTitleBounds.width(),
          axisLabelTitleBounds.height()),
        axisLabelBackgroundPaint)

      canvas.drawText(
        maxLabel,
        0f,
        axisLabelTitleBounds.height().toFloat(),
        axisLabelPaint)

      val minLabel = "${format(min, 5)}mV"

      axisLabelPaint.getTextBounds(minLabel, 0, minLabel.length, axisLabelTitleBounds)

      canvas.drawRect(
        Rect(
          0,
          (height - axisLabelTitleBounds.height()),
          axisLabelTitleBounds.width(),
          height),
        axisLabelBackgroundPaint)

      canvas.drawText(
        minLabel,
        0f,
        height.toFloat(),
        axisLabelPaint)
    }

  }

  /**
   * Labels each sample where the whole-second count rises by exactly one from the previous sample,
   * at the bottom edge starting at that column. A jump of two or more seconds gets no label, only
   * the red line from _drawGridInterruptionLines.
   */
  private fun _drawGridHorizontalAxisLabels(
    canvas: Canvas,
    range: GraphRenderRange) {

    val axisLabelPaint = Paint()
    axisLabelPaint.apply {
      setARGB(255, 0, 0, 0)
      textSize = 30f
      typeface = Typeface.MONOSPACE
    }

    val axisLabelBackgroundPaint = Paint()
    axisLabelBackgroundPaint.setARGB(223, 255, 255, 255)

    for (i in max(range.fromHorizontal - 1, 1) until min(dataset.size - 1, range.fromHorizontal + width)) {

      if (
        (dataset[i - 1].timestamp/1000L) ==
        (dataset[i].timestamp/1000L - 1L)
      ) {
        var horizontalAxisLabel: String

        // The second within the minute, taken from the epoch milliseconds. For example, 125,000
        // gives 5. A result of 0 shows the hour and minute instead.
        val secondsLabel = ((dataset[i].timestamp % 60000L) / 1000L)

        if (0L != secondsLabel) {
          horizontalAxisLabel = secondsLabel.toString()
        }
        else {
          // SimpleDateFormat uses the default time zone here, while the seconds above come
          // straight from the epoch value.
          horizontalAxisLabel =
            SimpleDateFormat("HH").format(dataset[i].timestamp) + "h" +
            SimpleDateFormat("mm").format(dataset[i].timestamp) + "m"
        }

        val axisLabelTitleBounds = Rect()
        axisLabelPaint.getTextBounds(
          horizontalAxisLabel,
          0,
          horizontalAxisLabel.length,
          axisLabelTitleBounds)

        val horizontalTitleLabelOffset = (i - range.fromHorizontal)

        canvas.drawRect(
          Rect(
            horizontalTitleLabelOffset,
            (height - axisLabelTitleBounds.height()),
            (horizontalTitleLabelOffset + axisLabelTitleBounds.width()),
            height),
          axisLabelBackgroundPaint)

        canvas.drawText(
          horizontalAxisLabel,
          horizontalTitleLabelOffset.toFloat(),
          height.toFloat(),
          axisLabelPaint)
      }
    }

  }

  /**
   * Fills getReturnToFrontButtonRect and draws the title 30 px in from the right and top edges,
   * using the bounds measured in onAttachedToWindow.
   */
  private fun _drawBackToFrontButton(canvas: Canvas) {
    val bgPaint = Paint()
    bgPaint.setARGB(223, 255, 255, 255)

    val buttonPadding = 10
    val titlePadding = 20

    with (getReturnToFrontButtonRect()) {
      canvas.drawRect(this, bgPaint)
    }

    canvas.drawText(
      _returnToFrontButtonTitle,
      (width - buttonPadding - titlePadding - _returnToFrontButtonTitleBounds.width()).toFloat(),
      (buttonPadding + titlePadding + _returnToFrontButtonTitleBounds.height()).toFloat(),
      _returnToFrontButtonPaint)
  }

}

/**
 * The value with the given number of decimals, such as format(1.5, 5) = "1.50000".
 */
private fun format(value: Double, digits: Int): String = "%.${digits}f".format(value)

/*
 * Builds an activity holding a three-lead container, feeds each lead its own synthetic six-second
 * trace, then renders the laid-out container into a PNG. The container must be set up for three
 * leads before it is attached, and each dataset is passed by lead index. The main looper is idled
 * before drawing so the size the bitmap needs is already known.
 */
package com.example.myapplication

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.ViewGroup
import com.example.myapplication.graph.GraphPoint
import com.example.myapplication.graph.GraphViewContainer
import java.io.File
import kotlin.math.exp
import kotlin.math.sin
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The example: three ECG leads in an activity, drawn to target/ecg-example.png. Not part of the
 * test run; README's example command runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GraphExample {

  @Test
  fun drawThreeLeads() {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val container = GraphViewContainer(activity)
    container.initializeForECGMode(3u)
    activity.setContentView(container, ViewGroup.LayoutParams(1000, 900))

    // 6 s at 200 samples a second, a beat every 0.8 s; each lead has its own amplitude.
    val start = System.currentTimeMillis() - 6000
    // withIndex pairs lead 0, 1 and 2 with amplitudes 1.0, 1.6 and 0.6.
    for ((lead, amplitude) in listOf(1.0, 1.6, 0.6).withIndex()) {
      // 1200 samples 5 ms apart make 6 s, so timestamps run from start to start + 5995.
      val samples = ArrayList((0 until 1200).map {
        val phase = (it % 160) / 160.0
        // At phase 0.4 the first term is 1 and the second is about exp(-11), so the spike is about
        // 1; at phase 0.45 the first is about exp(-17) and the dip is -0.25.
        val beat = exp(-Math.pow((phase - 0.4) / 0.012, 2.0)) - 0.25 * exp(-Math.pow((phase - 0.45) / 0.015, 2.0))
        GraphPoint(start + 5L * it, amplitude * beat + 0.15 * sin(phase * 2 * Math.PI))
      })
      container.passGraphDataset(samples, lead)
    }
    // Running pending layout here gives the container a nonzero width and height, which
    // createBitmap requires.
    shadowOf(Looper.getMainLooper()).idle()

    val bitmap = Bitmap.createBitmap(container.width, container.height, Bitmap.Config.ARGB_8888)
    // A fresh ARGB_8888 bitmap is transparent, so it is filled with white before drawing.
    bitmap.eraseColor(android.graphics.Color.WHITE)
    container.draw(Canvas(bitmap))
    val file = File("target/ecg-example.png")
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("Wrote ${file.absolutePath}")
  }
}

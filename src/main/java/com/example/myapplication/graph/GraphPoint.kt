package com.example.myapplication.graph

/**
 * One sample of a trace: timestamp in milliseconds since the epoch, value in mV.
 */
data class GraphPoint(
  val timestamp: Long,
  val value: Double
)

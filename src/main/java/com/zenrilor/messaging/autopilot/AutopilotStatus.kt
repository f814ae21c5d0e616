package com.zenrilor.messaging.autopilot

/**
 * The autopilot's inferred position in the deal pipeline.
 */
enum class AutopilotStatus { IDLE, RESEARCHING, QUOTING, NEGOTIATING, PAUSED, CLOSED }

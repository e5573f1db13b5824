package com.eldafen.app.ui.components

/** Parameters of one drifting mote. */
private data class MoteSpec(
    /** Starting angle of the mote. */
    val angle0: Float,
    /** Distance from the centre at which the mote orbits. */
    val radius: Float,
    /** Size of the mote. */
    val size: Float,
    /** Whether the mote uses the cool colour. */
    val cool: Boolean,
    /** Orbit speed of the mote. */
    val speed: Float,
)

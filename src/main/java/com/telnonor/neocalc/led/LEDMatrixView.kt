package com.telnonor.neocalc.led

/**
 * These strings equal the pixel style values stored by the settings screen; changing one breaks
 * reading saved choices.
 */
const val MATRIX_STYLE_DOTTED = "dotted"
const val MATRIX_STYLE_NP3 = "np3"

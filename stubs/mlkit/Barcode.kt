// Stand-in for ML Kit's Barcode.
package com.google.mlkit.vision.barcode.common

class Barcode(val rawValue: String?)

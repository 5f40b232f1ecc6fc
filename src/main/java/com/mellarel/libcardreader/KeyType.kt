package com.mellarel.libcardreader

/**
 * Names of the static keys a ReaderKeyProvider hands out.
 */
object KeyType {
    const val classic = "GGLRKeyTypeClassic"
    const val classicMADCAD = "GGLRKeyTypeClassicMADCAD"
    const val plusMADCAD = "GGLRKeyTypePlusCAD"
}

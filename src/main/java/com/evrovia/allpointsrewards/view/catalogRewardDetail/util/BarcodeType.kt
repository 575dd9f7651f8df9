package com.evrovia.allpointsrewards.view.catalogRewardDetail.util

import com.google.zxing.BarcodeFormat

/** The barcode symbologies the server names, each with the ZXing format that draws it. */
enum class BarcodeType(val format: BarcodeFormat) {
    CODE128(BarcodeFormat.CODE_128),
    CODE39(BarcodeFormat.CODE_39),
    CODE93(BarcodeFormat.CODE_93),
    CODABAR(BarcodeFormat.CODABAR),
    EAN13(BarcodeFormat.EAN_13),
    EAN8(BarcodeFormat.EAN_8),
    UPCA(BarcodeFormat.UPC_A),
    UPCE(BarcodeFormat.UPC_E),
    ITF(BarcodeFormat.ITF),
    PDF417(BarcodeFormat.PDF_417),
    QR(BarcodeFormat.QR_CODE);

    companion object {
        /** The type the server's name stands for ("Code128", "EAN-13", "upc_a", "QR_CODE", ...); null for none or another. */
        fun fromString(name: String?): BarcodeType? {
            val key = name?.uppercase()?.filter { it.isLetterOrDigit() } ?: return null
            return values().firstOrNull { it.name == key || it.format.name.filter { c -> c.isLetterOrDigit() } == key }
        }
    }
}

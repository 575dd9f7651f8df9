package com.evrovia.allpointsrewards.view.catalogRewardDetail.util

import com.google.zxing.BarcodeFormat

/** The 1-D barcode symbologies the server sends, by the names it uses ("CODE_128", "UPC-A", "ean13"...). */
enum class BarcodeType(val format: BarcodeFormat) {
    CODE128(BarcodeFormat.CODE_128),
    CODE39(BarcodeFormat.CODE_39),
    CODE93(BarcodeFormat.CODE_93),
    CODABAR(BarcodeFormat.CODABAR),
    EAN13(BarcodeFormat.EAN_13),
    EAN8(BarcodeFormat.EAN_8),
    ITF(BarcodeFormat.ITF),
    UPCA(BarcodeFormat.UPC_A),
    UPCE(BarcodeFormat.UPC_E);

    companion object {
        /** The type named [name], ignoring case, "_" and "-"; null for none or an unknown one. */
        fun fromString(name: String?): BarcodeType? {
            val key = name?.replace("_", "")?.replace("-", "")?.uppercase() ?: return null
            return values().firstOrNull { it.name == key }
        }
    }
}

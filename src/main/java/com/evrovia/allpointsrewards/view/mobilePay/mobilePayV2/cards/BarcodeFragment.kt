/*
 * Shows one BarcodeCard taken from the fragment arguments: newInstance stores the card, onCreate
 * reads it back and onViewCreated fills the title and message, then starts a task that renders the
 * barcode into an ImageView. QR codes go into one of two 2D image views, and every other type goes
 * into the 1D view.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.cards

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.evrovia.allpointsrewards.model.GenerateQRBitmap
import com.evrovia.allpointsrewards.view.nullIfBlank
import com.evrovia.allpointsrewards.view.catalogRewardDetail.util.Barcode1DTask
import com.evrovia.allpointsrewards.view.catalogRewardDetail.util.BarcodeType
import com.evrovia.doublekwik.R

class BarcodeFragment : Fragment() {

    private var barcodeCard: BarcodeCard? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_mobile_pay_pager_barcode, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // With no card in the arguments the layout stays as inflated, with nothing filled in.
        val barcodeCard = barcodeCard ?: return

        view.findViewById<TextView>(R.id.title).text = barcodeCard.title
        view.findViewById<TextView>(R.id.message).text = barcodeCard.message

        // The image view is picked before the type is checked, so non-blank human-readable text is
        // shown even for 1D barcodes; barcodeView2d itself is only made visible in the QR branch.
        val barcodeView2d = when {
            nullIfBlank(barcodeCard.humanReadableText) != null -> {
                // Use smaller 2D barcode if we have human readable text
                requireView().findViewById<TextView>(R.id.humanReadableBarcode).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.humanReadableBarcode).text = barcodeCard.humanReadableText
                view.findViewById<ImageView>(R.id.barcode2dSmall)
            }
            else -> view.findViewById<ImageView>(R.id.barcode2dBig)
        }

        when(barcodeCard.barcodeType) {
            BarcodeType.QR -> {
                barcodeView2d.visibility = View.VISIBLE
                GenerateQRBitmap(barcodeView2d, Color.BLACK, barcodeCard.barcode).execute()
            }
            else -> {
                // Every type other than QR is passed on to Barcode1DTask, which receives the type
                // itself to choose the encoding.
                requireView().findViewById<ImageView>(R.id.barcode1d).visibility = View.VISIBLE
                Barcode1DTask(view.findViewById<ImageView>(R.id.barcode1d),
                    Color.BLACK, barcodeCard.barcodeType, barcodeCard.barcode)
                    .execute()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The "barcodeCard" key must match the one newInstance writes, or the card stays null.
        barcodeCard = arguments?.getParcelable("barcodeCard")
    }

    companion object {
        /**
         * Storing the card in arguments rather than a field lets the fragment framework restore it
         * when the fragment is recreated.
         */
        fun newInstance(card: BarcodeCard): BarcodeFragment = BarcodeFragment().apply {
            arguments = Bundle().apply {
                putParcelable("barcodeCard", card)
            }
        }
    }
}

/*
 * A bottom sheet that receives the page title and image URL through its arguments bundle. When the
 * user taps save or copy, it reports that choice to the single registered listener and then
 * dismisses itself; cancel only dismisses.
 */
package com.garralia.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

// 长按网页图片时弹出：保存、复制、取消
class ImageOptionsBottomSheet : BottomSheetDialogFragment() {

    interface OnClickActionListener {
        fun onClickSave(title: String?, imageUrl: String)
        fun onClickCopy(title: String?, imageUrl: String)
    }

    /**
     * This is not kept in the arguments, so a fragment the system recreates starts with null here,
     * and its taps only dismiss until setOnClickActionListener is called again.
     */
    private var listener: OnClickActionListener? = null

    fun setOnClickActionListener(listener: OnClickActionListener) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.sheet_image_options, container, false)
        val title = requireArguments().getString(ARG_TITLE)
        // A missing URL becomes the empty string, so the listener's non-null parameter always gets
        // a value; the title may stay null.
        val imageUrl = requireArguments().getString(ARG_IMAGE_URL).orEmpty()
        view.findViewById<View>(R.id.tv_save).setOnClickListener {
            listener?.onClickSave(title, imageUrl)
            dismiss()
        }
        view.findViewById<View>(R.id.tv_copy).setOnClickListener {
            listener?.onClickCopy(title, imageUrl)
            dismiss()
        }
        view.findViewById<View>(R.id.tv_cancel).setOnClickListener { dismiss() }
        return view
    }

    companion object {
        private const val ARG_TITLE = "title"
        private const val ARG_IMAGE_URL = "image_url"

        /**
         * The values go into the arguments bundle rather than fields, so they survive a recreation
         * of the fragment and are read back in onCreateView.
         */
        fun newInstance(title: String?, imageUrl: String) = ImageOptionsBottomSheet().apply {
            arguments = bundleOf(ARG_TITLE to title, ARG_IMAGE_URL to imageUrl)
        }
    }
}

/*
 * Lets a node travel in a Parcel by writing its four fields in a fixed order, which CREATOR reads
 * back in that same order.
 */
package model

import android.graphics.Rect
import android.os.Parcel
import android.os.Parcelable

/**
 * A text on the screen, its translation and where it stands (screen pixels); status 1 means translated.
 */
class TranslateNode(
    val text: String?,
    val translation: String?,
    val status: Int,
    val rect: Rect
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(text)
        dest.writeString(translation)
        dest.writeInt(status)
        // The Rect writes its own four edges last, so createFromParcel must read them through
        // Rect.CREATOR after the status.
        rect.writeToParcel(dest, flags)
    }

    companion object CREATOR : Parcelable.Creator<TranslateNode> {

        /**
         * Kotlin evaluates arguments left to right, so the first readString gives text, the second
         * translation, then the int and the rect, matching the write order.
         */
        override fun createFromParcel(source: Parcel) =
            TranslateNode(source.readString(), source.readString(), source.readInt(), Rect.CREATOR.createFromParcel(source))

        override fun newArray(size: Int) = arrayOfNulls<TranslateNode>(size)
    }
}

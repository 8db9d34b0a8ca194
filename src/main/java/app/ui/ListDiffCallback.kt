/*
 * DiffUtil callback for two list types chosen by kind. Kind 0 means Category items matched by key,
 * and any other value means ChannelRow items matched by id. Contents are compared with equals.
 */
package app.ui

import androidx.recyclerview.widget.DiffUtil
import app.backup.ChannelRow

/**
 * Both lists must hold the type that kind selects, or the casts below throw ClassCastException.
 */
internal class ListDiffCallback(
    private val oldList: List<*>,
    private val newList: ArrayList<*>,
    private val kind: Int,
) : DiffUtil.Callback() {
    override fun getOldListSize(): Int = when (kind) {
        0 -> oldList.size
        else -> oldList.size
    }

    override fun getNewListSize(): Int = when (kind) {
        0 -> newList.size
        else -> newList.size
    }

    override fun areItemsTheSame(
        oldItemPosition: Int,
        newItemPosition: Int
    ): Boolean {
        when (kind) {
            0 -> {
                return (oldList.get(oldItemPosition) as Category).key ==
                    (newList.get(newItemPosition) as Category).key
            }

            else -> {
                return (oldList.get(oldItemPosition) as ChannelRow).id == (newList.get(newItemPosition) as ChannelRow).id
            }
        }
    }

    override fun areContentsTheSame(
        oldItemPosition: Int,
        newItemPosition: Int
    ): Boolean {
        when (kind) {
            0 -> {
                // Relies on the item classes' equals, so the same key with any changed field
                // counts as a change.
                return oldList.get(oldItemPosition) == newList.get(newItemPosition)
            }

            else -> {
                return oldList.get(oldItemPosition) == newList.get(newItemPosition)
            }
        }
    }
}

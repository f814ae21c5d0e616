/*
 * Shows MASecondNumber rows in a RecyclerView. ListAdapter diffs each submitted list with
 * MASecondNumber.DIFF_CALLBACK, and delete taps go back through OnItemSelectedListener.
 */
package com.zenrilor.messaging.ui.acquire_number

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.zenrilor.databinding.SecondNumberItemBinding

class SecondNumbersAdapter(private var listener: OnItemSelectedListener) :
    ListAdapter<MASecondNumber, SecondNumbersAdapter.ViewHolder>(MASecondNumber.DIFF_CALLBACK) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The false argument leaves the inflated view unattached, because RecyclerView adds it to
        // the parent itself.
        return ViewHolder(
            SecondNumberItemBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        holder.bind(position, item)
    }

    inner class ViewHolder(private val binding: SecondNumberItemBinding) :
        RecyclerView.ViewHolder(binding.root) {
        fun bind(position: Int, item: MASecondNumber) {
            binding.apply {
                secondNumber.text = item.phoneNumber
                secondNumberIsoCountry.text = item.isoCountry
                secondNumberLocality.text = item.locality
                secondNumberRegion.text = item.region
                deleteNumber.setOnClickListener {
                    // The position is read when the tap happens, so it follows moves made after
                    // binding. It can be RecyclerView.NO_POSITION if the holder is no longer
                    // bound, while the item is still the one captured at bind time.
                    listener.onItemDeleted(bindingAdapterPosition, item)
                }
            }
        }
    }

    interface OnItemSelectedListener {
        fun onItemDeleted(position: Int, item: MASecondNumber)
    }
}

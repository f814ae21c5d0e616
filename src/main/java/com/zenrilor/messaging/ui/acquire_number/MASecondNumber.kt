/*
 * Holds one phone-number row for the list, with a DiffUtil callback that identifies rows by phone
 * number. The private fields take part in equality and copy, but toUISecondNumber never sets them,
 * so they stay null there.
 */
package com.zenrilor.messaging.ui.acquire_number

import androidx.recyclerview.widget.DiffUtil

data class MASecondNumber(
    val friendlyName: String? = null,
    val phoneNumber: String? = null,
    private val lata: String? = null,
    val locality: String? = null,
    private val rateCenter: String? = null,
    private val latitude: String? = null,
    private val longitude: String? = null,
    val region: String? = null,
    private val postalCode: String? = null,
    val isoCountry: String? = null,
) {
    companion object {
        val DIFF_CALLBACK: DiffUtil.ItemCallback<MASecondNumber> =
            object : DiffUtil.ItemCallback<MASecondNumber>() {
                override fun areItemsTheSame(
                    oldItem: MASecondNumber,
                    newItem: MASecondNumber
                ): Boolean {
                    return oldItem.phoneNumber == newItem.phoneNumber
                }

                override fun areContentsTheSame(
                    oldItem: MASecondNumber,
                    newItem: MASecondNumber
                ): Boolean {
                    // Only name and number are compared, so a change to locality, region or
                    // isoCountry alone does not rebind the row.
                    return oldItem.friendlyName == newItem.friendlyName && oldItem.phoneNumber == newItem.phoneNumber
                }
            }
    }
}

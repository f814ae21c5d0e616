/*
 * Lists the user's second numbers and lets a switch enable one, with the choice kept in
 * preferences. onViewCreated binds the view, registers LiveData observers, restores the switch,
 * then requests the numbers behind a progress dialog. Each list update adjusts placeholders, the
 * switch and hasSecondNumber. Turning the switch on with no known number requests a new one
 * instead of saving the flag, and that reply enables the flag and shows a snackbar. Every error
 * reply hides the dialog and shows a toast.
 */
package com.zenrilor.messaging.ui.acquire_number

import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import com.zenrilor.R
import com.zenrilor.databinding.AcquireNumberFragmentBinding
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.crushh.utillities.UploadUtil
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.interfaces.OptPollingResponseListener
import com.zenrilor.messaging.utils.Console
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class AcquireNumberFragment :
    Hilt_AcquireNumberFragment(R.layout.acquire_number_fragment) {

    companion object {
        fun newInstance() = AcquireNumberFragment()
    }

    private var _binding: AcquireNumberFragmentBinding? = null
    /**
     * Valid only between onViewCreated and onDestroyView; reading it outside that window throws.
     */
    private val binding get() = _binding!!
    private val viewModel: AcquireNumberViewModel by viewModels()

    /**
     * Stays null until the first list arrives, so a switch turned on before then only stores the
     * preference, since the check tests for false.
     */
    private var hasSecondNumber: Boolean? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _binding = AcquireNumberFragmentBinding.bind(view)
        registerObservers()
        // setUI restores the switch before setObservers attaches its listener, so restoring the
        // stored value never triggers a save or a new-number request.
        setUI()
        setObservers()
        showProgressDialog()
        viewModel.getMyNumbers()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    private fun setObservers() {
        // The listener also fires on programmatic changes: handleSwitch unchecking the switch for
        // an empty list stores false here.
        binding.checkbox.setOnCheckedChangeListener { compoundButton, isChecked ->
            // Switching on without a second number acquires a new one first
            if (isChecked && hasSecondNumber == false) {
                showProgressDialog()
                viewModel.getNewNumber()
            } else {
                CAPreferences.setBoolean(CAPreference.IS_SECOND_NUMBER_ENABLED, isChecked)
            }
        }
    }

    private fun setUI() {
        binding.checkbox.isChecked = CAPreferences.getBoolean(CAPreference.IS_SECOND_NUMBER_ENABLED)
        binding.numberList.adapter = SecondNumbersAdapter(object :
                SecondNumbersAdapter.OnItemSelectedListener {
            override fun onItemDeleted(position: Int, item: MASecondNumber) {
            }
        })
    }

    private fun registerObservers() {
        viewModel.numberList.observe(viewLifecycleOwner) { dList ->
            hideProgressDialog()
            // Example: an empty list shows all three placeholder views, enables the switch and
            // unchecks it; a list with two numbers hides them and leaves the switch as it was.
            handlePlaceHolder(dList.isEmpty())
            handleSwitch(dList.isEmpty())
            hasSecondNumber = dList.isNotEmpty()
            if (hasSecondNumber == true) {
                // Only the first number in the list is saved as the user's second number.
                CAPreferences.setString(CAPreference.MY_SECOND_PHONE_NUMBER, dList[0].phoneNumber)
            }
            (binding.numberList.adapter as SecondNumbersAdapter?)?.submitList(dList)
        }

        viewModel.newNumber.observe(viewLifecycleOwner) { c ->
            hideProgressDialog()
            // The switch turned on to acquire it: the new number is the one in use.
            CAPreferences.setBoolean(CAPreference.IS_SECOND_NUMBER_ENABLED, true)
            Console.showSnackBar(
                    activity,
                    String.format(getString(R.string.new_number_acquired_successfully), c?.phoneNumber?.rawNumber),
                    5,
                    true,
                    null,
                    null
            )

            UploadUtil.enableSecondNumberOnAI(requireContext(), object : OptPollingResponseListener{
                override fun onSuccess(message: String) {
                }

                override fun onFailure(error: String) {
                }

            })
        }
        // Hides whichever progress dialog is open, whether it came from loading the list or from
        // requesting a new number.
        viewModel.errorHandler.observe(viewLifecycleOwner) {
            hideProgressDialog()
            Console.toastThemed(getString(R.string.error_unknown), true, 1)
        }
    }

    /**
     * Runs on every list update and enables the switch even when the list is empty.
     */
    private fun handleSwitch(isEmpty: Boolean) {
        binding.checkbox.isEnabled = true
        if (isEmpty)
            binding.checkbox.isChecked = false
    }

    private fun handlePlaceHolder(isEmpty: Boolean) {
        binding.placeholderIcon.visibility =
                if (isEmpty) View.VISIBLE else View.GONE
        binding.placeholderTitle.visibility =
                if (isEmpty) View.VISIBLE else View.GONE
        binding.placeholderSubtitle.visibility =
                if (isEmpty) View.VISIBLE else View.GONE
    }
}

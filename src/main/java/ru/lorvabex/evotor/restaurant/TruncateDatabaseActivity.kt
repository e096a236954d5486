/*
 * Lets the user pick a cutoff date and, with the SETTINGS_MENU grant, starts
 * TruncateDatabaseWorker with that date, then follows its progress until it ends. The cutoff
 * defaults to three months before now. The date in the period text is a link that opens a picker
 * and rebuilds the text. While the worker reports unfinished states, a progress panel replaces the
 * description, and the done, cancel and back actions are blocked.
 */
package ru.lorvabex.evotor.restaurant

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.work.WorkInfo
import java.util.Calendar
import java.util.Date
import ru.lorvabex.evotor.restaurant.databinding.ActivityTruncateDatabaseBinding
import ru.lorvabex.evotor.restaurant.workers.TruncateDatabaseWorker
import ru.lorvabex.evotorhelpers.LogHelper
import ru.lorvabex.evotorhelpers.UsersHelper
import ru.lorvabex.helpers.formatBirthdate

class TruncateDatabaseActivity : AppCompatActivity() {
    companion object {
        fun newIntent(context: Context) = Intent(context, TruncateDatabaseActivity::class.java)
    }

    private lateinit var binding: ActivityTruncateDatabaseBinding
    /**
     * The only mutable state, changed only by the date picker. Opened on 15 May, it starts at 15
     * February of the same year.
     */
    private val endDate = Calendar.getInstance().apply {
        add(Calendar.MONTH, -3)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTruncateDatabaseBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupUI()
        updatePeriodTextView()
        // Taps outside the window do not close the screen, so it can only be left through the
        // buttons or back.
        setFinishOnTouchOutside(false)
    }

    private fun setupUI() {
        binding.buttonDone.setOnClickListener {
            // The grant is checked on each tap, not when the screen opens. Without the grant,
            // nothing is started and only a toast is shown.
            if (UsersHelper.hasGrant(this, "SETTINGS_MENU")) {
                startCleanupWorker()
            } else {
                LogHelper.postToastMessage(this, "Операция доступна только администратору")
            }
        }
        binding.buttonCancel.setOnClickListener {
            finish()
        }
    }

    private fun startCleanupWorker() {
        showProgress(true)
        // Every state update lands here. SUCCEEDED closes the screen. FAILED keeps it open with
        // the buttons re-enabled, so the user can try again.
        TruncateDatabaseWorker.start(this, endDate.time).observe(this) { workInfo ->
            if (workInfo == null) return@observe
            when (workInfo.state) {
                WorkInfo.State.SUCCEEDED -> {
                    showProgress(false)
                    val resultMessage = workInfo.outputData.getString("result_message")
                        ?: "Очистка завершена"
                    LogHelper.postToastMessage(this, resultMessage)
                    finish()
                }

                WorkInfo.State.FAILED -> {
                    showProgress(false)
                    val errorMessage = workInfo.outputData.getString("error_message")
                        ?: "Неизвестная ошибка"
                    LogHelper.postAlertDialog(this, errorMessage)
                }

                WorkInfo.State.RUNNING -> {
                    showProgress(true)
                    // A missing key reads as 0, so a running worker with no progress yet shows 0%.
                    // Values outside -1..100 leave the current display unchanged.
                    val progressValue = workInfo.progress.getInt("progress", 0)
                    // -1 marks the database optimization phase, 0..100 the deletion percentage
                    when (progressValue) {
                        -1 -> showVacuumingUI()
                        in 0..100 -> showDeletingUI(progressValue)
                    }
                }

                else -> {
                    // Covers the remaining states. Unfinished ones keep the panel, while CANCELLED
                    // is finished, so it restores the description and buttons without a message.
                    showProgress(!workInfo.state.isFinished)
                }
            }
        }
    }

    private fun showDeletingUI(progress: Int) {
        binding.progressBar.visibility = View.VISIBLE
        // This must be reset after the vacuum phase, which sets the bar indeterminate; otherwise
        // the percentage would not be drawn.
        binding.progressBar.isIndeterminate = false
        binding.progressBar.progress = progress
        binding.deleteOrdersText.text = "Удаление заказов ..."
        binding.percentageText.text = "$progress%"
    }

    private fun showVacuumingUI() {
        binding.progressBar.visibility = View.VISIBLE
        binding.progressBar.isIndeterminate = true
        binding.deleteOrdersText.text = "Оптимизация базы данных..."
        binding.percentageText.text = "Пожалуйста, подождите"
    }

    /**
     * A single switch keeps the two groups and both buttons consistent. onBackPressed uses
     * progressGroup visibility as its busy flag.
     */
    private fun showProgress(inProgress: Boolean) {
        binding.descriptionGroup.visibility = if (inProgress) View.GONE else View.VISIBLE
        binding.progressGroup.visibility = if (inProgress) View.VISIBLE else View.GONE
        binding.buttonDone.isEnabled = !inProgress
        binding.buttonCancel.isEnabled = !inProgress
    }

    private fun updatePeriodTextView() {
        binding.periodTextView.apply {
            text = createClickablePeriod(endDate.time) { showDatePicker() }
            // Without LinkMovementMethod the ClickableSpan gets no taps. The transparent highlight
            // hides the tap flash.
            movementMethod = LinkMovementMethod.getInstance()
            setHighlightColor(Color.TRANSPARENT)
        }
    }

    private fun createClickablePeriod(date: Date, onClick: () -> Unit): SpannableString {
        val datePart = date.formatBirthdate()
        val fullText = "С первой записи до $datePart"
        return SpannableString(fullText).apply {
            // The span starts at the first occurrence of the formatted date and ends after it, so
            // only the date is clickable.
            val dateStart = fullText.indexOf(datePart)
            val dateEnd = dateStart + datePart.length
            setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) = onClick()
                override fun updateDrawState(ds: TextPaint) {
                    ds.color = Color.BLUE
                    ds.isUnderlineText = true
                }
            }, dateStart, dateEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        }
    }

    /**
     * maxDate blocks future dates, but no earliest date is set. The dialog opens on the current
     * endDate.
     */
    private fun showDatePicker() {
        DatePickerDialog(
            this,
            { _, year, month, day ->
                endDate.set(year, month, day)
                // The text must be rebuilt because the old span holds the previously formatted
                // date.
                updatePeriodTextView()
            },
            endDate.get(Calendar.YEAR),
            endDate.get(Calendar.MONTH),
            endDate.get(Calendar.DAY_OF_MONTH)
        ).apply { datePicker.maxDate = System.currentTimeMillis() }.show()
    }

    override fun onBackPressed() {
        // Back is swallowed while the progress panel is visible, matching the disabled buttons.
        if (binding.progressGroup.visibility == View.GONE) {
            super.onBackPressed()
        }
    }
}

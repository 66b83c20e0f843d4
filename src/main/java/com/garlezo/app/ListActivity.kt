/*
 * Shows every saved chip list, most recently modified first, and lets the user open, create or
 * delete one. Lists come from the ListManager singleton; after each create, each delete and each
 * onResume, loadLists fetches them again and hands the whole result to the private adapter, which
 * redraws all rows. Creating a list chains two dialogs: a type picker, then a form whose fields
 * depend on whether the list has a target. Confirming a target list also saves its target and quay
 * count as the defaults that prefill the next form. Opening a list starts ListDetailActivity with
 * the list id.
 */
package com.garlezo.app

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garlezo.app.utils.DateUtils

class ListActivity : AppCompatActivity() {
    private lateinit var listManager: ListManager
    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyStateLayout: View
    private lateinit var adapter: ChipListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val preferenceManager = PreferenceManager.getInstance(this)
        // The saved language is applied before setContentView, so it is in place before the layout
        // and its strings are inflated.
        LanguageManager.applyLanguage(this, preferenceManager.getSavedLanguage())
        setContentView(R.layout.activity_list)

        listManager = ListManager.getInstance(this)

        setupUI()
        // onResume runs right after onCreate, so on first start the lists are loaded here and then
        // again in onResume.
        loadLists()
    }

    private fun setupUI() {
        recyclerView = findViewById(R.id.recyclerViewLists)
        emptyStateLayout = findViewById(R.id.layoutEmptyState)

        // Configurer l'adaptateur
        adapter = ChipListAdapter(
            onListClick = { list -> openListDetail(list) },
            onDeleteClick = { list -> showDeleteConfirmation(list) }
        )

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        // Bouton pour créer une nouvelle liste
        findViewById<View>(R.id.buttonCreateList).setOnClickListener {
            showCreateListTypeDialog()
        }

        // Bouton retour
        findViewById<View>(R.id.buttonBack).setOnClickListener {
            finish()
        }
    }

    private fun loadLists() {
        // The sort is stable, so lists with equal lastModified keep the order getAllLists
        // returned.
        val lists = listManager.getAllLists().sortedByDescending { it.lastModified }
        adapter.updateLists(lists)

        // Only one of the two views is visible at a time, so an empty result shows the empty-state
        // layout instead of a blank list.
        if (lists.isEmpty()) {
            recyclerView.visibility = View.GONE
            emptyStateLayout.visibility = View.VISIBLE
        } else {
            recyclerView.visibility = View.VISIBLE
            emptyStateLayout.visibility = View.GONE
        }
    }

    private fun showCreateListTypeDialog() {
        val options = arrayOf(
            getString(R.string.list_type_normal),
            getString(R.string.list_type_target)
        )

        // The item index follows the options array: 0 is a normal list, 1 is a target list.
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.choose_list_type_title))
            .setItems(options) { _, which ->
                showCreateListDialog(hasTarget = which == 1)
            }
            .setNegativeButton(getString(R.string.button_cancel), null)
            .show()
    }

    private fun showCreateListDialog(hasTarget: Boolean) {
        val preferenceManager = PreferenceManager.getInstance(this)
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Converts 24dp to pixels; at density 2.0 this gives 48px on the left and right.
            val horizontalPadding = (24 * resources.displayMetrics.density).toInt()
            setPadding(horizontalPadding, 0, horizontalPadding, 0)
        }

        val input = EditText(this).apply {
            hint = getString(R.string.list_name_hint_optional)
            inputType = InputType.TYPE_CLASS_TEXT
        }

        val targetInput = EditText(this).apply {
            hint = getString(R.string.target_count_hint)
            inputType = InputType.TYPE_CLASS_NUMBER
            // The field is prefilled with the last saved target and fully selected, so typing a
            // new number replaces it.
            setText(preferenceManager.getDefaultListTarget().toString())
            selectAll()
            visibility = if (hasTarget) View.VISIBLE else View.GONE
        }

        val quayCountGroup = RadioGroup(this).apply {
            orientation = LinearLayout.HORIZONTAL
            visibility = if (hasTarget) View.VISIBLE else View.GONE
        }
        // If the saved count is neither 1 nor 2, no button starts checked and the confirm handler
        // falls back to 1.
        val savedQuayCount = preferenceManager.getDefaultQuayCount()
        quayCountGroup.addView(RadioButton(this).apply {
            id = View.generateViewId()
            text = getString(R.string.one_quay)
            isChecked = (savedQuayCount == 1)
            // The tag carries the quay count that the confirm handler reads back from the checked
            // button.
            tag = 1
        })
        quayCountGroup.addView(RadioButton(this).apply {
            id = View.generateViewId()
            text = getString(R.string.two_quays)
            isChecked = (savedQuayCount == 2)
            tag = 2
        })

        container.addView(input)
        container.addView(targetInput)

        // The target field is always added but hidden for normal lists. The radio group is
        // attached only for target lists, yet the confirm handler still reads it, so a normal list
        // gets the saved default count, or 1.
        if (hasTarget) {
            container.addView(TextView(this).apply { text = getString(R.string.quay_count_label) })
            container.addView(quayCountGroup)
        }

        val dialogTitleRes = if (hasTarget) R.string.create_target_list_dialog_title else R.string.create_normal_list_dialog_title
        val dialogMessageRes = if (hasTarget) R.string.create_target_list_dialog_message else R.string.create_normal_list_dialog_message

        val dialog = AlertDialog.Builder(this)
            .setTitle(getString(dialogTitleRes))
            .setMessage(getString(dialogMessageRes))
            .setView(container)
            .setPositiveButton(getString(R.string.button_create), null)
            .setNegativeButton(getString(R.string.button_cancel), null)
            .create()

        // The positive button is rebound so that an invalid target keeps the dialog open
        dialog.setOnShowListener {
            // getButton gives the button only after the dialog is shown, so the handler is
            // attached here rather than in the builder.
            val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            positiveButton.setOnClickListener {
                // A blank or whitespace-only name is replaced by a name built from the current
                // date and time.
                val listName = input.text.toString().trim().ifEmpty {
                    DateUtils.formatDateTimeForListName()
                }
                // Normal lists use 0. For target lists, text that is not an integer, such as "" or
                // "abc", gives null, while "-3" parses and is rejected below.
                val target = if (hasTarget) targetInput.text.toString().toIntOrNull() else 0

                // Setting the field error without dismissing leaves the dialog open so the user
                // can correct the value.
                if (hasTarget && (target == null || target <= 0)) {
                    targetInput.error = getString(R.string.invalid_target_count)
                } else {
                    val selectedQuayCount = quayCountGroup.findViewById<RadioButton>(quayCountGroup.checkedRadioButtonId)?.tag as? Int ?: 1
                    if (hasTarget) {
                        // target cannot be null here, because the branch above sends a null target
                        // for a target list to the error path.
                        preferenceManager.saveDefaultListTarget(requireNotNull(target))
                        preferenceManager.saveDefaultQuayCount(selectedQuayCount)
                    }
                    // target is non-null on this path, either the parsed value or 0, so the elvis
                    // only satisfies the nullable type.
                    val newList = listManager.createList(listName, target ?: 0, selectedQuayCount)
                    // The list is refreshed before the detail screen opens, so the new list is
                    // already shown when the user comes back.
                    loadLists()

                    Toast.makeText(
                        this,
                        getString(R.string.list_created, newList.name),
                        Toast.LENGTH_SHORT
                    ).show()

                    dialog.dismiss()
                    openListDetail(newList)
                }
            }
        }

        dialog.show()
    }

    private fun openListDetail(list: ChipList) {
        val intent = Intent(this, ListDetailActivity::class.java)
        // Only the id is sent, under the key "list_id", not the list object.
        intent.putExtra("list_id", list.id)
        startActivity(intent)
    }

    private fun showDeleteConfirmation(list: ChipList) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.delete_list_dialog_title))
            .setMessage(getString(R.string.delete_list_dialog_message, list.name))
            .setPositiveButton(getString(R.string.button_delete)) { _, _ ->
                deleteList(list)
            }
            .setNegativeButton(getString(R.string.button_cancel), null)
            .show()
    }

    private fun deleteList(list: ChipList) {
        // deleteList reports success as a Boolean. On false the shown lists are not reloaded, and
        // only an error toast appears.
        if (listManager.deleteList(list.id)) {
            loadLists()
            Toast.makeText(
                this,
                getString(R.string.list_deleted, list.name),
                Toast.LENGTH_SHORT
            ).show()
        } else {
            Toast.makeText(
                this,
                getString(R.string.deletion_error),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume shows whatever ListManager holds after the user returns from
        // another screen.
        loadLists()
    }

    /**
     * Holds one snapshot of lists that updateLists replaces entirely. Row clicks and delete taps
     * are passed out through the two callbacks.
     */
    private class ChipListAdapter(
        private val onListClick: (ChipList) -> Unit,
        private val onDeleteClick: (ChipList) -> Unit
    ) : RecyclerView.Adapter<ChipListAdapter.ViewHolder>() {

        private var lists: List<ChipList> = emptyList()

        fun updateLists(newLists: List<ChipList>) {
            lists = newLists
            // Without this call the RecyclerView would keep drawing the old rows. It rebinds every
            // visible row, not only the ones that changed.
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_chip_list, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val list = lists[position]
            holder.bind(list, onListClick, onDeleteClick)
        }

        override fun getItemCount(): Int = lists.size

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * Each row's views are looked up once when its holder is created and then reused
             * across binds.
             */
            private val textViewListName: TextView = itemView.findViewById(R.id.textViewListName)
            private val textViewChipCount: TextView = itemView.findViewById(R.id.textViewChipCount)
            private val textViewListType: TextView = itemView.findViewById(R.id.textViewListType)
            private val textViewTransferStatus: TextView = itemView.findViewById(R.id.textViewTransferStatus)
            private val textViewCreatedDate: TextView = itemView.findViewById(R.id.textViewCreatedDate)
            private val textViewLastModified: TextView = itemView.findViewById(R.id.textViewLastModified)
            private val buttonDelete: View = itemView.findViewById(R.id.buttonDeleteList)

            fun bind(
                list: ChipList,
                onListClick: (ChipList) -> Unit,
                onDeleteClick: (ChipList) -> Unit
            ) {
                textViewListName.text = list.name
                // A targetCount above zero is what marks a target list here; its badge includes
                // the quay count.
                textViewListType.text = if (list.targetCount > 0) {
                    itemView.context.getString(R.string.list_type_badge_target_quays, list.quayCount)
                } else {
                    itemView.context.getString(R.string.list_type_badge_normal)
                }
                // A two-quay list shows each quay's count against the same target, such as 3/10
                // and 5/10. Any other quay count shows only quay 1, and normal lists show the
                // total chipCount.
                textViewChipCount.text = if (list.targetCount > 0) {
                    if (list.quayCount == 2) {
                        itemView.context.getString(
                            R.string.loop_progress_two_quays_format,
                            list.chipCountForQuay(1), list.targetCount,
                            list.chipCountForQuay(2), list.targetCount
                        )
                    } else {
                        itemView.context.getString(R.string.loop_progress_format, list.chipCountForQuay(1), list.targetCount)
                    }
                } else {
                    itemView.context.getString(R.string.loop_count_format, list.chipCount)
                }
                // The status is hidden for lists never transferred. Among transferred lists, the
                // latest-transferred flag picks a different text from the already-transferred one.
                textViewTransferStatus.visibility = if (list.lastTransferredAt != null) View.VISIBLE else View.GONE
                textViewTransferStatus.text = when {
                    list.isLatestTransferredList -> itemView.context.getString(R.string.latest_transferred_list)
                    list.lastTransferredAt != null -> itemView.context.getString(R.string.list_already_transferred)
                    else -> ""
                }
                textViewCreatedDate.text = list.getFormattedCreationDate()
                textViewLastModified.text = itemView.context.getString(
                    R.string.modified_format,
                    list.getFormattedLastModified()
                )

                // Listeners are set again on every bind, so a recycled row always calls back with
                // the list it now shows.
                itemView.setOnClickListener { onListClick(list) }
                buttonDelete.setOnClickListener { onDeleteClick(list) }
            }
        }
    }
}

/*
 * Keeps a device-local list of emergency contacts. On start it loads the saved JSON list into
 * contacts and shows it through EContactsAdapter. After every add or remove it rewrites the whole
 * list to prefs. The adapter reads this same list, so each change is followed by the matching
 * notify call and a refresh of the empty text.
 */
package com.elravik.customer.ui.menu.emergencyContacts

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.elravik.customer.R
import com.elravik.utilities.LocaleManager
import com.elravik.utilities.SharedPrefs
import com.elravik.utilities.showSnack
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.android.synthetic.main.activity_econtacts.*

/**
 * Emergency contacts kept on this device: a list with remove per row and a form to add one.
 */
class EContactsActivity : AppCompatActivity() {

    // Passed to the adapter by reference, so it is the one list both the screen and the rows see.
    private val contacts = ArrayList<EmergencyContact>()
    private lateinit var adapter: EContactsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_econtacts)

        contacts.addAll(loadContacts())
        // The list is changed and saved before notifyItemRemoved, so the adapter already reports
        // the new size when the removal is animated.
        adapter = EContactsAdapter(contacts) { position ->
            contacts.removeAt(position)
            saveContacts()
            adapter.notifyItemRemoved(position)
            showEmptyText()
        }
        rvContacts.layoutManager = LinearLayoutManager(this)
        rvContacts.adapter = adapter
        showEmptyText()

        ivBack.setOnClickListener { onBackPressed() }
        tvAdd.setOnClickListener { addContact() }
    }

    private fun addContact() {
        // Trimmed, so a name or phone made only of spaces counts as empty and is rejected with a
        // snackbar.
        val name = etName.text.toString().trim()
        val phone = etPhone.text.toString().trim()
        when {
            name.isEmpty() -> tvAdd.showSnack(getString(R.string.s1_econtact_name_empty))
            phone.isEmpty() -> tvAdd.showSnack(getString(R.string.s1_econtact_phone_empty))
            else -> {
                contacts.add(EmergencyContact(name, phone))
                saveContacts()
                // The new contact is appended, so its position is the last index; for example, the
                // third contact is inserted at position 2.
                adapter.notifyItemInserted(contacts.size - 1)
                showEmptyText()
                etName.text.clear()
                etPhone.text.clear()
            }
        }
    }

    private fun showEmptyText() {
        tvEmpty.visibility = if (contacts.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun loadContacts(): List<EmergencyContact> {
        val json = SharedPrefs.with(this).getString(PREF_EMERGENCY_CONTACTS, "")
        // An empty stored value, which is also what comes back when the key was never saved, gives
        // an empty list without parsing.
        if (json.isEmpty()) return emptyList()
        return Gson().fromJson(json, object : TypeToken<List<EmergencyContact>>() {}.type)
    }

    private fun saveContacts() {
        SharedPrefs.with(this).save(PREF_EMERGENCY_CONTACTS, Gson().toJson(contacts))
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleManager.setLocale(newBase))
    }

    companion object {
        /** Prefs key holding the contacts as a JSON list. */
        private const val PREF_EMERGENCY_CONTACTS = "emergency_contacts"
    }
}

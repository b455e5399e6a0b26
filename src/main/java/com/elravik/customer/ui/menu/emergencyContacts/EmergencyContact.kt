package com.elravik.customer.ui.menu.emergencyContacts

/**
 * One emergency contact, kept on the device as part of a JSON list.
 */
data class EmergencyContact(val name: String, val phone: String)

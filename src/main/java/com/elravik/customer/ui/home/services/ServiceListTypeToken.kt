/*
 * Holds the generic type List of Service so that Gson can deserialize lists of services.
 */
package com.elravik.customer.ui.home.services

import com.google.gson.reflect.TypeToken
import com.elravik.utilities.webservices.models.Service

class ServiceListTypeToken : TypeToken<List<Service>>()

/*
 * Captures the generic type ApiResponse<Order> so Gson can deserialize the parameterized reply.
 */
package com.elravik.customer.ui.home.deliverystarts

import com.google.gson.reflect.TypeToken
import com.elravik.customer.webservices.ApiResponse
import com.elravik.customer.webservices.models.order.Order

class OrderResponseType : TypeToken<ApiResponse<Order>>()

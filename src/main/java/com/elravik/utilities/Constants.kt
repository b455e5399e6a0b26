/*
 * Groups the app's shared keys and codes by purpose: intent extras, an HTTP status, service
 * category ids and names, order statuses, socket event names and payload types, and payment types.
 * Most are text and are matched by exact, case-sensitive equality, so "Cash" and "cash" differ.
 */
package com.elravik.utilities

object Constants {
    const val LATITUDE = "latitude"
    const val LONGITUDE = "longitude"
    const val ADDRESS = "address"
    const val EXTRA_FROM = "extra_from"
    const val UPDATE_CID = "update_cid"
}

/**
 * The HTTP 401 Unauthorized status.
 */
object StatusCode {
    const val UNAUTHORIZED = 401
}

/**
 * Numeric category ids, which getVehicleResId maps to map-marker drawables; ids not listed here
 * get the default car pin.
 */
object CategoryId {
    const val GAS = 1
    const val MINERAL_WATER = 2
    const val WATER_TANKER = 3
    const val FREIGHT = 4
    const val TOW = 5
    /**
     * Gets the same freight truck marker as FREIGHT in getVehicleResId.
     */
    const val FREIGHT_2 = 7
}

object Services {
    const val GAS = "gas"
    const val DRINKING_WATER = "drinking_water"
    const val WATER_TANKER = "water_tanker"
    const val FREIGHT = "freight"
    const val TOW = "tow"
}

/**
 * The server's order_status values, as numeric text. COMPLETED is the Int form of
 * SERVICE_COMPLETE, for payloads read with JSONObject.getInt.
 */
object OrderStatus {
    /**
     * Text values: a Kotlin String "4" never equals the Int COMPLETED, so each form must be
     * compared with its own kind of value.
     */
    const val SEARCHING = "0"
    const val CONFIRMED = "1"
    const val REACHED = "2"
    const val ONGOING = "3"
    const val SERVICE_COMPLETE = "4"
    const val DRIVER_CANCELLED = "5"
    const val CUSTOMER_CANCEL = "6"
    const val SCHEDULED = "7"
    const val DRIVER_PENDING = "8"
    const val DRIVER_APPROVED = "9"
    const val CUSTOMER_CONFIRMATION_PENDING_ETOKEN = "10"
    const val CUSTOMER_CONFIRM_ETOKEN = "11"
    const val C_TIMEOUT_ETOKEN = "12"

    const val COMPLETED = 4
}

/**
 * Values of the "type" field of the socket's ORDER_EVENT and COMMON_EVENT payloads.
 */
object OrderEventType {
    const val SERVICE_ACCEPT = "SerAccept"
    const val SERVICE_COMPLETE = "SerComplete"
    const val CURRENT_ORDERS = "CurrentOrders"
    const val CUSTOMER_SINGLE_ORDER = "CustSingleOrder"
    const val CUSTOMER_CONFIRMATION_PENDING_ETOKEN = "CustConfirmPendingEtoken"
}

/**
 * Socket event names.
 */
object Events {
    const val ORDER_EVENT = "OrderEvent"
    const val COMMON_EVENT = "CommonEvent"
}

object CommonEventTypes {
    const val HOME_MAP_DRIVERS = "HomeMapDrivers"
}

object PaymentType {
    const val CASH = "Cash"
    const val CARD = "Card"
    const val E_TOKEN = "eToken"
}

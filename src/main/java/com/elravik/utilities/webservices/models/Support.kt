package com.elravik.utilities.webservices.models

/**
 * An entry of LoginModel.supports; the app reads none of its fields.
 */
class Support

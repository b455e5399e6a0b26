// Stand-in for Firebase's InstanceIdResult: the install's instance token.
package com.google.firebase.iid

interface InstanceIdResult {
    val token: String
}

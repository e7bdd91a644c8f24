/*
 * Two authentication modes, Login and Signup, in that ordinal order.
 */
package com.talvevia.app.ui

enum class AuthMode { Login, Signup }

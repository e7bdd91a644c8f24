package com.talvevia.app.ui

/** Where the user is in the reset flow. */
enum class ResetStep { Email, Code, Password, Done }

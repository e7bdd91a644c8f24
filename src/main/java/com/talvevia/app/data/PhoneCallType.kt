package com.talvevia.app.data

/** The kind of a row in the worker's own platform call log, read on-device. */
enum class PhoneCallType { Incoming, Outgoing, Missed, Rejected }

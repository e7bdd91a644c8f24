package com.talvevia.app.data

/** What a message reports: being offline, a failure, a confirmation or plain information. */
enum class MessageKind { Offline, Error, Done, Info }

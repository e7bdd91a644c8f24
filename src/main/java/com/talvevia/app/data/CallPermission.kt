package com.talvevia.app.data

/**
 * The permissions watching calls needs, and what each one is for.
 */
enum class CallPermission(val title: String, val why: String) {
    /**
     * Declaration order does not set the order missing() lists these in; that list has its own.
     */
    Phone("Phone", "To notice when a call ends"),
    CallLog("Call log", "To read who called and how long you talked"),
    Contacts("Contacts", "To skip numbers saved in your phone"),
    Notifications("Notifications", "To tell you a call was logged"),
    Overlay("Show over other apps", "To show the lead card when a lead calls, and the note card after"),
}

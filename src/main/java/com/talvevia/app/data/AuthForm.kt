/*
 * Validates each auth form and returns a map from field key to error message that holds only the
 * failing fields, so an empty map means the form is valid.
 */
package com.talvevia.app.data

object AuthForm {
    fun login(email: String, password: String) = errors(
        "email" to Validators.email(email),
        "password" to Validators.loginPassword(password),
    )

    fun signup(name: String, email: String, password: String, confirm: String) = errors(
        "name" to Validators.name(name),
        "email" to Validators.email(email),
        "password" to Validators.newPassword(password),
        "confirm" to Validators.confirmPassword(password, confirm),
    )

    fun forgot(email: String) = errors("email" to Validators.email(email))

    fun newPassword(password: String, confirm: String) = errors(
        "password" to Validators.newPassword(password),
        "confirm" to Validators.confirmPassword(password, confirm),
    )

    /**
     * Pairs whose message is null are dropped; if a key repeats, toMap keeps its last message.
     */
    private fun errors(vararg fields: Pair<String, String?>) = fields
        .mapNotNull { (key, message) -> message?.let { key to it } }
        .toMap()
}

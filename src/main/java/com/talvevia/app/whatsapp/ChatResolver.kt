package com.talvevia.app.whatsapp

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract
import androidx.core.content.ContextCompat
import com.talvevia.app.data.Api
import com.talvevia.app.data.ChatTarget
import com.talvevia.app.data.Lead
import com.talvevia.app.data.PhoneUtils

/**
 * Resolves a [ChatTarget] to a lead.
 *
 * Order:
 *   1. a number is looked up directly;
 *   2. a name -> the phone-book number(s) (up to three) -> the same number lookup;
 *   3. a name -> one lead search, exact whole-name match;
 *   4. otherwise the matches are given back as candidates.
 */
class ChatResolver(private val ctx: Context, private val api: Api) {

    data class Result(
        val lead: Lead?,
        val phone: String?,
        val candidates: List<Lead> = emptyList(),
    )

    suspend fun resolve(target: ChatTarget): Result = when (target) {
        is ChatTarget.Number -> Result(api.lookupNumber(target.phone).lead, target.phone)
        is ChatTarget.Name -> byName(target.name)
    }

    private suspend fun byName(name: String): Result {
        val numbers = contactNumbers(ctx, name)
        // Only the first three contact numbers are tried; the first that finds a lead is returned
        // with it.
        for (number in numbers.take(3)) {
            api.lookupNumber(number).lead?.let { return Result(it, number) }
        }
        // A single search call, so leads it does not return are never compared.
        val page = api.leads(null, null, name, 0)
        val matches = page.first.filter { it.name.trim().equals(name.trim(), ignoreCase = true) }
        return when (matches.size) {
            // With one match the phone is still the first contact number, which found no lead;
            // zero or several matches give a null lead.
            1 -> Result(matches.first(), numbers.firstOrNull())
            else -> Result(null, numbers.firstOrNull(), matches)
        }
    }

    companion object {
        /** True once the user has granted contact access. */
        fun canReadContacts(ctx: Context) = ContextCompat.checkSelfPermission(
            ctx,
            Manifest.permission.READ_CONTACTS,
        ) == PackageManager.PERMISSION_GRANTED

        /** Reads the phone numbers for a contact whose display name equals [name] (trimmed).
         *  Needs READ_CONTACTS; without it, with no match or on error, the result is empty.
         *  Numbers sharing the same last ten digits are kept once. */
        fun contactNumbers(ctx: Context, name: String): List<String> {
            if (!canReadContacts(ctx)) return emptyList()
            val uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI
            // Any exception while querying or reading the cursor gives an empty list.
            return runCatching {
                // Duplicates are keyed on their last ten digits: "+1 555 010 1234" and
                // "555-010-1234" both key to "5550101234", so only the first is kept.
                ctx.contentResolver.query(
                    uri,
                    arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER),
                    "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} = ?",
                    arrayOf(name.trim()),
                    null,
                )?.use { c ->
                    buildList {
                        // A null column value or a null from clean drops that row.
                        while (c.moveToNext()) c.getString(0)?.let(PhoneUtils::clean)?.let(::add)
                    }
                }.orEmpty().distinctBy { it.filter(Char::isDigit).takeLast(10) }
            }.getOrDefault(emptyList())
        }
    }
}

/*
 * Splits a 15-character chip identifier into fixed-width fields and shows them as French-labelled
 * text, or as an invalid marker.
 */
package com.garlezo.app

data class ChipDecoding(
    val countryCode: String,
    val retag: String,
    val indicator: String,
    val number: String,
    val isValid: Boolean
) {
    /**
     * The text is rebuilt on each access, and isValid alone picks which branch is used.
     */
    val formattedDecoding: String
        get() = if (isValid) {
            "Code pays: $countryCode\nRetag: $retag\nIndicatif: $indicator\nNuméro: $number"
        } else {
            "Code invalide"
        }

    companion object {
        // Découpe un identifiant de puce de 15 caractères en ses champs
        fun decode(chipId: String): ChipDecoding {
            // Any other length, including an empty string, gives the all-blank invalid result.
            // Because of this check the substrings below stay in range: for example, 15 characters
            // split 3+1+6+5 at indexes 0–2, 3, 4–9 and 10–14.
            if (chipId.length != 15) {
                return ChipDecoding("", "", "", "", false)
            }

            return try {
                ChipDecoding(
                    countryCode = chipId.substring(0, 3),
                    retag = chipId.substring(3, 4),
                    indicator = chipId.substring(4, 10),
                    number = chipId.substring(10, 15),
                    isValid = true
                )
            } catch (e: Exception) {
                ChipDecoding("", "", "", "", false)
            }
        }
    }
}

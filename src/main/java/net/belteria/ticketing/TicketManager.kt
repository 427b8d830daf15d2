package net.belteria.ticketing

/**
 * The ticket shop of one customer (a transport association), with its tariff validators.
 */
abstract class TicketManager {

    companion object {
        /**
         * The text of a blueprint text map in the selected language, else in the fallback
         * language, else the first text given; "" for none.
         */
        fun parseTranslatedText(map: Map<String, String>?): String =
            map?.get(selLanguage) ?: map?.get(fallLanguage) ?: map?.values?.firstOrNull() ?: ""
    }
}

/*
 * Builds a ticket manager for a customer key and controls where log output goes. create first
 * stores the platform context in the library-wide context property and attaches a DEBUG-level log
 * file appender. It then picks one of three manager classes by a case-insensitive key match and
 * gives the chosen manager both product list URLs. Console logging is switched separately through
 * setConsoleLoggingEnabled. getLogFilePaths reads the log file paths from its own LogFileHelper
 * without touching the shared context.
 */
package net.belteria.ticketing

import android.content.Context
import net.belteria.common.logger.Configuration
import net.belteria.common.logger.ConsoleOutputAppender
import net.belteria.common.logger.LoggingLevel
import net.belteria.ticketing.http.efa.EfaBackend
import net.belteria.ticketing.http.personalization.PersonalizationBackend
import net.belteria.ticketing.http.shop.ShopBackend
import net.belteria.ticketing.util.LogFileHelper
import net.belteria.ticketing.util.context

object TicketManagerFactory {

    /**
     * Factory method to create a VRNTicketManager, a RVVTicketManager or a VRRTicketManager depending on the passed customerKey.
     *
     * @return a VRNTicketManager if "VRN" was passed; a RVVTicketManager if "RVV" was passed, VRRTicketManager otherwise
     */
    public fun create(
        customerKey: String,
        personalizationBackend: PersonalizationBackend,
        shopBackend: ShopBackend,
        efaBackend: EfaBackend,
        directProductListUrl: String,
        fromTripProductListUrl: String,
        ctx: Context
    ): TicketManager {
        // set the context for our library
        context = net.belteria.common.util.Context(ctx)
        // LogFileHelper is built after the assignment above so that it sees the new context, and
        // every create call runs these steps again.
        val logFileHelper = LogFileHelper(context)
        // add the log file as appender
        logFileHelper.addAppender(LoggingLevel.DEBUG)
        // Matching ignores case, so "VRN", "vrn" and "Vrn" all pick VRNTicketManager and "Rvv"
        // picks RVVTicketManager; any other key, such as "vrr" or "xyz", falls to
        // VRRTicketManager.
        val ticketManager = when {
            customerKey.equals("vrn", true) ->
                VRNTicketManager(
                    shopBackend = shopBackend,
                    efaBackend = efaBackend,
                    personalizationBackend = personalizationBackend
                ).apply {
                    // The "fromTrip" URL lands in productNaListUrl.
                    this.productDirectListUrl = directProductListUrl
                    this.productNaListUrl = fromTripProductListUrl
                }
            customerKey.equals("rvv", true) ->
                RVVTicketManager(
                    shopBackend = shopBackend,
                    efaBackend = efaBackend,
                    personalizationBackend = personalizationBackend
                ).apply {
                    // Same URL mapping as the VRN branch: the direct URL goes to
                    // productDirectListUrl and the fromTrip URL goes to productNaListUrl.
                    this.productDirectListUrl = directProductListUrl
                    this.productNaListUrl = fromTripProductListUrl
                }
            else ->
                VRRTicketManager(
                    shopBackend = shopBackend,
                    efaBackend = efaBackend,
                    personalizationBackend = personalizationBackend
                ).apply {
                    this.productDirectListUrl = directProductListUrl
                    this.productNaListUrl = fromTripProductListUrl
                }
        }

        return ticketManager
    }

    /**
     * Adds or removes the single shared ConsoleOutputAppender on the global Configuration, and it
     * does not depend on create.
     */
    fun setConsoleLoggingEnabled(value: Boolean) {
        if (value) {
            Configuration.addAppender(ConsoleOutputAppender)
        } else {
            Configuration.removeAppender(ConsoleOutputAppender)
        }
    }

    /**
     * get Log file paths from platform context
     */
    fun getLogFilePaths(ctx: Context): List<String> {
        // Wraps ctx in a local value instead of assigning the library-wide context, so calling
        // this leaves the shared state set by create unchanged.
        val context = net.belteria.common.util.Context(ctx)
        return LogFileHelper(context).logFilePaths
    }
}

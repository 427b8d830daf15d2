package net.belteria.personalization

import android.content.Context
import net.belteria.common.logger.Configuration
import net.belteria.common.logger.ConsoleOutputAppender
import net.belteria.common.logger.LogFileHelper
import net.belteria.common.logger.LoggingLevel
import net.belteria.personalization.implementations.PersonalizationManagerImpl
import net.belteria.personalization.interfaces.PersonalizationManager
import net.belteria.personalization.provider.network.DefaultCustomerNetworkProvider
import net.belteria.personalization.provider.network.DefaultRegistryNetworkProvider
import net.belteria.personalization.repository.DefaultCustomerRepository
import net.belteria.personalization.repository.DefaultRegistryRepository
import net.belteria.personalization.util.BookingOnDemandTripsManager
import net.belteria.personalization.util.LoginManager
import net.belteria.personalization.util.PaymentManager
import net.belteria.personalization.util.PersistentManager
import net.belteria.personalization.util.TokenRefreshmentManager
import net.belteria.personalization.util.UserProfileManager

/**
 * Entry point of the personalization library: builds the [PersonalizationManager] and switches
 * its logging. The library logs at DEBUG and above to "BELTERIA_PERSONALIZATION.log".
 */
object PersonalizationController {

    /**
     * Used by both create and getLogFilePaths, so the paths listed are those of the files that
     * create's appender writes.
     */
    private const val LOG_FILE_NAME = "BELTERIA_PERSONALIZATION"
    /**
     * Read and set only inside the synchronized create, so even concurrent first calls add the
     * file appender once per process.
     */
    private var logFileAppenderAdded = false

    /**
     * A new manager whose login is kept in the app's storage, so it sees a login made by an
     * earlier one. The log file appender is added on the first call only.
     */
    @Synchronized
    fun create(context: Context): PersonalizationManager {
        if (!logFileAppenderAdded) {
            LogFileHelper(LOG_FILE_NAME, net.belteria.common.util.Context(context)).addAppender(LoggingLevel.DEBUG)
            logFileAppenderAdded = true
        }
        // One PersistentManager is shared by the login manager, the token refresher and the
        // manager itself, so all of them read and write the same stored login.
        val persistentManager = PersistentManager(context)
        return PersonalizationManagerImpl(
            loginManager = LoginManager(persistentManager),
            persistentManager = persistentManager,
            refreshmentManager = TokenRefreshmentManager(persistentManager),
            paymentManager = PaymentManager(),
            userProfileManager = UserProfileManager(),
            bookingOnDemandTripsManager = BookingOnDemandTripsManager(),
            customerRepository = DefaultCustomerRepository(DefaultCustomerNetworkProvider()),
            registryRepository = DefaultRegistryRepository(DefaultRegistryNetworkProvider())
        )
    }

    /** Console output is switched for every logger of the process. */
    fun setConsoleLoggingEnabled(value: Boolean) {
        // ConsoleOutputAppender is a single object known to Configuration, so this switch also
        // affects loggers outside this library.
        if (value) {
            Configuration.addAppender(ConsoleOutputAppender)
        } else {
            Configuration.removeAppender(ConsoleOutputAppender)
        }
    }

    /** The paths of the library's log files that exist. */
    fun getLogFilePaths(context: Context): List<String> =
        LogFileHelper(LOG_FILE_NAME, net.belteria.common.util.Context(context)).logFilePaths
}

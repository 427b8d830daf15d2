/*
 * Declares a nullable log file reference, private to this file and unset at start.
 */
package net.belteria.push

import net.belteria.common.io.File

private var logFile: File? = null

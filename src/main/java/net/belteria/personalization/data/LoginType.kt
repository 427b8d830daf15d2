/*
 * Plain integer codes for how a login happened: new, persistent or refreshed.
 */
package net.belteria.personalization.data

class LoginType {
	companion object {
		const val NewLogin: Int = 1
		const val PersistentLogin: Int = 2
		const val RefreshedLogin: Int = 3
	}
}

/*
 * Plain integer codes for login state: logged in, not logged in, or token outdated.
 */
package net.belteria.personalization.data

class LoginStatus {
	companion object {
		const val LoggedIn: Int = 1
		const val NotLoggedIn: Int = 2
		const val TokenOutdated: Int = 3
	}
}

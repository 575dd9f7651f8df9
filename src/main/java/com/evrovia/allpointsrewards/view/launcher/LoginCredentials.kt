/*
 * Stores the session's login id, guid, email and password as separate string preferences and
 * rebuilds them on demand.
 */
package com.evrovia.allpointsrewards.view.launcher

/** The logged-in user's session, kept in the app's preferences. */
class LoginIdHolder(private val loginId: String) {
    fun getLoginId(): String? = loginId

    companion object {
        fun getData(): LoginIdHolder? = read(LOGIN_ID)?.let(::LoginIdHolder)
    }
}

class GuidHolder(val guid: String?) {
    companion object {
        /**
         * instance, current and load each read preferences again on every access.
         */
        val instance: GuidHolder? get() = load()
        fun current(): GuidHolder? = load()
        fun load(): GuidHolder? = read(GUID)?.let(::GuidHolder)
    }
}

class EmailHolder(val email: String) {
    companion object {
        fun save(email: String) = write(EMAIL, email)
    }
}

class PasswordHolder(val password: String)

class LoginCredentials(val loginId: LoginIdHolder, val guid: GuidHolder, val email: EmailHolder, val password: PasswordHolder) {
    companion object {
        /**
         * Writes go through apply, so they are saved in the background. A null guid or login id
         * removes its key.
         */
        fun save(credentials: LoginCredentials) {
            write(LOGIN_ID, credentials.loginId.getLoginId())
            write(GUID, credentials.guid.guid)
            write(EMAIL, credentials.email.email)
            write(PASSWORD, credentials.password.password)
        }

        fun load(): LoginCredentials? {
            // Returns null as soon as any of the four values is missing, so a partly saved session
            // loads as none.
            return LoginCredentials(
                LoginIdHolder.getData() ?: return null,
                GuidHolder.load() ?: return null,
                EmailHolder(read(EMAIL) ?: return null),
                PasswordHolder(read(PASSWORD) ?: return null)
            )
        }
    }
}

private const val LOGIN_ID = "session_login_id"
private const val GUID = "session_guid"
private const val EMAIL = "session_email"
private const val PASSWORD = "session_password"

private fun read(key: String): String? = AllPointRewardsApplication.instance.preferences.getString(key, null)

private fun write(key: String, value: String?) = AllPointRewardsApplication.instance.preferences.edit().putString(key, value).apply()

package shared.common.core.auth

import com.evrovia.allpointsrewards.view.launcher.LoginCredentials

/** The Basic authorization header value that the server takes for a user. */
object Credentials {

    fun of(email: String, password: String): String = okhttp3.Credentials.basic(email, password)

    /** The saved user's header, or null when nobody is logged in. */
    fun current(): String? = LoginCredentials.load()?.let { of(it.email.email, it.password.password) }
}

package shared.base.core.app.session

import shared.common.core.auth.Credentials

object UserSessionGuide {
    /** Whether a user is logged in, so that requests carry their credentials. */
    fun hasToken(): Boolean = Credentials.current() != null
}

package shared.common.core.data.config

import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.doublekwik.R

/** Where the app's server is: the `base_url` setting, else the string resource of that name. Ends with a slash. */
object ServiceConfig {

    const val BASE_URL_KEY = "base_url"

    fun baseUrl(): String = AllPointRewardsApplication.instance.run {
        preferences.getString(BASE_URL_KEY, null) ?: getString(R.string.base_url)
    }
}

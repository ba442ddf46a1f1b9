/*
 * Builds the remote config request URL and its Basic auth header value. The three-argument get
 * joins the base URL, "/config?", the device and app query params and any extra params. It stores
 * the result in URL, which the no-argument get returns. getAuthProperty decrypts the stored
 * credentials and Base64-encodes them for a header. Every value passes through encode, which
 * URL-encodes it and turns an empty string or an encoding failure into "".
 */
package com.eldatec.libs.remoteconfig

import android.content.Context
import android.os.Build
import android.util.Base64
import com.eldatec.libs.analytics.AnalyticsInfoRetriever
import com.eldatec.libs.core.Cipher
import com.eldatec.libs.core.DeviceInfoRetriever
import com.eldatec.libs.core.Logger
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

object RemoteConfigUrl {

	/**
	 * System property that points the config at another server, such as one on this machine.
	 */
	const val BASE_URL_PROPERTY = "eldatec.remoteconfig.baseUrl"

	private const val REMOTE_CONFIG_PRODUCTION_URL: String = "https://config.example"
	private const val REMOTE_CONFIG_STAGING_URL: String = "https://config-staging.example"
	private const val REMOTE_CONFIG_ENCRYPTED_CREDENTIALS = "DUrijYEHxjo2i2wi8WxTsJH5XN2NBJk1Sj0aaQrjPdl="
	private const val REMOTE_CONFIG_ENCRYPTED_DEBUG_CREDENTIALS = "bGy1+pCGrBy8IvFJXYR2cV=="

	// Last URL built by get(context, additionalParams, debug)
	private var URL = ""

	@JvmStatic
	fun get(): String {
		// Returns "" until the three-argument get has run at least once.
		return URL
	}

	@JvmStatic
	operator fun get(context: Context, additionalParams: Map<String, String>?, debug: Boolean): String {

		val builder = StringBuilder()
		val baseURL = System.getProperty(BASE_URL_PROPERTY) ?: if (debug) REMOTE_CONFIG_STAGING_URL else REMOTE_CONFIG_PRODUCTION_URL
		builder.append(baseURL)
		builder.append("/config?")

		val basicQueryParams = getQueryBasicParameters(context)
		builder.append(basicQueryParams)

		if (additionalParams != null) {
			// Only values are encoded, and names go in raw. The order follows the map's iteration.
			// A name that repeats a basic one, such as "region", appears twice in the query.
			for ((paramName, paramValue) in additionalParams) {
				builder
					.append("&")
					.append(paramName)
					.append("=")
					.append(encode(paramValue))
			}
		}

		val url = builder.toString()
		// The URL is stored before it is returned, so a later get() sees this exact string.
		URL = url
		return url
	}

	@JvmStatic
	fun getAuthProperty(debug: Boolean): String {
		val encoded = if (debug) REMOTE_CONFIG_ENCRYPTED_DEBUG_CREDENTIALS else REMOTE_CONFIG_ENCRYPTED_CREDENTIALS
		val credentials: String = Cipher.decrypt(encoded)
		// NO_WRAP keeps the Base64 text on one line, so the header value holds no line break. The
		// decrypted text is encoded whole, with nothing joined to it.
		val encodedAuth = Base64.encodeToString(credentials.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

		return "Basic $encodedAuth"
	}

	@JvmStatic
	fun getQueryBasicParameters(context: Context): String {
		val builder = StringBuilder()

		val packageName = context.packageName
		val buildNumber = DeviceInfoRetriever.getAppVersionCode(context)
		var versionName = DeviceInfoRetriever.getAppVersionName(context)
		val regionCode = DeviceInfoRetriever.getRegionCode()
		val languageCode = DeviceInfoRetriever.getLanguageCode()
		val deviceModel = DeviceInfoRetriever.getDeviceModel()
		// A missing advertising id becomes an empty value, giving "&adid=".
		val adid = AnalyticsInfoRetriever.getAdvertisingId(context) ?: ""
		val activationDate = AnalyticsInfoRetriever.getActivationDate(context)
		val firstInstallId = AnalyticsInfoRetriever.getFirstInstallId(context)
		val isFreshInstall = AnalyticsInfoRetriever.isFirstRun(context)

		// The name is cut at the first dash, so "2.4.1-beta" becomes "2.4.1". With no dash (-1) or
		// a dash at position 0, the test fails and the full name is kept.
		var dashPosition = versionName.indexOf('-')
		if (dashPosition > 0) {
			versionName = versionName.substring(0, dashPosition)
		}

		return builder
			.append("bundle_id=").append(encode(packageName))
			.append("&platform=").append(encode("android"))
			.append("&build_n=").append(buildNumber)
			.append("&game_v=").append(encode(versionName))
			.append("&lib_v=").append(encode("3.3.0"))
			.append("&os_v=").append(encode(Build.VERSION.RELEASE))
			.append("&region=").append(encode(regionCode))
			.append("&language=").append(encode(languageCode))
			.append("&device_type=").append(encode(deviceModel))
			.append("&adid=").append(encode(adid))
			.append("&activation_date=").append(encode(activationDate))
			.append("&fiu=").append(encode(firstInstallId))
			.append("&fresh_install=").append(isFreshInstall)
			.toString()
	}

	/**
	 * This is form encoding, so "Pixel 7" becomes "Pixel+7". An empty value skips the encoder and
	 * returns "", and an encoding failure is logged and also gives "".
	 */
	private fun encode(value: String): String {
		return if (value.isNotEmpty()) {
			try {
				URLEncoder.encode(value, "UTF-8")
			} catch (e: UnsupportedEncodingException) {
				Logger.warn(RemoteConfigUrl::class.java, e)
				""
			}
		} else {
			""
		}
	}

}

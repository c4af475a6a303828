package nl.brabetor.app.core.data.network

import android.content.Context
import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import nl.brabetor.app.R
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** The backend's base URL: the `brabetor.backend.url` system property, else the `backend_base_url` setting. */
fun backendBaseUrl(context: Context): String =
    (System.getProperty("brabetor.backend.url") ?: context.getString(R.string.backend_base_url)).let { if (it.endsWith("/")) it else "$it/" }

/** OkHttp with the session token header on every request while a user is signed in. */
fun backendHttpClient(sessionToken: () -> String?): OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(10, TimeUnit.SECONDS)
    .readTimeout(20, TimeUnit.SECONDS)
    .addInterceptor { chain ->
        val token = sessionToken()
        val request = chain.request()
        chain.proceed(if (token.isNullOrBlank()) request else request.newBuilder().header(BrabetorApi.SESSION_HEADER, token).build())
    }
    .build()

fun backendApi(baseUrl: String, client: OkHttpClient, gson: Gson): BrabetorApi = Retrofit.Builder()
    .baseUrl(baseUrl)
    .client(client)
    .addConverterFactory(GsonConverterFactory.create(gson))
    .build()
    .create(BrabetorApi::class.java)

package ru.weldalix.chat.chatsdk.chatapi.config;

import android.content.Context;

import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The one OkHttpClient of the chat API and of the image loaders. It keeps the session cookies and
 * sends the CSRF token, so every ChatApi speaks for the same visitor.
 */
public final class RetrofitConfig {
    private static OkHttpClient client;
    private static Picasso picasso;
    private static volatile String csrfToken;

    private RetrofitConfig() {
    }

    public static synchronized OkHttpClient getClient(Context context) {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .cookieJar(new MemoryCookieJar())
                    .addInterceptor(chain -> {
                        Request request = chain.request();
                        String token = csrfToken;
                        return chain.proceed(token == null ? request
                                : request.newBuilder().header("X-CSRF-TOKEN", token).build());
                    })
                    .build();
        }
        return client;
    }

    /**
     * The one image loader, downloading through getClient. Each Picasso keeps a dispatcher thread,
     * an executor and a memory cache for as long as the process runs.
     */
    public static synchronized Picasso getPicasso(Context context) {
        if (picasso == null) {
            picasso = new Picasso.Builder(context)
                    .downloader(new OkHttp3Downloader(getClient(context)))
                    .build();
        }
        return picasso;
    }

    public static void setCsrfToken(String token) {
        csrfToken = token;
    }

    private static final class MemoryCookieJar implements CookieJar {
        private final List<Cookie> cookies = new ArrayList<>();

        @Override
        public synchronized void saveFromResponse(HttpUrl url, List<Cookie> newCookies) {
            for (Cookie cookie : newCookies) {
                cookies.removeIf(old -> old.name().equals(cookie.name())
                        && old.domain().equals(cookie.domain()) && old.path().equals(cookie.path()));
                cookies.add(cookie);
            }
        }

        @Override
        public synchronized List<Cookie> loadForRequest(HttpUrl url) {
            List<Cookie> result = new ArrayList<>();
            long now = System.currentTimeMillis();
            for (Cookie cookie : cookies) {
                if (cookie.expiresAt() > now && cookie.matches(url)) {
                    result.add(cookie);
                }
            }
            return result;
        }
    }
}

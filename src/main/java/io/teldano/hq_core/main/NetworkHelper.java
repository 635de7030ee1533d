/*
 * Lazily created singleton that builds the Retrofit client for the SDK's endpoints and sends most
 * calls with the device uuid and the shared headers. An interceptor signs requests that have a
 * body with an HMAC of that body. It uses the API key for the registration path and the stored API
 * secret for everything else. The secret is read from shared preferences and cached. register gets
 * the secret from the server, saves it and rebuilds the AES cipher that sendToSilo uses to encrypt
 * uploads. The asynchronous methods answer through HQCallback, and the synchronous ones block,
 * then return or throw.
 */
package io.teldano.hq_core.main;

import android.accounts.NetworkErrorException;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.annotation.NonNull;

import io.teldano.hq_core.BuildConfig;
import io.teldano.hq_core.HQSdkServerException;
import io.teldano.hq_core.Props;
import io.teldano.hq_core.Utils;
import io.teldano.hq_core.interfaces.HQCallback;
import io.teldano.hq_core.interfaces.IEndpoints;
import io.teldano.hq_core.models.ApiKey;
import io.teldano.hq_core.models.ApiResponse;
import io.teldano.hq_core.models.EncodedRequest;
import io.teldano.hq_core.models.GetSegmentsResponse;
import io.teldano.hq_core.models.Report;
import io.teldano.hq_core.models.SegmentData;
import io.teldano.hq_core.models.SegmentRequest;
import io.teldano.hq_core.models.SegmentSavedRequest;
import io.teldano.hq_core.models.SiloResponse;
import io.teldano.hq_core.models.UserGroup;
import io.teldano.hq_core.models.UserGroupsRequestBody;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.internal.EverythingIsNonNull;

class NetworkHelper {
    /**
     * Static, so the endpoint proxy is replaced whenever an instance is constructed; with
     * getInstance guarding creation, that happens once per successful construction.
     */
    private static IEndpoints api;
    /**
     * Volatile, so that the unlocked read in getInstance sees a fully constructed object.
     */
    static volatile NetworkHelper instance;
    /**
     * Caches the secret after the first non-empty read. While it is missing or empty, preferences
     * are read again on each call, so a secret saved later by register is picked up.
     */
    private String cachedApiSecret;
    /**
     * Weak reference, so the helper does not keep the context alive; once it is collected, get()
     * returns null and is handed to the lookups that use it.
     */
    private WeakReference<Context> contextRef;
    /**
     * Encryption cipher built from the hex-decoded secret, either at construction when a secret is
     * already stored or after register; it stays null until one of these happens.
     */
    private Cipher cipher;

    private Interceptor getSignatureInjector() {
        return new Interceptor() {
            @Override @EverythingIsNonNull
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                RequestBody requestBody = request.body();
                try {
                    // Requests without a body, such as GETs, pass through unsigned.
                    if (requestBody == null) {
                        return chain.proceed(request);
                    }

                    // Registration is signed with the API key, everything else with the stored secret
                    String key = HQApi.getApiKey(contextRef.get());
                    List<String> uriSegments = request.url().pathSegments();
                    // Example: a request whose last path segment equals Props.REGISTER_SEGMENT,
                    // sent while a non-empty API key is set, is signed with that key. Any other
                    // request is signed with the stored secret if there is one, and sent unsigned
                    // if neither applies.
                    return chain.proceed(
                            Props.REGISTER_SEGMENT.equals(uriSegments.get(uriSegments.size() - 1)) && key != null && !key.isEmpty()
                                    ? sign(request, key, requestBody)
                                    : getApiSecret() != null && !getApiSecret().isEmpty()
                                    ? sign(request, getApiSecret(), requestBody)
                                    : request
                    );
                } catch (Throwable e) {
                    // Any failure while signing falls back to sending the original unsigned
                    // request, so signing problems never fail the call itself.
                    Utils.handleException(e);
                    return chain.proceed(request);
                }
            }
        };
    }

    private String getApiSecret() {
        SharedPreferences sp = Utils.getSP(contextRef.get());
        if(sp == null) {
            return null;
        }

        if (cachedApiSecret == null || cachedApiSecret.isEmpty()) {
            this.cachedApiSecret = sp.getString(Props.API_SECRET, null);
        }
        return cachedApiSecret;
    }

    private Cipher initCipher(byte[] key) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException {
        // Encrypt-only cipher in which the same bytes serve as AES key and initialisation vector.
        // CBC needs a 16-byte vector, so the decoded secret must be exactly 16 bytes, or init
        // throws.
        Cipher temp = Cipher.getInstance("AES/CBC/ISO10126Padding");
        temp.init( Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, key.length, "AES"), new IvParameterSpec(key));
        return temp;
    }

    @SuppressLint("ApplySharedPref")
    private NetworkHelper(Context context) throws Throwable {
        contextRef = new WeakReference<>(context);
        SharedPreferences sp = Utils.getSP(context);
        if (sp == null) {
            throw new IllegalStateException("NetworkHelper: sp == null");
        }

        if (this.getApiSecret() != null && !this.getApiSecret().isEmpty()) {
            cipher = initCipher(Utils.fromHex(this.getApiSecret()));
        }

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        // Application interceptors run in the order they are added, so the logging interceptor
        // sees requests that already carry the signature header.
        httpClient.addInterceptor(getSignatureInjector());
        if (HQApi.isDebug) {
            httpClient.addInterceptor(new HQLoggingInterceptor());
        }
        httpClient.readTimeout(20, TimeUnit.SECONDS);
        httpClient.writeTimeout(20, TimeUnit.SECONDS);

        OkHttpClient client = httpClient.build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("hq.baseUrl", "https://sdk-api.analytics.example/"))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(Utils.gson))
                .build();

        api = retrofit.create(IEndpoints.class);
    }

    static NetworkHelper getInstance(Context context) throws Throwable {
        NetworkHelper localInstance = instance;
        if (localInstance == null) {
            // Double-checked locking: copying the volatile field to a local avoids a second
            // volatile read on the fast path, and the check again under the lock stops two threads
            // from each building an instance.
            synchronized (DB.class) {
                localInstance = instance;
                if (localInstance == null) {
                    // Only the context passed on first creation is kept; contexts passed to later
                    // calls are ignored.
                    instance = localInstance = new NetworkHelper(context);
                }
            }
        }
        return localInstance;
    }

    private String getSignature(RequestBody requestBody, String apiSecret) throws InvalidKeyException, NoSuchAlgorithmException {
        // The signature is the HMAC of the serialized body bytes, Base64-encoded without line
        // breaks.
        return Base64.encodeToString(
            hmacSha1(toByteArray(requestBody), apiSecret),
            Base64.NO_WRAP
        );
    }

    private byte[] hmacSha1(byte[] value, String key) throws NoSuchAlgorithmException, InvalidKeyException {
        // key.getBytes() uses the platform default charset; the algorithm name for both the key
        // and the Mac comes from Props.SHA_TYPE.
        SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), Props.SHA_TYPE);
        Mac mac = Mac.getInstance(Props.SHA_TYPE);
        mac.init(signingKey);
        return mac.doFinal(value);
    }

    private Request sign(Request request, String apiSecret, RequestBody requestBody) throws NoSuchAlgorithmException, InvalidKeyException {
        String signature = getSignature(requestBody, apiSecret);
        // addHeader appends rather than replaces, so an existing header with the same name would
        // be kept alongside the new one.
        return request.newBuilder().addHeader(Props.SIGNATURE, signature).method(request.method(), requestBody).build();
    }

    private byte[] toByteArray(RequestBody body) {
        try {
            Buffer buffer = new Buffer();
            body.writeTo(buffer);
            return buffer.readByteArray();
        } catch (IOException e) {
            if (HQApi.isDebug) {
                e.printStackTrace();
            }
        }
        // When the body cannot be written, the signature is computed over zero bytes.
        return new byte[0];
    }

    void getSegments(@NonNull final HQCallback<List<SegmentData>> callback, String tracker, boolean updateGroupsBeforeRequest) {
        String uuid = HQApi.getUuid(this.contextRef.get());
        // Without a uuid nothing is sent, and the caller gets a NetworkErrorException straight
        // away.
        if (uuid == null) {
            Utils.ld("getSegments: uuid == null");
            callback.onError(new NetworkErrorException("getSegments: uuid == null"));
            return;
        }

        api.getSegments(new SegmentRequest(uuid, tracker, updateGroupsBeforeRequest), Utils.hqmHeaders).enqueue(new Callback<GetSegmentsResponse>() {
            @Override @EverythingIsNonNull
            public void onResponse(Call<GetSegmentsResponse> call, retrofit2.Response<GetSegmentsResponse> response) {
                if (response == null || response.body() == null) {
                    callback.onError(new NetworkErrorException("getSegments: Response or body is null"));
                } else {
                    GetSegmentsResponse body = response.body();
                    // Success needs both a body and a status equal to Props.STATUS_OK; any other
                    // status becomes an error that carries no detail from the body.
                    if (body.status.equals(Props.STATUS_OK)) {
                        callback.onSuccess(body.getSegments());
                    } else {
                        callback.onError(new NetworkErrorException("getSegments: status != ok"));
                    }
                }
            }

            @Override @EverythingIsNonNull
            public void onFailure(Call<GetSegmentsResponse> call, Throwable t) {
                callback.onError(t);
            }
        });
    }

    void getUserGroups(@NonNull final HQCallback<List<UserGroup>> callback) {
        if (callback == null) {
            Utils.ld("getUserGroups: callback == null");
            return;
        }
        String uuid = HQApi.getUuid(this.contextRef.get());
        if (uuid == null) {
            Utils.ld("getUserGroups: uuid == null");
            callback.onError(new NetworkErrorException("getUserGroups: uuid == null"));
            return;
        }

        api.getUserGroups(new UserGroupsRequestBody(uuid), Utils.hqmHeaders).enqueue(new Callback<List<UserGroup>>() {
            @Override @EverythingIsNonNull
            public void onResponse(Call<List<UserGroup>> call, retrofit2.Response<List<UserGroup>> response) {
                // Any 2xx reply counts as success, and its body is handed over as is, even when it
                // is null.
                if (response.isSuccessful()) {
                    callback.onSuccess(response.body());
                } else {
                    callback.onError(new NetworkErrorException("getUserGroups: Server replied with " + response.code()));
                }
            }

            @Override @EverythingIsNonNull
            public void onFailure(Call<List<UserGroup>> call, Throwable t) {
                callback.onError(t);
            }
        });
    }

    List<UserGroup> getUserGroupsSync() throws Throwable {
        String uuid = HQApi.getUuid(this.contextRef.get());
        if (uuid == null) {
            Utils.ld("getUserGroups: uuid == null");
            return null;
        }

        // Blocks the calling thread until the reply arrives; with Retrofit a non-2xx reply gives a
        // null body here, while network failures throw.
        return api.getUserGroups(new UserGroupsRequestBody(uuid), Utils.hqmHeaders).execute().body();
    }

    void register(String apiKey) throws Throwable {
        // Every failure inside the block is thrown rather than swallowed, so it reaches
        // Utils.retryIOOnException.
        Utils.retryIOOnException(10, 2_000L, 10_000L, 1.5D, null, false, () -> {
            retrofit2.Response<ApiResponse> response;

            try {
                response = api.register(new ApiKey(apiKey, Utils.hqmHeaders.get(Props.PACKAGE_ID_KEY)), Utils.hqmHeaders).execute();
            } catch(Throwable e) {
                Utils.handleException(e);

                throw e;
            }

            if (!response.isSuccessful()) {
                throw new HQSdkServerException("Server replied with " + response.code());
            }

            ApiResponse apiResponse = response.body();
            if (apiResponse == null) {
                Utils.handleError("register: apiResponse == null");
                throw new HQSdkServerException("register: apiResponse == null");
            }

            SharedPreferences sp = Utils.getSP(contextRef.get());
            if(sp == null) {
                Utils.handleError("register: sp == null");
                throw new HQSdkServerException("register: sp == null");
            }

            String secret = apiResponse.secret;
            if (secret == null) {
                Utils.handleError("register: secret == null");
                throw new HQSdkServerException("register: secret == null");
            }

            // commit writes synchronously, so the secret is stored before the cipher is rebuilt
            // and before later requests read it through getApiSecret.
            sp.edit().putString(Props.API_SECRET, secret).commit();
            cipher = initCipher(Utils.fromHex(secret));
        });
    }

    /**
     * Fire-and-forget: replies and failures are both ignored, and nothing is sent when no uuid is
     * available.
     */
    void report(String type, String name, String message) {
        String uuid = HQApi.getUuid(this.contextRef.get());
        if (uuid == null) {
            Utils.ld("getUserGroups: uuid == null");
            return;
        }

        api.report(new Report(uuid, type, name, message, Utils.hqmHeaders.get(Props.PACKAGE_ID_KEY)), Utils.hqmHeaders).enqueue(new Callback<ApiResponse>() {
            @Override @EverythingIsNonNull
            public void onResponse(Call<ApiResponse> call, @NonNull retrofit2.Response<ApiResponse> response) {
            }

            @Override @EverythingIsNonNull
            public void onFailure(Call<ApiResponse> call, Throwable t) {
            }
        });
    }

    boolean secretIsNullOrEmpty() {
        String secret = this.getApiSecret();
        return secret == null || secret.isEmpty();
    }

    void segmentSaved(List<String> segmentIds, String tracker, @NonNull final HQCallback<Void> callback) {
        String uuid = HQApi.getUuid(this.contextRef.get());
        // Without a uuid nothing is sent, and the callback is never called.
        if (uuid == null) {
            Utils.ld("getSegments: uuid == null");
            return;
        }

        api.segmentSaved(new SegmentSavedRequest(uuid, tracker, segmentIds), Utils.hqmHeaders).enqueue(new Callback<ApiResponse>() {
            @Override @EverythingIsNonNull
            public void onResponse(Call<ApiResponse> call, retrofit2.Response<ApiResponse> response) {
                // The callback gets success only when the reply has a body whose status equals
                // Props.STATUS_OK.
                if (response == null || response.body() == null) {
                    callback.onError(new NetworkErrorException("segmentSaved: Response or body is null"));
                } else if (!response.body().status.equals(Props.STATUS_OK)) {
                    callback.onError(new NetworkErrorException("segmentSaved: status != ok"));
                } else {
                    callback.onSuccess(null);
                }
            }

            @Override @EverythingIsNonNull
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                callback.onError(t);
            }
        });
    }

    /**
     * Encrypts the data together with the SDK version, scheme version, uuid and current time using
     * the cipher, then uploads it synchronously. Returns true only for a 2xx reply whose body
     * status equals Props.STATUS_OK.
     */
    boolean sendToSilo(Map<String, List<String>> data) throws Throwable {
        String uuid = HQApi.getUuid(this.contextRef.get());
        String encrypted = Utils.encrypt(BuildConfig.VERSION_NAME, BuildConfig.SCHEME_VERSION, uuid, data, System.currentTimeMillis(), cipher);
        // A null result from Utils.encrypt means nothing is uploaded.
        if (encrypted == null) {
            Utils.handleError("encrypted == null");
            return false;
        }

        retrofit2.Response<SiloResponse> response = api.sendToSilo(
            new EncodedRequest(encrypted, BuildConfig.SCHEME_VERSION, uuid), Utils.hqmHeaders
        ).execute();

        // A missing body counts as failure whatever the HTTP code is, which also keeps the status
        // read below from running on null.
        if (response.body() == null) {
            Utils.handleError("sendToSilo: response.body() == null");
            return false;
        }

        return response.isSuccessful() && Props.STATUS_OK.equals(response.body().status);
    }
}

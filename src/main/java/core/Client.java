/*
 * send serializes the request on the caller's thread and posts the work to the handler. post then
 * does the blocking HTTPS exchange and turns the HTTP status, the body's errorCode and each I/O or
 * TLS exception into an SdkError carried by ClientFailure. getSocketFactory builds the TLS setup
 * once and caches it in socketFactory, and every later request of this Client shares it.
 */
package core;

import android.os.Handler;
import android.util.Base64;

import app.backend.BackendError;
import app.core.ErrorDetail;
import app.core.SdkError;
import app.sdk.ErrorFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one JSON request per operation to the backend: a POST with basic auth to
 * baseUrl + "/" + operation, run on the handler's thread. The answer, or the failure, goes to the
 * request's ResponseHandler on that same thread.
 */
public final class Client {

    /** Receives the parsed answer of one request, or the reason it failed. */
    public interface ResponseHandler {
        void onResponse(JSONObject answer);

        void onFailure(SdkError error);
    }

    /**
     * Applied separately to connecting and to each read.
     */
    private static final int TIMEOUT_MS = 30_000;

    private final Handler handler;
    private final String baseUrl;
    private final String authorization;
    private final boolean trustSelfSigned;
    private final Certificate[] certificates;
    private final String sdkVersion;
    private SSLSocketFactory socketFactory;

    public Client(Handler handler, String baseUrl, String user, String password, boolean trustSelfSigned, Certificate[] certificates, String sdkVersion) {
        this.handler = handler;
        this.baseUrl = baseUrl;
        // Computed once per Client. NO_WRAP keeps the Base64 text on one line, so the header holds
        // no line break; user "a" and password "b" give "Basic YTpi".
        this.authorization = "Basic " + Base64.encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        this.trustSelfSigned = trustSelfSigned;
        this.certificates = certificates;
        this.sdkVersion = sdkVersion;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Queues the request on the handler's thread and returns at once.
     */
    public void send(final String operation, final JSONObject request, final ResponseHandler responseHandler) {
        // Serialized before posting, so changes made to request after send returns do not change
        // what is sent.
        final String body = request.toString();
        // The blocking exchange and both callbacks run on the handler's thread.
        handler.post(() -> {
            JSONObject answer;
            try {
                answer = post(operation, body);
            } catch (ClientFailure e) {
                responseHandler.onFailure(e.error);
                return;
            }
            // Called outside the try, so an exception thrown by onResponse is not turned into an
            // onFailure call.
            responseHandler.onResponse(answer);
        });
    }

    private JSONObject post(String operation, String body) throws ClientFailure {
        HttpsURLConnection connection = null;
        try {
            // The cast fails for a non-HTTPS base URL, and that ClassCastException is reported as
            // INVALID_RESPONSE.
            connection = (HttpsURLConnection) new URL(baseUrl + "/" + operation).openConnection();
            connection.setSSLSocketFactory(getSocketFactory());
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", authorization);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-Sdk-Version", sdkVersion);
            byte[] data = body.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the character count: "é" adds two bytes but
            // one char. Fixed-length mode sends it as Content-Length without buffering the body.
            connection.setFixedLengthStreamingMode(data.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(data);
            }
            int status = connection.getResponseCode();
            // Any status outside 200..299 fails with the status as detail code: 404 gives
            // BACKEND_HTTP_ERROR, detail 404, "HTTP 404 for " plus the operation.
            if (status < 200 || status >= 300) {
                throw new ClientFailure(new SdkError(SdkError.SdkStatusCode.BACKEND_HTTP_ERROR, new ErrorDetail(status, "HTTP " + status + " for " + operation)));
            }
            String text;
            try (InputStream in = connection.getInputStream()) {
                text = read(in);
            }
            // A blank body counts as an empty object, so an answer without content is a success.
            JSONObject answer = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
            // The backend reports its own failures inside a successful HTTP answer.
            int errorCode = answer.optInt("errorCode", 0);
            // A missing errorCode defaults to 0, meaning success. Any other value, such as 1001,
            // fails with that code and the body's errorMessage, or a generated text when the body
            // has none.
            if (errorCode != 0) {
                throw new ClientFailure(new SdkError(SdkError.SdkStatusCode.BACKEND_REMOTE_ERROR, new ErrorDetail(errorCode, answer.optString("errorMessage", "backend error " + errorCode))));
            }
            return answer;
        } catch (ClientFailure e) {
            // Failures built above pass through unchanged instead of being wrapped again.
            throw e;
        } catch (JSONException | ClassCastException e) {
            throw failure(BackendError.INVALID_RESPONSE, e);
        } catch (SocketTimeoutException e) {
            // SocketTimeoutException and SSLException are IOException subclasses. Their catches
            // must stay before the IOException one to keep their own error kinds.
            throw failure(BackendError.HTTP_TIMEOUT, e);
        } catch (SSLException e) {
            // With pinned certificates any TLS failure is reported as HTTP_SSL_PINNING; otherwise
            // it is HTTP_SSL_PROBLEM.
            throw failure(certificates != null && certificates.length > 0 ? BackendError.HTTP_SSL_PINNING : BackendError.HTTP_SSL_PROBLEM, e);
        } catch (GeneralSecurityException e) {
            throw failure(BackendError.HTTP_SSL_PROBLEM, e);
        } catch (IOException e) {
            throw failure(BackendError.HTTP_NETWORK_PROBLEM, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static ClientFailure failure(BackendError error, Exception e) {
        // The detail text is the exception's simple class name, ": ", then its message.
        return new ClientFailure(ErrorFactory.create(error, e.getClass().getSimpleName() + ": " + e.getMessage()).getError());
    }

    /**
     * Collects the whole stream before decoding, so a multi-byte UTF-8 character split across two
     * 4096-byte chunks still decodes correctly.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toString("UTF-8");
    }

    /**
     * Given certificates pin the connection to them. Without them the platform's trust store
     * decides, and trustSelfSigned also lets a self-signed server certificate through.
     */
    private synchronized SSLSocketFactory getSocketFactory() throws GeneralSecurityException, IOException {
        // synchronized means concurrent first calls build the factory only once; later calls
        // return the cached one.
        if (socketFactory != null) {
            return socketFactory;
        }
        java.security.KeyStore trusted = null;
        // Pinned certificates go into an empty in-memory KeyStore as pinned0, pinned1 and so on.
        // init with that store trusts only them; init with null uses the platform's default trust
        // store.
        if (certificates != null && certificates.length > 0) {
            trusted = java.security.KeyStore.getInstance(java.security.KeyStore.getDefaultType());
            trusted.load(null, null);
            for (int i = 0; i < certificates.length; i++) {
                trusted.setCertificateEntry("pinned" + i, certificates[i]);
            }
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(trusted);
        X509TrustManager platform = null;
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                platform = (X509TrustManager) manager;
            }
        }
        final X509TrustManager base = platform;
        TrustManager checked = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                base.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                try {
                    base.checkServerTrusted(chain, authType);
                } catch (CertificateException e) {
                    // A failed check is let through only when trustSelfSigned is set and the chain
                    // passes isSelfSigned. Otherwise the original exception propagates and the
                    // handshake fails.
                    if (!trustSelfSigned || !isSelfSigned(chain)) {
                        throw e;
                    }
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return base.getAcceptedIssuers();
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{checked}, null);
        socketFactory = context.getSocketFactory();
        return socketFactory;
    }

    /**
     * Only a one-certificate chain qualifies. It must be within its validity period, verify with
     * its own public key and name itself as issuer; any check that throws gives false.
     */
    private static boolean isSelfSigned(X509Certificate[] chain) {
        if (chain == null || chain.length != 1) {
            return false;
        }
        try {
            chain[0].checkValidity();
            chain[0].verify(chain[0].getPublicKey());
            return chain[0].getSubjectX500Principal().equals(chain[0].getIssuerX500Principal());
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    /**
     * Carries the SdkError out of post so that send can hand it to onFailure. The exception
     * message is the error's toString.
     */
    private static final class ClientFailure extends Exception {
        final SdkError error;

        ClientFailure(SdkError error) {
            super(error.toString());
            this.error = error;
        }
    }
}

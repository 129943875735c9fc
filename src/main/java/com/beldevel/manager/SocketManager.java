/*
 * Owns one OkHttp websocket to the manager for a Manager instance. connect opens it with fixed
 * headers and a listener that reports open, failure and close back to Manager. The listener parses
 * incoming frames and routes them by message type to Manager's on* callbacks. isConnected is set
 * on open and cleared on failure or close, and it gates send. closeConnection and send are
 * synchronized on the instance, so a send never sees the socket cleared mid-call.
 */
package com.beldevel.manager;

import android.content.Context;
import android.util.Log;

import b.k;

import com.beldevel.peerclient.LoggingNetworkInterceptor;
import com.beldevel.tools.Metrics;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

class SocketManager {
    private static final String TAG = SocketManager.class.getSimpleName();
    /**
     * Status code 1000 means normal closure in the websocket protocol.
     */
    private static final int NORMAL_CLOSURE_STATUS = 1000;
    // Written on OkHttp's threads and read by senders on others.
    private volatile WebSocket webSocket;
    private volatile boolean isConnected;
    /**
     * Receives every callback; after errors the same Manager replaces this object with a new one.
     */
    private Manager manager;

    SocketManager(Manager manager) {
        Log.d(TAG, "SocketManager");
        this.manager = manager;
        this.webSocket = null;
        this.isConnected = false;
    }

    /**
     * Text and binary frames both end here as bytes, and a frame that fails to parse is logged and
     * dropped. Each known type number goes to one Manager callback, 772 is only logged, and others
     * are logged as unknown.
     */
    private void handleMessage(byte[] ba) {
        Log.d(TAG, "------ Incoming Message From Manager ----");
        k msg;
        try {
            msg = k.a(ba);
        } catch (Exception e) {
            Log.d(TAG, "Error during parse message");
            return;
        }
        Log.d(TAG, "----rmg----");
        Log.d(TAG, msg.toString());
        switch (msg.h()) {
            case 513:
                Log.d(TAG, "Received: Here are somme peers");
                this.manager.onNewPeers(msg);
                break;
            case 518:
                Log.d(TAG, "Received: Pairing request");
                this.manager.onPairingRequest(msg);
                break;
            case 772:
                Log.d(TAG, "Pairing in progress");
                break;
            case 771:
                Log.d(TAG, "Received: Registered");
                // The connected metric is set before Manager handles the registration.
                Metrics.getInstance().setConnectedToManager(true);
                this.manager.onRegistered(msg.g().c());
                break;
            case 768:
                Log.d(TAG, "Received: Enhance your calm");
                this.manager.onEnhanceYourCalm();
                break;
            case 517:
                Log.d(TAG, "Received: Peer left");
                this.manager.onPeerLeft(msg);
                break;
            case 769:
                Log.d(TAG, "Received: Bye");
                this.manager.onBye(msg);
                break;
            default:
                Log.d(TAG, "Unknown message type: " + msg.toString());
                break;
        }
    }

    /**
     * Unregisters through Manager before closing, which is a no-op once Manager has cleared
     * registerId, as end() does before queuing this call. isConnected is cleared even when no
     * socket was held.
     */
    synchronized void closeConnection() {
        if (this.webSocket != null) {
            this.manager.unregister(0);
            this.webSocket.close(NORMAL_CLOSURE_STATUS, null);
            this.webSocket = null;
        }
        this.isConnected = false;
    }

    void connect(String uri, Context context) {
        Log.d(TAG, "---------- (re)Connecting to manager ----------");
        try {
            // Updates the security provider through Google Play services before the TLS
            // connection. If this or the TLS setup throws, the exception is logged and no socket
            // or listener is created, so Manager gets neither websocketOpened nor socketError.
            ProviderInstaller.installIfNeeded(context);
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, null, new SecureRandom());

            Request request = new Request.Builder()
                    .url(uri)
                    .header("Origin", "http://android.streaming.example")
                    .header("Sec-WebSocket-Protocol", "streaming.example_2.0")
                    .header("Sec-WebSocket-Version", "13")
                    .header("ServerName", "manager.streaming.example")
                    .build();
            ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                    .allEnabledTlsVersions()
                    .allEnabledCipherSuites()
                    .build();
            // Each connect builds its own client, limited to the modern TLS spec with every
            // enabled version and suite, and a three second read timeout.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectionSpecs(Collections.singletonList(cs))
                    .addInterceptor(new LoggingNetworkInterceptor(TAG))
                    .readTimeout(3, TimeUnit.SECONDS)
                    .build();
            this.webSocket = client
                    .newWebSocket(request, new WebSocketListener() {
                        @Override
                        public void onClosing(WebSocket ws,
                                              int code,
                                              String reason) {
                            Log.d(TAG, "onCloseFrame: Closing connexion to manager");
                            // A close frame from the server closes this side too.
                            closeConnection();
                        }

                        @Override
                        public void onFailure(WebSocket ws,
                                              Throwable t,
                                              Response response) {
                            Log.e(TAG, "---------- Error connection websocket ---------- ");
                            Log.e(TAG, "Get error " + t.getMessage());
                            Log.e(TAG, "cause: " + t.getCause());
                            Metrics.getInstance().setConnectedToManager(false);
                            // Cleared before socketError so this object stops accepting sends;
                            // Manager then replaces it.
                            isConnected = false;
                            manager.socketError();
                        }

                        @Override
                        public void onMessage(WebSocket ws, String text) {
                            // Text frames are converted with the platform's default charset and
                            // parsed like binary ones.
                            handleMessage(text.getBytes());
                        }

                        @Override
                        public void onMessage(WebSocket ws, ByteString bytes) {
                            handleMessage(bytes.toByteArray());
                        }

                        @Override
                        public void onOpen(WebSocket webSocket, Response response) {
                            Log.d(TAG, "-------- On connected  --------");
                            // Set before websocketOpened, whose register message needs it to pass
                            // send.
                            isConnected = true;
                            manager.websocketOpened();
                        }
                    });
            // The dispatcher's executor is shut down once the websocket call has started; each
            // later connect builds a new client.
            client.dispatcher().executorService().shutdown();
        } catch (NoSuchAlgorithmException | GooglePlayServicesNotAvailableException | KeyManagementException | GooglePlayServicesRepairableException e) {
            Log.e(TAG, "Error connecting to socket: " + e.getMessage() + " " + e.getCause());
            e.printStackTrace();
        }
    }

    /**
     * Frames sent before onOpen or after a close are dropped silently. Synchronized with
     * closeConnection, so the socket cannot be closed and cleared between the check and the send.
     */
    synchronized void send(ByteString bs) {
        if (isConnected) {
            this.webSocket.send(bs);
        }
    }
}

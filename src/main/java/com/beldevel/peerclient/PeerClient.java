/*
 * Starts a peer-to-peer session for an HLS stream. The constructor runs setup on a single-threaded
 * scheduled executor and waits for it: download the JSON server config, fetch the playlist (with a
 * token if a TokenManager exists) and parse it, then build the WebRTC factory, HTTP client and
 * connection manager. When V2V is on, setup also creates a Manager and a recurring metrics upload.
 * The Manager gets the same executor as the metrics ticks, and everything queued there runs one
 * task at a time. end() cancels the uploads, stops both managers, shuts down the executor and
 * clears the shared chunk store.
 */
package com.beldevel.peerclient;

import android.util.Log;

import com.beldevel.manager.Manager;
import com.beldevel.rtcConnection.PeerConnectionsManager;
import com.beldevel.rtcConnection.PreferenceHelper;
import com.beldevel.storage.Chunk;
import com.beldevel.storage.Storage;
import com.beldevel.token.TokenManager;
import com.beldevel.tools.Constants;
import com.beldevel.tools.Metrics;
import com.beldevel.tools.ParserM3U8;
import com.beldevel.tools.Utils;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnectionFactory;

/**
 * Main class for starting P2P session
 */
public class PeerClient {

    private static final String TAG = "PeerClient";
    private final ParserM3U8 parserM3U8;
    private PeerClientConfig config;
    /**
     * The flag belongs to each instance, so PeerConnectionFactory.initialize runs once per
     * PeerClient.
     */
    private boolean factoryStaticInitialized;
    private PeerConnectionsManager peerConnectionsManager;
    private OkHttpClient okHttpClient;
    /**
     * Set by fetchConfig, then read by initManager, addServers and every metrics URL.
     */
    private Config serverConfiguration;
    private Manager manager;
    private ScheduledExecutorService executor;
    /**
     * Stays null when V2V is off, because no upload is scheduled.
     */
    private ScheduledFuture metricsScheduledFuture;

    /**
     * P2P client constructor
     *
     * @param config client config
     * @param url    url of the json config
     */
    private PeerClient(PeerClientConfig config, String url) {
        Log.d(TAG, "PeerClient url=" + url);
        this.config = config;
        parserM3U8 = new ParserM3U8();
        executor = Executors.newSingleThreadScheduledExecutor();
        try {
        // Initialization runs on the executor thread and the constructor blocks until it finishes,
        // so later tasks on the same single thread see the completed setup. A failure stops the
        // executor and is thrown, so no partly initialized client is returned.
        executor.submit(() -> initialize(url)).get();
        }
        catch (ExecutionException | InterruptedException e) {
            Log.e(TAG, "Error initializing PeerClient: "+e.toString());
            executor.shutdownNow();
            throw new IllegalStateException("Error initializing PeerClient", e);
        }
    }

    /**
     * Order matters. parseManifest relies on the TokenManager that fetchConfig creates, and
     * initManager needs both the parsed streams and serverConfiguration.
     */
    private void initialize(String url) {
        fetchConfig(url);
        parseManifest();
        initManager();
    }

    /**
     * Add STUN servers
     */
    private void addServers() {
        // Each configured server URL is registered with the connection manager, so this must run
        // after PeerConnectionsManager.init.
        for (String t : serverConfiguration.turnServers) {
            peerConnectionsManager.addStunServer(t);
        }
    }

    /**
     * Create PeerConnectionFactory if it wasn't initialized yet
     */
    private void ensureFactoryGlobals() {
        if (!factoryStaticInitialized) {
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(config.getContext()).createInitializationOptions());
            factoryStaticInitialized = true;
        }
    }

    /**
     * Download json config
     *
     * @param url url of the json config
     */
    private void fetchConfig(String url) {
        Log.d(TAG, "fetchConfig " + url);
        String json = Utils.downloadJson(url);
        // The raw JSON is saved through PreferenceHelper, which is initialized with the context
        // first, before Gson parses it here.
        PreferenceHelper.getInstance().init(config.getContext());
        PreferenceHelper.getInstance().setConfig(json);
        serverConfiguration = new GsonBuilder().create().fromJson(json, Config.class);
        // TokenManager is created only when parsing produced an object. parseManifest handles the
        // case where no instance exists.
        if (serverConfiguration != null)
            TokenManager.create(serverConfiguration);
    }

    /**
     * @param config client config @see PeerClientConfig
     * @param url url of the json config
     * @return PeerClient instance
     */
    public static PeerClient from(PeerClientConfig config, String url) {
        // Blocks the caller until setup completes. Any setup failure is thrown as
        // IllegalStateException.
        return new PeerClient(config, url);
    }

    /**
     * Create an instance of manager
     */
    private void initManager() {
        Log.d(TAG, "initManager");
        Log.d(TAG, "Streams add in result :: " + parserM3U8.getStreams().size());
        // Passing the parsed variants to the config triggers its stream selection for the current
        // codec and bitrate.
        config.setStreams(parserM3U8.getStreams());
        ensureFactoryGlobals();
        initOkHttpClient();
        // The HTTP client must be built before the connection manager is initialized with it, and
        // the instance is fetched only after init.
        PeerConnectionsManager.init(this, okHttpClient);
        peerConnectionsManager = PeerConnectionsManager.getInstance();
        addServers();
        config.setManagerUrl(serverConfiguration.managerUrl);
        config.setTurnsServers(serverConfiguration.turnServers);
        if (serverConfiguration.isV2Von()) {
            Log.d(TAG, "------ V2V is on START connection ------");
            manager = new Manager(config, peerConnectionsManager, executor);
            Metrics.getInstance().setV2vStatus(Metrics.V2VStatus.on.status);
            // The first tick runs immediately and then every METRICS_DELAY milliseconds, on the
            // same thread the Manager was given.
            metricsScheduledFuture = executor.scheduleAtFixedRate(() -> onMetricsTick(), 0, Constants.METRICS_DELAY, TimeUnit.MILLISECONDS);
        } else {
            Log.d(TAG, "------ V2V is off ------");
            Metrics.getInstance().setV2vStatus(Metrics.V2VStatus.off.status);
        }
    }

    /**
     * Installs the security provider through Play services if needed. It then builds a client that
     * accepts the modern TLS spec with all enabled versions and cipher suites, plus CLEARTEXT so
     * plain http URLs also work. If any listed exception occurs, it is only logged and
     * okHttpClient is not assigned.
     */
    private void initOkHttpClient() {
        Log.d(TAG, "initOkHttpClient");
        try {
            ProviderInstaller.installIfNeeded(config.getContext());
            SSLContext sslContext;
            sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, null, new SecureRandom());

            ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                    .allEnabledTlsVersions()
                    .allEnabledCipherSuites()
                    .build();
            List<ConnectionSpec> specs = new ArrayList<>();
            specs.add(cs);
            specs.add(ConnectionSpec.CLEARTEXT);

            okHttpClient = new OkHttpClient().newBuilder()
                    .connectionSpecs(specs)
                    .connectTimeout(Constants.HTTP_CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)
                    .readTimeout(Constants.HTTP_READ_TIMEOUT, TimeUnit.MILLISECONDS)
                    .build();

        } catch (NoSuchAlgorithmException | GooglePlayServicesNotAvailableException | KeyManagementException | GooglePlayServicesRepairableException e) {
            Log.e(TAG, "Error in PeerClient: "+e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Download and parse manifest
     */
    private void parseManifest() {
        Log.d(TAG, "parseManifest");
        TokenManager tm = TokenManager.instance();
        // With a TokenManager instance, the token is added to the playlist URL. Without one, the
        // plain URL is used.
        String url = tm == null ? config.getUrl() : tm.addTokenTo(config.getUrl());
        ArrayList<String> m3u8 = Utils.downloadM3U8(url);
        // An empty download skips parsing, so the parser keeps whatever streams it already had.
        if (!m3u8.isEmpty()) {
            parserM3U8.startParsing(m3u8);
        }
    }

    private String prepareMetricsUrl(){
        String nameAndAgenda = getConfig().getUrl().split("\\?")[0].replace("http://", "").replace("https://", "");
        try {
            nameAndAgenda = URLEncoder.encode(nameAndAgenda,"utf-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "prepareMetricsUrl Error: "+e.toString());
        }
        Metrics metrics = Metrics.getInstance();
        final StringBuilder sb = new StringBuilder();
        sb.append(serverConfiguration.metricsUrl).append("/");
        sb.append("?id=").append(peerConnectionsManager.getCurrentPeerId());
        sb.append("&IDContenu=").append(nameAndAgenda);
        // Values are joined with '~' in this fixed order. Swarm size appears twice and a literal 0
        // fills one slot.
        sb.append("&metrics=").append(serverConfiguration.hlsFormat)
                .append("~").append(metrics.getV2vStatus())
                .append("~").append(metrics.getChunksSent())
                .append("~").append(metrics.getSwarmSize())
                .append("~").append(metrics.getV2VRatio())
                .append("~").append(metrics.getSwarmSize())
                .append("~").append(metrics.DECIMAL_FORMAT.format(metrics.getBufferLength()/1000.0).replace(',','.'))
                .append("~").append(metrics.getPlayerStatus())
                .append("~").append(metrics.getCurrentBitrate())
                .append("~").append(metrics.getStartupTime())
                .append("~").append(metrics.getWatchingTime())
                .append("~").append(metrics.getRebufferingTime())
                .append("~").append(metrics.getRebuffers())
                .append("~").append("0")
                .append("~").append(metrics.getAvgContentLength())
                .append("~").append(metrics.getChunkCount())
                ;
        sb.append("&os=").append(metrics.getAndroidVersion());
        sb.append("&b=").append("app"+"android_"+"2.0.1");
        sb.append("&r=").append(String.valueOf(metrics.isStreamAudio()).toLowerCase());
        sb.append("&vod=").append(String.valueOf(metrics.isVod()).toLowerCase());
        sb.append("&or=").append(serverConfiguration.origin);
        sb.append("&mnc=").append(metrics.getMnc());
        sb.append("&nf=").append(metrics.getNf());
        Log.d(TAG,"url ="+sb.toString());

        return sb.toString();
    }
    /**
     * Send metrics to Metrics server
     */
    private void sendMetrics(){
        Log.d(TAG, "sendMetrics");
        Response response=null;
        try {
            // Built inside the try, as end() on another thread may clear what the URL reads.
            Request request = new Request.Builder()
                    .url(prepareMetricsUrl())
                    .addHeader("Accept", "*/*")
                    .build();
            // The call runs synchronously on the executor thread, so other queued tasks wait for
            // it, up to the configured timeouts.
            response = okHttpClient.newCall(request).execute();
            if(response != null && response.body() != null){
                response.body().close();
            }
        } catch (Exception e) {
            Log.e(TAG, "sendMetrics Error: "+e.toString());
            // The body is closed on the failure path too, so the connection is released either
            // way.
            if(response != null && response.body() != null) {
                response.body().close();
            }
        }
        // The reset runs after every attempt, whether the call succeeded or failed.
        Metrics.getInstance().reset();
    }

    /**
     * Stop P2P client and clean up resources
     */
    public void end(){
        Log.v(TAG, "------ start PeerClient.end() ------");

        if (metricsScheduledFuture != null) {
            // Cancelling with interrupt stops future ticks and can interrupt an upload already in
            // progress.
            metricsScheduledFuture.cancel(true);
        }
        if (manager != null) {
            manager.end();
            manager = null;
        }
        if (peerConnectionsManager != null) {
            peerConnectionsManager.end();
            peerConnectionsManager = null;
        }
        if (executor != null && !executor.isShutdown()) {
            // shutdown lets already submitted tasks finish. Setting the field to null sends a
            // second end() call to the else branch, and the earlier null checks make repeated
            // calls skip work already done.
            executor.shutdown();
            executor = null;
        } else {
            Log.v(TAG, "PeerClient executor is already shutdown");
        }
        Metrics.close();
        // The store is a static shared map, so clearing it affects every user of Storage.
        Map<String, Chunk> store = Storage.store;
        if(store != null){
            store.clear();
        }
        Log.v(TAG, "------ end PeerClient.end() ------");
    }

    public PeerClientConfig getConfig() {
        return config;
    }

    public Manager getManager() {
        return manager;
    }

    /**
     * The config builds a new MediaConstraints object on each call.
     */
    public MediaConstraints getMediaConstraints() {
        return config.getMediaConstraints();
    }

    private void onMetricsTick() {
        Log.d(TAG, "Runnable: sendMetrics()");
        sendMetrics();
    }


}

/*
 * Two ways of putting a device on the network share one view: startApConfig binds a UDP socket and
 * waits on an io thread for the device to echo the app's token, while startSmartConfig hands the
 * Wi-Fi credentials to a ConfigTask run in an AsyncTask. Results from either path reach the view
 * as showSuccess or showFailure on the main thread. The cancelled flag and the socket field are
 * shared between the listening loop and stopListening, which both cancelConfig and a matched
 * acknowledgement call. Only the newest discovery task is kept; starting another cancels the
 * previous one.
 */
package com.talvonia.colors.network;

import android.content.Context;
import android.os.AsyncTask;

import com.wifi.config.task.ConfigBytes;
import com.wifi.config.task.ConfigResult;
import com.wifi.config.task.ConfigTask;
import com.talvonia.colors.comm.AppState;
import com.talvonia.colors.comm.AsciiEncoder;
import com.talvonia.colors.comm.Logger;
import com.talvonia.colors.comm.PacketBuilder;
import com.talvonia.colors.comm.PreferenceUtil;
import com.talvonia.colors.comm.SocketClient;
import com.talvonia.colors.comm.ThreadHelper;
import com.talvonia.colors.comm.WifiBssidProvider;
import com.talvonia.colors.constant.DeviceCommand;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Runs device network setup either by listening for a UDP acknowledgement on port 8190 or by
 * broadcasting the Wi-Fi SSID, its password and the router BSSID.
 */
public class ApConfigPresenter implements NetworkConfigContract.Presenter {

    private Context context;

    private NetworkConfigContract.ConfigView view;

    private IpDiscoveryTask discoveryTask;

    private WifiBssidProvider bssidProvider;

    private DatagramSocket socket;

    private Disposable subscription;

    /**
     * Set by stopListening and read by listenForAck between receives; startListeningThread resets
     * it to false before each new listen.
     */
    private boolean cancelled = false;

    /**
     * Registers with the view through onResult, which is how NetworkConfigFragment receives its
     * presenter.
     */
    public ApConfigPresenter(Context context, NetworkConfigContract.ConfigView view) {
        this.context = context;
        this.view = view;
        this.view.onResult(this);
    }

    /**
     * Does nothing; work starts only through startApConfig or startSmartConfig.
     */
    @Override
    public void execute() {

    }

    @Override
    public void startApConfig() {
        view.showConfiguring();
        startListeningThread();
    }

    private void handleResult(String result) {
        // Only the exact string "success" counts; "failed", emitted when the loop is cancelled,
        // shows failure.
        if ("success".equals(result)) {
            view.showSuccess();
        } else {
            view.showFailure();
        }
    }

    private void handleError(Throwable error) {
        error.printStackTrace();
        view.showFailure();
    }

    @Override
    public void startSmartConfig() {
        view.showConfiguring();

        String ssid = AppState.getWifiSsid();
        String password = AppState.getWifiPassword();

        // store the password under the ssid
        PreferenceUtil.putString(context,
                "wpw",
                ssid,
                password);

        // The provider is created once and reused on later calls.
        if (bssidProvider == null) {
            bssidProvider = new WifiBssidProvider(context);
        }
        String wifiBssid = bssidProvider.getBssid();
        byte[] ssidBytes = ConfigBytes.of(ssid);
        byte[] passwordBytes = ConfigBytes.of(password);
        byte[] bssidBytes = ConfigBytes.ofBssid(wifiBssid);
        // A running task is cancelled and its ConfigTask interrupted before the new one starts, so
        // the presenter tracks only the newest task.
        if (discoveryTask != null) {
            discoveryTask.cancelTask();
        }
        discoveryTask = new IpDiscoveryTask(this);
        // Argument order is ssid, bssid, password; doInBackground reads them back by that
        // position.
        discoveryTask.execute(ssidBytes, bssidBytes, passwordBytes);
    }


    private static class IpDiscoveryTask extends AsyncTask<byte[], Void, List<ConfigResult>> {

        private final Object lock = new Object();

        /**
         * A weak reference keeps the task from holding the presenter; if it has been collected,
         * onPostExecute updates no view.
         */
        private WeakReference<ApConfigPresenter> presenterRef;

        private ConfigTask client;

        IpDiscoveryTask(ApConfigPresenter presenter) {
            presenterRef = new WeakReference<>(presenter);
        }

        // in background thread
        @Override
        protected List<ConfigResult> doInBackground(byte[]... arrays) {
            synchronized (lock) {
                byte[] ssid = arrays[0];
                byte[] bssid = arrays[1];
                byte[] password = arrays[2];
                client = new ConfigTask(ssid, bssid, password, ThreadHelper.getContext());
                client.setBroadcast(true);
            }
            return client.executeForResults(1);
        }

        void cancelTask() {
            cancel(true);
            // client is still null if cancellation comes before doInBackground has built it.
            if (client != null) {
                client.interrupt();
            }
        }

        @Override
        protected void onPreExecute() {
        }

        // in main thread
        @Override
        protected void onPostExecute(List<ConfigResult> results) {
            ApConfigPresenter presenter = presenterRef.get();
            // Only the first element of the returned list is read.
            ConfigResult ipResult = results.get(0);
            // A null or cancelled result is handled the same as a failed one.
            if (ipResult != null && !ipResult.isCancelled()) {
                if (ipResult.isSuccess()) {
                    // Acquired ip!
                    Logger.log("==> got ip: " + ipResult.getInetAddress().getHostAddress());
                    if (presenter != null) {
                        presenter.view.showSuccess();
                    }
                } else {
                    if (presenter != null) {
                        presenter.view.showFailure();
                    }
                }
            } else {
                if (presenter != null) {
                    presenter.view.showFailure();
                }
            }
        }
    }

    @Override
    public void cancelConfig() {
        if (discoveryTask != null) {
            discoveryTask.cancelTask();
        }
        stopListening();
    }

    private void listenForAck(DatagramPacket packet, String token, ObservableEmitter emitter) throws IOException, InterruptedException {
        // Loops until cancelled or the token arrives; packets without START_FLAG, from another
        // address, with no text or with other text are skipped.
        while (true) {
            if (cancelled) {
                emitter.onNext("failed");
                break;
            }
            // Zeroing before each receive keeps bytes of a longer earlier packet from remaining
            // after a shorter one.
            clearBuffer(packet.getData());
            // receive blocks; closing the socket from stopListening makes it throw, which ends the
            // Observable through handleError.
            socket.receive(packet);
            String senderAddr = packet.getAddress()
                    .getHostAddress();
            byte[] data = packet.getData();
            Logger.logPair("ap", "udp rec bytes: " + AsciiEncoder.toHexString(data));
            if (data.length > 8 && data[0] == DeviceCommand.START_FLAG.getCode()) {
                // bytes 2..5 hold the sender's IPv4 address, byte 6 the length of the text after it
                StringBuilder ipBuilder = new StringBuilder();
                ipBuilder.append(data[2] & 0xFF)
                        .append(".")
                        .append(data[3] & 0xFF)
                        .append(".")
                        .append(data[4] & 0xFF)
                        .append(".")
                        .append(data[5] & 0xFF);
                String sourceIp = ipBuilder.toString();
                // frameLength is a signed byte, so values 128..255 read as negative and the packet
                // is skipped; a text of n bytes is copied from offset 7.
                byte frameLength = data[6];
                if (sourceIp.equals(senderAddr) && frameLength > 0) {
                    byte[] textFrame = new byte[frameLength];
                    System.arraycopy(data, 7, textFrame, 0, frameLength);
                    // trim strips the zero bytes and spaces around the text before it is compared
                    // with token.
                    String text = new String(textFrame, StandardCharsets.UTF_8).trim();
                    Logger.logPair("ap", "udp rec text: " + text);

                    if (token.equals(text)) {
                        // The reply goes back to the sender's address before success is emitted
                        // and the listener is stopped.
                        byte[] response = PacketBuilder.buildFrame(
                                DeviceCommand.CMD_AP_NETWORK_CONFIG_OK.getCode(),
                                new byte[]{0x01, 0x02, 0x03});
                        SocketClient.getInstance().sendBytes(
                                senderAddr,
                                8189,
                                response);
                        emitter.onNext("success");
                        stopListening();
                        // Waits 200 ms after sending the reply before closing SocketClient's
                        // socket.
                        Thread.sleep(200L);
                        SocketClient.getInstance().closeSocket();
                        break;
                    }
                }
            }
        }
        // Reached only after a break; an exception from receive skips it and goes to onError
        // instead.
        emitter.onComplete();
    }

    private void clearBuffer(byte[] buffer) {
        if (buffer != null && buffer.length > 0) {
            for (int i = 0; i < buffer.length; ++i) {
                buffer[i] = 0;
            }
        }
    }

    private void startListeningThread() {
        // Without a token nothing is listened for and the view shows failure at once.
        String token = AppState.getToken();
        if (token != null) {
            byte[] bufferBytes = new byte[1024];
            try {
                // The bound socket is kept across calls; a new one is bound only after
                // stopListening has closed and cleared it.
                if (socket == null) {
                    socket = new DatagramSocket(null);
                    // setReuseAddress must be set before bind, which is why the socket is created
                    // unbound by passing null.
                    socket.setReuseAddress(true);
                    SocketAddress socketAddress = new InetSocketAddress(8190);
                    socket.bind(socketAddress);
                }
                DatagramPacket packet = new DatagramPacket(bufferBytes, bufferBytes.length);
                cancelled = false;
                // The loop runs on an io thread, while handleResult and handleError run on the
                // main thread.
                subscription = Observable.<String>create(emitter -> listenForAck(packet, token, emitter))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::handleResult, this::handleError);
                // Returning here skips the showFailure below, so only a missing token or a bind
                // failure reaches it.
                return;
            } catch (SocketException e) {
                e.printStackTrace();
                // A socket that failed to bind is closed, so a retry binds 8190 afresh.
                stopListening();
            }
        }
        view.showFailure();
    }

    private void stopListening() {
        // The flag is set first so a loop between receives stops; closing the socket wakes a
        // receive that is blocked.
        cancelled = true;
        if (socket != null && !socket.isClosed()) {
            socket.close();
            socket = null;
        }
    }
}

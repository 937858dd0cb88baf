/*
 * Checks that the phone is joined to the device's access point, then hands the device the stored
 * Wi-Fi credentials. execute runs the Wi-Fi checks on the calling thread, then runs connectAp on
 * an io thread through a one-shot Observable and delivers its single string to handleResult on the
 * main thread. connectAp talks to AP_ADDRESS on port 8189: first a check frame whose reply must
 * echo a key, then a network-config frame carrying SSID, password and a fresh token saved in
 * AppState. Each result maps to one view method, and any thrown error is shown as device not
 * connected.
 */
package com.talvonia.colors.setup.apconnect;

import android.annotation.SuppressLint;
import android.content.Context;

import com.talvonia.colors.constant.DeviceCommand;
import com.talvonia.colors.comm.AppState;
import com.talvonia.colors.comm.AsciiEncoder;
import com.talvonia.colors.comm.DeviceController;
import com.talvonia.colors.comm.InputChecker;
import com.talvonia.colors.comm.Logger;
import com.talvonia.colors.comm.PacketBuilder;
import com.talvonia.colors.comm.SocketClient;
import com.talvonia.colors.comm.ThreadHelper;
import com.talvonia.colors.comm.WifiHelper;

import java.io.IOException;

import io.reactivex.Emitter;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class ApConnectPresenterImpl implements ApConnectContract.ApConnectPresenter {
    private ApConnectContract.ApConnectView view;
    private Context context;

    ApConnectPresenterImpl(Context context, ApConnectContract.ApConnectView view) {
        this.context = context;
        this.view = view;
        // The presenter registers itself with the view, so a view does not need to call
        // onResult itself.
        this.view.onResult(this);
    }

    private static void connectAp(Emitter<String> emitter) throws IOException, InterruptedException {
        //发送带 key 的检查命令，设备应答的第二个字节须与 key 一致
        byte[] checkKey= PacketBuilder.buildTimePacket();
        byte key = PacketBuilder.serialOf(checkKey);
        byte[] checkFrame = PacketBuilder.buildFrame(DeviceCommand.CMD_CHECK_DEVICE.getCode(), checkKey);
        Logger.logPair("ap", "key: " + AsciiEncoder.toHexString(new byte[]{key}) + " params: " + AsciiEncoder.toHexString(checkFrame));
        SocketClient.getInstance().closeSocket();
        SocketClient.getInstance().sendBytes(DeviceController.AP_ADDRESS, 8189, checkFrame);
        byte[] response = SocketClient.getInstance().receiveBytes(DeviceController.AP_ADDRESS, 8189);
        Logger.log(DeviceCommand.CMD_CHECK_DEVICE.getLabel() + " receive:  " + AsciiEncoder.toHexString(response));
        String result = "failed";
        // A null or one-byte reply, or a second byte that differs from the key, leaves result as
        // "failed"; for a key of 0x3A, response[1] must also be 0x3A.
        if (response != null && response.length > 1 && response[1] == key) {
            String ssid = AppState.getWifiSsid();
            String passWord = AppState.getWifiPassword();

            // Without a stored SSID there is nothing to send, so this path emits its own result
            // and returns, skipping the shared emit at the end.
            if(ssid==null){
                SocketClient.getInstance().closeSocket();
                result = "selectANetworkFirst";
                emitter.onNext(result);
                emitter.onComplete();
                return;
            }

            // A null password becomes an empty string, so buildNetworkConfigFrame never receives
            // null.
            if(passWord==null){
                passWord = "";
            }
            // The same token is saved in AppState and embedded in the frame sent below.
            String token = PacketBuilder.randomUuid();
            AppState.setToken(token);
            byte[] tcpInfoFrame = PacketBuilder.buildNetworkConfigFrame(ssid, passWord, token);
            Logger.logPair("ap", "tcp info params prepared");
            SocketClient.getInstance().sendBytes(DeviceController.AP_ADDRESS, 8189, tcpInfoFrame);
            // No reply is read for the config frame; the 200 ms pause only delays the socket close
            // after the send.
            Thread.sleep(200);
            SocketClient.getInstance().closeSocket();
            result = "success";
        } else {
            SocketClient.getInstance().closeSocket();
        }
        // Reached on both the success and failed paths, each emitting exactly one value before
        // completing.
        emitter.onNext(result);
        emitter.onComplete();
    }

    private void handleResult(String result) {
        // connectAp emits only these three strings; equals is called on the constant, so a null
        // result would simply match nothing.
        if ("success".equals(result)) {
            view.openNetworkConfig();
        } else if ("failed".equals(result)) {
            view.showDeviceNotConnected();
        } else if ("selectANetworkFirst".equals(result)) {
            view.showSelectNetworkTip();
        }
    }

    /**
     * An IOException or InterruptedException thrown in connectAp arrives here on the main thread.
     */
    private void handleError(Throwable throwable) {
        throwable.printStackTrace();
        view.showDeviceNotConnected();
    }

    @SuppressLint("CheckResult")
    @Override
    public void execute() {
        // showProgress is posted to the main thread, while the failure views below are called
        // directly.
        ThreadHelper.runOnMainThread(() -> view.showProgress());
        //判断网络是否打开
        if(!WifiHelper.getInstance().isWifiEnabled()){
            view.showWifiNotOpen();
            return;
        }
        //刷新Wi-Fi
        WifiHelper.getInstance().refreshWifiInfo();
        //判断是否连接
        if(!InputChecker.isValid(WifiHelper.getInstance().getSsid())){
            view.showDeviceNotConnected();
            return;
        }

        // The returned Disposable is not kept, which the CheckResult suppression above allows.
        Observable.create(ApConnectPresenterImpl::connectAp)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleResult, this::handleError);
    }
}

/*
 * Sets up process-wide helpers when the app starts. onCreate initialises ThreadHelper and then
 * DatabaseHolder with the application, then configureColors reads the info, error, warning and
 * success colors from resources and applies them, with white text, as the styled-toast
 * configuration.
 */
package com.talvonia.colors;

import lib.toast.styled.ToastHelper;

import android.app.Application;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import com.spled.talvonia.R;
import com.talvonia.colors.comm.DatabaseHolder;
import com.talvonia.colors.comm.ThreadHelper;

public class MyApplication extends Application {

    /**
     * 配置Info Error Warn 等提示的颜色，
     */
    private void configureColors() {
        ToastHelper.Config.getInstance()
                .setErrorColor(ContextCompat.getColor(this, R.color.colorError)) //错误颜色
                .setInfoColor(ContextCompat.getColor(this, R.color.colorInfo))  //一般信息提示颜色
                .setSuccessColor(ContextCompat.getColor(this, R.color.colorSuccess)) //成功提示颜色
                .setWarningColor(ContextCompat.getColor(this, R.color.colorWarn))        //警告提示颜色
                .setTextColor(Color.WHITE) //提示文字颜色
                .apply();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ThreadHelper.init(this);
        DatabaseHolder.init(this);
        configureColors();

    }
}

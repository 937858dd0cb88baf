package com.talvonia.colors.base;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Fixes the setup order for every screen: prepare, then set the layout, then find the views, then
 * bind the listeners.
 */
public abstract class BaseActivity extends AppCompatActivity {

    public Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Holds the application context rather than the activity, so keeping it does not keep this
        // screen alive.
        context = getApplicationContext();

        // Runs before setContentView, so no view can be looked up here yet.
        prepare(); //Some pre setups ...

        setContentView(getLayoutId());
        initViews();
        bindListeners();


    }

    /*
    Put here more setup code before setting the layout
     */
    protected void prepare() {
    }

    /*
    Return the layout id for this
     */
    protected abstract int getLayoutId();

    /*
    Initiate all views here ...
     */
    protected abstract void initViews();


    /*
    Put all listeners binding here ...
     */
    protected abstract void bindListeners();
}

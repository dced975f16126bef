/*
 * Colours the home-screen bluetooth icon green when at least one enabled peripheral is connected,
 * and uses the default feature colour otherwise. The constructor hides the icon when Session
 * reports no enabled buttons. Each call to updateConnectionState recounts connections across the
 * panic button, inReach, Flic and Flic 2 managers, and uses only that count to pick the colour.
 */
package com.mm.neopanicguard.neopg.util;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.delorme.inreachapp.service.InReachManagerPG;
import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.flic.FlicManagerPG;
import com.mm.neopanicguard.neopg.flic2.Flic2ManagerPG;
import com.vsnmobil.vsnconnect.adapter.ScannedDevice;
import com.vsnmobil.vsnconnect.utils.BluetoothStateUtil;

public class BluetoothMainBarController {

    public enum PeripherialType{PanicButton, InReach, FlicButton, FlicButton2}

    private ImageView buttonImage;
    private Context context;

    public BluetoothMainBarController(Context context, ImageView buttonImage){
        this.context = context;
        this.buttonImage = buttonImage;
        // Visibility is decided once, here, from the enabled-button list; updateConnectionState
        // later changes only the colour and never the visibility.
        this.buttonImage.setVisibility(Session.getInstance().getEnabledButtons().size() > 0 ? View.VISIBLE : View.GONE);
    }


    public void updateConnectionState(ScannedDevice connectedButton){

        // A peripheral counts only if it is both enabled in Session and connected. A null
        // connectedButton skips the panic-button check instead of failing. Below, only whether the
        // count is above zero matters.
        int connectedButtonsCount = 0;

        if(Session.getInstance().getButtonEnabled() && connectedButton != null)
            if(BluetoothStateUtil.checkConnectionState(context, connectedButton.getDeviceMac()))
                connectedButtonsCount++;

        if(Session.getInstance().getInReachEnabled())
            if(InReachManagerPG.INSTANCE.isConnected())
                connectedButtonsCount++;

        if(Session.getInstance().getFlicEnabled())
            if(FlicManagerPG.INSTANCE.isConnected())
                connectedButtonsCount++;

        if(Session.getInstance().getFlic2Enabled())
            if(Flic2ManagerPG.INSTANCE.isConnected())
                connectedButtonsCount++;


        buttonImage.setBackgroundColor(connectedButtonsCount > 0 ? context.getResources().getColor(R.color.green) : ContextCompat.getColor(context, R.color.homescreen_feature_icon_button_colour));

    }


}

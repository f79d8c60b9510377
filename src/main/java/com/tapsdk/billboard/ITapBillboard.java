package com.tapsdk.billboard;

import android.app.Activity;

import com.tapsdk.billboard.entities.BadgeDetails;
import com.tds.common.entities.TapConfig;
import com.tds.common.reactor.Observable;

public interface ITapBillboard {
    void init(TapConfig tapConfig);

    Observable<BadgeDetails> getBadgeDetails();

    void openPanel(Activity activity, Callback<Void> callback);

    void registerCustomLinkListener(CustomLinkListener listener);

    void unRegisterCustomLinkListener(CustomLinkListener listener);
}

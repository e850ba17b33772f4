/*
 * Checks that DataPipe.registerAll fetches each config from the stub server, and that the config
 * classes fill fields the server did not send with defaults. The test seeds four configs by id and
 * waits until one sent field of each is visible through load(). It then checks sent and unsent
 * fields, and finally seeds unreadable text for one id to see that config fall back.
 */
package com.dg.newmeet.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dg.newmeet.StubEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataPipeTest {

    @Test
    public void configsFromServerElseDefaults() {
        StubEnv env = new StubEnv();
        env.stub("stub/config", "id", "5e413281e4b01e7351118278", "json", "{\"video_match_limit\":5,\"google_pay_switch\":false}");
        env.stub("stub/config", "id", "5e9979f3e4b01e73511182b5", "json", "{\"enable\":true,\"charge_index\":-2,\"wallet_index\":0}");
        env.stub("stub/config", "id", "5ecf9623e4b01e73511182d5", "json", "{\"enable\":true,\"app_start_show_limit\":1}");
        env.stub("stub/config", "id", "5ebbbf05e4b01e73511182d4", "json", "{\"boost_me_time\":2}");
        DataPipe.registerAll();
        // The fetch is asynchronous, so the values are polled through await instead of read right
        // after registerAll.
        assertTrue(StubEnv.await(() -> FeatureConfig.load().videoMatchLimit == 5 && ChargeConfig.load().enabled
                && AppStartAdConfig.load().enabled && VipConfig.load().boostMeTime == 2));

        FeatureConfig feature = FeatureConfig.load();
        assertFalse(feature.googlePaySwitch);
        // autoAcceptCall is not in the seeded JSON, so false here is the class default.
        assertFalse(feature.autoAcceptCall);
        assertTrue(feature.isPaytmHidden());
        ChargeConfig charge = ChargeConfig.load();
        // The server sent -2 and the getter gives 1, so getChargeIndex does not return the raw
        // value.
        assertEquals(1, charge.getChargeIndex());
        assertEquals(0, charge.getWalletIndex());
        // timeLimit, appStartShowInterval and vipShowTotalPrice were never sent; 120, 3 and true
        // are their defaults.
        assertEquals(120, charge.timeLimit);
        assertEquals(1, AppStartAdConfig.load().appStartShowLimit);
        assertEquals(3f, AppStartAdConfig.load().appStartShowInterval, 0f);
        assertTrue(VipConfig.load().vipShowTotalPrice);

        // An unreadable config gives the defaults.
        env.stub("stub/config", "id", "5ebbbf05e4b01e73511182d4", "json", "not a config");
        DataPipe.registerAll();
        // boostMeTime moves from the seeded 2 to 48, the value given when the config under that id
        // cannot be read.
        assertTrue(StubEnv.await(() -> VipConfig.load().boostMeTime == 48));
    }
}

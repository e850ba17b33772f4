/*
 * Gson-mapped VIP settings loaded through DataPipe. A null result from load, as when stored JSON
 * fails to parse, becomes a fresh instance with the defaults below.
 */
package com.dg.newmeet.config;

import com.google.gson.annotations.SerializedName;

public class VipConfig {

  @SerializedName("close_delay_switch")
  public boolean closeDelaySwitch = false;

  @SerializedName("close_delay_second")
  public int closeDelaySecond = 5;

  @SerializedName("vip_show_total_price")
  public boolean vipShowTotalPrice = true;

  @SerializedName("boost_me_time")
  public int boostMeTime = 48;

  public static VipConfig load() {
      VipConfig cfg = DataPipe.load("5ebbbf05e4b01e73511182d4", VipConfig.class);
      return (cfg == null) ? new VipConfig() : cfg;

  }
}

/*
 * Gson-mapped charge settings loaded through DataPipe, falling back to the field defaults. The
 * index getters replace negative stored values.
 */
package com.dg.newmeet.config;

import com.google.gson.annotations.SerializedName;

public class ChargeConfig {

  @SerializedName("enable")
  public boolean enabled = false;

  @SerializedName("time_limit")
  public long timeLimit = 120;

  @SerializedName("charge_index")
  public int chargeIndex = 1;

  @SerializedName("wallet_index")
  public int walletIndex = 1;

  @SerializedName("app_start_show_limit")
  public int appStartShowLimit = 3;

  @SerializedName("app_start_show_interval")
  public float appStartShowInterval = 3f;

  public static ChargeConfig load() {
    return DataPipe.load("5e9979f3e4b01e73511182b5", ChargeConfig.class, ChargeConfig::new);
  }

  /**
   * A negative value becomes 1: -2 gives 1, while 0 and positive values pass through unchanged.
   */
  public int getChargeIndex() {
    return chargeIndex < 0 ? 1 : chargeIndex;
  }

  public int getWalletIndex() {
    return walletIndex < 0 ? 1 : walletIndex;
  }
}

/*
 * Gson-mapped settings for ads at app start, read from DataPipe's stored JSON. When nothing usable
 * is stored, a new instance with the defaults below is returned.
 */
package com.dg.newmeet.config;

import com.google.gson.annotations.SerializedName;

public class AppStartAdConfig {

  @SerializedName("enable")
  public boolean enabled = false;

  @SerializedName("app_start_show_limit")
  public int appStartShowLimit = 3;

  @SerializedName("app_start_show_interval")
  public float appStartShowInterval = 3f;

  public static AppStartAdConfig load() {
    return DataPipe.load("5ecf9623e4b01e73511182d5", AppStartAdConfig.class, AppStartAdConfig::new);
  }
}

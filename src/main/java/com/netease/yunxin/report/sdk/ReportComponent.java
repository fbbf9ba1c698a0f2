/*
 * Holds the settings a report manager reads: the application context, app key, SDK type and
 * version, device ID, upload server, event count threshold, an optional log callback and an
 * assembler that supplies common JSON. Instances come only from Builder. Builder fills in the
 * defaults, applies the dev switch and then sets the optional values through the private chained
 * setters. After that, only the assembler and the threshold can still be changed, through the
 * public setters.
 */
package com.netease.yunxin.report.sdk;

import android.content.Context;

import org.json.JSONObject;

public class ReportComponent {

  private Context context;
  private String appKey;
  private String sdkType;
  private String sdkVersion;
  private String deviceID;

  /**
   * Builder defaults this to 50 and never passes a negative value.
   */
  private int eventThresholdCount;

  private LogCallback logCallback;
  private IAssembler assembler;
  private String server;

  /**
   * Private so that Builder.build() is the only way to create an instance.
   */
  private ReportComponent(Context context, String appKey, String sdkType, String sdkVersion, String deviceID) {
    this.context = context;
    this.appKey = appKey;
    this.sdkType = sdkType;
    this.sdkVersion = sdkVersion;
    this.deviceID = deviceID;
  }

  private ReportComponent server(String server) {
    this.server = server;
    return this;
  }

  private ReportComponent logCallback(LogCallback logCallback) {
    this.logCallback = logCallback;
    return this;
  }

  public ReportComponent assembler(IAssembler assembler) {
    this.assembler = assembler;
    return this;
  }


  public ReportComponent eventThresholdCount(int eventThresholdCount) {
    this.eventThresholdCount = eventThresholdCount;
    return this;
  }


  public Context getContext() {
    return context;
  }

  public String getAppKey() {
    return appKey;
  }

  public String getSdkType() {
    return sdkType;
  }

  public String getSdkVersion() {
    return sdkVersion;
  }

  public String getDeviceID() {
    return deviceID;
  }

  public LogCallback getLogCallback() {
    return logCallback;
  }

  public IAssembler getAssembler() {
    return assembler;
  }

  public String getServer() {
    return server;
  }

  public int getEventThresholdCount() {
    return eventThresholdCount;
  }

  public interface LogCallback {

    void log(int priority, String tag, String info);
  }

  public interface IAssembler {

    JSONObject createCommonJson();
  }

  public static class Builder {

    private static final String REPORTER_SERVER = "https://statistic.example/statics/report/common/form";

    private static final int EVENT_THRESHOLD_COUNT = 50;

    private String server;
    private LogCallback logCallback;
    private IAssembler assembler;
    private int eventThresholdCount;

    private boolean dev;

    private Context context;
    private String appKey;
    private String sdkType;
    private String sdkVersion;
    private String deviceID;

    public Builder(Context context, String appKey, String sdkType, String sdkVersion, String deviceID) {
      // Keeps the application context rather than the caller's context, so the component does not
      // hold on to an Activity; the argument must not be null.
      this.context = context.getApplicationContext();
      this.appKey = appKey;
      this.sdkType = sdkType;
      this.sdkVersion = sdkVersion;
      this.deviceID = deviceID;
      this.server = REPORTER_SERVER;
      this.dev = false;
      this.eventThresholdCount = EVENT_THRESHOLD_COUNT;
    }

    public Builder logCallback(LogCallback logCallback) {
      this.logCallback = logCallback;
      return this;
    }

    public Builder assembler(IAssembler assembler) {
      this.assembler = assembler;
      return this;
    }


    public Builder server(String server) {
      this.server = server;
      return this;
    }


    public Builder dev(boolean dev) {
      this.dev = dev;
      return this;
    }

    public Builder eventThresholdCount(int eventThresholdCount) {
      // Negative values are ignored and the earlier value (default 50) stays; zero is accepted.
      if (eventThresholdCount < 0) {
        return this;
      }
      this.eventThresholdCount = eventThresholdCount;
      return this;
    }

    public ReportComponent build() {
      ReportComponent reportComponent = new ReportComponent(context, appKey, sdkType, sdkVersion, deviceID);

      if (dev) {
        server = server.replaceFirst("https://", "http://");
      }

      // The dev rewrite happens before the server is copied, so the component receives the
      // rewritten URL.
      reportComponent.server(server).logCallback(logCallback).assembler(assembler)
          .eventThresholdCount(eventThresholdCount);

      return reportComponent;
    }


  }
}

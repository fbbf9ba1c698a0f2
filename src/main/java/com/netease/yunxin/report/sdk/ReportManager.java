/*
 * Keeps one report manager per SDK type in a static map and routes events to one of three
 * reporters (immediate, cycle and heartbeat), all driven by a dedicated HandlerThread. Callers get
 * a manager from createInstance, register trackers, set the session and base info, then call
 * addEvent. addEvent stamps time, uid and cid, drops duplicate and over-frequency events, and
 * posts the event to the reporter named by the event's reportClass. After construction, reporters
 * are used only from runnables posted to the work thread. release removes the instance from the
 * map, releases the reporters and quits the looper 30 seconds later.
 */
package com.netease.yunxin.report.sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.text.TextUtils;

import com.netease.yunxin.report.util.FrequencyController;
import com.netease.yunxin.report.util.ReportLogger;
import com.netease.yunxin.report.util.FileUtils2;
import com.netease.yunxin.report.util.UniqueEventController;
import com.netease.yunxin.report.sdk.event.AbsEvent;
import com.netease.yunxin.report.sdk.event.AbsFrequencyEvent;
import com.netease.yunxin.report.sdk.report.AbsEventReport;
import com.netease.yunxin.report.sdk.report.CycleEventReporter;
import com.netease.yunxin.report.sdk.report.HeartbeatReporter;
import com.netease.yunxin.report.sdk.report.ImmediatelyEventReporter;
import com.netease.yunxin.report.sdk.tracker.AbsEventTracker;
import com.netease.yunxin.report.sdk.tracker.HeartbeatEventTracker;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class ReportManager {

  private static final String TAG = "ReportManager";

  private static final String ZIP_DIR_NAME = "report_sdk_zip_";

  /**
   * Returned by addEvent when an event is dropped, and used as the "no server time known" value of
   * diffTime.
   */
  private static final int NONE = -1;

  private static final long WAIT_QUIT_TIME = 30 * 1000L;

  /**
   * Shared by all instances so that each manager's thread name gets its own suffix, e.g.
   * report_manager_<sdkType>_1, then _2.
   */
  private static final AtomicInteger THREAD_INDEX = new AtomicInteger(0);

  private String threadName;

  /**
   * Keyed by reporter class; filled once in the constructor and looked up with each event's
   * reportClass().
   */
  private Map<Class, AbsEventReport> reportMap = new HashMap<>();

  private Handler handler;

  /**
   * Written on caller threads and read in addEvent; volatile so the latest value is seen without
   * locking.
   */
  private volatile long cid;

  private volatile long uid;

  /**
   * Offset in ms from elapsedRealtime to server time; it stays NONE until setServerStartTime gets
   * a positive time.
   */
  private volatile long diffTime = NONE;

  /**
   * Set only by the delayed quit task, so calls made in the 30 s after release() are still posted.
   */
  private AtomicBoolean released = new AtomicBoolean(false);

  private ReportComponent reportComponent;

  private FrequencyController frequencyController = new FrequencyController();

  private UniqueEventController uniqueController = new UniqueEventController();

  /**
   * Every access to this map is made inside synchronized (ReportManager.class).
   */
  private static HashMap<String, ReportManager> REPORT_MANAGER_MAP = new HashMap<String, ReportManager>();


  private ReportManager(ReportComponent reportComponent) {
    this.reportComponent = reportComponent;

    threadName = "report_manager_" + this.reportComponent.getSdkType() + "_" + THREAD_INDEX
        .incrementAndGet();

    HandlerThread workThread = new HandlerThread(threadName);
    workThread.start();
    handler = new Handler(workThread.getLooper());

    // The zip directory is cleared and created before the reporters are built, because each
    // reporter receives it in its constructor.
    File zipDir = ensureZipDir();

    reportMap.put(ImmediatelyEventReporter.class, new ImmediatelyEventReporter(handler, zipDir,
        reportComponent));
    reportMap.put(CycleEventReporter.class, new CycleEventReporter(handler, zipDir,
        reportComponent));
    reportMap.put(HeartbeatReporter.class, new HeartbeatReporter(handler, zipDir, reportComponent));

    ReportLogger.register(reportComponent);
    logI("create report manager : build info [ branch :master , commit : abd99cb , date : Thu Aug 13 15:13:40 2020 , host : builder@build-host.example ]");

    // This is the first task posted to the new handler, so monitoring starts before any tracker
    // setup or events the caller posts later.
    start();
  }


  public void setupImmediatelyEventTrackers(HashMap<Class, AbsEventTracker> eventTrackers) {
    setupEventTrackers(ImmediatelyEventReporter.class, eventTrackers);
  }


  public void setupCycleEventTrackers(HashMap<Class, AbsEventTracker> eventTrackers) {
    setupEventTrackers(CycleEventReporter.class, eventTrackers);
  }


  /**
   * Wraps the single class in a new heartbeat tracker named reportEvent and registers it with the
   * heartbeat reporter.
   */
  public void setupHeartbeatEventClass(Class clazz, String reportEvent) {
    HashMap<Class, AbsEventTracker> eventTrackers = new HashMap<>();
    HeartbeatEventTracker eventTracker = new HeartbeatEventTracker();
    eventTracker.setEventName(reportEvent);
    eventTrackers.put(clazz, eventTracker);
    setupEventTrackers(HeartbeatReporter.class, eventTrackers);
  }


  public void setSessionId(final String sessionId) {
    runOnWorkThread(new Runnable() {
      @Override
      public void run() {
        for (AbsEventReport eventReport : reportMap.values()) {
          eventReport.setSessionId(sessionId);
        }
      }
    });
    logI("session id " + sessionId);
  }


  public void setServerStartTime(long serverTime) {

    if (serverTime <= 0) {
      return;
    }

    // Example: server time 1,000,000 at elapsedRealtime 40,000 gives diffTime 960,000, which
    // getEventTimestamp adds to later elapsedRealtime readings; that clock does not move when the
    // wall clock is changed.
    diffTime = serverTime - SystemClock.elapsedRealtime();

  }


  public void configBaseInfo(final long cid, final long uid) {
    // The ids are stored even when they are not positive, but addEvent copies only positive ids,
    // and the reporters are told only when both are positive.
    this.uid = uid;
    this.cid = cid;

    logI(" cid : " + cid + " , uid : " + uid);

    if (cid <= 0 || uid <= 0) {
      return;
    }

    runOnWorkThread(new Runnable() {
      @Override
      public void run() {
        for (AbsEventReport eventReport : reportMap.values()) {
          eventReport.configBaseInfo(cid, uid);
        }
      }
    });
  }


  public long getEventTimestamp() {
    return diffTime != NONE ? SystemClock.elapsedRealtime() + diffTime : System.currentTimeMillis();
  }


  /**
   * Returns NONE when the event is null, the manager is released, the event is a duplicate or the
   * post fails. A negative result from the frequency check is returned as is. Otherwise it returns
   * the frequency time, which is 0 for events that are not frequency events.
   */
  public long addEvent(AbsEvent event) {

    if (event == null) {
      return NONE;
    }

    if (released.get()) {
      return NONE;
    }

    if (this.uniqueController.isDuplicate(event)) {
      return NONE;
    }

    // A time the caller has already set is kept; only times that are zero or negative are filled
    // in.
    if (event.getTime() <= 0) {
      event.setTime(getEventTimestamp());
    }

    if (uid > 0) {
      event.setUid(uid);
    }

    if (cid > 0) {
      event.setCid(cid);
    }

    long frequencyTime = 0;
    if (event instanceof AbsFrequencyEvent) {
      AbsFrequencyEvent frequencyEvent = (AbsFrequencyEvent) event;

      frequencyTime = frequencyController.checkFrequency(frequencyEvent);

      // A negative value means the frequency controller rejected the event; the value goes back to
      // the caller and nothing is posted.
      if (frequencyTime < 0) {
        return frequencyTime;
      }
    }

    if (runOnWorkThread(new Runnable() {
      @Override
      public void run() {
        // The reporter is chosen on the work thread from the event's own reportClass(); if the
        // class is unknown, the event is logged and dropped.
        AbsEventReport eventReport = reportMap.get(event.reportClass());

        if (eventReport == null) {
          logE("cannot find report , event : " + event);
          return;
        }

        eventReport.addEvent(event);
      }
    })) {
      return frequencyTime;
    }

    return NONE;
  }

  public void release() {
    // Removing the instance from the map first lets createInstance build a new manager for the
    // same SDK type while this one is still finishing its work.
    synchronized (ReportManager.class) {
      REPORT_MANAGER_MAP.remove(reportComponent.getSdkType());
      ReportLogger.unregister(reportComponent);
    }
    runOnWorkThread(new Runnable() {
      @Override
      public void run() {
        for (AbsEventReport eventReport : reportMap.values()) {
          eventReport.release();
        }
      }
    });

    // Quitting is delayed 30 s so the reporters' release work and other queued tasks can run
    // first. quitSafely still handles messages that are already due, while the plain quit used
    // before API 18 discards pending ones.
    runOnWorkThread(new Runnable() {
      @Override
      public void run() {
        // Set before quitting so that later calls stop posting work to a looper that is ending.
        released.set(true);
        if (handler != null) {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            handler.getLooper().quitSafely();
          } else {
            handler.getLooper().quit();
          }
        }
      }
    }, WAIT_QUIT_TIME);

    logI("release");
  }

  private void start() {
    runOnWorkThread(new Runnable() {
      @Override
      public void run() {
        for (AbsEventReport eventReport : reportMap.values()) {
          eventReport.startMonitor();
        }
      }
    });
    logI("startMonitor");
  }

  /**
   * Returns false when the manager is released or when Handler.post fails, e.g. after the looper
   * has quit.
   */
  private boolean runOnWorkThread(Runnable work) {

    if (released.get()) {
      logI("already release");
      return false;
    }

    return handler.post(work);
  }

  private void runOnWorkThread(Runnable work, long delay) {

    if (released.get()) {
      logI("already release");
      return;
    }

    handler.postDelayed(work, delay);
  }


  private File ensureZipDir() {
    Context context = this.reportComponent.getContext();
    String extDirName = ZIP_DIR_NAME + this.reportComponent.getSdkType();
    File destDir = context.getExternalFilesDir(extDirName);

    // getExternalFilesDir() could return null if external storage is not mounted.
    if (destDir == null || PackageManager.PERMISSION_DENIED == context.getPackageManager()
        .checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            context.getPackageName())) {
      // Also falls back to the app-private internal directory when WRITE_EXTERNAL_STORAGE is
      // denied.
      destDir = context.getDir(extDirName, Context.MODE_PRIVATE);
    }
    File destDirFile = new File(destDir.getAbsolutePath());
    boolean isExist;
    // A plain file at this path, or a non-empty directory, is treated as leftover data and
    // cleared, so each manager starts with an empty zip directory.
    if (destDirFile.isFile()) {
      isExist = destDirFile.exists();
    } else {
      String[] files = destDirFile.list();
      isExist = files != null && files.length > 0;
    }
    if (isExist) {
      FileUtils2.clearDir(destDir);
    }
    // Creates the directory again in case clearing removed it or it never existed.
    destDir.mkdirs();
    return destDir;
  }

  private void logI(String info) {
    ReportLogger
        .info(reportComponent.getSdkType(), TAG, "report : " + threadName + " , " + info);
  }

  private void logE(String info) {
    ReportLogger
        .error(reportComponent.getSdkType(), TAG, "report : " + threadName + " , " + info);
  }

  private void setupEventTrackers(final Class reportClass,
      final HashMap<Class, AbsEventTracker> eventTrackerMap) {
    runOnWorkThread(new Runnable() {
      @Override
      public void run() {
        AbsEventReport eventReport = reportMap.get(reportClass);

        if (eventReport == null) {
          logE("setupTrackers err , reportClass is not support");
          return;
        }

        eventReport.setupTrackers(eventTrackerMap);
      }
    });
  }


  /**
   * Returns null for an empty sdkType or for a component of a different SDK type. If a manager for
   * this type already exists, it is returned as is and the new component is ignored.
   */
  public static ReportManager createInstance(String sdkType, ReportComponent component) {
    if (TextUtils.isEmpty(sdkType) || component == null) {
      return null;
    }

    if (!sdkType.equals(component.getSdkType())) {
      return null;
    }

    synchronized (ReportManager.class) {
      ReportManager reportManager = REPORT_MANAGER_MAP.get(sdkType);
      if (reportManager != null) {
        return reportManager;
      }
      reportManager = new ReportManager(component);
      REPORT_MANAGER_MAP.put(sdkType, reportManager);
      return reportManager;
    }
  }

  /**
   * Returns null until createInstance has run for this type, and again after release().
   */
  public static ReportManager getInstance(String sdkType) {
    if (TextUtils.isEmpty(sdkType)) {
      return null;
    }
    synchronized (ReportManager.class) {
      return REPORT_MANAGER_MAP.get(sdkType);
    }
  }

}

package com.renbevo.innerbalance.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.VideoView;

import androidx.annotation.ColorRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.scan.ScanFilter;
import com.polidea.rxandroidble2.scan.ScanSettings;
import com.raizlabs.android.dbflow.config.FlowConfig;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.structure.BaseModel;
import com.renbevo.hmbase.ChallengeLevels;
import com.renbevo.hmbase.IBI;
import com.renbevo.hmbase.Point;
import com.renbevo.hmbase.Score;
import com.renbevo.hmcalc.HMCalc;
import com.renbevo.hmcalc.TimerEventNotifier;
import com.renbevo.innerbalance.IBApplication;
import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.fragments.SessionReportFragment;
import com.renbevo.innerbalance.fragments.SettingsRemainderWeeklyFragment;
import com.renbevo.innerbalance.fragments.SettingsResetFragment;
import com.renbevo.innerbalance.models.AccumZoneScore;
import com.renbevo.innerbalance.models.ArtifactFlag;
import com.renbevo.innerbalance.models.CoherenceScore;
import com.renbevo.innerbalance.models.EntrainmentParameter;
import com.renbevo.innerbalance.models.LiveIBI;
import com.renbevo.innerbalance.models.Reminder;
import com.renbevo.innerbalance.models.SampledIBI;
import com.renbevo.innerbalance.models.Session;
import com.renbevo.innerbalance.models.User;
import com.renbevo.innerbalance.models.ZoneScore;
import com.renbevo.innerbalance.sensor.IBPulseListener;
import com.renbevo.innerbalance.sensor.IBSensorDataListener;
import com.renbevo.innerbalance.utils.CommonUtils;
import com.renbevo.innerbalance.utils.GPSCoordinates;
import com.renbevo.innerbalance.utils.HiddenSystemPreference;
import com.renbevo.innerbalance.utils.SensorPreference;
import com.renbevo.innerbalance.utils.UserPrefDefinitions.SessionState;
import com.renbevo.innerbalance.views.IBSensorScannerDialog;
import com.renbevo.innerbalance.webapi.IBAPIExecutor;
import com.renbevo.innerbalance.webapi.IBAPIInterface;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Superclass of every screen: the app's preference file, device and network facts, the cloud
 * API, sync, and the sensor session.
 */
public class BaseActivity extends AppCompatActivity implements TimerEventNotifier {

    private static IBApplication application;

    public static IBAPIInterface ibapiInterface;

    // Phone layouts are single-pane (replace plus back stack), others two-pane.
    public static boolean isPhone = true;
    public static boolean isChromebook;

    // The session's sensor is the one on the USB cable.
    public static boolean isUSBConnected;
    // Read by the session report: a sensor disconnect during a session, and a stop for want of
    // pulse data.
    public static boolean isUnexpectedStop;
    public static boolean sampleStopSession;

    public static SensorPreference sensorPreference;
    public static Disposable flowDisposable;
    // Last known location; null records none.
    public static GPSCoordinates gpsCoordinates;

    protected IBApplication ibApplication;
    public FirebaseAnalytics mFirebaseAnalytics;

    // A scan timeout already handled; reset whenever a scan starts.
    boolean scanningTimeOut;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ibApplication = (IBApplication) getApplication();
        application = ibApplication;
        isPhone = getResources().getConfiguration().smallestScreenWidthDp < 600;
        isChromebook = getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
        super.onCreate(savedInstanceState);

        ibapiInterface = IBAPIExecutor.getInstance(ibApplication).getAPIInterface();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        sensorPreference = SensorPreference.getInstance().readPreference(getSharedPreference());
    }

    public static SharedPreferences getSharedPreference() {
        return application.getSharedPreferences("IBSETTINGS", Context.MODE_PRIVATE);
    }

    public static boolean isPhone() {
        return isPhone;
    }

    /**
     * True when a view's context is no activity, or one that is destroyed. A tab switch detaches
     * the views of a live activity while its session goes on, so they keep listening then.
     */
    public static boolean hasNoLiveActivity(Context context) {
        return !(context instanceof Activity) || ((Activity) context).isDestroyed();
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public boolean isOnWIFINetwork() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    /**
     * The settings' level 1 to 4; any other value is Unknown.
     */
    public static ChallengeLevels getChallengeLevel(int level) {
        switch (level) {
            case 1:
                return ChallengeLevels.Low;
            case 2:
                return ChallengeLevels.Normal;
            case 3:
                return ChallengeLevels.High;
            case 4:
                return ChallengeLevels.Highest;
            default:
                return ChallengeLevels.Unknown;
        }
    }

    public int getColorWrapper(@ColorRes int id) {
        return ContextCompat.getColor(this, id);
    }

    /**
     * A full sync, upload and download of sessions and journal entries. Touches no view.
     */
    public static void beginSync() {
        IBAPIExecutor.getInstance(application).startSync();
    }

    /**
     * The caller's tag chooses what is synced: the journal list syncs journal entries, the others
     * sessions.
     */
    public static void beginSync(String tag) {
        int syncType = "JournalListFragment".equals(tag) ? IBAPIExecutor.SYNC_JOURNAL : IBAPIExecutor.SYNC_SESSION;
        IBAPIExecutor.getInstance(application).startSync(syncType, IBAPIExecutor.SYNC_ALL);
    }

    /**
     * Streams the video in a dialog that closes when it ends.
     */
    public Dialog showVideoDialog(String url) {
        final Dialog dialog = new Dialog(this);
        VideoView videoView = new VideoView(this);
        dialog.setContentView(videoView);
        videoView.setOnCompletionListener(mp -> dialog.dismiss());
        videoView.setVideoURI(Uri.parse(url));
        videoView.start();
        dialog.show();
        return dialog;
    }

    /**
     * The same wipe as the reset page: database, preferences, and every app directory but lib.
     */
    public void clearApplicationData() {
        FlowManager.reset();
        getSharedPreference().edit().clear().commit();
        File appDir = new File(getCacheDir().getParent());
        String[] children = appDir.list();
        if (children != null) {
            for (String s : children) {
                if (!s.equals("lib")) {
                    SettingsResetFragment.deleteDir(new File(appDir, s));
                }
            }
        }
        FlowManager.init(new FlowConfig.Builder(this).openDatabasesOnInit(true).build());
    }

    /**
     * Cancels the alarm of every ticked day of every stored reminder.
     */
    public void cancelAlarm() {
        for (Reminder reminder : Reminder.getRemainders()) {
            try {
                JSONObject days = new JSONArray(reminder.dayOfWeek.toString()).getJSONObject(0);
                String[] names = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
                for (int j = 0; j < names.length; j++) {
                    if (days.getBoolean(names[j])) {
                        Calendar targetCal = Calendar.getInstance();
                        targetCal.set(Calendar.DAY_OF_WEEK, j + 1);
                        targetCal.set(Calendar.HOUR_OF_DAY, reminder.date.getHours());
                        targetCal.set(Calendar.MINUTE, reminder.date.getMinutes());
                        targetCal.set(Calendar.SECOND, 0);
                        SettingsRemainderWeeklyFragment.getInstance().cancelAlarm(this, targetCal);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Starts the app again from the splash in a fresh process.
     */
    public void restart() {
        Intent intent = new Intent(this, SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
        System.exit(0);
    }

    /**
     * Records when the rating prompt was last shown; 0 after a reset.
     */
    public void savePlayStorePreference(int time) {
        HiddenSystemPreference preference = HiddenSystemPreference.getInstance().readPreference(getSharedPreference());
        preference.userRatingLastPromptTime = time;
        preference.savePreference(getSharedPreference());
    }

    // ---- Sensor session ----
    //
    // Play opens the ear sensor if it is on a USB cable; otherwise it scans for it (the one used
    // last is taken as soon as it is seen, otherwise the user picks one from the scanner dialog),
    // connects, reads its battery and versions. Then the session begins: INITIATED. The sensor
    // streams PPG; the beats found in it go to HMCalc as live IBIs, and the first one makes the
    // session RUNNING. HMCalc's 500 ms tick comes back through doWork, which scores and feeds the
    // views. Stopping saves the session with its rows, broadcasts STOPPED and shows the result.
    // Everything but the USB reads runs on the main thread.

    /**
     * The one place the app takes its BLE client from; the real one is made at the first scan
     * unless a run or test has put a stand-in here.
     */
    public static RxBleClient rxBleClient;

    // The sensor's PPG service and its notifying characteristic: each notification carries
    // 16-bit little-endian samples taken at SensorPreference.sampleRate.
    static final UUID PPG_SERVICE = UUID.fromString("3c1f0001-8d6b-4c7e-9f2a-5b7e2d4a1c00");
    static final UUID PPG_CHARACTERISTIC = UUID.fromString("3c1f0002-8d6b-4c7e-9f2a-5b7e2d4a1c00");
    // Standard GATT characteristics: Battery Level, Firmware and Hardware Revision String.
    static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    static final UUID FIRMWARE_REVISION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    static final UUID HARDWARE_REVISION = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    // The sensor on a USB cable: its ids, and the broadcast that answers its permission request
    // (nothing waits for it: Play is pressed again). Its one interface sends the same PPG packets
    // as the notifications, on a bulk IN endpoint.
    static final int USB_VENDOR_ID = 0x3C1F, USB_PRODUCT_ID = 0x0001;
    private static final String USB_PERMISSION = "com.renbevo.innerbalance.USB_PERMISSION";

    private static final long SCAN_PERIOD_MS = 10000;
    private static final int SCAN_PERMISSION_REQUEST = 2;
    // The filtered PPG is smoothed over 40 ms before beats are looked for.
    private static final int SMOOTHING_MS = 40;

    // Logs offered for sharing by the session report when SensorPreference.shareLog is set.
    private static final String EVENT_LOG = "IBlog.csv", PPG_LOG = "IBPPGlog.csv", LIVE_LOG = "IBIBLivelog.csv",
            SAMPLED_LOG = "IBIIBSampledlog.csv", EP_LOG = "IBEPlog.csv", COH_LOG = "IBCOHlog.csv", RAW_LOG = "IBRawlog.csv";

    private final Handler sessionHandler = new Handler(Looper.getMainLooper());
    // RxAndroidBle answers on its own threads; the session work is brought back to this one.
    private final Scheduler mainThread = Schedulers.from(sessionHandler::post);
    private ScanTimeoutFinishRunnable scanTimeout;
    private Disposable connectionDisposable;
    // Reads the USB sensor while it is open; interrupted to stop.
    private Thread usbReader;
    // Non-null from INITIATED until the session stops.
    private HMCalc hmcalc;

    // Beat finding in the PPG stream.
    private Filter ppgFilter;
    private MovingAverage ppgLevel;
    private boolean beatArmed;
    private long sampleCount, lastBeatSample;
    private int ibisSkipped, lastIbi;

    // What the session has recorded, saved when it stops.
    private long runningSince;
    private List<LiveIBI> liveIBIs;
    private List<BaseModel> rows;
    private Score lastScore;
    private int scoreCount, highCount, mediumCount;
    private double coherenceSum;
    private final Map<String, StringBuilder> logs = new LinkedHashMap<>();

    private RxBleClient bleClient() {
        if (rxBleClient == null) {
            rxBleClient = RxBleClient.create(getApplicationContext());
        }
        return rxBleClient;
    }

    public void startSession() {
        if (ibApplication.getSessionState() != SessionState.STOPPED) {
            return;
        }
        // A sensor on the cable is used rather than scanning for one.
        UsbManager usbManager = (UsbManager) getApplicationContext().getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == USB_VENDOR_ID && device.getProductId() == USB_PRODUCT_ID) {
                openUsbSensor(usbManager, device);
                return;
            }
        }
        sensorPreference = SensorPreference.getInstance().readPreference(getSharedPreference());
        String deviceName = sensorPreference.sensorsFound > 0 ? sensorPreference.sensors[0].deviceName : null;
        String knownAddress = sensorPreference.sensorsFound > 0 ? sensorPreference.sensors[0].deviceAddress : null;
        scanSensors(new ScanTimeoutFinishRunnable(this, deviceName, false, true), device -> {
            if (device.getMacAddress().equals(knownAddress)) {
                connectSensor(device);
            } else {
                IBSensorScannerDialog.addDevice(device);
            }
        }, this::connectSensor);
    }

    /**
     * The scanner dialog over a scan for the sensors' service until the timeout: found gets each
     * sensor seen, picked the one the user picks in the dialog.
     */
    private void scanSensors(ScanTimeoutFinishRunnable timeout, Consumer<RxBleDevice> found, IBSensorScannerDialog.OnItemClickListener picked) {
        RxBleClient client = bleClient();
        // Without the permission the scan would fail; once the user has granted it, Play scans.
        if (!client.isScanRuntimePermissionGranted()) {
            ActivityCompat.requestPermissions(this, client.getRecommendedScanRuntimePermissions(), SCAN_PERMISSION_REQUEST);
            return;
        }
        disposeAll();
        scanningTimeOut = false;
        IBSensorScannerDialog.showIBSensorScannerDialog(getString(R.string.sensor_searching),
                getString(R.string.sensor_searching_message), null, this, (dialog, which) -> disposeAll(), picked);
        scanTimeout = timeout;
        flowDisposable = client.scanBleDevices(
                new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                new ScanFilter.Builder().setServiceUuid(new ParcelUuid(PPG_SERVICE)).build())
                .observeOn(mainThread)
                // Bluetooth off or the like: the scan ends now rather than at the timeout.
                .subscribe(result -> found.accept(result.getBleDevice()), error -> endScanNow());
        sessionHandler.postDelayed(scanTimeout, SCAN_PERIOD_MS);
    }

    /**
     * The scan has ended, or a connection failed before the session began: the dialog keeps the
     * sensors seen for the user to pick, or says none was found and closes. (A scan-only scan is
     * refreshed by ScanTimeoutFinishRunnable itself.)
     */
    void scanningTimeout(String deviceName, boolean scanOnly, boolean showScanDeviceListOnConnectFailure) {
        if (flowDisposable != null) {
            flowDisposable.dispose();
        }
        IBSensorScannerDialog.showScanList(showScanDeviceListOnConnectFailure);
        IBSensorScannerDialog.stopScanning(getString(R.string.sensor_select), getString(R.string.sensor_not_connected),
                getString(R.string.sensor_not_connected_message));
    }

    private void connectSensor(RxBleDevice device) {
        disposeAll();
        IBSensorScannerDialog.showIBSensorScannerDialog(getString(R.string.sensor_connecting), device.getName(), null,
                this, (dialog, which) -> disposeAll(), this::connectSensor);
        connectionDisposable = device.establishConnection(false)
                .flatMap(connection -> Single.zip(connection.readCharacteristic(BATTERY_LEVEL),
                        connection.readCharacteristic(FIRMWARE_REVISION), connection.readCharacteristic(HARDWARE_REVISION),
                        (battery, firmware, hardware) -> new byte[][]{battery, firmware, hardware})
                        .observeOn(mainThread)
                        .doOnSuccess(info -> sensorConnected(device, info))
                        .flatMapObservable(info -> connection.setupNotification(PPG_CHARACTERISTIC)))
                .flatMap(notifications -> notifications)
                .observeOn(mainThread)
                .subscribe(this::onPpgPacket, this::onSensorError);
    }

    private void sensorConnected(RxBleDevice device, byte[][] info) {
        rememberSensor(device, info);
        IBSensorScannerDialog.dismissDialog();
        beginSession();
    }

    // Remembered as the sensor to connect next time, and shown by the battery icon and the
    // settings' version page. info: battery level, firmware and hardware revision.
    private void rememberSensor(RxBleDevice device, byte[][] info) {
        sensorPreference = SensorPreference.getInstance().readPreference(getSharedPreference());
        sensorPreference.addSensorToRecent(SensorPreference.DeviceType.BLE, SensorPreference.DeviceModel.IB,
                device.getMacAddress(), new String(info[2], StandardCharsets.UTF_8), new String(info[1], StandardCharsets.UTF_8),
                device.getName(), info[0][0] & 0xFF, -1);
        sensorPreference.savePreference(getSharedPreference());
    }

    /**
     * Scan-only, from the settings' version page: the user picks the sensor from the scan as for a
     * session; it is connected just to read its battery and versions and be remembered, and no
     * session begins. The end of the scan (ScanTimeoutFinishRunnable, scanOnly) refreshes the page.
     */
    public void scanForSensor() {
        scanSensors(new ScanTimeoutFinishRunnable(this, null, true, true), IBSensorScannerDialog::addDevice, this::readSensor);
    }

    // The picked sensor is read once, then the link is let go (firstOrError) and the scan ends.
    private void readSensor(RxBleDevice device) {
        connectionDisposable = device.establishConnection(false)
                .flatMapSingle(connection -> Single.zip(connection.readCharacteristic(BATTERY_LEVEL),
                        connection.readCharacteristic(FIRMWARE_REVISION), connection.readCharacteristic(HARDWARE_REVISION),
                        (battery, firmware, hardware) -> new byte[][]{battery, firmware, hardware}))
                .firstOrError()
                .observeOn(mainThread)
                .subscribe(info -> {
                    rememberSensor(device, info);
                    IBSensorScannerDialog.dismissDialog();
                    endScanNow();
                }, error -> endScanNow());
    }

    // Ends the scan at once rather than at the timeout.
    private void endScanNow() {
        sessionHandler.removeCallbacks(scanTimeout);
        sessionHandler.post(scanTimeout);
    }

    private void openUsbSensor(UsbManager usbManager, UsbDevice device) {
        // As with the scan permission: once the user has allowed it, Play opens the sensor.
        if (!usbManager.hasPermission(device)) {
            usbManager.requestPermission(device, PendingIntent.getBroadcast(this, 0,
                    new Intent(USB_PERMISSION).setPackage(getPackageName()), PendingIntent.FLAG_IMMUTABLE));
            return;
        }
        UsbDeviceConnection connection = usbManager.openDevice(device);
        if (connection == null) {
            return; // pulled out meanwhile
        }
        UsbInterface stream = device.getInterface(0);
        connection.claimInterface(stream, true);
        // USB gives no battery level, and its one version is the device release.
        sensorPreference = SensorPreference.getInstance().readPreference(getSharedPreference());
        sensorPreference.addSensorToRecent(SensorPreference.DeviceType.USB, SensorPreference.DeviceModel.IB,
                device.getDeviceName(), null, device.getVersion(), device.getProductName(), -1, -1);
        sensorPreference.savePreference(getSharedPreference());
        isUSBConnected = true;
        beginSession();

        // Bulk reads block, so they run on a thread of their own; usbTimeout bounds each one, and
        // with it how long the thread takes to see a stop.
        UsbEndpoint in = stream.getEndpoint(0);
        int timeout = sensorPreference.usbTimeout;
        usbReader = new Thread(() -> {
            byte[] buffer = new byte[in.getMaxPacketSize()];
            while (!Thread.interrupted()) {
                int length = connection.bulkTransfer(in, buffer, buffer.length, timeout);
                if (length > 0) {
                    byte[] packet = Arrays.copyOf(buffer, length);
                    sessionHandler.post(() -> onPpgPacket(packet));
                }
            }
            connection.close();
        });
        usbReader.start();
    }

    private void beginSession() {
        User user = ibApplication.user;
        Session session = user.createSession(this).startSession();
        ibApplication.session = session;
        // Age plays no part in live scoring; it is given as the report gives it.
        int age = user.dateOfBirth == 0 ? 0 : Calendar.getInstance().get(Calendar.YEAR) - (int) (user.dateOfBirth / 10000);
        // Built here, on the main thread, whose looper then runs HMCalc's 500 ms tick.
        hmcalc = new HMCalc(this, age, user.gender == 0 ? HMCalc.AssessmentIFeelGender.Male : HMCalc.AssessmentIFeelGender.Female,
                getChallengeLevel(session.challengeLevel), HMCalc.ApplyCoherenceArtifacts);

        ppgFilter = new Filter();
        ppgFilter.initFilter();
        ppgLevel = new MovingAverage(Math.max(1, Math.round(sensorPreference.sampleRate * SMOOTHING_MS / 1000)));
        beatArmed = true;
        sampleCount = 0;
        lastBeatSample = -1;
        ibisSkipped = 0;
        lastIbi = 0;

        liveIBIs = new ArrayList<>();
        rows = new ArrayList<>();
        lastScore = null;
        scoreCount = highCount = mediumCount = 0;
        coherenceSum = 0;
        logs.clear();
        broadcastSessionState(SessionState.INITIATED);
    }

    private void onPpgPacket(byte[] packet) {
        if (hmcalc == null) {
            return; // still queued when the session stopped
        }
        ByteBuffer samples = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
        int sample = 0;
        while (samples.remaining() >= 2) {
            sample = samples.getShort() & 0xFFFF;
            log(RAW_LOG, sample);
            findBeat(sample);
        }
        // One point per packet, so the pulse charts span a few seconds of waveform.
        int pulse = Math.round(sample / sensorPreference.ppgScale);
        for (IBPulseListener listener : ibApplication.ibPulseListeners) {
            listener.onPulseReceived(pulse, lastIbi);
        }
    }

    /**
     * Filter takes the baseline off the PPG and turns each pulse's steep rise into a peak. Scaled
     * by ppgScale and smoothed, a rise through ppgFirThresholds is a beat; the next one counts only
     * after the level has fallen ppgFirHysteresis below the threshold.
     */
    private void findBeat(int sample) {
        sampleCount++;
        ppgLevel.add(ppgFilter.filterloop015(sample) * sensorPreference.ppgScale);
        double level = ppgLevel.getAverage();
        log(PPG_LOG, sampleCount, level);
        if (beatArmed && level > sensorPreference.ppgFirThresholds) {
            beatArmed = false;
            if (lastBeatSample >= 0) {
                onLiveIbi(Math.round((sampleCount - lastBeatSample) * 1000 / sensorPreference.sampleRate));
            }
            lastBeatSample = sampleCount;
        } else if (!beatArmed && level < sensorPreference.ppgFirThresholds - sensorPreference.ppgFirHysteresis) {
            beatArmed = true;
        }
    }

    private void onLiveIbi(int ms) {
        lastIbi = ms;
        // The first intervals come while the filter settles.
        if (ibisSkipped < sensorPreference.ibisTOSkip) {
            ibisSkipped++;
            return;
        }
        LiveIBI liveIBI = ibApplication.session.createLiveIBI();
        liveIBI.live_ibi = ms;
        liveIBIs.add(liveIBI);
        log(LIVE_LOG, ms);
        hmcalc.postFor500MSTimer(hmcalc.liveToResample(new IBI(ms, IBI.IbiType.Live), false));
        if (ibApplication.getSessionState() == SessionState.INITIATED) {
            runningSince = SystemClock.elapsedRealtime();
            broadcastSessionState(SessionState.RUNNING);
        }
    }

    /**
     * HMCalc's 500 ms tick: one resampled IBI and its filtered value, scored every 5 s once 20 s
     * have been collected. Null, null: nothing has come for 15 s.
     */
    @Override
    public void doWork(Point p, IBI filtered) {
        if (hmcalc == null) {
            return;
        }
        if (p == null) {
            sampleStopSession = true;
            stopSession(true);
            return;
        }
        Session session = ibApplication.session;
        Point scored = hmcalc.addIbiToObtainNextScore(p.ibi());

        SampledIBI sampledIBI = session.createSampledIBI();
        sampledIBI.sampled_ibi = p.ibi().count();
        rows.add(sampledIBI);
        ArtifactFlag artifactFlag = session.createArtifactFlag();
        artifactFlag.value = IBI.artifactToInt(p.ibi().getArtifact());
        rows.add(artifactFlag);
        log(SAMPLED_LOG, p.ibi().count(), filtered.count(), artifactFlag.value);

        if (scored.score().result) {
            recordScore(session, scored.score());
        }
        for (IBSensorDataListener listener : ibApplication.ibSensorDataListeners) {
            listener.onDataReceived(scored, filtered);
        }
    }

    private void recordScore(Session session, Score score) {
        if (lastScore == null) {
            session.zone_ep_start_time = System.currentTimeMillis() / 1000;
        }
        lastScore = score;
        // The same bands as the views and the report: low, medium, high.
        int zone = CommonUtils.getCoherenceLevel(CommonUtils.getThreshold(session.challengeLevel), score.coherenceScore);
        scoreCount++;
        coherenceSum += score.coherenceScore;
        if (zone == CommonUtils.COH_HIGH) {
            highCount++;
        } else if (zone == CommonUtils.COH_MEDIUM) {
            mediumCount++;
        }

        CoherenceScore coherenceScore = session.createCoherenceScore();
        coherenceScore.cScore = score.coherenceScore;
        rows.add(coherenceScore);
        ZoneScore zoneScore = session.createZoneScore();
        zoneScore.zScore = zone;
        rows.add(zoneScore);
        AccumZoneScore accumZoneScore = session.createAccumZoneScore();
        accumZoneScore.aScore = score.aScore;
        rows.add(accumZoneScore);
        EntrainmentParameter entrainmentParameter = session.createEntrainmentParameter();
        entrainmentParameter.ent_param = score.entrainment;
        rows.add(entrainmentParameter);
        log(EP_LOG, score.entrainment);
        log(COH_LOG, score.coherenceScore, zone, score.aScore, score.achievement);
    }

    private void onSensorError(Throwable error) {
        if (hmcalc == null) {
            // Lost before the session began: offer the sensors seen again.
            sessionHandler.post(new ScanTimeoutRunnable(this, null, false, true));
        } else {
            // The report tells of a sensor lost while data was coming.
            isUnexpectedStop = ibApplication.getSessionState() == SessionState.RUNNING;
            sessionHandler.post(new StopSessionRunnable(this));
        }
    }

    public void stopSession() {
        stopSession(false);
    }

    /**
     * stoppedBySession: the app ended it (timer, no data) rather than the user or the sensor. A
     * session that never had data is dropped; the watchdog that stops it tells the user why.
     */
    public void stopSession(boolean stoppedBySession) {
        disposeAll();
        if (hmcalc == null) {
            return;
        }
        hmcalc.stopTimers();
        hmcalc = null;
        log(EVENT_LOG, SystemClock.elapsedRealtime(), "stop", stoppedBySession ? "session" : "user");
        Session session = ibApplication.session;
        boolean hadData = ibApplication.getSessionState() == SessionState.RUNNING;
        if (hadData) {
            saveSession(session);
        } else {
            ibApplication.session = null;
        }
        // The listeners read the finished session on STOPPED.
        broadcastSessionState(SessionState.STOPPED);
        writeLogs();
        if (hadData && !getSupportFragmentManager().isStateSaved()) {
            Bundle args = new Bundle();
            args.putString("ACTION", "RESULT");
            args.putString("SESSION_UUID", session.session_uuid);
            // Shown as a dialog: the report dismisses itself through getDialog().
            SessionReportFragment report = SessionReportFragment.getNewInstance();
            report.setArguments(args);
            report.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogCustomTheme);
            report.show(getSupportFragmentManager(), "SessionReportFragment");
        }
    }

    private void saveSession(Session session) {
        session.endSession();
        session.session_length = (SystemClock.elapsedRealtime() - runningSince) / 1000;
        if (scoreCount > 0) {
            session.achievement = (int) lastScore.achievement;
            session.final_coh_score = lastScore.coherenceScore;
            session.avg_coh_score = coherenceSum / scoreCount;
            session.pct_high = 100f * highCount / scoreCount;
            session.pct_medium = 100f * mediumCount / scoreCount;
        }
        // As the report averages: the first 20 beats are left out while there are more.
        int from = liveIBIs.size() > 20 ? 20 : 0;
        int sum = 0;
        for (int i = from; i < liveIBIs.size(); i++) {
            sum += (int) liveIBIs.get(i).live_ibi;
        }
        session.avg_bpm = 60000 / Math.max(1, sum / (liveIBIs.size() - from));
        session.setLiveIBIs(liveIBIs);
        session.save();
        for (LiveIBI liveIBI : liveIBIs) {
            liveIBI.insert();
        }
        for (BaseModel row : rows) {
            row.insert();
        }
    }

    private void broadcastSessionState(SessionState state) {
        log(EVENT_LOG, SystemClock.elapsedRealtime(), state);
        ibApplication.setSessionState(state);
        for (IBSensorDataListener listener : ibApplication.ibSensorDataListeners) {
            listener.onStateChange(state);
        }
    }

    /**
     * Ends the scan and the sensor connection, e.g. before a firmware update takes the sensor.
     */
    public void disposeAll() {
        sessionHandler.removeCallbacks(scanTimeout);
        if (flowDisposable != null) {
            flowDisposable.dispose();
        }
        if (connectionDisposable != null) {
            connectionDisposable.dispose();
        }
        if (usbReader != null) {
            usbReader.interrupt();
            usbReader = null;
            isUSBConnected = false;
        }
    }

    private void log(String file, Object... values) {
        if (sensorPreference.shareLog) {
            StringBuilder log = logs.get(file);
            if (log == null) {
                logs.put(file, log = new StringBuilder());
            }
            log.append(TextUtils.join(",", values)).append('\n');
        }
    }

    /**
     * The session's logs replace the last ones where the report shares them from.
     */
    private void writeLogs() {
        for (Map.Entry<String, StringBuilder> log : logs.entrySet()) {
            try (FileWriter writer = new FileWriter(new File(Environment.getExternalStorageDirectory(), log.getKey()))) {
                writer.write(log.getValue().toString());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        logs.clear();
    }
}

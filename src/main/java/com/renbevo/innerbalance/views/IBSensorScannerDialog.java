/*
 * A shared dialog for Bluetooth LE scanning shows a spinner while searching and a list of
 * RxBleDevice entries once any are found. Scan code drives it through static methods that push
 * devices, switch between scanning, result and alert layouts, and end the scan. The static
 * leDevices list is created in onCreate and backs the adapter, so changing it and calling
 * notifyDataSetChanged refreshes the rows. A tap on a row is forwarded to OnItemClickListener, and
 * Cancel closes the dialog and forwards to the DialogInterface listener. dismissDialogWithMessage
 * schedules a timed close, which the next show cancels.
 */
package com.renbevo.innerbalance.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renbevo.innerbalance.R;
import com.polidea.rxandroidble2.RxBleDevice;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class IBSensorScannerDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener{

    private final String TAG = IBSensorScannerDialog.class.getSimpleName();
    private static Context mContext=null;
    private static IBSensorScannerDialog ibSensorScannerDialog;
    private static TextView txtTitle, txtMessage;
    private static Button btnCancel;
    private static View scrollViewParent, scrollView;
    private static ListView listView;
    private static ProgressBar progressBar, progressBarMini;
    private static DialogInterface.OnClickListener onClickListener;

    /**
     * A fresh list is created in each onCreate and handed to the adapter, so callers must change
     * this list rather than assign a new one, or the rows will not follow.
     */
    public static ArrayList<RxBleDevice> leDevices;
    private static OnItemClickListener onItemClickListener;
    /**
     * Holds the pending timed close, so a later show can cancel it before it closes the reopened
     * dialog.
     */
    private static Timer dismissTimer;

    /**
     * When false, addDevice and showScanList keep the scanning layout even if devices exist.
     */
    static boolean isShowScanListEnabled = true;

    /**
     * Written by the inner adapter's getView for each row it builds.
     */
    String deviceName;

    public IBSensorScannerDialog(Context context) {
        super(context);
        mContext = context;
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.view_sensor_scanner);
        btnCancel = findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);
        txtTitle = findViewById(R.id.txtTitle);
        txtMessage = findViewById(R.id.txtMessage);

        progressBar = findViewById(R.id.progressBar);
        progressBarMini = findViewById(R.id.progressBarMini);
        listView = findViewById(R.id.vgList);

        leDevices = new ArrayList<>();
        listView.setAdapter(new BleDeviceListAdapter(mContext, leDevices));
        // This registers the shared instance as the item listener; when the dialog is created
        // through showIBSensorScannerDialog, that is this dialog.
        listView.setOnItemClickListener(ibSensorScannerDialog);
    }

    @Override
    public void onClick(View view) {
        // The dialog closes before the listener runs; which carries the pressed view's id.
        dismiss();
        if(onClickListener != null){
            onClickListener.onClick(this, view.getId());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the same static list the adapter displays.
        Log.i(TAG, "Device selected:" + leDevices.get(position).getName());
        if(onItemClickListener != null) {
            onItemClickListener.onItemClick(leDevices.get(position));
        }
    }

    public static void showIBSensorScannerDialog(String title, String message, ArrayList<RxBleDevice> leDevices, Context context, DialogInterface.OnClickListener onClickListener, OnItemClickListener onItemClickListener){

        if(ibSensorScannerDialog == null || mContext != context){
            ibSensorScannerDialog = new IBSensorScannerDialog(context);
        }

        // The flag is reset on each show, so an earlier showScanList(false) does not carry over
        // and the check below depends only on the list passed in.
        isShowScanListEnabled = true;
        if(dismissTimer != null){
            dismissTimer.cancel();
            dismissTimer = null;
        }
        // The dialog is shown only when hidden, so repeated calls update the open dialog in place.
        if(!ibSensorScannerDialog.isShowing()){
            ibSensorScannerDialog.show();
        }
        // This restores the Cancel handler, which dismissDialogWithMessage may have replaced.
        btnCancel.setOnClickListener(ibSensorScannerDialog);

        if(leDevices != null && leDevices.size() > 0 && isShowScanListEnabled){
            // This is an identity check. If the caller passes the dialog's own list, clearing it
            // first would empty the source before addAll, so the copy is skipped.
            if(leDevices != ibSensorScannerDialog.leDevices){
                ibSensorScannerDialog.leDevices.clear();
                ibSensorScannerDialog.leDevices.addAll(leDevices);
            }
            enableResultListUI();
            ((BleDeviceListAdapter)listView.getAdapter()).notifyDataSetChanged();
        } else {
            // A null or empty list clears the shown devices and returns to the spinner.
            ibSensorScannerDialog.leDevices.clear();
            enableScanningUI();
        }

        txtTitle.setText(title);
        txtMessage.setText(message);
        // These are static fields reached through the instance reference, so they are shared.
        ibSensorScannerDialog.onClickListener = onClickListener;
        ibSensorScannerDialog.onItemClickListener = onItemClickListener;
    }

    public static void updateIBSensorScannerDialog(ArrayList<RxBleDevice> leDevices){
        // Ignored unless the dialog is currently showing.
        if(ibSensorScannerDialog!=null && ibSensorScannerDialog.isShowing()){

            if(leDevices != null && leDevices.size() > 0){
                enableResultListUI();
                if(leDevices != ibSensorScannerDialog.leDevices){
                    ibSensorScannerDialog.leDevices.clear();
                    ibSensorScannerDialog.leDevices.addAll(leDevices);
                }
                ((BleDeviceListAdapter)listView.getAdapter()).notifyDataSetChanged();
            } else {
                enableScanningUI();
            }
        }
    }

    public static void addDevice(RxBleDevice device){
        if(ibSensorScannerDialog!=null && ibSensorScannerDialog.isShowing()) {
            // Adds devices only while the list is enabled; otherwise the scanning layout is kept.
            if (leDevices != null && isShowScanListEnabled) {
                enableResultListUI();

                // A device already in the list by equals is skipped, so repeated scan results do
                // not add duplicate rows.
                if(!leDevices.contains(device)) {
                    Log.d(ibSensorScannerDialog.TAG, "BLE Device found: " + device.getName());
                    leDevices.add(device);
                    ((BleDeviceListAdapter) listView.getAdapter()).notifyDataSetChanged();
                    ((BleDeviceListAdapter) listView.getAdapter()).notifyDataSetInvalidated();
                }

            } else {
                enableScanningUI();
            }
        }
    }

    /**
     * Example: showScanList(false) with three devices returns to the spinner without clearing the
     * list, and showScanList(true) shows those three again.
     */
    public static void showScanList(boolean isShownEnabled){
        isShowScanListEnabled = isShownEnabled;
        if(ibSensorScannerDialog!=null && ibSensorScannerDialog.isShowing()) {
            if (leDevices != null && leDevices.size() > 0 && isShowScanListEnabled) {
                enableResultListUI();
            } else {
                enableScanningUI();
            }
        }
    }

    /**
     * Returns false while the dialog is hidden, even if the list still holds devices.
     */
    public static boolean hasDevice(){
        if(ibSensorScannerDialog!=null && ibSensorScannerDialog.isShowing()){

            if(leDevices != null && leDevices.size() > 0){
                return true;
            }
        }
        return false;
    }

    /**
     * With devices found, the scan ends by hiding the small spinner and changing the title. With
     * none, the error text shows and the dialog closes after 2000 ms.
     */
    public static void stopScanning(String titleText, String errorTitleText, String errorMessage){
        if(ibSensorScannerDialog!=null && ibSensorScannerDialog.isShowing()) {
            if (leDevices != null && leDevices.size() > 0) {
                progressBarMini.setVisibility(ProgressBar.GONE);
                txtTitle.setText(titleText);
            } else {
                dismissDialogWithMessage(errorTitleText, errorMessage, 2000);
            }
        }
    }

    /**
     * With no devices found, this closes the dialog at once instead of showing an error.
     */
    public static void stopScanning(String titleText){
        if(ibSensorScannerDialog!=null && ibSensorScannerDialog.isShowing()) {
            if (leDevices != null && leDevices.size() > 0) {
                progressBarMini.setVisibility(ProgressBar.GONE);
                txtTitle.setText(titleText);
            } else {
                dismissDialog();
            }
        }
    }


    public static boolean isShown() {
        return ibSensorScannerDialog != null && ibSensorScannerDialog.isShowing();
    }

    private static void enableScanningUI() {
        progressBarMini.setVisibility(ProgressBar.GONE);
        progressBar.setVisibility(ProgressBar.VISIBLE);
        txtMessage.setVisibility(TextView.VISIBLE);
        listView.setVisibility(View.GONE);
    }

    /**
     * The layout switches only when the list is not yet visible, so repeated addDevice calls skip
     * the visibility changes.
     */
    private static void enableResultListUI(){
        if(listView != null && listView.getVisibility() != View.VISIBLE) {
            progressBarMini.setVisibility(ProgressBar.VISIBLE);
            progressBar.setVisibility(ProgressBar.GONE);
            txtMessage.setVisibility(TextView.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows only the title, the message and the button, for the error shown before a timed close.
     */
    private static void enableAlertUI(){
        progressBarMini.setVisibility(ProgressBar.GONE);
        progressBar.setVisibility(ProgressBar.GONE);
        txtMessage.setVisibility(TextView.VISIBLE);
        listView.setVisibility(View.GONE);
    }

    public static void dismissDialog(){
        if(ibSensorScannerDialog!=null && ibSensorScannerDialog.isShowing()) {
            ibSensorScannerDialog.dismiss();
        }
    }

    //Dismiss dialog with message.
    public static void dismissDialogWithMessage(String title, String message, int delay){
        if(ibSensorScannerDialog!=null && ibSensorScannerDialog.isShowing()) {

            enableAlertUI();
            txtTitle.setText(title);
            txtMessage.setText(message);

            // Replaces the Cancel handler, so onClickListener is no longer notified. The
            // original handler is restored on the next show.
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog();
                }
            });

            final Timer t = new Timer();
            // Stored so the next showIBSensorScannerDialog can cancel it.
            dismissTimer = t;
            t.schedule(new TimerTask() {
                public void run() {
                    // Closes whatever dialog the shared field refers to when the delay ends.
                    ibSensorScannerDialog.dismiss(); // when the task active then close the dialog
                    t.cancel(); // also stop the timer thread
                }
            }, delay);
        }

    }

    /**
     * Receives the device from the tapped row.
     */
    public interface OnItemClickListener {
        void onItemClick(RxBleDevice device);
    }

    /**
     * An inner non-static class, so getView can write the outer dialog's deviceName field.
     */
    public class BleDeviceListAdapter extends ArrayAdapter<RxBleDevice> {
        private final Context context;
        private final ArrayList<RxBleDevice> itemsArrayList;

        public BleDeviceListAdapter(Context context, ArrayList<RxBleDevice> itemsArrayList) {

            // The layout id is passed to super, but getView inflates each row itself and does not
            // reuse convertView.
            super(context, R.layout.view_sensor_scanner_item, itemsArrayList);

            this.context = context;
            this.itemsArrayList = itemsArrayList;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // 1. Create inflater
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // 2. Get rowView from inflater
            View rowView = inflater.inflate(R.layout.view_sensor_scanner_item, parent, false);

            // 3. Get primary item.
            TextView txtPrimaryItem = rowView.findViewById(R.id.txtPrimaryItem);

            // 4. Get secondary item.
            TextView txtSecondaryItem = rowView.findViewById(R.id.txtSecondaryItem);

            // Keeps the name of this row's device for the check below.
            if (itemsArrayList.size() > 0) {
                deviceName = itemsArrayList.get(position).getName();
            }

            // A null or empty name shows "Unknown Device"; for example, a device with name ""
            // shows that label above its MAC address.
            txtPrimaryItem.setText((deviceName == null || deviceName.isEmpty())? "Unknown Device":itemsArrayList.get(position).getName());
            txtSecondaryItem.setText(itemsArrayList.get(position).getMacAddress());

            return rowView;
        }

    }
}

/*
 * Runs the main screen of a punch relay. It collects settings: device type EMIT or SI, up to three
 * adapter addresses, server domain, control name, credentials, event date and baud rate. It saves
 * them to a private key=value file and passes them to a bound BluetoothService, which it starts
 * when the user presses Start. On each resume it binds the service, registers receivers for the
 * service's status broadcasts and for USB permission replies, then asks for USB serial permission
 * one device at a time before it fills the three adapter spinners with bonded Bluetooth devices
 * and permitted USB devices. The service's broadcasts drive syncControlCondition, which switches
 * the screen between the settings panel and the punch list, while every writeLog call is mirrored
 * into a daily log file in app storage.
 */
package alnevel.onlineremote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import alnevel.util.android.Log;
import alnevel.util.android.UiEventHandler;

@SuppressLint("NewApi")
public class MainActivity extends Activity {
  private static final String TAG = "OnlineRemote_Main";
  private static final String CONFIG_FILE_NAME = "OnlineRemote.ini";
  private static final int REQUEST_ENABLE_BT = 2;
  private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
  /**
   * Maps slot i of adapterAddress to the spinner that chooses it. prepareAdapterComboBox sizes its
   * selection array from adapterAddress but loops over these ids, so the two arrays must keep the
   * same length.
   */
  private static final int[] adapterAddressSpinnerId = new int[] { R.id.cboAdapter1, R.id.cboAdapter2, R.id.cboAdapter3};
  private BluetoothAdapter bluetoothAdapter = null;
  private ServiceConnection bluetoothServiceConnection;
  private BroadcastReceiver bluetoothServiceReceiver;
  private BroadcastReceiver usbPermissionReceiver;
  private UiEventHandler uiEventListner;

  /**
   * Keyed by UsbDevice device name: true means granted and false means denied. A key that is
   * present either way counts as checked, so checkUsbPermission asks about each device only once
   * per activity instance.
   */
  private Map<String, Boolean> permittedUsbDeviceMap;

  /**
   * Set when a permission request has been sent. If onResume finds it set, it clears it and defers
   * the device check by 3 seconds instead of checking at once.
   */
  private boolean waitForUsbPermission = false;
  /**
   * Guards the delayed re-check. checkDevices clears it, so if the permission receiver has already
   * run checkDevices before the 3 seconds pass, the timer task does nothing.
   */
  private boolean waitForCheckDevices = false;
  /**
   * Set once a full pass over the probed USB drivers finds no device still waiting for an answer,
   * or on OS versions without the USB host branch. Until then the spinners keep their placeholder
   * and onItemSelected ignores selections. Only true is ever assigned to it.
   */
  private boolean usbAdapterChecked = false;
  private BluetoothService bluetoothService;
  /**
   * Counts how many entries of the service's punch text list have already been copied into
   * punchListAdapter; refreshPunchList appends only the entries from this index on.
   */
  private int punchListSize;
  private ArrayAdapter<String> punchListAdapter;
  private BluetoothService.EDeviceType deviceType = null;
  /**
   * One entry per spinner: a Bluetooth address or a USB device name, with null or an empty string
   * meaning none. Filled by loadConfig, by spinner selection and by prepareAdapterComboBox; Start
   * removes blanks and duplicates.
   */
  private String[] adapterAddress = new String[3];
  private String controlName = "";
  private String cloudPassword = "";
  private String cloudUserId = "";
  private String httpServerDomain = "";
  private String eventDate = "";
  /**
   * Stays 0 until loaded or synced; syncViewValue turns any value other than 4800 into 38400.
   */
  private int usbBaudrate = 0;
  private boolean sendPartialPunch = false;
  private boolean satelliteMode = false;
  private Menu menu;
  private PrintWriter logWriter;
  /**
   * Log file names are prefix + yyyyMMdd + suffix, and deleteOldLog reads exactly eight date
   * characters after the prefix.
   */
  public static final String LOG_FILE_PRIFIX = "OnlineRemote_Main_";
  public static final String LOG_FILE_SUFFIX = ".txt";

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle aSavedInstanceState) {
    super.onCreate(aSavedInstanceState);
    // Opened first so that the lifecycle and config-loading messages below also reach the day's
    // log file and not only logcat.
    if (logWriter == null) {
      logWriter = makeLogWriter();
    }
    writeLog("[onCreate]");
    deleteOldLog();
    // Null on hardware without Bluetooth; prepareAdapterComboBox checks for null before listing
    // bonded devices.
    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    // Only fills fields; the views do not exist yet, and syncViewValue copies the values into them
    // during onResume.
    loadConfig();
    // The event date is not stored in the config file, so each launch starts with today's date in
    // the same yyyyMMdd form that Start parses.
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
    eventDate = dateFormat.format(new Date());
    setContentView(R.layout.activity_main);
    // Each spinner gets its own one-item adapter that shows a checking label;
    // prepareAdapterComboBox later replaces all three with one shared adapter.
    for (int i = 0; i < adapterAddressSpinnerId.length; i++) {
      ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      adapter.add(getString(R.string.label_usb_device_checking));
      Spinner spinner = (Spinner) findViewById(adapterAddressSpinnerId[i]);
      spinner.setAdapter(adapter);
    }
    initUiEventHandler();
    deleteOldLog();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu aMenu) {
    super.onCreateOptionsMenu(aMenu);
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.activity_main, aMenu);
    // Kept so syncControlCondition can enable or disable item 0; until this runs, menu is null and
    // those calls are skipped.
    this.menu = aMenu;
    return true;
  }

  @Override
  protected void onStart() {
    super.onStart();
    writeLog("[onStart]");
  }

  @Override
  protected void onResume() {
    super.onResume();
    writeLog("[onResume]");
    // bindService connects asynchronously, so bluetoothService may still be null when
    // syncControlCondition runs next. onServiceConnected calls syncControlCondition again once the
    // service arrives.
    bindResource();
    writeLog("[onResume] syncView");
    syncViewValue();
    syncControlCondition();
    // A permission request is still outstanding from the last check, so the check is postponed
    // instead of being repeated at once; the flag hand-off makes whichever comes first, the
    // receiver or the timer, do the check.
    if (waitForUsbPermission) {
      writeLog("[onResume] waitForUsbPermission set to false");
      waitForUsbPermission = false;
      waitForCheckDevices = true;
      Runnable timerTask = new Runnable() {
        @Override
        public void run() {
          // Skipped if checkDevices has run in the meantime (it clears the flag) or if a pause has
          // dropped the service connection.
          if (waitForCheckDevices) {
            waitForCheckDevices = false;
            writeLog("[onResume] re-check after 3sec");
            if (bluetoothServiceConnection != null) {
              try {
                checkDevices();
              }
              catch (Exception e) {
                writeLog("[onResume] re-check failed", e);
              }
            }
          }
        }
      };
      // The re-check rebuilds the combo boxes, so it runs on the main thread.
      new Handler(Looper.getMainLooper()).postDelayed(timerTask, 3000);
    }
    else {
      // With no request pending, the devices are checked now; this may itself send a permission
      // request and stop before the spinners are rebuilt.
      checkDevices();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    writeLog("[onPause]");
    // Unbinds the service and unregisters both receivers, so broadcasts sent while paused are not
    // seen; onResume creates all three again with new objects.
    unbindResource();
    if (logWriter != null) {
      logWriter.flush();
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    writeLog("[onStop]");
    if (logWriter != null) {
      logWriter.flush();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    writeLog("[onDestroy]");
    // Closed and set to null, so any later writeLog call goes to logcat only.
    if (logWriter != null) {
      logWriter.flush();
      logWriter.close();
      logWriter = null;
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
    // The result code is only logged: the spinners are rebuilt whatever the user answered, and
    // they list bonded devices only if Bluetooth is now enabled.
    case REQUEST_ENABLE_BT:
        writeLog("[onActivityResult] REQUEST_ENABLE_BT resultCode="+resultCode);
        checkDevices();
        break;
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem aItem) {
    // Flushes the buffered log before any item runs, so the file on disk holds every line written
    // so far when another screen opens.
    if (logWriter != null) {
      logWriter.flush();
    }
    switch (aItem.getItemId()) {
    case R.id.mnuShowLog:
      Intent intent = new Intent(this, LogActivity.class);
      startActivity(intent);
      break;
    }
    return true;
  }

  private void initUiEventHandler() {
    // One handler gets text, radio, checkbox and button events for the views registered through
    // listen below. The sync methods wrap their writes to views in setIgnoreEvent(true) and
    // setIgnoreEvent(false).
    uiEventListner = new UiEventHandler() {
      @Override
      public void afterTextChanged(int aId, String aValue) {
        // Values are copied untrimmed; Start trims when it checks for empty values, and loadConfig
        // trims what it reads back.
        switch (aId) {
        case R.id.txtControlName:
          controlName = aValue;
          break;
        case R.id.txtUserId:
          cloudUserId = aValue;
          break;
        case R.id.txtPassword:
          cloudPassword = aValue;
          break;
        case R.id.txtDomain:
          httpServerDomain = aValue;
          break;
        case R.id.txtEventDate:
          eventDate = aValue;
          break;
        }
      }

      @Override
      public void radioGroupChanged(int aId, int aCheckedId) {
        switch (aId) {
        case R.id.rdoDevice:
          BluetoothService.EDeviceType newValue = null;
          RadioGroup rdoBaudrate = (RadioGroup) findViewById(R.id.rdoBaudrate);
          TextView lblBaudrate = (TextView) findViewById(R.id.lblBaudrate);
          switch (aCheckedId) {
          // A checked id of -1 is the RadioGroup value for a cleared group.
          case -1:
            newValue = null;
            rdoBaudrate.setVisibility(View.GONE);
            lblBaudrate.setVisibility(View.GONE);
            break;
          case R.id.rdoDeviceEMIT:
            newValue = BluetoothService.EDeviceType.EMIT;
            rdoBaudrate.setVisibility(View.GONE);
            lblBaudrate.setVisibility(View.GONE);
            break;
          case R.id.rdoDeviceSI:
            newValue = BluetoothService.EDeviceType.SI;
            rdoBaudrate.setVisibility(View.VISIBLE);
            lblBaudrate.setVisibility(View.VISIBLE);
            break;
          }
          // deviceType is replaced only by a non-null choice that differs from it. A cleared group
          // therefore never resets it, and picking the current type again leaves it as it is.
          boolean changed = false;
          if (deviceType == null && newValue != null) {
            changed = true;
          }
          else if (newValue != null && newValue != deviceType) {
            changed = true;
          }
          if (changed) {
            deviceType = newValue;
          }
          break;
        case R.id.rdoBaudrate:
          switch (aCheckedId) {
          // A cleared group falls back to 38400, the same default that syncViewValue and
          // loadConfig use.
          case -1:
            usbBaudrate = 38400;
            break;
          case R.id.rdoBaudrate38400:
            usbBaudrate = 38400;
            break;
          case R.id.rdoBaudrate4800:
            usbBaudrate = 4800;
            break;
          }
        }
      }

      @Override
      public void checkBoxClicked(int aId, boolean aChecked) {
        switch (aId) {
        // This only shows or hides the extra fields; hidden fields keep their values and are still
        // passed to the service on Start.
        case R.id.chkExtraSetting:
          {
            TextView lblEventDate = (TextView) findViewById(R.id.lblEventDate);
            EditText txtEventDate = (EditText) findViewById(R.id.txtEventDate);
            CheckBox chkSatellite = (CheckBox) findViewById(R.id.chkSatellite);
            CheckBox chkSendPartialPunch = (CheckBox) findViewById(R.id.chkSendPartialPunch);
            if (aChecked) {
              lblEventDate.setVisibility(View.VISIBLE);
              txtEventDate.setVisibility(View.VISIBLE);
              chkSatellite.setVisibility(View.VISIBLE);
              chkSendPartialPunch.setVisibility(View.VISIBLE);
            }
            else {
              lblEventDate.setVisibility(View.GONE);
              txtEventDate.setVisibility(View.GONE);
              chkSatellite.setVisibility(View.GONE);
              chkSendPartialPunch.setVisibility(View.GONE);
            }
            break;
          }
        case R.id.chkSendPartialPunch:
          sendPartialPunch  = aChecked;
          break;
        case R.id.chkSatellite:
          satelliteMode = aChecked;
          break;
        }
      }

      @Override
      public void buttonClicked(int aId) {
        switch (aId) {
        case R.id.btnFinish:
          finish();
          break;
        case R.id.btnStart:
          // Each check shows a toast and leaves the case without saving or starting. Device type,
          // control name, password, domain and a parseable date are required; the user id may be
          // empty.
          if (deviceType == null) {
            Toast.makeText(getApplicationContext(), "Device type is not selected.", Toast.LENGTH_SHORT).show();
            break;
          }
          if (controlName == null || controlName.trim().equals("")) {
            Toast.makeText(getApplicationContext(), "Control Name is empty.", Toast.LENGTH_SHORT).show();
            break;
          }
          if (cloudPassword == null || cloudPassword.trim().equals("")) {
            Toast.makeText(getApplicationContext(), "Password is empty.", Toast.LENGTH_SHORT).show();
            break;
          }
          if (httpServerDomain == null || httpServerDomain.trim().equals("")) {
            Toast.makeText(getApplicationContext(), "HTTP Server Domain is empty.", Toast.LENGTH_SHORT).show();
            break;
          }
          SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
          Date eventDateValue = null;
          try {
            // parse throws only when no date can be read from the start of the text. The default
            // format is lenient, so out-of-range digits roll over instead of failing.
            eventDateValue = dateFormat.parse(eventDate);
          }
          catch (ParseException e) {
            Toast.makeText(getApplicationContext(), "Event date is wrong.", Toast.LENGTH_SHORT).show();
            break;
          }
          // Blank and repeated addresses are dropped, so a device picked in two spinners is passed
          // once. The list built from this set follows HashSet order, not spinner order.
          Set<String> adapterAddressSet = new HashSet<String>();
          for (int i = 0; i< adapterAddress.length; i++) {
            String address = adapterAddress[i];
            if (address == null || address.equals("") || adapterAddressSet.contains(address)) {
              continue;
            }
            adapterAddressSet.add(address);
          }
          if (bluetoothService == null) {
            Toast.makeText(getApplicationContext(), "Service is not ready.", Toast.LENGTH_SHORT).show();
            // TODO:bluetoothServiceが無い
            break;
          }
          // pre condition OK
          saveConfig();
          ((Button) findViewById(R.id.btnStart)).setEnabled(false);
          // Reset so refreshPunchList copies the new session's list from index 0; the visible rows
          // are cleared when ACTION_CONNECTING arrives.
          punchListSize = 0;
          String controlPassword;
          // With a user id, the service gets the id and password joined with no separator, so id
          // "abc" and password "xyz" give "abcxyz"; without one it gets the password alone.
          if (cloudUserId != null && !cloudUserId.trim().equals("")) {
            controlPassword = cloudUserId + cloudPassword;
          }
          else {
            controlPassword = cloudPassword;
          }
          if (logWriter != null) {
            logWriter.flush();
          }
          // The conditions go to the bound instance before startService is called, using the
          // values just saved.
          bluetoothService.setCondition(deviceType, new ArrayList<String>(adapterAddressSet), httpServerDomain, controlName, controlPassword, eventDateValue, satelliteMode, sendPartialPunch, usbBaudrate);
          Intent intent = new Intent(getApplicationContext(), BluetoothService.class);
          startService(intent);
          break;
        case R.id.btnStop:
          bluetoothService.tryStopService();
          break;
        }
      };
    };
    uiEventListner.listen(this, R.id.txtControlName);
    uiEventListner.listen(this, R.id.txtUserId);
    uiEventListner.listen(this, R.id.txtPassword);
    uiEventListner.listen(this, R.id.txtDomain);
    uiEventListner.listen(this, R.id.txtEventDate);
    uiEventListner.listen(this, R.id.rdoDevice);
    uiEventListner.listen(this, R.id.rdoBaudrate);
    uiEventListner.listen(this, R.id.chkExtraSetting);
    uiEventListner.listen(this, R.id.chkSatellite);
    uiEventListner.listen(this, R.id.chkSendPartialPunch);
    uiEventListner.listen(this, R.id.btnStart);
    uiEventListner.listen(this, R.id.btnStop);
    uiEventListner.listen(this, R.id.btnFinish);
    ListView lstPunchList = (ListView) findViewById(R.id.lstPunchList);
    // Rows are added and trimmed by refreshPunchList, which keeps about the last 20 lines.
    punchListAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
    lstPunchList.setAdapter(punchListAdapter);

    AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> aAdapterview, View aView, int aPosition, long aId) {
        // The placeholder shown until the USB check is done is no choice.
        if (!usbAdapterChecked) {
          return;
        }
        String selectedAdapterAddress = null;
        try {
          // Entries end in "[address]", and the text between the last '[' and the last ']' is
          // taken, so "Reader [abc]" gives "abc". The "---" entry has no bracket and gives null,
          // and any failure to read the text also leaves null.
          String selectedString = ((TextView) aView).getText().toString();
          if (selectedString.lastIndexOf("[") >= 0) {
            selectedAdapterAddress = selectedString.substring(selectedString.lastIndexOf("[") + 1, selectedString.lastIndexOf("]"));
          }
        }
        catch (Exception e) {
        }
        // Finds which slot this spinner fills by matching its view id against
        // adapterAddressSpinnerId.
        int adapterValiableIndex = -1;
        Spinner spiner = (Spinner) aAdapterview;
        for (int i = 0; i < adapterAddressSpinnerId.length; i++) {
          if (adapterAddressSpinnerId[i] == spiner.getId()) {
            adapterValiableIndex = i;
            break;
          }
        }
        if (adapterValiableIndex == -1) {
          // TODO:ありえないはず
          return;
        }
        // The slot is written only when the value differs. Choosing "---" stores null, which
        // saveConfig and Start both skip.
        if (selectedAdapterAddress == null && adapterAddress[adapterValiableIndex] == null) {
          // no change
        }
        else if (selectedAdapterAddress != null && selectedAdapterAddress.equals(adapterAddress[adapterValiableIndex])) {
          // no change
        }
        else {
          adapterAddress[adapterValiableIndex] = selectedAdapterAddress;
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> aAdapterview) {
      }
    };
    for (int i = 0; i < adapterAddressSpinnerId.length; i++) {
      Spinner spinner = (Spinner) findViewById(adapterAddressSpinnerId[i]);
      spinner.setOnItemSelectedListener(onItemSelectedListener);
    }
  }

  private void syncViewValue() {
    // Event handling is switched off while the fields are pushed into the views and switched back
    // on at the end.
    uiEventListner.setIgnoreEvent(true);
    EditText txtControlName = (EditText) findViewById(R.id.txtControlName);
    EditText txtPassword = (EditText) findViewById(R.id.txtPassword);
    EditText txtUserId = (EditText) findViewById(R.id.txtUserId);
    EditText txtDomainName = (EditText) findViewById(R.id.txtDomain);
    RadioGroup rdoDevice = (RadioGroup) findViewById(R.id.rdoDevice);
    RadioGroup rdoBaudrate = (RadioGroup) findViewById(R.id.rdoBaudrate);
    TextView lblBaudrate = (TextView) findViewById(R.id.lblBaudrate);
    EditText txtEventDate = (EditText) findViewById(R.id.txtEventDate);
    // A null device type leaves the radio group unchanged and hides the baud rate row, which is
    // shown only for SI.
    if (deviceType != null) {
      switch (deviceType) {
      case EMIT:
        rdoDevice.check(R.id.rdoDeviceEMIT);
        rdoBaudrate.setVisibility(View.GONE);
        lblBaudrate.setVisibility(View.GONE);
        break;
      case SI:
        rdoDevice.check(R.id.rdoDeviceSI);
        rdoBaudrate.setVisibility(View.VISIBLE);
        lblBaudrate.setVisibility(View.VISIBLE);
        break;
      }
    }
    else {
      rdoBaudrate.setVisibility(View.GONE);
      lblBaudrate.setVisibility(View.GONE);
    }
    txtControlName.setText(controlName);
    txtUserId.setText(cloudUserId);
    txtPassword.setText(cloudPassword);
    txtDomainName.setText(httpServerDomain);
    txtEventDate.setText(eventDate);
    // Any stored rate other than 4800 becomes 38400 here, including the 0 left when the config had
    // no rate line. Start therefore always sends one of the two rates.
    if (usbBaudrate == 4800) {
      rdoBaudrate.check(R.id.rdoBaudrate4800);
    }
    else {
      usbBaudrate = 38400;
      rdoBaudrate.check(R.id.rdoBaudrate38400);
    }
    uiEventListner.setIgnoreEvent(false);
  }

  /**
   * Sets buttons, fields and panels from the service's connection status. With no service, both
   * buttons are disabled. DISCONNECTED enables Start and the setting views. CONNECTING disables
   * both buttons. CONNECTED enables Stop, shows the count left and swaps the settings panel for
   * the punch list.
   */
  private void syncControlCondition() {
    uiEventListner.setIgnoreEvent(true);
    Button btnStart = (Button) findViewById(R.id.btnStart);
    Button btnStop = (Button) findViewById(R.id.btnStop);
    TextView lblLeftCount = (TextView) findViewById(R.id.lblLeftCount);
    RadioButton rdoDeviceEmit = (RadioButton) findViewById(R.id.rdoDeviceEMIT);
    RadioButton rdoDeviceSI = (RadioButton) findViewById(R.id.rdoDeviceSI);
    EditText txtDomainName = (EditText) findViewById(R.id.txtDomain);
    EditText txtControlName = (EditText) findViewById(R.id.txtControlName);
    EditText txtPassword = (EditText) findViewById(R.id.txtPassword);
    RadioButton rdoBaudrate38400 = (RadioButton) findViewById(R.id.rdoBaudrate38400);
    RadioButton rdoBaudrate4800 = (RadioButton) findViewById(R.id.rdoBaudrate4800);
    EditText txtEventDate = (EditText) findViewById(R.id.txtEventDate);
    CheckBox chkSatellite = (CheckBox) findViewById(R.id.chkSatellite);
    ListView lstPunchList = (ListView) findViewById(R.id.lstPunchList);
    ScrollView pnlScroll = (ScrollView) findViewById(R.id.pnlScroll);
    TextView lblLeftCaption = (TextView) findViewById(R.id.lblLeftCaption);
    boolean showPunchList = false;
    boolean enableSetting = false;
    if (bluetoothService == null) {
      writeLog("[syncControlCondition] no service");
      btnStart.setEnabled(false);
      btnStop.setEnabled(false);
      if (menu != null) {
        menu.getItem(0).setEnabled(false);
      }
    }
    else {
      BluetoothService.EConnectionStatus connectionStatus = bluetoothService.getConnectionStatus();
      switch (connectionStatus) {
      case DISCONNECTED:
        writeLog("[syncControlCondition] disconnected");
        btnStart.setEnabled(true);
        btnStop.setEnabled(false);
        enableSetting = true;
        break;
      case CONNECTING:
        writeLog("[syncControlCondition] connecting");
        btnStart.setEnabled(false);
        btnStop.setEnabled(false);
        break;
      case CONNECTED:
        writeLog("[syncControlCondition] connected");
        btnStart.setEnabled(false);
        btnStop.setEnabled(true);
        lblLeftCount.setText(Integer.toString(bluetoothService.getLeftCount()));
        showPunchList = true;
        break;
      }
    }
    // Menu item 0 ends up disabled whenever the punch list shows and enabled whenever the settings
    // panel shows.
    if (showPunchList) {
      lstPunchList.setVisibility(View.VISIBLE);
      lblLeftCaption.setVisibility(View.VISIBLE);
      lblLeftCount.setVisibility(View.VISIBLE);
      pnlScroll.setVisibility(View.INVISIBLE);
      if (menu != null) {
        menu.getItem(0).setEnabled(false);
      }
      refreshPunchList();
    }
    else {
      lstPunchList.setVisibility(View.INVISIBLE);
      lblLeftCaption.setVisibility(View.INVISIBLE);
      lblLeftCount.setVisibility(View.INVISIBLE);
      pnlScroll.setVisibility(View.VISIBLE);
      if (menu != null) {
        menu.getItem(0).setEnabled(true);
      }
    }
    // enableSetting is true only in DISCONNECTED, so these views can be edited only while no
    // session is running or connecting.
    rdoDeviceEmit.setEnabled(enableSetting);
    rdoDeviceSI.setEnabled(enableSetting);
    txtDomainName.setEnabled(enableSetting);
    txtControlName.setEnabled(enableSetting);
    txtPassword.setEnabled(enableSetting);
    rdoBaudrate38400.setEnabled(enableSetting);
    rdoBaudrate4800.setEnabled(enableSetting);
    txtEventDate.setEnabled(enableSetting);
    chkSatellite.setEnabled(enableSetting);
    for (int i = 0; i < adapterAddressSpinnerId.length; i++) {
      Spinner spinner = (Spinner) findViewById(adapterAddressSpinnerId[i]);
      spinner.setEnabled(enableSetting);
    }
    uiEventListner.setIgnoreEvent(false);
  }

  /**
   * Appends only the service entries past punchListSize: with punchListSize 5 and 8 service
   * entries, entries 5, 6 and 7 are added. After each add, rows are removed from the front while
   * more than 20 remain, at most 10 per added line. If the service list has shrunk, nothing is
   * added and the counter drops to the new size.
   */
  private synchronized void refreshPunchList() {
    if (bluetoothService == null) {
      return;
    }
    TextView lblLeftCount = (TextView) findViewById(R.id.lblLeftCount);
    lblLeftCount.setText(Integer.toString(bluetoothService.getLeftCount()));
    ListView lstPunchList = (ListView) findViewById(R.id.lstPunchList);
    List<String> punchTextList = bluetoothService.getPunchTextList();
    int serviceTextSize = punchTextList.size();
    writeLog("[refreshPunchList] punchListSize = " + punchListSize + ", serviceTextSize = " + serviceTextSize);
    for (int i = punchListSize; i < serviceTextSize; i++) {
      this.punchListAdapter.add(punchTextList.get(i));
      int loopCounter = 0;
      while (lstPunchList.getCount() > 20) {
        this.punchListAdapter.remove(this.punchListAdapter.getItem(0));
        if (++loopCounter >= 10) {
          break;
        }
      }
    }
    this.punchListSize = serviceTextSize;
    // Scrolls to the last row so the newest punch stays in view.
    lstPunchList.smoothScrollToPosition(lstPunchList.getCount() - 1);
  }

  /**
   * Each of the three registrations is made only while its field is null, and unbindResource sets
   * the fields back to null, so repeated resumes never register twice.
   */
  private void bindResource() {
    if (bluetoothServiceConnection == null) {
      bluetoothServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName aName, IBinder aService) {
          writeLog("[bluetoothServiceConnection] onServiceConnected");
          // The binder is cast to BluetoothService's own binder class, so this works only for that
          // service in the same process.
          bluetoothService = ((BluetoothService.BluetoothServiceBinder) aService).getService();
          syncControlCondition();
        }

        @Override
        public void onServiceDisconnected(ComponentName aName) {
          writeLog("[bluetoothServiceConnection] onServiceDisconnected");
          bluetoothService = null;
        }
      };
      writeLog("[bindResource] bluetoothServiceConnection");
      Intent intent = new Intent(getApplicationContext(), BluetoothService.class);
      bindService(intent, bluetoothServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (bluetoothServiceReceiver == null) {
      bluetoothServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context aContext, Intent aIntent) {
          String action = aIntent.getAction();
          writeLog("[bluetoothServiceReceiver] onReceive " + (action == null ? "" : action));
          // CONNECTING clears the visible list, so a new session starts with no rows.
          if (action.equals(BluetoothService.ACTION_CONNECTING)) {
            Toast.makeText(getApplicationContext(), getString(R.string.toast_connecting), Toast.LENGTH_SHORT).show();
            punchListAdapter.clear();
            syncControlCondition();
          }
          else if (action.equals(BluetoothService.ACTION_CONNECTED)) {
            Toast.makeText(getApplicationContext(), getString(R.string.toast_connected), Toast.LENGTH_SHORT).show();
            syncControlCondition();
          }
          else if (action.equals(BluetoothService.ACTION_DISCONNECTED)) {
            Toast.makeText(getApplicationContext(), getString(R.string.toast_disconnected), Toast.LENGTH_SHORT).show();
            syncControlCondition();
          }
          else if (action.equals(BluetoothService.ACTION_CONNECTION_FAILED)) {
            // toast
            String message = aIntent.getExtras().getString(BluetoothService.PARAM_KEY_ERROR_MESSAGE);
            if (message != null) {
              Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
            syncControlCondition();
          }
          else if (action.equals(BluetoothService.ACTION_COMM_ERROR)) {
            // Error messages are only shown; the connection state and the buttons stay as they
            // are.
            String message = aIntent.getExtras().getString(BluetoothService.PARAM_KEY_ERROR_MESSAGE);
            if (message != null) {
              Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
          }
          else if (action.equals(BluetoothService.ACTION_PUNCHED)) {
            // A card number of 0, which is also what getInt returns when the extra is missing,
            // leaves the count unchanged. Otherwise the count left is punches minus the ones the
            // server has received, so 12 and 9 show 3.
            int cardNumber = aIntent.getExtras().getInt(BluetoothService.PARAM_KEY_CARD_NUMBER);
            if (cardNumber != 0) {
              int punchSize = aIntent.getExtras().getInt(BluetoothService.PARAM_KEY_PUNCH_SIZE);
              int serverReceivedSize = aIntent.getExtras().getInt(BluetoothService.PARAM_KEY_RECEIVED_SIZE);
              TextView lblLeftCount = (TextView) findViewById(R.id.lblLeftCount);
              lblLeftCount.setText(Integer.toString(punchSize - serverReceivedSize));
            }
          }
          else if (action.equals(BluetoothService.ACTION_SERVER_RECEIVED)) {
            int punchSize = aIntent.getExtras().getInt(BluetoothService.PARAM_KEY_PUNCH_SIZE);
            int serverReceivedSize = aIntent.getExtras().getInt(BluetoothService.PARAM_KEY_RECEIVED_SIZE);
            TextView lblLeftCount = (TextView) findViewById(R.id.lblLeftCount);
            lblLeftCount.setText(Integer.toString(punchSize - serverReceivedSize));
          }
          else if (action.equals(BluetoothService.ACTION_PUNCH_TEXT_LIST_REFRESHED)) {
            // The service has a new list; only the new lines are copied.
            refreshPunchList();
          }
        }
      };
      writeLog("[bindResource] bluetoothServiceReceiver");
      IntentFilter filter = new IntentFilter();
      filter.addAction(BluetoothService.ACTION_CONNECTING);
      filter.addAction(BluetoothService.ACTION_CONNECTION_FAILED);
      filter.addAction(BluetoothService.ACTION_CONNECTED);
      filter.addAction(BluetoothService.ACTION_DISCONNECTED);
      filter.addAction(BluetoothService.ACTION_COMM_ERROR);
      filter.addAction(BluetoothService.ACTION_PUNCHED);
      filter.addAction(BluetoothService.ACTION_SERVER_RECEIVED);
      filter.addAction(BluetoothService.ACTION_PUNCH_TEXT_LIST_REFRESHED);
      registerReceiver(bluetoothServiceReceiver, filter);
    }
    if (this.usbPermissionReceiver == null) {
      usbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          writeLog("[usbPermissionReceiver] onReceive " + action);
          if (ACTION_USB_PERMISSION.equals(action)) {
            // Locks the receiver object itself, not the activity.
            synchronized (this) {
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // The map is created on the first answer. Grants and denials are both stored, so
                // the device is not asked again.
                if (permittedUsbDeviceMap == null) {
                  permittedUsbDeviceMap = new HashMap<String, Boolean>();
                }
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device != null) {
                  if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    writeLog("[usbPermissionReceiver] permitted " + device.getDeviceName());
                    permittedUsbDeviceMap.put(device.getDeviceName(), true);
                  }
                  else {
                    writeLog("[usbPermissionReceiver] denyed " + device.getDeviceName());
                    permittedUsbDeviceMap.put(device.getDeviceName(), false);
                  }
                }
              }
            }
          }
          // Clears the wait flag and checks again for any action. The next device without an
          // answer then gets its request, or the spinners are built once none remain.
          waitForUsbPermission = false;
          writeLog("[usbPermissionReceiver] waitForUsbPermission set to false");
          checkDevices();
        }
      };
      writeLog("[bindResource] usbPermissionReceiver");
      IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
      registerReceiver(usbPermissionReceiver, filter);
    }
  }

  /**
   * Each release is wrapped because unbinding or unregistering something the system no longer
   * holds throws an IllegalArgumentException, which is a RuntimeException. The field is set to
   * null either way so bindResource creates a new one.
   */
  private void unbindResource() {
    if (bluetoothServiceConnection != null) {
      try {
        writeLog("[unbindResource] bluetoothServiceConnection");
        unbindService(bluetoothServiceConnection);
      }
      catch (RuntimeException re) {
        writeLog("cannot unbind bluetoothServiceConnection", re);
      }
      bluetoothServiceConnection = null;
    }
    if (bluetoothServiceReceiver != null) {
      try {
        writeLog("[unbindResource] bluetoothServiceReceiver");
        unregisterReceiver(bluetoothServiceReceiver);
      }
      catch (RuntimeException re) {
        writeLog("cannot unregister bluetoothServiceReceiver", re);
      }
      bluetoothServiceReceiver = null;
    }
    if (usbPermissionReceiver != null) {
      try {
        writeLog("[unbindResource] usbPermissionReceiver");
        unregisterReceiver(usbPermissionReceiver);
      }
      catch (RuntimeException re) {
        writeLog("cannot unregister usbPermissionReceiver", re);
      }
      usbPermissionReceiver = null;
    }
  }

  /**
   * Clears waitForCheckDevices first, so a pending delayed re-check does nothing. The spinners are
   * rebuilt only after the USB permission check has finished.
   */
  private void checkDevices() {
    writeLog("[checkDevices] start");
    waitForCheckDevices = false;
    checkUsbPermission();
    if (usbAdapterChecked) {
      prepareAdapterComboBox();
    }
    writeLog("[checkDevices] finish");
  }

  /**
   * Walks the probed USB serial drivers and stops at the first device with ports that has no
   * recorded answer. It sends a permission request for that device and sets waitForUsbPermission.
   * The reply reaches usbPermissionReceiver, which calls checkDevices again, so devices are asked
   * one per round. Only a full pass with no request sets usbAdapterChecked.
   */
  private void checkUsbPermission() {
    writeLog("[checkUsbPermission] start");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
      List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);
      for (UsbSerialDriver driver : availableDrivers) {
        UsbDevice device = driver.getDevice();
        String deviceName = device.getDeviceName();
        // Drivers without ports get a long toast on every pass but never hold up the check.
        if (driver.getPorts() == null || driver.getPorts().size() == 0) {
          Toast.makeText(getApplicationContext(), getString(R.string.message_usb_not_available) + " " + deviceName, Toast.LENGTH_LONG).show();
          writeLog("[checkUsbPermission] " + deviceName + " is not available because port is null ");
          continue;
        }
        boolean checked = false;
        if (this.permittedUsbDeviceMap == null) {
          checked = false;
        }
        else {
          checked = this.permittedUsbDeviceMap.containsKey(deviceName);
        }
        writeLog("[checkUsbPermission] " + deviceName + ", checked = " + checked);
        if (!checked) {
          waitForUsbPermission = true;
          writeLog("[checkUsbPermission] waitForUsbPermission set to true");
          // Every device uses the same broadcast action with request code 0; the answered device
          // comes back as the EXTRA_DEVICE extra.
          PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
          usbManager.requestPermission(device, permissionIntent);
          writeLog("[checkUsbPermission] return false cause = " + deviceName);
          return;
        }
      }
      usbAdapterChecked = true;
    }
    else {
      writeLog("[checkUsbPermission] This OS doesn't support USB.");
      usbAdapterChecked = true;
    }
    writeLog("[checkUsbPermission] return true");
  }

  /**
   * Builds one list shared by all three spinners: "---" at position 0, then bonded Bluetooth
   * devices as "name [address]", then permitted USB devices as a label, the last path segment and
   * the driver type, followed by "[device name]". Saved addresses are matched to list positions.
   * Slots without a match are cleared and then filled with USB devices that no slot has picked, in
   * order.
   */
  private void prepareAdapterComboBox() {
    writeLog("[prepareAdapterComboBox] start");
    int selection[] = new int[this.adapterAddress.length];
    for (int i = 0; i < this.adapterAddress.length; i++) {
      selection[i] = -1;
    }
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    adapter.add("---");
    int i;
    Set<BluetoothDevice> btDeviceSet = null;
    // Bonded devices are listed only while Bluetooth is on; otherwise only "---" and USB devices
    // appear.
    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
      btDeviceSet = bluetoothAdapter.getBondedDevices();
    }
    if (btDeviceSet != null) {
      for (BluetoothDevice btDevice : btDeviceSet) {
        String address = btDevice.getAddress();
        adapter.add(btDevice.getName() + " [" + address + "]");
        // No break here, so the same Bluetooth address saved in several slots selects the same
        // position in each.
        for (i = 0; i < adapterAddress.length; i++) {
          if (adapterAddress[i] != null && adapterAddress[i].equals(address)) {
            selection[i] = adapter.getCount() - 1;
          }
        }
      }
    }
    List<Integer> notSelectedUseDevicePosList = new ArrayList<Integer>();
    List<String> notSelectedUseDeviceNameList = new ArrayList<String>();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && this.permittedUsbDeviceMap != null) {
      UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
      List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);
      for (UsbSerialDriver driver : availableDrivers) {
        String deviceName = driver.getDevice().getDeviceName();
        if (this.permittedUsbDeviceMap.containsKey(deviceName) && this.permittedUsbDeviceMap.get(deviceName)) {
          // The label uses the text after the last '/', so "/dev/bus/usb/001/004" shows "004". The
          // driver class name loses "SerialDriver", so FtdiSerialDriver shows "Ftdi".
          int lastSepPos = deviceName.lastIndexOf('/');
          String lastAddress = "";
          if (lastSepPos > 0) {
            lastAddress = deviceName.substring(lastSepPos + 1);
          }
          adapter.add(getString(R.string.usb_device) + lastAddress + "(" + driver.getClass().getSimpleName().replaceAll("SerialDriver", "") + ") [" + deviceName + "]");
          // 選択されていれば位置を指定し、されていなければ位置と名前を記録
          boolean found = false;
          // A USB device is matched to the first slot holding its name only, because of the break.
          for (i = 0; i < adapterAddress.length; i++) {
            if (adapterAddress[i] != null && adapterAddress[i].equals(deviceName)) {
              selection[i] = adapter.getCount() - 1;
              found = true;
              break;
            }
          }
          if (!found) {
            notSelectedUseDevicePosList.add(adapter.getCount() - 1);
            notSelectedUseDeviceNameList.add(deviceName);
          }
        }
      }
    }
    // Each spinner gets the shared adapter. A slot with no match is emptied, so a saved address
    // for a device that is now absent is dropped.
    for (i = 0; i < adapterAddressSpinnerId.length; i++) {
      Spinner spinner = (Spinner) findViewById(adapterAddressSpinnerId[i]);
      spinner.setAdapter(adapter);
      if (selection[i] != -1) {
        spinner.setSelection(selection[i]);
      }
      else {
        adapterAddress[i] = "";
      }
    }
    // 選択されていないUSBデバイスに値を設定
    for (int notSelectedUsbDeviceIndex = 0; notSelectedUsbDeviceIndex < notSelectedUseDevicePosList.size(); notSelectedUsbDeviceIndex++) {
      for (i = 0; i < this.adapterAddressSpinnerId.length; i++) {
        if (selection[i] == -1) {
          int pos = notSelectedUseDevicePosList.get(notSelectedUsbDeviceIndex);
          String deviceName = notSelectedUseDeviceNameList.get(notSelectedUsbDeviceIndex);
          Spinner spinner = (Spinner) findViewById(this.adapterAddressSpinnerId[i]);
          spinner.setSelection(pos);
          selection[i] = pos;
          adapterAddress[i] = deviceName;
          break;
        }
      }
    }
    writeLog("[prepareAdapterComboBox] finish");
  }

  /**
   * The constant names are written as the key of each config line and read back with valueOf.
   * Renaming one makes lines that carry the old name fail and be skipped.
   */
  private static enum EConfigKey {
    SAVED_DATE, DEVICE_TYPE, ADAPTER_ADDRESS, HTTP_SERVER_DOMAIN, CONTROL_NAME, CLOUD_USER_ID, CLOUD_PASSWORD, USB_BAUDRATE
  }

  /**
   * Reads key=value lines and skips, one by one, lines without '=' and lines whose key or value
   * fails to parse. ADAPTER_ADDRESS may repeat and fills slots in order, ignoring any beyond the
   * third.
   */
  private void loadConfig() {
    long lastSavedDate = 0;
    try {
      FileInputStream in = openFileInput(CONFIG_FILE_NAME);
      BufferedReader reader = new BufferedReader(new InputStreamReader(in));
      String line;
      int adapterAddressSize = 0;
      while ((line = reader.readLine()) != null) {
        int sepPos = line.indexOf("=");
        if (sepPos < 0) {
          continue;
        }
        try {
          // Only the text before the first '=' is the key, so a value may itself contain '='.
          EConfigKey key = EConfigKey.valueOf(line.substring(0, sepPos).trim());
          String value = line.substring(sepPos + 1).trim();
          // The password value is masked in the log.
          writeLog("[loadConfig] " + key.name() + " = " + (key == EConfigKey.CLOUD_PASSWORD ? "****" : value));

          switch (key) {
          case SAVED_DATE:
            lastSavedDate = Long.parseLong(value);
            break;
          case DEVICE_TYPE:
            deviceType = BluetoothService.EDeviceType.valueOf(value);
            break;
          case ADAPTER_ADDRESS:
            if (adapterAddressSize < this.adapterAddress.length) {
              this.adapterAddress[adapterAddressSize] = value;
              adapterAddressSize++;
            }
            break;
          case HTTP_SERVER_DOMAIN:
            httpServerDomain = value;
            break;
          case CONTROL_NAME:
            controlName = value;
            break;
          case CLOUD_USER_ID:
            cloudUserId = value;
            break;
          case CLOUD_PASSWORD:
            cloudPassword = value;
            break;
          case USB_BAUDRATE:
            try {
              usbBaudrate = Integer.parseInt(value);
            }
            catch (Exception e) {
              usbBaudrate = 38400;
            }
            break;
          }
        }
        catch (Exception e) {
          e.printStackTrace();
          continue;
        }
      }
      reader.close();
    }
    catch (FileNotFoundException e) {
      // ignore
      writeLog("[loadConfig] FileNotFound");
    }
    catch (IOException e1) {
      e1.printStackTrace();
    }

    // 設定保存日付から10日空くと初期化
    if (lastSavedDate < System.currentTimeMillis() - 10 * 24 * 60 * 60 * 1000) {
      deviceType = null;
      usbBaudrate = 38400;
      httpServerDomain = "punch-server.example";
      cloudUserId = "";
      cloudPassword = "";
      controlName = "";
    }
  }

  /**
   * Rewrites the whole file. SAVED_DATE comes first with the current time, which is what stops the
   * reset in loadConfig for the next 10 days, and empty adapter slots are skipped. The event date
   * and the two extra check boxes are not written, so they start fresh each launch.
   */
  private synchronized void saveConfig() {
    writeLog("[saveConfig]");

    BufferedWriter writer = null;
    try {
      // MODE_PRIVATE replaces the previous file.
      FileOutputStream out = openFileOutput(CONFIG_FILE_NAME, MODE_PRIVATE);
      writer = new BufferedWriter(new OutputStreamWriter(out));
      writer.write(EConfigKey.SAVED_DATE.name() + "=" + Long.toString(System.currentTimeMillis()) + "\n");
      // null可
      if (deviceType != null) {
        writer.write(EConfigKey.DEVICE_TYPE.name() + "=" + deviceType.name() + "\n");
      }
      for (int i = 0; i < this.adapterAddress.length; i++) {
        if (adapterAddress[i] == null || adapterAddress[i].equals("")) {
          continue;
        }
        writer.write(EConfigKey.ADAPTER_ADDRESS.name() + "=" + adapterAddress[i] + "\n");
      }
      writer.write(EConfigKey.HTTP_SERVER_DOMAIN.name() + "=" + httpServerDomain + "\n");
      writer.write(EConfigKey.CONTROL_NAME.name() + "=" + controlName + "\n");
      writer.write(EConfigKey.CLOUD_USER_ID.name() + "=" + cloudUserId + "\n");
      writer.write(EConfigKey.CLOUD_PASSWORD.name() + "=" + cloudPassword + "\n");
      writer.write(EConfigKey.USB_BAUDRATE.name() + "=" + Integer.toString(usbBaudrate) + "\n");
      writer.flush();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    finally {
      if (writer != null) {
        try {
          writer.close();
        }
        catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Opens today's log file, appending if it already exists, behind a 4096-character buffer, and
   * writes a separator line for each new activity instance. It returns null if the file cannot be
   * opened, and every writer of the log checks for null. The day is fixed at creation, so a run
   * past midnight keeps the earlier file.
   */
  private PrintWriter makeLogWriter() {
    PrintWriter writer = null;
    try {
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);

      String fileName = LOG_FILE_PRIFIX + dateFormat.format(new Date()) + LOG_FILE_SUFFIX;
      File logFile = new File(getFilesDir().getPath() + "/" + fileName);
      Log.i(TAG, "[makeLogWriter] " + fileName);
      FileOutputStream out = null;
      if (logFile.exists()) {
        out = openFileOutput(fileName, MODE_APPEND);
      }
      else {
        out = openFileOutput(fileName, MODE_PRIVATE);
      }
      writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out), 4096));
      writer.println("-----------------------");
    }
    catch (FileNotFoundException e) {
      e.printStackTrace();
    }
    return writer;
  }

  /**
   * Always writes to logcat. The file line gets a timestamp and a comma in front, and it stays
   * buffered until a flush on pause, stop, a menu item or Start, or until the buffer fills.
   */
  private void writeLog(String aMessage) {
    Log.i(TAG, aMessage);
    if (logWriter != null) {
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
      logWriter.println(dateFormat.format(new Date()) + "," + aMessage);
    }
  }

  /**
   * Error variant: the stack trace goes to logcat through Log.e and, while the file is open, into
   * the file after the message line as well as to standard error.
   */
  private void writeLog(String aMessage, Throwable aThrowable) {
    Log.e(TAG, aMessage, aThrowable);
    if (logWriter != null) {
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
      logWriter.println(dateFormat.format(new Date()) + "," + aMessage);
      aThrowable.printStackTrace(logWriter);
      aThrowable.printStackTrace();
    }
  }

  /**
   * Deletes log files whose eight-digit date after the prefix is more than 28 days old. The 28L
   * keeps the product in long, since 2,419,200,000 ms exceeds the int range. Names whose date does
   * not parse are skipped. Files are collected first and deleted after the scan, each with a log
   * line before it.
   */
  private void deleteOldLog() {
    try {
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
      File filesDir = new File(getFilesDir().getPath());
      File[] files = filesDir.listFiles();
      int logFilePrifixLength = LOG_FILE_PRIFIX.length();
      List<File> deleteFileList = new ArrayList<File>();
      for (File file : files) {
        String fileName = file.getName();
        if (!fileName.startsWith(LOG_FILE_PRIFIX) || !fileName.endsWith(LOG_FILE_SUFFIX)) {
          continue;
        }
        String dateString = fileName.substring(logFilePrifixLength, logFilePrifixLength + 8);
        try {
          Date date = dateFormat.parse(dateString);
          if (date.getTime() < System.currentTimeMillis() - 28L * 24 * 60 * 60 * 1000) {
            deleteFileList.add(file);
          }
        }
        catch (ParseException e) {
          e.printStackTrace();
          continue;
        }
      }
      for (File file : deleteFileList) {
        writeLog("[deleteOldLog] delete " + file.getName());
        file.delete();
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
}

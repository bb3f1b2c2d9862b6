/*
 * Runs a background Android service that reads punches from card readers attached over Bluetooth
 * RFCOMM or USB serial and forwards them to an HTTP server. A bound client calls setCondition and
 * then starts the service. onStartCommand asks the server for its current record count, and
 * HttpIntentServiceReceiver starts a ControlThread once that count arrives. The ControlThread
 * opens every adapter, runs one CommThread per adapter to parse its byte stream, polls them every
 * two seconds, and reopens all of them after a communication error or on request. Punches are
 * deduplicated in shared lists and sent one by one or in batches by BatteryStatusSendTask; every
 * server reply comes back as a broadcast that updates the confirmed count, the notification and
 * the connection status.
 */
package alnevel.onlineremote;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import alnevel.util.android.Log;

/**
 * The service is in the foreground only while CONNECTED. connectionStatus moves DISCONNECTED,
 * CONNECTING, CONNECTED, DISCONNECTED, and stopSelf is called when it falls back to DISCONNECTED
 * unless a reconnect is pending. The punch methods are synchronized on the service, and the radio
 * buffer, the timeout list and each thread's card list use their own monitor.
 */
@SuppressLint("NewApi")
public class BluetoothService extends Service
{
	private static final String TAG = "OnlineRemote_BluetoothService";
	/**
	 * Daily log files are named prefix + yyyyMMdd + suffix in the app's files directory;
	 * deleteOldLog relies on the eight characters after the prefix being that date.
	 */
	public static final String LOG_FILE_PRIFIX = "OnlineRemote_BT_";
	public static final String LOG_FILE_SUFFIX = ".txt";
	/**
	 * Broadcast actions sent to the activity. The PARAM_KEY_* names below are their extras; for
	 * example, ACTION_PUNCHED carries card number, formatted time, device index and the punch and
	 * confirmed counts.
	 */
	public static final String ACTION_CONNECTING = "BT_CONNECTING";
	public static final String ACTION_CONNECTION_FAILED = "BT_CONNECTION_FAILED";
	public static final String ACTION_CONNECTED = "BT_CONNECTED";
	public static final String ACTION_DISCONNECTED = "BT_DISCONNECTED";
	public static final String ACTION_COMM_ERROR = "BT_COMM_ERROR";
	public static final String ACTION_PARTIAL_CARD_RECEIVED = "BT_PARTIAL_CARD_RECEIVED";
	public static final String ACTION_PUNCHED = "BT_PUNCHED";
	public static final String ACTION_SERVER_RECEIVED = "BT_SERVER_RECEIVED";
	public static final String PARAM_KEY_ERROR_MESSAGE = "ERROR_MESSAGE";
	public static final String PARAM_KEY_DEVICE_INDEX = "DEVICE_INDEX";
	public static final String PARAM_KEY_CARD_NUMBER = "CARD_NUMBER";
	public static final String PARAM_KEY_CONTROL_CODE = "CONTROL_CODE";
	public static final String PARAM_KEY_PUNCH_TIME = "PUNCH_TIME";
	public static final String PARAM_KEY_PUNCH_SIZE = "PUNCH_SIZE";
	public static final String PARAM_KEY_RECEIVED_SIZE = "RECEIVED_SIZE";
	/**
	 * Values sent as the request parameter or as the request data type that
	 * HttpIntentServiceReceiver reads back from the result, which is how it tells the replies
	 * apart.
	 */
	private static final String REQUEST_CURRENT_SIZE = "currentSize";
	private static final String REQUEST_APPEND_DATA = "appendData";
	private static final String REQUEST_REMOTE_COMMAND = "remoteCommand";
	private static final String PUSH_PUNCH = "pushPunch";
	/**
	 * Values the server can return for a remoteCommand request. checkComm asks for a status check
	 * of every adapter; reconnect restarts the whole connection.
	 */
	private static final String REMOTE_COMMAND_RECONNECT = "reconnect";
	private static final String REMOTE_COMMAND_CHECK_COMM = "checkComm";
	private static final String HTTP_SERVER_PAGE = "/cloud/onlinecontrol/push.jsp";
	
	/**
	 * Period of BatteryStatusSendTask: 60000 ms normally and 300000 ms in satellite mode, where
	 * each run also uploads the unsent punches as a batch.
	 */
	private static final long STATUS_TIMER_INTERVAL = 1 * 60 * 1000;
	private static final long STATUS_TIMER_INTERVAL_FOR_SATELLITE = 5 * 60 * 1000;
	/**
	 * Read and write timeout in milliseconds for USB serial ports. A read returns after at most
	 * this long even with no data, so the CommThread loop can see disconnectRequested.
	 */
	private static final int USB_SERIAL_TIMEOUT = 1000;
	/**
	 * Service record UUID used to create the insecure RFCOMM socket for each paired Bluetooth
	 * adapter.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * The foreground notification and every later update share one id, so changeNotification
	 * replaces the shown notification instead of adding a new one.
	 */
	private static final int NOTIFICATION_ID = 1;
	
	/**
	 * While CONNECTED, a USB attach triggers a full reconnect, so the new device is added to the
	 * adapter list.
	 */
	private static final String ACTION_USB_ATTACHED = "android.hardware.usb.action.USB_DEVICE_ATTACHED";
	
	/**
	 * Protocol of the attached readers. It selects the serial parameters, the byte decoding in
	 * setToRingBuffer and the frame parser in checkRingBuffer.
	 */
	public enum EDeviceType {
		EMIT, SI
	}
	
	public enum EConnectionStatus {
		DISCONNECTED, CONNECTING, CONNECTED
	}
	
	/**
	 * Changed only through changeConnectionStatus, from the main thread and the ControlThread. The
	 * receivers branch on it to decide what a server reply means.
	 */
	private EConnectionStatus connectionStatus = EConnectionStatus.DISCONNECTED;
	
	private EDeviceType deviceType;
	/**
	 * Polled by the ControlThread's two-second loop; once true, the loop disconnects every
	 * adapter. It is set by tryStopService, the USB attach receiver, a reconnect command and
	 * BatteryStatusSendTask.
	 */
	private boolean stopServiceRequested = false;
	/**
	 * When true together with stopServiceRequested, the ControlThread rebuilds the adapter list
	 * and starts a new session instead of letting the service stop.
	 */
	private boolean reconnectRequested = false;
	/**
	 * Set by a checkComm remote command and consumed by the ControlThread loop, which then queries
	 * every live CommThread.
	 */
	private boolean commCheckRequested = false;
	/**
	 * Each entry is a Bluetooth MAC address or a USB device name; entries containing '/' are
	 * treated as USB.
	 */
	private List<String> adapterAddressList;
	private String httpServerDomain;
	private String controlName;
	private String controlPassword;
	/**
	 * getDayPastSeconds measures punch times from this date's midnight, and sendHttpServer puts
	 * its MMdd form into the control name.
	 */
	private Date eventDate;
	/**
	 * In satellite mode punches are not pushed one at a time; BatteryStatusSendTask uploads them
	 * in batches.
	 */
	private boolean satelliteMode;
	private boolean sendPartialPunch;
	/**
	 * Record count the server reported before this session. Later server counts minus this value
	 * give serverReceivedSize.
	 */
	private int originalSize;
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Every accepted punch as 'card,seconds,msec[,code]', in arrival order. Entries from index
	 * serverReceivedSize on are not yet confirmed by the server.
	 */
	private List<String> punchDataList;
	/**
	 * Holds the same strings as punchDataList and is used to drop a punch that was already
	 * recorded, whichever device or path reported it.
	 */
	private Set<String> punchDataSet;
	/**
	 * Partial card strings already sent, so each one reaches the server once.
	 */
	private Set<String> partialDataSet;
	/**
	 * Number of this session's punches the server has confirmed; getLeftCount subtracts it from
	 * punchDataList.size().
	 */
	private int serverReceivedSize;
	private BatteryInfoReceiver batteryInfoReceiver;
	/**
	 * Punches made by checkSiacRadioBufferTimeout. Only its size is used, added to the
	 * per-CommThread counts in the status text; each ControlThread pass replaces it.
	 */
	private List<int[]> timeoutCardDataList;
	/**
	 * Radio records of SIAC cards still being received, keyed by card number. CommThreads write it
	 * and the ControlThread expires entries, both under its own monitor.
	 */
	private Map<Integer, SiacRadioReceivedData> siacRadioBuffer;
	private HttpIntentServiceReceiver httpIntentServiceReceiver;
	/**
	 * Baud rate for SI readers on USB: 4800 selects 4800 baud, and any other value gives 38400.
	 */
	private int usbBaudrate;
	private BroadcastReceiver usbAttachedReceiver;
	/**
	 * Null when the log file could not be opened; writeLog then writes only to the Android log.
	 */
	private PrintWriter logWriter;
	/**
	 * Partial wake lock held from onCreate to onDestroy, so the CPU keeps reading devices while
	 * the screen is off.
	 */
	private PowerManager.WakeLock wakeLock;
	
	/**
	 * Sent after each appendPunchTextList with the new size of punchTextList, so the activity can
	 * fetch the list through getPunchTextList.
	 */
	public static final String ACTION_PUNCH_TEXT_LIST_REFRESHED="PUNCH_TEXT_LIST_REFRESHED";
	public static final String PARAM_KEY_TEXT_SIZE = "TEXT_SIZE";
	/**
	 * Human-readable punch lines for the activity; connect and reconnect replace it with a new
	 * list.
	 */
	private List<String> punchTextList = new ArrayList<String>();
	
	
	/**
	 * Returned from onBind, so an activity in the same process can call the service's public
	 * methods directly.
	 */
	public class BluetoothServiceBinder extends Binder{
		BluetoothService getService(){
			return BluetoothService.this;
		}
	}
	private final IBinder binder = new BluetoothServiceBinder();
	
	/**
	 * Delete old log files
	 */
	private void deleteOldLog(){
		// Matches files by prefix and suffix and parses the eight characters after the prefix as
		// yyyyMMdd. A file is deleted once that day's midnight is more than 28 days
		// (28*24*60*60*1000 ms) in the past.
		try{
			SimpleDateFormat yyyyMMddFormat=new SimpleDateFormat("yyyyMMdd",Locale.US);
			
			File filesDir = new File(this.getFilesDir().getPath());
			File [] files = filesDir.listFiles();
			int prefixLength=LOG_FILE_PRIFIX.length();
			List<File> deleteFileList=new ArrayList<File>();
			for(File file:files){
				String fileName=file.getName();
				if(fileName.startsWith(LOG_FILE_PRIFIX)&&fileName.endsWith(LOG_FILE_SUFFIX)){
					// A name that does not parse is skipped through ParseException. Any other
					// exception ends the whole scan through the outer catch, so later files are
					// not examined.
					String dateString=fileName.substring(prefixLength,prefixLength+8);
					try{
						Date fileDate=yyyyMMddFormat.parse(dateString);
						if(fileDate.getTime()<System.currentTimeMillis()-28L*24*60*60*1000){
							deleteFileList.add(file);
						}
					}catch(ParseException e){
						e.printStackTrace();
					}
				}
			}
			
			// Files are collected first and deleted afterwards, and each deletion is written to
			// the log.
			for(File file:deleteFileList){
				writeLog("[deleteOldLog] delete "+file.getName());
				file.delete();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Write a line to log
	 */
	private void writeLog(String aMessage){
		// Every message goes to the Android log. When logWriter exists, the message is also
		// written as 'yyyy/MM/dd HH:mm:ss,message'. The writer is buffered and does not flush on
		// each line, so lines reach the file when the buffer fills or onDestroy closes it.
		Log.i(TAG, aMessage);
		if(logWriter!=null){
			SimpleDateFormat dateTimeFormat=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",Locale.US);
			logWriter.println(dateTimeFormat.format(new Date())+","+aMessage);
		}
	}
	
	/**
	 * Write a line to log with exception information
	 */
	private void writeLog(String aMessage,Throwable aThrowable){
		// Uses the same line format as the one-argument writeLog, with the stack trace written
		// after the line.
		Log.e(TAG, aMessage,aThrowable);
		if(logWriter!=null){
			SimpleDateFormat dateTimeFormat=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",Locale.US);
			logWriter.println(dateTimeFormat.format(new Date())+","+aMessage);
			aThrowable.printStackTrace(logWriter);
		}
	}
	
	/**
	 * Sets up what lives as long as the service: the daily log file, the Bluetooth adapter, three
	 * broadcast receivers and a partial wake lock. Each step runs only if its field is still null,
	 * and onDestroy undoes them in turn.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		FileOutputStream fileOutputStream;
		
		if(logWriter==null){
			try {
				SimpleDateFormat dateFormat=new SimpleDateFormat("yyyyMMdd",Locale.US);
				String logFileName= LOG_FILE_PRIFIX + dateFormat.format(new Date()) + LOG_FILE_SUFFIX;
				File logFile=new File(this.getFilesDir().getPath()+"/"+logFileName);
				boolean logFileExists=logFile.exists();
				
				// MODE_APPEND keeps all runs of one day in a single file; the dashed line marks
				// where this run starts.
				if(logFileExists){
					fileOutputStream = openFileOutput(logFileName,Context.MODE_APPEND|Context.MODE_PRIVATE);
				}else{
					fileOutputStream = openFileOutput(logFileName, Context.MODE_PRIVATE);
				}
				
				logWriter=new PrintWriter(new BufferedWriter(new OutputStreamWriter(fileOutputStream), 4096));
				logWriter.println("-----------------------");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		writeLog("[onCreate] start");
		// Old logs are removed after the writer is opened, so the deletions are recorded in
		// today's file.
		deleteOldLog();
		
		if(bluetoothAdapter==null){
			writeLog("[onCreate] get bluetoothAdapter");
			// Null on a device without Bluetooth; the ControlThread then finds no paired devices,
			// and only USB entries can be prepared.
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		
		if(httpIntentServiceReceiver==null){
			// Receives the outcome of every request started by sendHttpServer.
			httpIntentServiceReceiver=new HttpIntentServiceReceiver();
			
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(HttpIntentService.ACTION_DONE);
			intentFilter.addAction(HttpIntentService.ACTION_RETRY);
			intentFilter.addAction(HttpIntentService.ACTION_ERROR);
			this.registerReceiver(httpIntentServiceReceiver, intentFilter);
			writeLog("[onCreate] register httpIntentServiceReceiver");
		}
		
		if(batteryInfoReceiver==null){
			batteryInfoReceiver=new BatteryInfoReceiver();
			
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
			this.registerReceiver(batteryInfoReceiver, intentFilter);
			writeLog("[onCreate] register batteryInfoReceiver");
		}
		
		if(usbAttachedReceiver==null){
			usbAttachedReceiver=new BroadcastReceiver(){
				@Override
				public void onReceive(Context context, Intent intent) {
					String action=intent.getAction();
					writeLog("[usbAttachedReceiver] onReceive " +action);
					
					// A USB device attached while CONNECTED requests a stop with reconnect, so the
					// ControlThread rebuilds its list with the new device; in other states the
					// attach is ignored.
					if(ACTION_USB_ATTACHED.equals(action)){
						if(connectionStatus==EConnectionStatus.CONNECTED){
							reconnectRequested=true;
							stopServiceRequested=true;
						}
					}
				}
			};
			writeLog("[onCreate] register usbAttachedReceiver");
			IntentFilter intentFilter = new IntentFilter(ACTION_USB_ATTACHED);
			this.registerReceiver(usbAttachedReceiver, intentFilter);
		}
		
		if(wakeLock==null){
			PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "OnlineRemote_BluetoothService");
			wakeLock.acquire();
			writeLog("[onCreate] wakeLock.acquire");
		}
		
		writeLog("[onCreate] finish");
	}
	
	
	private class BatteryInfoReceiver extends BroadcastReceiver{
		/**
		 * Shows '---' until the first ACTION_BATTERY_CHANGED arrives; after that it holds text
		 * such as '85%'.
		 */
		private String batteryInfo="---";
		
		public String getBatteryInfo(){
			return this.batteryInfo;
		}
		
		@Override
		public void onReceive(Context aContext, Intent aIntent) {
			if(aIntent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)){
				int level = aIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				batteryInfo=Integer.toString(level)+"%";
			}
		}
	}
	
	
	/**
	 * Stores the settings for the next session. It has to run before the service is started,
	 * because connect, sendHttpServer and both threads read these fields. The password is logged
	 * only as '****' or 'null', and eventDate is dereferenced for its log line.
	 */
	public void setCondition(
			EDeviceType aDeviceType, 
			List<String> aAdapterAddressList, 
			String aHttpServerDomain, 
			String aControlName, 
			String aControlPassword,
			Date aEventDate,
			boolean aSatelliteMode,
			boolean aSendPartialPunch,
			int aUsbBaudrate){
		deviceType=aDeviceType;
		usbBaudrate=aUsbBaudrate;
		adapterAddressList=aAdapterAddressList;
		httpServerDomain=aHttpServerDomain;
		controlName=aControlName;
		controlPassword=aControlPassword;
		eventDate=aEventDate;
		satelliteMode=aSatelliteMode;
		sendPartialPunch=aSendPartialPunch;
		
		writeLog("[setCondition] deviceType = "+aDeviceType.name());
		writeLog("[setCondition] usbBaudrate = "+usbBaudrate);
		writeLog("[setCondition] httpServerDomain = "+httpServerDomain);
		writeLog("[setCondition] controlName = "+controlName);
		writeLog("[setCondition] controlPassword = "+(controlPassword==null?"null":"****"));
		writeLog("[setCondition] eventDate = "+eventDate.toString());
		writeLog("[setCondition] sendPartialPunch = "+sendPartialPunch);
	}
	
	/**
	 * Each start command tries to connect, and connect refuses unless the status is DISCONNECTED.
	 * START_NOT_STICKY means the system does not recreate the service after killing it.
	 */
	@Override
	public int onStartCommand(Intent aIntent, int aFlags, int aStartId) {
		writeLog("[onStartCommand]");
		
		connect();
		return START_NOT_STICKY;
	}
	
	/**
	 * Unregisters the receivers and releases the wake lock taken in onCreate. The log is closed
	 * last, so the earlier steps are still written to it.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		writeLog("[onDestroy] start");
		
		if(batteryInfoReceiver!=null){
			unregisterReceiver(batteryInfoReceiver);
			writeLog("[onDestroy] unregister batteryInfoReceiver");
			batteryInfoReceiver=null;
		}
		
		if(httpIntentServiceReceiver!=null){
			unregisterReceiver(httpIntentServiceReceiver);
			writeLog("[onDestroy] unregister httpIntentServiceReceiver");
			httpIntentServiceReceiver=null;
		}
		
		if(usbAttachedReceiver!=null){
			unregisterReceiver(usbAttachedReceiver);
			writeLog("[onDestroy] unregister usbAttachedReceiver");
			usbAttachedReceiver=null;
		}
		
		if(wakeLock!=null){
			writeLog("[onDestroy] wakeLock.release");
			wakeLock.release();
			wakeLock=null;
		}
		
		writeLog("[onDestroy] finish");
		if(logWriter!=null){
			logWriter.flush();
			logWriter.close();
			logWriter=null;
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	@Override
	public boolean onUnbind(Intent aIntent) {
		return super.onUnbind(aIntent);
	}
	
	/**
	 * Starts a session only from DISCONNECTED. It clears the punch lists and counters, moves to
	 * CONNECTING and asks the server for its record count without retry. HttpIntentServiceReceiver
	 * starts the ControlThread when that reply arrives, or moves back to DISCONNECTED on error.
	 * Returns false with a toast when a session is already running.
	 */
	private boolean connect(){
		writeLog("[connect] start");
		boolean result=false;
		
		if(connectionStatus!=EConnectionStatus.DISCONNECTED){
			writeLog("[connect] current status is "+connectionStatus.name());
			Toast.makeText(getApplicationContext(), "Current status is "+connectionStatus.name(),Toast.LENGTH_SHORT).show();
		}else{
			punchDataList = new ArrayList<String>();
			punchDataSet = new HashSet<String>();
			partialDataSet = new HashSet<String>();
			serverReceivedSize = 0;
			punchTextList= new ArrayList<String>();
			changeConnectionStatus(EConnectionStatus.CONNECTING, null);
			sendHttpServer("request=" + REQUEST_CURRENT_SIZE,null,REQUEST_CURRENT_SIZE,false);
			
			writeLog("[connect] finish");
			result=true;
		}
		return result;
	}
	
	/**
	 * Only raises stopServiceRequested. The ControlThread sees it within about two seconds,
	 * disconnects the adapters and moves to DISCONNECTED, which stops the service. Returns false
	 * when already DISCONNECTED.
	 */
	public boolean tryStopService(){
		boolean result=false;
		
		if(connectionStatus==EConnectionStatus.DISCONNECTED){
			Toast.makeText(getApplicationContext(), "Current status is "+connectionStatus.name(),Toast.LENGTH_SHORT).show();
			writeLog("[tryStopService] current status is "+connectionStatus.name());
		}else{
			stopServiceRequested=true;
			writeLog("[tryStopService] stopServiceRequested -> true");
			result=true;
		}
		return result;
	}
	
	public EConnectionStatus getConnectionStatus() {
		return connectionStatus;
	}
	
	/**
	 * Returns the punches the server has not yet confirmed: with 8 punches recorded and
	 * serverReceivedSize 5 it returns 3. It needs punchDataList, which connect creates.
	 */
	public int getLeftCount(){
		return punchDataList.size()-serverReceivedSize;
	}
	
	/**
	 * Does nothing when the status is unchanged, so each transition's side effects run once.
	 * CONNECTING only informs the activity. CONNECTED registers with the server and makes the
	 * service foreground. DISCONNECTED either reports a failed connection, or reports 'Stopped' to
	 * the server and stops the service unless a reconnect is pending.
	 */
	private void changeConnectionStatus(EConnectionStatus aNewStatus, String aErrorMessage){
		if(connectionStatus!=aNewStatus){
			EConnectionStatus oldStatus=connectionStatus;
			connectionStatus=aNewStatus;
			writeLog("[changeConnectionStatus] "+oldStatus.name()+" -> "+connectionStatus.name());
			
			switch(connectionStatus){
				case CONNECTING:{
					Intent intentForActivity = new Intent(ACTION_CONNECTING);
					sendBroadcast(intentForActivity);
					break;
				}
				case CONNECTED:{
					// The registration message is shown as notification and toast by
					// HttpIntentServiceReceiver when the DONE broadcast carries it back.
					sendHttpServer("command=start", getString(R.string.message_registration_completed), null, true);
					
					//  add notification for foreground service
					NotificationCompat.Builder notificationBuilder=new NotificationCompat.Builder(getApplicationContext());
					Intent notificationIntent=new Intent(this,MainActivity.class);
					PendingIntent pendingIntent=PendingIntent.getActivity(this, 0, notificationIntent, 0);
					notificationBuilder.setContentIntent(pendingIntent);
					notificationBuilder.setSmallIcon(R.drawable.ic_stat_running);
					notificationBuilder.setContentTitle(getString(R.string.app_name));
					notificationBuilder.setContentText(getString(R.string.toast_connected));
					notificationBuilder.setWhen(System.currentTimeMillis());
					Notification notification = notificationBuilder.getNotification();
					
					// startForeground keeps the service running while readers are connected;
					// stopForeground in the DISCONNECTED branch undoes it.
					startForeground(NOTIFICATION_ID, notification);
					writeLog("[changeConnectionStatus] notification startForeground");
					
					Intent intentForActivity = new Intent(ACTION_CONNECTED);
					sendBroadcast(intentForActivity);
					
					break;
				}
				case DISCONNECTED:{
					// Falling back from CONNECTING means the server count request or the first
					// opening of the adapters failed. The error message goes to the activity and
					// the service stops at once.
					if(oldStatus==EConnectionStatus.CONNECTING){
						Intent intentForActivity = new Intent(ACTION_CONNECTION_FAILED);
						intentForActivity.putExtra(PARAM_KEY_ERROR_MESSAGE, aErrorMessage);
						sendBroadcast(intentForActivity);
						
						cancelNotification();
						
						writeLog("[changeConnectionStatus] stopSelf");
						stopSelf();
					}else{
						//  send closed status
						String batteryInfo;
						try{
							SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss",Locale.US);
							Date now = new Date();
							batteryInfo="Stopped ("+ sdf.format(now)+ ")";
							// The status text is URL-encoded twice, like every value sent through
							// sendHttpServer.
							sendHttpServer("command=battery&param="+
									URLEncoder.encode(URLEncoder.encode(batteryInfo,"UTF-8"),"UTF-8"),"",null,true);
						}catch(UnsupportedEncodingException e){}
						
						// if reconnect was requested, keep the service running
						if(!reconnectRequested){
							stopForeground(true);
							cancelNotification();
							writeLog("[changeConnectionStatus] notification stopForeground");
							
							Intent intentForActivity = new Intent(ACTION_DISCONNECTED);
							sendBroadcast(intentForActivity);
							
							writeLog("[changeConnectionStatus] stopSelf");
							stopSelf();
						}
					}
					break;
				}
			}
		}
	}
	
	/**
	 * Tells the activity that a CommThread ended; the ControlThread calls it before it reopens
	 * every adapter.
	 */
	private void raiseCommError(String aMessage){
		Intent intentForActivity = new Intent(ACTION_COMM_ERROR);
		intentForActivity.putExtra(PARAM_KEY_ERROR_MESSAGE, aMessage);
		sendBroadcast(intentForActivity);
	}
	
	/**
	 * Records a punch only if the same card, time and code string was not seen before, whichever
	 * adapter or path reported it. It is synchronized on the service because all CommThreads and
	 * the ControlThread call it. It then updates the activity, appends a display line and, outside
	 * satellite mode, pushes the punch to the server with retry.
	 */
	private synchronized void raiseCardNumberReceived(int aDeviceIndex, int aCardNumber, int aSecondsInDay, int aMillisecond, Integer aControlCode){
		// Example key: card 123456 at 37815 s and 120 ms with code 31 gives '123456,37815,120,31',
		// and the same punch from a second reader is dropped.
		String punchString=Integer.toString(aCardNumber)+","
				+Integer.toString(aSecondsInDay)+","+Integer.toString(aMillisecond);
		if(aControlCode!=null){
			punchString=punchString+","+Integer.toString(aControlCode.intValue());
		}
		if(!punchDataSet.contains(punchString)){
			punchDataList.add(punchString);
			punchDataSet.add(punchString);
			
			DecimalFormat decimalFormat00=new DecimalFormat("00");
			DecimalFormat decimalFormat000=new DecimalFormat("000");
			// Example split: 37815 s gives second 15, then 630 minutes gives minute 30, then hour
			// 10, formatted as '10:30:15.120'. Hours are not wrapped, so a punch on a later event
			// day shows hours above 23.
			int remaining=aSecondsInDay;
			int second=remaining%60;
			remaining=(remaining-second)/60;
			int minute=remaining%60;
			remaining=(remaining-minute)/60;
			int hour=remaining;
			
			String punchTime=decimalFormat00.format(hour)+":"+decimalFormat00.format(minute)+":"+decimalFormat00.format(second)+
					"."+decimalFormat000.format(aMillisecond);
			
			Intent intentForActivity = new Intent(ACTION_PUNCHED);
			intentForActivity.putExtra(PARAM_KEY_CARD_NUMBER, aCardNumber);
			intentForActivity.putExtra(PARAM_KEY_PUNCH_TIME, punchTime);
			if(aControlCode!=null){
				intentForActivity.putExtra(PARAM_KEY_CONTROL_CODE, aControlCode);
			}
			intentForActivity.putExtra(PARAM_KEY_DEVICE_INDEX, aDeviceIndex);
			intentForActivity.putExtra(PARAM_KEY_PUNCH_SIZE, punchDataList.size());
			intentForActivity.putExtra(PARAM_KEY_RECEIVED_SIZE, serverReceivedSize);
			sendBroadcast(intentForActivity);
			
			DecimalFormat decimalFormat0000=new DecimalFormat("0000");
			// Display line format: a four-digit running count, then '[Out]' for device index -1
			// (punches made from timed-out SIAC radio data) or '[DevN]' with a one-based index,
			// then time and card. Example: '0008 [Dev1] 10:30:15.120 <123456>'.
			String message=decimalFormat0000.format(punchDataList.size())+(aDeviceIndex==-1?" [Out] ":" [Dev"+Integer.toString(aDeviceIndex+1)+"] ")+
					punchTime+" <"+Integer.toString(aCardNumber)+">";
			appendPunchTextList(message);
			
			if(!satelliteMode){
				// The server's reply to PUSH_PUNCH carries its new record count, which
				// HttpIntentServiceReceiver turns into serverReceivedSize.
				String data="card="+Integer.toString(aCardNumber)+"&time="+Integer.toString(aSecondsInDay)+"&msec="+Integer.toString(aMillisecond);
				if(aControlCode!=null){
					data+="&code="+Integer.toString(aControlCode.intValue());
				}
				sendHttpServer(data,
						getString(R.string.message_transmission_compeleted)+" : "+Integer.toString(aCardNumber),
						PUSH_PUNCH,
						true);
			}
		}
	}
	
	/**
	 * Sends a partial card record once per distinct data string. Only EMIT records are shown to
	 * the user; SI records are sent without display. The data is URL-encoded twice and sent with
	 * the device type name.
	 */
	private synchronized void raisePartialCardReceived(EDeviceType aDeviceType, int aCardNumber, String aPartialCardData){
		if(!partialDataSet.contains(aPartialCardData)){
			partialDataSet.add(aPartialCardData);
			
			if(aDeviceType==EDeviceType.EMIT){
				Intent intentForActivity = new Intent(ACTION_PARTIAL_CARD_RECEIVED);
				intentForActivity.putExtra(PARAM_KEY_CARD_NUMBER, aCardNumber);
				sendBroadcast(intentForActivity);
				
				String message=getString(R.string.message_partial_card_received)+" <"+Integer.toString(aCardNumber)+">";
				appendPunchTextList(message);
			}
			
			try{
				sendHttpServer("card="+Integer.toString(aCardNumber)+"&partial="
						+URLEncoder.encode(URLEncoder.encode(aPartialCardData,"UTF-8"),"UTF-8")
						+"&device="+aDeviceType.name(),null,null,true);
			}catch(UnsupportedEncodingException e){}
			
		}
	}
	
	/**
	 * Starts HttpIntentService with one request and returns at once; the results come back as
	 * broadcasts. The control name (event date as MMdd, '_', controlName) and the password come
	 * before aParam, each URL-encoded twice. aReturnMessage is shown on success, aRequestDataType
	 * lets the receiver recognise the reply, and aRetry is passed on to the HTTP service.
	 */
	private void sendHttpServer(String aParam, String aReturnMessage, String aRequestDataType,
			 boolean aRetry){
		String uri = null;
		String param = null;
		try{
			SimpleDateFormat dateFormat=new SimpleDateFormat("MMdd",Locale.US);
			uri = "http://" + httpServerDomain
					+ HTTP_SERVER_PAGE;
			param = "control="+URLEncoder.encode(URLEncoder.encode(dateFormat.format(eventDate)+"_"+controlName,"UTF-8"),"UTF-8")+
					"&password="+URLEncoder.encode(URLEncoder.encode(controlPassword,"UTF-8"),"UTF-8")+"&"+aParam;
		}catch(UnsupportedEncodingException e){}
		if (aRequestDataType == null) {
			writeLog("[sendHttpServer]");
		} else {
			writeLog("[sendHttpServer] requestDataType = " + aRequestDataType);
		}
		
		Intent intentForHttp = new Intent(this.getApplicationContext(), HttpIntentService.class);
		intentForHttp.putExtra(HttpIntentService.PARAM_KEY_URI, uri);
		intentForHttp.putExtra(HttpIntentService.PARAM_KEY_PARAM, param);
		intentForHttp.putExtra(HttpIntentService.PARAM_KEY_RETURN_MESSAGE, aReturnMessage);
		intentForHttp.putExtra(HttpIntentService.PARAM_KEY_REQUEST_DATA_TYPE, aRequestDataType);
		intentForHttp.putExtra(HttpIntentService.PARAM_KEY_RETRY, aRetry);
		startService(intentForHttp);
	}
	
	/**
	 * Builds a notification with the same id, so it replaces the text of the foreground
	 * notification with aNewMessage.
	 */
	private void changeNotification(String aNewMessage){
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		NotificationCompat.Builder notificationBuilder=new NotificationCompat.Builder(getApplicationContext());
		Intent notificationIntent=new Intent(this,MainActivity.class);
		PendingIntent pendingIntent=PendingIntent.getActivity(this, 0, notificationIntent, 0);
		notificationBuilder.setContentIntent(pendingIntent);
		notificationBuilder.setSmallIcon(R.drawable.ic_stat_running);
		notificationBuilder.setContentTitle(getString(R.string.app_name));
		notificationBuilder.setContentText(aNewMessage);
		notificationBuilder.setWhen(System.currentTimeMillis());
		Notification notification = notificationBuilder.getNotification();
		
		notificationManager.notify(NOTIFICATION_ID, notification);
	}
	
	private void cancelNotification(){
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NOTIFICATION_ID);
	}
	
	/**
	 * Returns the whole days between the event date's midnight and today's midnight, in seconds,
	 * so a time of day can become seconds since the event day began. When the phone clock and the
	 * punch lie on opposite sides of midnight, each within 600 s of it, today is shifted by a day.
	 * Example: event yesterday and now 10:00 returns 86400, so a punch at 36000 becomes 122400.
	 */
	private int getDayPastSeconds(int aDataSeconds){
		Calendar eventDateCalendar = Calendar.getInstance();
		eventDateCalendar.setTime(eventDate);
		eventDateCalendar.set(Calendar.HOUR_OF_DAY, 0);
        eventDateCalendar.set(Calendar.MINUTE, 0);
        eventDateCalendar.set(Calendar.SECOND, 0);
        eventDateCalendar.set(Calendar.MILLISECOND,0);
		
		Calendar nowDateCalendar = Calendar.getInstance();
		nowDateCalendar.setTime(new Date());
		int nowSeconds = nowDateCalendar.get(Calendar.HOUR_OF_DAY) * 3600 + nowDateCalendar.get(Calendar.MINUTE) * 60 + nowDateCalendar.get(Calendar.SECOND);
		nowDateCalendar.set(Calendar.HOUR_OF_DAY, 0);
		nowDateCalendar.set(Calendar.MINUTE, 0);
		nowDateCalendar.set(Calendar.SECOND, 0);
		nowDateCalendar.set(Calendar.MILLISECOND, 0);
		// if current time is 0:00 and punch time is 23:59
		if(nowSeconds<=600 && aDataSeconds>=85800){
			nowDateCalendar.add(Calendar.DAY_OF_MONTH, -1);
		// if current time is 23:59 and punch time is 0:00
		}else if(nowSeconds>=85800 && aDataSeconds<=600){
			nowDateCalendar.add(Calendar.DAY_OF_MONTH, 1);
		}
		
		// Example near midnight: event yesterday, now 00:05 (300 s), punch at 85900 s. Today moves
		// back to yesterday, the result is 0, and the punch stays 85900 instead of 172300. The
		// millisecond difference is divided by a full day and the fraction is dropped.
		return (int) ((nowDateCalendar.getTimeInMillis() - eventDateCalendar.getTimeInMillis()) / (24*60*60*1000) * (24*60*60));
	}
	
	/**
	 * Same control name that sendHttpServer sends, without the URL encoding.
	 */
	public String getFullControlName(){
		SimpleDateFormat dateFormat=new SimpleDateFormat("MMdd",Locale.US);
		return dateFormat.format(eventDate)+"_"+controlName;
	}
	
	public String getControlPassword(){
		return controlPassword;
	}
	
	/**
	 * Every display line is followed by a broadcast with the new list size.
	 */
	private void appendPunchTextList(String aText){
		punchTextList.add(aText);
		
		Intent intentForActivity = new Intent(ACTION_PUNCH_TEXT_LIST_REFRESHED);
		intentForActivity.putExtra(PARAM_KEY_TEXT_SIZE, punchTextList.size());
		sendBroadcast(intentForActivity);
	}
	
	public List<String> getPunchTextList(){
		return punchTextList;
	}
	
	/**
	 * Handles the result of every HTTP request. A retry notice is only displayed. While
	 * CONNECTING, only the currentSize reply or an error counts: the count starts the
	 * ControlThread, and an error ends the attempt. While CONNECTED, replies update the confirmed
	 * count, deliver remote commands and show returned messages, and errors are only shown. In
	 * DISCONNECTED every reply except a retry is ignored.
	 */
	private class HttpIntentServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context aContext, Intent aIntent) {
			String action = aIntent.getAction();
			if (action.equals(HttpIntentService.ACTION_RETRY)) {
				String message="Retry later ("+aIntent.getExtras().getString(HttpIntentService.PARAM_KEY_ERROR_MESSAGE)+")";
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
				if(connectionStatus==EConnectionStatus.CONNECTED){
					changeNotification(message);
				}
				
				String requestDataType=aIntent.getExtras().getString(HttpIntentService.PARAM_KEY_REQUEST_DATA_TYPE);
				writeLog("[HttpIntentServiceReceiver] "+(requestDataType==null?"":requestDataType)+" retry");
			
			}else if (connectionStatus == EConnectionStatus.CONNECTING) {
				boolean hasError=false;
				String errorMessage=null;
				if (action.equals(HttpIntentService.ACTION_DONE)) {
					String requestDataType=aIntent.getExtras().getString(HttpIntentService.PARAM_KEY_REQUEST_DATA_TYPE);
					if (requestDataType!=null &&
							requestDataType.equals(REQUEST_CURRENT_SIZE)) {
						writeLog("[HttpIntentServiceReceiver] "+requestDataType+" OK");
						String returnValue = aIntent.getExtras().getString(HttpIntentService.PARAM_KEY_RETURN_VALUE);
						
						if (returnValue != null) {
							try {
								// The server's current count becomes the base for later counts.
								// stopServiceRequested is cleared so that a stop left from the
								// previous session does not end the new one at once.
								originalSize = Integer.parseInt(returnValue);
								stopServiceRequested = false;

								ControlThread connectionThread = new ControlThread(deviceType,adapterAddressList);
								connectionThread.start();
							}catch(RuntimeException e){
								writeLog("[HttpIntentServiceReceiver] RuntimeException !",e);
								hasError=true;
								errorMessage="RuntimeException !";
							}
						} else {
							// A DONE without a return value counts as a network error and ends the
							// connection attempt.
							hasError=true;
							errorMessage="Network error";
						}
					}
				}else if(action.equals(HttpIntentService.ACTION_ERROR)){
					hasError=true;
					errorMessage=aIntent.getExtras().getString(HttpIntentService.PARAM_KEY_ERROR_MESSAGE);
				}
				
				if(hasError){
					writeLog("[HttpIntentServiceReceiver] Error : "+(errorMessage==null?"":errorMessage));
					if(errorMessage!=null){
						if(!errorMessage.equals("")){
							Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
						}
					}
					changeConnectionStatus(EConnectionStatus.DISCONNECTED, errorMessage);
				}
			
			}else if(connectionStatus==EConnectionStatus.CONNECTED){
				if (action.equals(HttpIntentService.ACTION_DONE)) {
					String message=aIntent.getExtras().getString(HttpIntentService.PARAM_KEY_RETURN_MESSAGE);
					if(message!=null){
						if(!message.equals("")){
							changeNotification(message);
							Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
						}
					}
					String requestDataType=aIntent.getExtras().getString(HttpIntentService.PARAM_KEY_REQUEST_DATA_TYPE);
					if(requestDataType!=null){
						if(!requestDataType.equals("")){
							writeLog("[HttpIntentServiceReceiver] "+requestDataType+" OK");
							
							//  append data to server
							if(requestDataType.equals(REQUEST_APPEND_DATA)){
								String returnValue = aIntent.getExtras().getString(HttpIntentService.PARAM_KEY_RETURN_VALUE);
								if (returnValue != null) {
									try {
										// Example: originalSize 120 and a returned count of 125
										// give serverReceivedSize 5.
										serverReceivedSize = Integer.parseInt(returnValue) - originalSize;
										
										//  broadcast
										Intent intentForActivity = new Intent(ACTION_SERVER_RECEIVED);
										intentForActivity.putExtra(PARAM_KEY_RECEIVED_SIZE, serverReceivedSize);
										intentForActivity.putExtra(PARAM_KEY_PUNCH_SIZE, punchDataList.size());
										sendBroadcast(intentForActivity);
									}catch(RuntimeException e){
										writeLog("[HttpIntentServiceReceiver] RuntimeException",e);
										Toast.makeText(getApplicationContext(), "RuntimeException in appending", Toast.LENGTH_SHORT).show();
									}
								}else{
									writeLog("[HttpIntentServiceReceiver] Network error");
									Toast.makeText(getApplicationContext(), "Network error", Toast.LENGTH_SHORT).show();
								}
							}
							
							//  execute command from server
							if(requestDataType.equals(REQUEST_REMOTE_COMMAND)){
								String returnValue = aIntent.getExtras().getString(HttpIntentService.PARAM_KEY_RETURN_VALUE);
								if(returnValue!=null){
									// Any other command value is ignored. Both flags are read by
									// the ControlThread loop.
									if(returnValue.equals(REMOTE_COMMAND_CHECK_COMM)){
										commCheckRequested = true;
									}else if(returnValue.equals(REMOTE_COMMAND_RECONNECT)){
										reconnectRequested = true;
										stopServiceRequested = true;
									}
								}
							}
							
							//  push one punch data to server
							if(requestDataType.equals(PUSH_PUNCH)){
								String returnValue = aIntent.getExtras().getString(HttpIntentService.PARAM_KEY_RETURN_VALUE);
								if (returnValue != null) {
									try {
										serverReceivedSize = Integer.parseInt(returnValue) - originalSize;
										
										//  broadcast
										Intent intentForActivity = new Intent(ACTION_SERVER_RECEIVED);
										intentForActivity.putExtra(PARAM_KEY_RECEIVED_SIZE, serverReceivedSize);
										intentForActivity.putExtra(PARAM_KEY_PUNCH_SIZE, punchDataList.size());
										sendBroadcast(intentForActivity);
									}catch(RuntimeException e){
										writeLog("[HttpIntentServiceReceiver] RuntimeException",e);
										Toast.makeText(getApplicationContext(), "RuntimeException !", Toast.LENGTH_SHORT).show();
									}
								}else{
									writeLog("[HttpIntentServiceReceiver] Network error");
									Toast.makeText(getApplicationContext(), "Network error", Toast.LENGTH_SHORT).show();
								}
							}
						}
					}
				}else if (action.equals(HttpIntentService.ACTION_ERROR)) {
					String message=aIntent.getExtras().getString(HttpIntentService.PARAM_KEY_ERROR_MESSAGE);
					if(message!=null){
						if(!message.equals("")){
							Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
							changeNotification(message);
						}
					}
					writeLog("[HttpIntentServiceReceiver] "+message);
				}
			}
		}
	}
	
	/**
	 * Collects the radio records of one SIAC card. recordList maps record index to the received
	 * frame, and recordSize is the total the frames announce. readStartDate and readLastDate are
	 * the phone times of the first and latest frame. sendCardNumberToServer marks that its punch
	 * was already raised, and allRecoredReceived marks a complete set.
	 */
	public class SiacRadioReceivedData{
		public int cardNumber;
		public Date readStartDate;
		public Date readLastDate;
		public int recordSize;
		public Map<Integer,int[]> recordList;
		public boolean sendCardNumberToServer;
		public boolean allRecoredReceived;
	}
	
	
	/**
	 * Runs one session of adapter connections. Each pass of its outer loop resolves the addresses
	 * to paired Bluetooth devices or USB serial drivers, opens them all, and starts a CommThread
	 * per adapter and a status timer. It then polls every two seconds. A dead CommThread closes
	 * everything and starts a new pass after two seconds; a stop request ends the thread,
	 * sometimes with a reconnect; failing to open an adapter ends the session with that error.
	 */
	private class ControlThread extends Thread {
		private EDeviceType deviceType;
		private String[] adapterAddressArrays;
		private Timer timer;
		
		/**
		 * The list is copied into an array, so replacing adapterAddressList during a reconnect
		 * does not affect this thread.
		 */
		public ControlThread(EDeviceType aDeviceType, List<String> aAdapterAddressList) {
			super("ControlThread");
			deviceType = aDeviceType;
			adapterAddressArrays = new String[aAdapterAddressList.size()];
			for (int i = 0; i < aAdapterAddressList.size(); i++) {
				adapterAddressArrays[i] = aAdapterAddressList.get(i);
			}
		}
		
		@Override
		public void run() {
			writeLog("[ControlThread] start");
			boolean isValid = true;
			String errorMessage = null;
			
			int adapterSize = adapterAddressArrays.length;
			BluetoothSocket [] bluetoothSocket = new BluetoothSocket[adapterSize];
			UsbSerialPort [] usbSerialPort = null;
			boolean usbInterfaceAvailable = false;

			UsbDeviceConnection [] usbDeviceConnection = null;
			// The USB arrays exist only from Ice Cream Sandwich on; below that no USB driver is
			// found, and every USB entry fails as unknown.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH){
				usbInterfaceAvailable=true;
				usbDeviceConnection = new UsbDeviceConnection[adapterSize];
				usbSerialPort = new UsbSerialPort[adapterSize];
			}

			// A new radio buffer for each session, shared by the CommThreads and
			// checkSiacRadioBufferTimeout.
			siacRadioBuffer = new HashMap<Integer, SiacRadioReceivedData>();
			boolean errorRetry = false;
			while(true){
				writeLog("[ControlThread] prepare devices");
				
				Set<BluetoothDevice> pairedDevices = null;
				// With Bluetooth off or missing, no address can be matched, so Bluetooth entries
				// fail as unknown.
				if(bluetoothAdapter != null && bluetoothAdapter.isEnabled()){
					pairedDevices = bluetoothAdapter.getBondedDevices();
				}

				UsbManager usbManager=null;
				List<UsbSerialDriver> usbSerialDriverList;
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH){
					usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
					usbSerialDriverList = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);
				}else{
					usbSerialDriverList=new ArrayList<UsbSerialDriver>();
				}

				for(int i = 0; i < adapterSize; i++){
					BluetoothDevice device = null;
					UsbSerialDriver usbDriver = null;
					
					// USB device names are paths containing '/', others are Bluetooth addresses
					if (adapterAddressArrays[i].indexOf('/') >= 0) {
						String usbDeviceName = adapterAddressArrays[i];
						for (UsbSerialDriver usd : usbSerialDriverList) {
							String fileName = usd.getDevice().getDeviceName();
							if (fileName != null && fileName.equals(usbDeviceName)) {
								usbDriver = usd;
								writeLog("[ControlThread] device " + i + " = " + usbDeviceName
										+ ", VID="+usbDriver.getDevice().getVendorId()
										+", DID="+usbDriver.getDevice().getDeviceId()
										+", PID="+usbDriver.getDevice().getProductId());
								break;
							}
						}
					} else if(pairedDevices != null){
						for (BluetoothDevice bd : pairedDevices) {
							if(bd.getAddress().equals(adapterAddressArrays[i])){
								device=bd;
								break;
							}
						}
					}
					
					// Preparation stops at the first entry that was not resolved, and the error
					// message names its address.
					if(device == null && usbDriver == null){
						isValid = false;
						errorMessage = "Socket is null : " + adapterAddressArrays[i];
						writeLog("[ControlThread] device is unknown " + adapterAddressArrays[i]);
						break;
					}
					
					try {
						if(device != null){
							// Creating the socket does not connect it; all sockets are connected
							// together in the next loop.
							bluetoothSocket[i] = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
						}else if(usbInterfaceAvailable && usbDriver != null){
							usbDeviceConnection[i] = usbManager.openDevice(usbDriver.getDevice());
							if(usbDeviceConnection[i] != null){
								// Only the first port of a USB driver is used.
								if(usbDriver.getPorts().size() == 0){
									isValid = false;
									writeLog("[ControlThread] port create failed : " + usbDriver.getDevice().getDeviceName());
								}else{
									usbSerialPort[i] = usbDriver.getPorts().get(0);
								}
							}else{
								isValid = false;
								writeLog("[ControlThread] port create failed : " + usbDriver.getDevice().getDeviceName());
							}
						}
					} catch(Exception e){
						isValid = false;
						errorMessage = e.getMessage();
						writeLog("[ControlThread] socket/port create failed",e);
						break;
					}
				}
				writeLog("[ConnectThread] connecting");
				
				// When an adapter could not be prepared nothing is connected, and what was
				// created for the others is closed below.
				for(int i = 0; isValid && i < adapterSize; i++){
					try {
						if(bluetoothSocket[i] != null){
							// Bluetooth connect blocks until the link is up or throws an
							// IOException.
							bluetoothSocket[i].connect();
						}else if(usbInterfaceAvailable && usbDeviceConnection[i] != null){
							usbSerialPort[i].open(usbDeviceConnection[i]);
						}
					} catch(IOException e){
						errorMessage = e.getMessage();
						isValid = false;
						writeLog("[ConnectThread] connection failed " + adapterAddressArrays[i], e);
						break;
					}
				}
				
				if(!isValid){
					for(int i = 0; i < adapterSize; i++){
						try {
							if(bluetoothSocket[i] != null){
								bluetoothSocket[i].close();
							}else if(usbInterfaceAvailable && usbSerialPort[i] != null){
								usbSerialPort[i].close();
							}
						} catch(IOException e1){}
						// A port that was never opened leaves its device connection open.
						if(usbInterfaceAvailable && usbDeviceConnection[i] != null){
							usbDeviceConnection[i].close();
						}
					}
					break;
				}
				
				writeLog("[ConnectThread] connected");
				// Only the first pass changes CONNECTING to CONNECTED; in a retry pass the status
				// is already CONNECTED.
				if(connectionStatus==EConnectionStatus.CONNECTING){
					changeConnectionStatus(EConnectionStatus.CONNECTED, null);
				}
				// After a comm error, a successful reopen is reported to the server as 'Comm
				// resumed'.
				if(errorRetry){
					String batteryInfo;
					try{
						SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss",Locale.US);
						Date now = new Date();
						batteryInfo="Comm resumed ("+ sdf.format(now)+ ")";
						sendHttpServer("command=battery&param="+
								URLEncoder.encode(URLEncoder.encode(batteryInfo,"UTF-8"),"UTF-8"),"",null,true);
					}catch(UnsupportedEncodingException e){}
				}
				
				CommThread[] commThread = new CommThread[adapterSize];
				for(int i = 0; i < adapterSize; i++){
					// Each CommThread gets either a socket or a USB port, and the other is null.
					commThread[i] = new CommThread(
							i,
							deviceType,
							adapterAddressArrays[i], 
							bluetoothSocket[i],
							!usbInterfaceAvailable?null:usbSerialPort[i]);
					commThread[i].start();
				}

				// A new timeout list for this pass. The timer from an earlier pass is cancelled
				// before the new one starts, and the first status report runs five seconds later.
				timeoutCardDataList=new ArrayList<int[]>();
				if(timer!=null){
					timer.cancel();
					timer = null;
				}
				timer = new Timer("BatteryStatusTimer");
				if(!satelliteMode){
					timer.scheduleAtFixedRate(new BatteryStatusSendTask(commThread), 5*1000, STATUS_TIMER_INTERVAL);
				}else{
					timer.scheduleAtFixedRate(new BatteryStatusSendTask(commThread), 5*1000, STATUS_TIMER_INTERVAL_FOR_SATELLITE);
				}
				
				// Each two-second tick looks for dead CommThreads, expires SIAC radio data,
				// advances a pending comm check and starts one if requested.
				boolean hasError = false;
				Integer checkingCommStatusCounter=null;
				while(!stopServiceRequested && !hasError){
					try{
						Thread.sleep(2000);
						
						for(int i = 0; i < adapterSize; i++){
							if(!commThread[i].isAlive()){
								errorMessage=commThread[i].getErrorMessage();
								raiseCommError(errorMessage);
								hasError=true;
								writeLog("[ConnectThread] error "+errorMessage+" at "+i);
								break;
							}
						}
						
						checkSiacRadioBufferTimeout();
						
						// checkingCommStatusCounter is null when no check is pending; otherwise it
						// counts ticks. The result is sent once no live thread is still without a
						// status, or after 10 ticks (about 20 s).
						if(checkingCommStatusCounter!=null){
							checkingCommStatusCounter++;
							
							boolean isChecking=false;
							String statusText=null;
							for(int i = 0; i < adapterSize; i++){
								if(commThread[i].isAlive()){
									String statusOfComm=commThread[i].getCommStatus();
									if(statusOfComm==null){
										isChecking=true;
									}else{
										if (statusText == null) {
											statusText = "";
										} else {
											statusText = statusText + ", ";
										}
										// Example: two SI adapters answering give '1=OK(5),
										// 2=OK(5)'. An EMIT adapter answers at once with an empty
										// status, giving '1='.
										statusText = statusText + Integer.toString(i + 1) + "="
												+ statusOfComm;
									} 
								}
							}
							
							if(!isChecking || checkingCommStatusCounter>=10){
								try{
									// If no adapter answered, the text is 'ERROR', followed by the
									// time.
									if(statusText==null) statusText="ERROR";
									SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss",Locale.US);
									Date now = new Date();
									statusText=statusText+" ("+ sdf.format(now)+ ")";
									sendHttpServer("command=commStatus&param="+
											URLEncoder.encode(URLEncoder.encode(statusText,"UTF-8"),"UTF-8"),"",null,true);
									
								}catch(UnsupportedEncodingException e){}
								checkingCommStatusCounter=null;
							}
						}
						
						if (commCheckRequested) {
							commCheckRequested = false;
							// The counter starts at 0 and first increases on the next tick, so
							// answers have at least two seconds to arrive.
							checkingCommStatusCounter=0;
							for (int i = 0; i < adapterSize; i++) {
								if(commThread[i].isAlive()){
									try {
										commThread[i].checkComm();
									} catch (IOException e) {
										writeLog("[ConnectThread] error ",e);
									}
								}
							}
						}
						
					}catch(InterruptedException e){
					}
				}
				writeLog("[ConnectThread] disconnecting");
				// disconnect closes each socket or port, so the blocked read returns or throws and
				// the CommThread ends without an error message.
				for(int i = 0; i < adapterSize; i++){
					if(commThread[i] != null){
						commThread[i].disconnect();
						commThread[i]=null;
					}
				}
				writeLog("[ConnectThread] disconnected");
				timer.cancel();
				timer=null;
				
				// A requested stop ends this thread. DISCONNECTED with reconnectRequested set
				// keeps the service alive, and the code below starts a new session.
				if(stopServiceRequested){
					if(timer!=null){
						timer.cancel();
						timer=null;
					}
					changeConnectionStatus(EConnectionStatus.DISCONNECTED, null);
					
					writeLog("[ConnectThread] finish");
					if(reconnectRequested){
						reconnectRequested=false;
						stopServiceRequested=false;
						
						// The new list keeps the Bluetooth addresses and replaces the old USB
						// names with every USB serial device that now has ports and permission, so
						// a removed or newly attached reader is handled.
						List<String> newAdapterAddressList=new ArrayList<String>();
						for(int i = 0; i < adapterSize; i++){
							if (adapterAddressArrays[i].indexOf('/') < 0) {
								newAdapterAddressList.add(adapterAddressArrays[i]);
							}
						}
						
						if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH){
							usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
							for (UsbSerialDriver usd : UsbSerialProber.getDefaultProber().findAllDrivers(usbManager)) {
								if(usd.getPorts()!=null){
									if(usd.getPorts().size()!=0){
										UsbDevice usbDevice=usd.getDevice();
										if(usbManager.hasPermission(usbDevice)){
											String deviceName = usbDevice.getDeviceName();
											newAdapterAddressList.add(deviceName);
										}
									}
								}
							}
						}
						
						adapterAddressList=newAdapterAddressList;
						writeLog("[ConnectThread] reconnect");
						// This is the same reset as connect. The new currentSize reply gives a
						// fresh originalSize, and HttpIntentServiceReceiver starts a new
						// ControlThread with the rebuilt list.
						punchDataList = new ArrayList<String>();
						punchDataSet = new HashSet<String>();
						partialDataSet = new HashSet<String>();
						serverReceivedSize = 0;
						punchTextList= new ArrayList<String>();
						changeConnectionStatus(EConnectionStatus.CONNECTING, null);
						sendHttpServer("request=" + REQUEST_CURRENT_SIZE,null,REQUEST_CURRENT_SIZE,false);
					}
					return;
				}
				
				// Reaching here means a CommThread died. The server is told 'Comm error', and the
				// outer loop reopens all adapters after two seconds.
				String batteryInfo;
				try{
					SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss",Locale.US);
					Date now = new Date();
					batteryInfo="Comm error ("+ sdf.format(now)+ ")";
					sendHttpServer("command=battery&param="+
							URLEncoder.encode(URLEncoder.encode(batteryInfo,"UTF-8"),"UTF-8"),"",null,true);
					
				}catch(UnsupportedEncodingException e){}
				
				errorRetry=true;
				try{
					writeLog("[ConnectThread] sleep 2sec.");
					Thread.sleep(2000);
				}catch(InterruptedException e){}
			}
			
			// Reached only when an adapter could not be prepared or connected. From CONNECTING
			// this reports a failed connection; from CONNECTED it reports 'Stopped' and stops the
			// service.
			changeConnectionStatus(EConnectionStatus.DISCONNECTED, errorMessage);
		}
		
		/**
		 * Expires the radio data of SIAC cards whose last frame is at least 5 s old. Expired
		 * entries are collected and removed under the buffer's monitor, then handled after the
		 * lock is released. A card whose punch was not raised yet gets one, timed by readStartDate
		 * on the phone clock with device index -1. Partial data is sent when enabled.
		 */
		private void checkSiacRadioBufferTimeout() {
			long nowDateTime = new Date().getTime();
			Map<Integer, SiacRadioReceivedData> removeBufferMap = new HashMap<Integer, SiacRadioReceivedData>();
			synchronized (siacRadioBuffer) {
				for (Map.Entry<Integer, BluetoothService.SiacRadioReceivedData> entry : siacRadioBuffer.entrySet()) {
					SiacRadioReceivedData radioData = entry.getValue();
					if (nowDateTime - radioData.readLastDate.getTime() >= 5 * 1000) {
						removeBufferMap.put(entry.getKey(), radioData);
					}
				}

				if (!removeBufferMap.isEmpty()) {
					for (Integer cardNumber : removeBufferMap.keySet()) {
						siacRadioBuffer.remove(cardNumber);
					}
				}
			}

			if (!removeBufferMap.isEmpty()) {
				for (SiacRadioReceivedData radioData : removeBufferMap.values()) {
					writeLog("[checkSiacRadioBufferTimeout] "+ Integer.toString(radioData.cardNumber));
					// Send to server
					if (!radioData.sendCardNumberToServer) {
						Calendar siacCal = Calendar.getInstance();
						siacCal.setTime(radioData.readStartDate);
						int dataSeconds = siacCal.get(Calendar.HOUR_OF_DAY) * 3600
								+ siacCal.get(Calendar.MINUTE) * 60
								+ siacCal.get(Calendar.SECOND);
						// Milliseconds are cut to tens (347 gives 340) and capped at 990.
						int dataMiliSeconds = (int) Math.floor(((double) siacCal.get(Calendar.MILLISECOND)) / 10) * 10;
						if (dataMiliSeconds >= 1000)
							dataMiliSeconds = 990;

						dataSeconds = dataSeconds + getDayPastSeconds(dataSeconds);

						// The timeout list only feeds the card count in the status text.
						synchronized (timeoutCardDataList) {
							timeoutCardDataList.add(new int[] { radioData.cardNumber, dataSeconds, dataMiliSeconds });
						}

						raiseCardNumberReceived(-1, radioData.cardNumber, dataSeconds, dataMiliSeconds, null);
						radioData.sendCardNumberToServer = true;
						writeLog("[checkSiacRadioBufferTimeout] send cardNumber");

					}
					
					if (sendPartialPunch) {
						sendSiacPartialData(radioData);
						writeLog("[checkSiacRadioBufferTimeout] send partial data");
					}
				}
			}
		}
		
	}
	
	/**
	 * Builds one partial string from the SIAC records received so far, in index order, skipping
	 * missing indexes. Each record gives a four-digit control code, then hhmmss, then three-digit
	 * milliseconds, and records are joined by '_'. Records whose operation mode (low five bits of
	 * byte 13) is not listed are left out, and nothing is sent if none qualifies.
	 */
	private void sendSiacPartialData(SiacRadioReceivedData aSiacPartialData){
		StringBuilder dataTextBuilder = null;
		for (int ri = 0; ri < aSiacPartialData.recordSize; ri++) {
			int[] rData=aSiacPartialData.recordList.get(ri);
			if(rData!=null){
				// Time as in the D3 handler: the low bit of byte 9 adds 43200 s, and bytes 10 and
				// 11 form the seconds. Byte 12 is scaled by 100/256 and then by 10, so 128 gives
				// 500.
				int dataSeconds=rData[10] * 256
						+ rData[11] + (rData[9] % 2 * 43200);
				int dataMiliSecond=(int) Math.floor(((double) (rData[12] * 100) / 256)) * 10;
				
				int remaining=dataSeconds;
				int second=remaining%60;
				remaining=(remaining-second)/60;
				int minute=remaining%60;
				remaining=(remaining-minute)/60;
				int hour=remaining;
				
				int operationModeCode=rData[13] & 0x1F;
				Integer controlCode=null;
				switch(operationModeCode){
					case 0x02:
					case 0x12:
						// Modes 0x02 and 0x12 take the control code from bytes 4 and 3 as in a
						// punch; the other two groups use fixed codes 0 and 9999. Example: code 31
						// at 13:00:00.500 gives '0031130000500'.
						controlCode=rData[4] + (rData[3] % 2 * 256);
						break;
					case 0x03:
					case 0x13:
						controlCode=0;
						break;
					case 0x04:
					case 0x14:
						controlCode=9999;
						break;
				}
				if(controlCode!=null){
					if(dataTextBuilder==null) dataTextBuilder=new StringBuilder();
					else dataTextBuilder.append("_");
					dataTextBuilder.append(String.format("%04d", controlCode)+
							String.format("%02d", hour)+
							String.format("%02d", minute)+
							String.format("%02d", second)+
							String.format("%03d", dataMiliSecond));
				}
			}
		}
		if(dataTextBuilder!=null){
			raisePartialCardReceived(EDeviceType.SI, aSiacPartialData.cardNumber, dataTextBuilder.toString());
		}
	}
	
	/**
	 * Periodic status report run by the ControlThread's timer. It counts the cards read by all
	 * CommThreads plus SIAC timeout punches, probes the USB ports and sends the battery text. In
	 * satellite mode the same request uploads every unconfirmed punch; otherwise the request asks
	 * the server for a remote command.
	 */
	private class BatteryStatusSendTask extends TimerTask{
		private CommThread[] commThread;
		
		public BatteryStatusSendTask(CommThread[] aCommThread){
			this.commThread = aCommThread;
		}
		
		@Override
		public void run() {
			int cardDataSize = 0;
			for(int i = 0; i < commThread.length; i++){
				if(commThread[i] != null){
					cardDataSize += commThread[i].getCardDataSize();
				}
			}
			synchronized (timeoutCardDataList){
				cardDataSize+=timeoutCardDataList.size();
			}
			
			boolean commError=false;
			// USB probing is skipped while a stop or reconnect is pending. At the first failing
			// port, any permitted USB serial device with ports triggers a reconnect; if there is
			// none, the status reads 'COMM ERROR'.
			if(!stopServiceRequested && !reconnectRequested){
				for(int i = 0; i < commThread.length; i++){
					if(commThread[i] != null){
						boolean usbRet=commThread[i].checkUsbSerialPort();
						if(!usbRet){
							writeLog("[BatteryStatusSendTask] UsbSerial error detected at "+i);
							
							boolean available=false;
							if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH){
								UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
								for (UsbSerialDriver usd : UsbSerialProber.getDefaultProber().findAllDrivers(usbManager)) {
									if(usd.getPorts()!=null){
										if(usd.getPorts().size()!=0){
											UsbDevice usbDevice=usd.getDevice();
											if(usbManager.hasPermission(usbDevice)){
												writeLog("[BatteryStatusSendTask] Available device : "+usbDevice.getDeviceName());
												available=true;
											}else{
												writeLog("[BatteryStatusSendTask] Not permitted : "+usbDevice.getDeviceName());
											}
										}
									}
								}
							}
							
							if(available){
								writeLog("[BatteryStatusSendTask] request reconnect");
								stopServiceRequested=true;
								reconnectRequested=true;
							}else{
								writeLog("[BatteryStatusSendTask] no available devices");
								commError=true;
							}
							break;
						}
					}
				}
			}
			
			Date now = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss",Locale.US);
			String batteryInfo;
			if(!commError){
				// Example: battery '85%' and 12 cards read give '85% 12 (10:30:00)'.
				batteryInfo=(batteryInfoReceiver == null?"---":batteryInfoReceiver.getBatteryInfo())+" "+Integer.toString(cardDataSize);
			}else{
				batteryInfo="COMM ERROR";
			}
			batteryInfo=batteryInfo+ " ("+ sdf.format(now)+ ")";
			
			try{
				if(satelliteMode){
					StringBuilder dataTextBuilder=new StringBuilder();
					// Batch format: the server count this upload starts from, then ';' and each
					// unconfirmed punch. Example: originalSize 120, serverReceivedSize 5 and 8
					// punches give '125' followed by punches 6 to 8. The reply's new count updates
					// serverReceivedSize.
					dataTextBuilder.append(serverReceivedSize+originalSize);
					int punchDataSize=punchDataList.size();
					for(int i=serverReceivedSize;i<punchDataSize;i++){
						dataTextBuilder.append(";"+punchDataList.get(i));
					}
					sendHttpServer("request=" + REQUEST_APPEND_DATA +
							"&param="+ dataTextBuilder.toString()+
							"&battery="+URLEncoder.encode(URLEncoder.encode(batteryInfo,"UTF-8"),"UTF-8"),
							"",REQUEST_APPEND_DATA,true);
				}else{
					// The reply to REQUEST_REMOTE_COMMAND may carry checkComm or reconnect, which
					// HttpIntentServiceReceiver handles.
					sendHttpServer("command=battery&param="+
							URLEncoder.encode(URLEncoder.encode(batteryInfo,"UTF-8"),"UTF-8"),"",REQUEST_REMOTE_COMMAND,true);
				}
				
			}catch(UnsupportedEncodingException e){}
			changeNotification(getString(R.string.message_battery_status)+" : "+batteryInfo);
		}
	}

	/**
	 * Reads one adapter's byte stream into a 4096-entry ring buffer and parses complete EMIT or SI
	 * frames from it, raising punches and partial card data. Positions are absolute:
	 * receivedBytesSize counts every byte received, checkedByteSize is the first byte not yet
	 * consumed, and getFromRingBuffer maps them modulo the buffer length. Any exception ends the
	 * thread, and errorMessage then tells the ControlThread why.
	 */
	private class CommThread extends Thread {
		private long checkedByteSize;
		private BluetoothSocket socket;
		private UsbSerialPort serialPort;
		private InputStream in;
		private OutputStream out;
		
		private EDeviceType deviceType;
		private String address;
		private int deviceIndex;
		private int[] ringBuffer;
		private int ringBufferPos;
		private long receivedBytesSize;
		/**
		 * Punches raised by this thread, kept only for the count in the status text. It has its
		 * own monitor because the timer thread reads its size.
		 */
		private List<int[]> cardDataList;
		/**
		 * Start position of an EMIT frame whose trailing entries are still being read; null when
		 * no frame is in progress.
		 */
		private Long emitReadingStartIndex;
		private Date emitReadingStartDate;
		private int lastCardNumber;
		private Date lastCardReadTime;
		private int lastControlCode;
		private int lastPartialCardNumber;
		private String errorMessage;
		/**
		 * Result of the last checkComm: null while an SI answer is pending, then 'OK(n)' or
		 * 'Error(IOException)', or empty for EMIT.
		 */
		private String commStatus;
		private boolean checkingCommStatus;
		private boolean disconnectRequested;
		
		public CommThread(int aDeviceIndex, EDeviceType aDeviceType, String aAddress,
				BluetoothSocket aSocket, UsbSerialPort aSerialPort) {
			super("CommThread_" + aDeviceIndex);
			deviceIndex = aDeviceIndex;
			deviceType = aDeviceType;
			address = aAddress;
			socket = aSocket;
			serialPort = aSerialPort;
			cardDataList = new ArrayList<int[]>();
		}
		
		public int getCardDataSize() {
			synchronized (cardDataList) {
				return cardDataList.size();
			}
		}
		
		@Override
		public void run() {
			try {
				if(socket != null){
					in = socket.getInputStream();
					out = socket.getOutputStream();
				}else{
					in = null;
					out = null;
				}
				
				// SI runs at 4800 or 38400 baud with 8 data bits and 1 stop bit; EMIT runs at 9600
				// baud with 2 stop bits.
				if(serialPort != null){
					if (deviceType == EDeviceType.SI) {
						if(usbBaudrate==4800){
							serialPort.setParameters(4800,8,1,UsbSerialPort.PARITY_NONE);
						}else{
							serialPort.setParameters(38400,8,1,UsbSerialPort.PARITY_NONE);
						}
					}else if (deviceType == EDeviceType.EMIT) {
						serialPort.setParameters(9600,8,2,UsbSerialPort.PARITY_NONE);
					}
				}
				
				// SI readers get SetMsMode first. The 0xF0 reply leads to GetProtocolConfig, and
				// the reply to that leads to a beep; see checkSiRingBuffer.
				if(deviceType == EDeviceType.SI){
					writeLog("[CommThread] send SetMsMode to "+address);
					sendSiSetMsMode(out,serialPort);
				}
				
				byte [] buffer = null;
				ringBuffer = new int[4096];
				ringBufferPos = 0;
				receivedBytesSize = 0;
				checkedByteSize=0;
				emitReadingStartIndex = null;
				emitReadingStartDate = null;
				while(true){
					int bytes;
					
					if(in != null){
						buffer = new byte[1024];
						// Bluetooth read blocks until data arrives. disconnect closes the socket,
						// and the flag check keeps a final read from being parsed.
						bytes = this.in.read(buffer); 
						if(disconnectRequested){
							break;
						}
					}else if(serialPort != null){
						buffer = new byte[1024];
						// USB read returns after at most USB_SERIAL_TIMEOUT, possibly with 0
						// bytes, in which case nothing is parsed.
						bytes = serialPort.read(buffer,USB_SERIAL_TIMEOUT);
						if(disconnectRequested){
							break;
						}
					}else{
						continue;
					}
					
					for (int i = 0; i < bytes; i++) {
						setToRingBuffer(buffer[i] & 0xFF);
					}
					if (bytes > 0) {
						checkRingBuffer(out,serialPort);
					}
				}
			} catch (Exception e) {
				// An exception caused by disconnect closing the stream is expected and leaves
				// errorMessage null.
				if(!disconnectRequested){
					writeLog("[CommThread] Exception at "+address, e);
					errorMessage = e.getMessage();
				}
			}
		}
		
		public void disconnect() {
			// The flag is set before closing, so the read loop treats the resulting exception or
			// return as a requested end.
			disconnectRequested=true;
			try {
				if(socket != null){
					socket.close();
				}else if(serialPort != null){
					serialPort.close();
				}
			} catch (IOException e) {
			}
		}
		
		/**
		 * Returns false when this thread's USB port is closed or reading its CD line throws, and
		 * the notification shows the reason. Bluetooth threads always return true.
		 */
		public boolean checkUsbSerialPort(){
			boolean ret=true;
			if(serialPort!=null){
				if(!serialPort.isOpen()){
					changeNotification("Serial port has been closed.");
					ret=false;
				}else{
					try{
						serialPort.getCD();
					}catch(IOException e){
						changeNotification("IOException !");
						writeLog("[CommThread] Exception at "+address,e);
						ret=false;
					}
				}
			}
			return ret;
		}
		
		public String getErrorMessage(){
			return errorMessage;
		}
		
		/**
		 * SI threads send GetProtocolConfig and wait for the 0x83 reply to fill commStatus; EMIT
		 * threads answer at once with an empty status.
		 */
		public void checkComm() throws IOException {
			if (deviceType == EDeviceType.SI) {
				commStatus = null;
				checkingCommStatus = true;
				sendSiGetProtocolConfig(out,serialPort);
			} else {
				commStatus = "";
			}
		}
		
		private void setToRingBuffer(int aByte) throws IOException {
			switch(deviceType){
				case EMIT:
					// EMIT bytes are stored XORed with 0xDF, so the parser compares decoded
					// values.
					ringBuffer[ringBufferPos] = aByte ^ 0xDF;
					break;
				case SI:
					ringBuffer[ringBufferPos] = aByte;
					break;
			}
			// The write position wraps at the buffer end, while receivedBytesSize keeps growing.
			ringBufferPos = (ringBufferPos + 1) % ringBuffer.length;
			receivedBytesSize++;
		}
		
		private void checkRingBuffer(OutputStream aOut, UsbSerialPort aSerialPort) throws IOException {
			switch(deviceType){
				case EMIT:
					checkEmitRingBuffer(aOut,aSerialPort);
					break;
				case SI:
					checkSiRingBuffer(aOut,aSerialPort);
					break;
			}
		}
		
		private int getFromRingBuffer(long aStartIndex, int aOffset) {
			// Example: index 4100 with offset 2 reads position 4102 % 4096 = 6.
			int pos = (int) ((aStartIndex + aOffset) % ringBuffer.length);
			return ringBuffer[pos];
		}
		
		/**
		 * Repeats while it makes progress. It first finds a ten-byte EMIT header, raises its punch
		 * and keeps its start, then reads the three-byte entries after it up to a terminator and
		 * sends partial data. Bytes where nothing was found are marked checked, except the last
		 * ten, which may hold the start of a header.
		 */
		private void checkEmitRingBuffer(OutputStream aOut, UsbSerialPort aSerialPort) throws IOException {
			Date nowDate=new Date();
			boolean reLoop;
			do {
				reLoop = false;
				
				if (emitReadingStartIndex == null) {
					// A header starts with two 0xFF bytes, its bytes 2 to 9 sum to 0 modulo 256,
					// byte 6 is at most 53 and the card number is from 1000 to 999999; anything
					// else is not accepted.
					for (long i = checkedByteSize; i < receivedBytesSize - 10; i++) {
						if (getFromRingBuffer(i, 0) == 0xFF && getFromRingBuffer(i, 1) == 0xFF) {
							int checksum=0;
							for(int dl = 2; dl <= 9; dl++){
								checksum=(checksum+getFromRingBuffer(i, dl))%256;
							}
							if(checksum!=0) continue;
							
							int [] returnArray=new int[10];
							
							for (int dl = 0; dl < 10; dl++) {
								returnArray[dl]=getFromRingBuffer(i,dl);
							}
							int productionWeek=returnArray[6];
							if(productionWeek<0 || productionWeek>53) continue;
							
							// The card number comes from bytes 4, 3 and 2, high to low. Example:
							// 0x40, 0xE2, 0x01 at offsets 2, 3, 4 give (1*256+226)*256+64 =
							// 123456.
							int cardNumber=(returnArray[4]*256+returnArray[3])*256+returnArray[2];
							if(cardNumber<1000 || cardNumber>999999) continue;
							
							writeLog("[CommThread] punch "+cardNumber+" received from "+address);
							
							if(cardNumber == lastCardNumber &&
									lastCardReadTime!=null &&
									nowDate.getTime()-lastCardReadTime.getTime()<10000){
								// same card read again within 10 seconds: ignore
							}else{
								Calendar calendar=Calendar.getInstance();
								calendar.setTime(nowDate);
								int seconds=calendar.get(Calendar.HOUR_OF_DAY)*3600+
										calendar.get(Calendar.MINUTE)*60+
										calendar.get(Calendar.SECOND);
								// The time is the phone clock when the bytes were parsed, with
								// milliseconds cut to tens (347 becomes 340) and whole event days
								// added by getDayPastSeconds.
								int milliseconds=(int)Math.floor(((double)calendar.get(Calendar.MILLISECOND)/10))*10;
								if(milliseconds>=1000) milliseconds=990;
								seconds+=getDayPastSeconds(seconds);
								
								synchronized (cardDataList) {
									cardDataList.add(new int[]{cardNumber, seconds, milliseconds});
								}
								raiseCardNumberReceived(deviceIndex, cardNumber, seconds, milliseconds, null);
								lastCardReadTime=new Date();
								lastCardNumber=cardNumber;
							}
							
							// Even an ignored repeat records the header position, so its entries
							// are parsed and the header is not found again; scanning resumes after
							// its ten bytes.
							emitReadingStartIndex = i;
							emitReadingStartDate=nowDate;
							checkedByteSize = i + 10;
							reLoop = true;
							break;
						}
					}
				}
				
				if(emitReadingStartIndex != null){
					for(int dataTimeIndex = 1; dataTimeIndex <= 50; dataTimeIndex++){
						// Entry k occupies offsets 10+3k to 12+3k and is inspected only once all
						// three bytes are in. Until then nothing matches, and the frame waits for
						// the next read.
						if(emitReadingStartIndex + 10 + dataTimeIndex*3 + 2 < receivedBytesSize){
							// A 0xFF in the first or third byte of an entry abandons the frame, so
							// a new header at that point can be found on the next pass.
							if (getFromRingBuffer(emitReadingStartIndex, 10 + dataTimeIndex*3) == 0xFF || 
									getFromRingBuffer(emitReadingStartIndex, 10 + dataTimeIndex*3 + 2) == 0xFF) {
								emitReadingStartIndex = null;
								reLoop = true;
								break;
							}else if((dataTimeIndex == 50) ||
									(
										(getFromRingBuffer(emitReadingStartIndex, 10 + dataTimeIndex*3) == 0) &&
										(getFromRingBuffer(emitReadingStartIndex, 10 + dataTimeIndex*3 + 1) == 0) &&
										(getFromRingBuffer(emitReadingStartIndex, 10 + dataTimeIndex*3 + 2) == 0)
									)){
								// An all-zero entry or entry 50 ends the frame. Entries 0 to k-1
								// become the partial data, unless this card's partial data was the
								// last one this thread sent.
								int cardNumber = (getFromRingBuffer(emitReadingStartIndex, 4)*256 + getFromRingBuffer(emitReadingStartIndex, 3))*256+getFromRingBuffer(emitReadingStartIndex, 2);
								if(sendPartialPunch && cardNumber!=lastPartialCardNumber){
									StringBuilder dataTextBuilder=new StringBuilder();
									dataTextBuilder.append(new SimpleDateFormat("yyyyMMddHHmmss",Locale.US).format(emitReadingStartDate));
									dataTextBuilder.append("_x_");
									dataTextBuilder.append(new DecimalFormat("00000000").format(cardNumber));
									dataTextBuilder.append("/mk2emd/");
									DecimalFormat df2=new DecimalFormat("00");
									DecimalFormat df3=new DecimalFormat("000");
									for(int dti=0;dti<dataTimeIndex;dti++){
										// In each entry the first byte is a three-digit code and
										// the next two bytes are seconds, third byte high.
										// Example: 3725 becomes hour 1, minute 2, second 5, so
										// code 31 gives '031010205'.
										int data=getFromRingBuffer(emitReadingStartIndex, 10 + dti*3 + 2)*256+getFromRingBuffer(emitReadingStartIndex, 10 + dti*3+1);
										int hour=data/3600;
										int minute=(data-hour*3600)/60;
										int second=data%60;
										String dataText=df3.format(getFromRingBuffer(emitReadingStartIndex, 10 + dti*3))+df2.format(hour)+df2.format(minute)+df2.format(second);
										if(dti!=0) dataTextBuilder.append("_");
										dataTextBuilder.append(dataText);
									}
									
									raisePartialCardReceived(EDeviceType.EMIT, cardNumber, dataTextBuilder.toString());
									lastPartialCardNumber=cardNumber;
								}
								emitReadingStartIndex = null;
								reLoop = true;
								break;
							}
						}
					}
				}
				
				if (!reLoop && emitReadingStartIndex == null) {
					// The last ten bytes stay unchecked, so a header split across two reads is
					// still found.
					if(receivedBytesSize - 10 > checkedByteSize){
						checkedByteSize = receivedBytesSize - 10;
					}
					break;
				}
			} while (reLoop);
		}
		
		/**
		 * Extracts every complete frame with a valid CRC from the unchecked bytes, then handles
		 * the frames in order. A frame is 0x02, command, length n, n data bytes, two CRC bytes and
		 * 0x03, n+6 bytes in all; the kept array holds its first n+3 bytes. If a frame start is
		 * found but its bytes have not all arrived, scanning stops and the bytes wait for the next
		 * read; otherwise unmatched bytes are logged in hex and skipped.
		 */
		private void checkSiRingBuffer(OutputStream aOut, UsbSerialPort aSerialPort) throws IOException {
			Date nowDate=new Date();
			List<int[]> returnArrayList = null;
			boolean reLoop,stockedData;
			do {
				reLoop = false;
				stockedData=false;
				for (long i = checkedByteSize; i < receivedBytesSize; i++) {
					if (getFromRingBuffer(i, 0) == 0x02) {
						int returnValueLength=getFromRingBuffer(i,2);
						if(i+returnValueLength+6>receivedBytesSize){
							stockedData=true;
							break;
						}
						
						if (getFromRingBuffer(i, returnValueLength+5) == 0x03) {
							int[] tmpCrc=new int[returnValueLength+2];
							for (int dl = 1; dl < returnValueLength+3; dl++) {
								tmpCrc[dl-1]=getFromRingBuffer(i, dl);
							}
							
							// The CRC is computed over command, length and data (offsets 1 to n+2)
							// and compared with offsets n+3 and n+4.
							int[] crc=SportIdentUtility.getSICommandCrc(tmpCrc);
							if (getFromRingBuffer(i, returnValueLength+3) == crc[0] &&
									getFromRingBuffer(i, returnValueLength+4) == crc[1]) {
								if(returnArrayList==null) returnArrayList=new ArrayList<int[]>();
								int arrayLength=returnValueLength+3;
								int[] returnArray=new int[arrayLength];
								for (int dl = 0; dl < arrayLength; dl++) {
									returnArray[dl]=getFromRingBuffer(i, dl);
								}
								returnArrayList.add(returnArray);
								
								// Moves past the whole frame: start + (n+3) + 3 bytes.
								checkedByteSize=i+arrayLength+3;
								
								reLoop = true;
								break;
							}
						}
					}
				}
			} while (reLoop);
			
			if(!stockedData && receivedBytesSize>checkedByteSize){
				StringBuilder sb=new StringBuilder();
				for(int i=0;i<(receivedBytesSize-checkedByteSize);i++){
					int value=getFromRingBuffer(checkedByteSize,i);
					sb.append((value<16?"0":"")+Integer.toHexString(value)+" ");
				}
				writeLog("[CommThread] skipped "+
						Long.toString(receivedBytesSize-checkedByteSize)+" bytes ( "+sb.toString()+") from "+address);
				checkedByteSize=receivedBytesSize;
			}

			if (returnArrayList != null) {
				for (int[] returnArray : returnArrayList) {
					try{
						int commandByte = returnArray[1];
						
						switch (commandByte) {
							// Reply to SetMsMode; the configuration is requested next.
							case 0xf0: {
								writeLog("[CommThread] command "+Integer.toHexString(commandByte)+" received from "+address);
								
								writeLog("[CommThread] send GetProtocolConfig to "+address);
								sendSiGetProtocolConfig(aOut,aSerialPort);
								
								break;
							}
							case 0x83: {
								writeLog("[CommThread] command "+Integer.toHexString(commandByte)+" received from "+address);
								
								// At start-up the configuration byte must have bits 0x01 and 0x02
								// set. Otherwise an IOException passes the RuntimeException
								// handler and ends this CommThread, and its text reaches the
								// activity through raiseCommError. During a comm check the reply
								// only fills commStatus from byte 4.
								if (!checkingCommStatus) {
									if (!((returnArray[6] & 0x01) == 0x01)) {
										throw new IOException("Set extended protocol 'ON'.");
									}
									if (!((returnArray[6] & 0x02) == 0x02)) {
										throw new IOException("Set auto send 'ON'.");
									}

									writeLog("[CommThread] send BeepFromStation to "+address);
									sendSiBeepFromStation(aOut,aSerialPort);
								} else {
									checkingCommStatus = false;
									commStatus = "OK("
											+ Integer.toString(returnArray[4]) + ")";
								}
								break;
							}
							case 0xD3: {
								// short card numbers: series byte (1 counts as 0) times 100000 plus a 16-bit number
								int cardNumber = 0;
								// Example: bytes 5 to 8 of 0x00, 0x03, 0x12, 0x34 give 300000+4660
								// = 304660. In all other cases bytes 6 to 8 form a 24-bit number.
								if(returnArray[5]==0x00 && returnArray[6]<=5){
									int cardSeries=returnArray[6]==0x01?0:returnArray[6];
									cardNumber = cardSeries * 100000+ returnArray[7] * 256+ returnArray[8];
								}else{
									cardNumber = (returnArray[6] * 256 + returnArray[7]) * 256+ returnArray[8];
								}
								
								if (cardNumber == 0) {
									break;
								}
								
								boolean isSiacRadioData=false;
								boolean isRadioLastRecord=false;
								SiacRadioReceivedData siacReceivedData=null;
								
								if ((returnArray[3] & 0x80) == 0x80) {  // for SIAC
									isSiacRadioData = true;
									
									boolean isValidRecord = true;
									// A record with byte 4 of 0xFF and byte 13 of 0x01 carries no
									// index. It only refreshes readLastDate and never completes
									// the card.
									if (returnArray[4] == 0xFF && returnArray[13] == 0x01) {
										isValidRecord = false;
									}

									int siacIndex = 0;
									int siacSize = 0;
									if (isValidRecord) {
										// Bytes 14 and 15 give this record's index and the total;
										// the punch is raised with the last index, for example
										// index 2 of a total of 3.
										siacIndex = returnArray[14];
										siacSize = returnArray[15];
										if (isValidRecord && siacIndex == siacSize - 1)
											isRadioLastRecord = true;
									}
									
									synchronized(siacRadioBuffer){
										siacReceivedData = siacRadioBuffer.get(cardNumber);
										if (siacReceivedData == null) {
											siacReceivedData = new SiacRadioReceivedData();
											
											siacReceivedData.cardNumber = cardNumber;
											siacReceivedData.readStartDate = nowDate;
											if (isValidRecord) {
												siacReceivedData.recordSize = siacSize;
												siacReceivedData.recordList = new HashMap<Integer, int[]>();
											}
											siacRadioBuffer.put(cardNumber, siacReceivedData);
											
										} else {
											if (isValidRecord) {
												// A changed total discards the records collected so
												// far.
												if (siacReceivedData.recordList == null
														|| siacReceivedData.recordSize != siacSize) {
													siacReceivedData.recordSize = siacSize;
													siacReceivedData.recordList = new HashMap<Integer, int[]>();
												}
											}
										}

										if (isValidRecord && siacIndex < siacSize)
											siacReceivedData.recordList.put(siacIndex, returnArray);
										siacReceivedData.readLastDate = nowDate;

										// A complete set leaves the buffer at once, so the timeout
										// check never handles it; its partial data is sent below.
										if (isValidRecord
												&& siacReceivedData.recordList.size() >= siacSize) {
											siacReceivedData.allRecoredReceived = true;
											siacRadioBuffer.remove(cardNumber);
										}
									}
									
								}

								if (!isSiacRadioData || isRadioLastRecord) {
									
									// Station time: the low bit of byte 9 adds 43200 s, and bytes
									// 10 and 11 give seconds, so 1, 0x0E, 0x10 give 46800, which
									// is 13:00:00. Byte 12 gives milliseconds: 128 becomes 500.
									int dataSeconds = returnArray[10] * 256
											+ returnArray[11] + (returnArray[9] % 2 * 43200);
									dataSeconds=dataSeconds+getDayPastSeconds(dataSeconds);
									
									int dataMiliSecond=(int)Math.floor(((double)returnArray[12]*100/256))*10;
									if(dataMiliSecond>=1000) dataMiliSecond=990;
									
									// The control code is byte 4, plus 256 when byte 3 is odd.
									int controlCode = returnArray[4] + (returnArray[3] % 2 * 256);
									
									writeLog("[CommThread] punch "+cardNumber+" received from "+address);

									// The same card at the same control within 5 s of the last
									// accepted punch is dropped; raiseCardNumberReceived also
									// drops exact repeats.
									if(cardNumber != lastCardNumber ||
											controlCode != lastControlCode ||
											lastCardReadTime==null ||
											nowDate.getTime()-lastCardReadTime.getTime()>=5000){
										synchronized (cardDataList) {
											cardDataList.add(new int[] { cardNumber, dataSeconds, dataMiliSecond, controlCode });
										}
										raiseCardNumberReceived(deviceIndex, cardNumber, dataSeconds, dataMiliSecond, controlCode);
										lastCardReadTime=new Date();
										lastCardNumber = cardNumber;
									}
									
									// Marks the radio data, so the timeout check does not raise a
									// second punch for this card.
									if(isSiacRadioData && siacReceivedData!=null){
										siacReceivedData.sendCardNumberToServer = true;
									}
									// Non-SIAC partial data, for example code 31 at 46800 s and
									// 500 ms gives '0031130000500'.
									if(!isSiacRadioData&&sendPartialPunch&&(cardNumber!=lastPartialCardNumber||controlCode != lastControlCode)){
										int remaining=dataSeconds;
										int second=remaining%60;
										remaining=(remaining-second)/60;
										int minute=remaining%60;
										remaining=(remaining-minute)/60;
										int hour=remaining;
										
										String dataText=String.format("%04d", controlCode)+
												String.format("%02d", hour)+
												String.format("%02d", minute)+
												String.format("%02d", second)+
												String.format("%03d", dataMiliSecond);
										raisePartialCardReceived(EDeviceType.SI, cardNumber, dataText);
										lastPartialCardNumber=cardNumber;
									}
									// Updated for every handled punch, so the 5 s repeat check
									// compares with the previous control.
									lastControlCode=controlCode;
								}
								
								if(isSiacRadioData && sendPartialPunch && siacReceivedData!=null && siacReceivedData.allRecoredReceived){
									
									if(cardNumber!=lastPartialCardNumber){
										sendSiacPartialData(siacReceivedData);
										lastPartialCardNumber=cardNumber;
									}
									
								}
								
								break;
							}
							default:
								writeLog("[CommThread] command "+Integer.toHexString(commandByte)+" received from "+address);
								break;
						}
					}catch(RuntimeException e){
						writeLog(e.getMessage(),e);
					}
				}
			}
		}
		
		private void sendSiSetMsMode(OutputStream aOut, UsbSerialPort aSerialPort) {
			byte command = (byte) 0xF0;
			// 'M' (0x4D) selects master mode
			byte [] arguments = new byte [] { (byte)'M' }; 
			sendSiCommand(aOut, aSerialPort, command, arguments, true);
		}
		
		/**
		 * Asks for the protocol configuration; the answer is the 0x83 frame handled in
		 * checkSiRingBuffer.
		 */
		private void sendSiGetProtocolConfig(OutputStream aOut, UsbSerialPort aSerialPort) {
			byte command = (byte) 0x83;
			byte [] arguments = new byte [] { 
				(byte) 't', 
				(byte) 0x01 };
			sendSiCommand(aOut, aSerialPort, command, arguments, true);
		}

		/**
		 * Sent once the configuration check passes.
		 */
		private void sendSiBeepFromStation(OutputStream aOut,UsbSerialPort aSerialPort) {
			byte command = (byte) 0xF9;
			byte[] arguments = new byte[]{(byte) 0x01};
			sendSiCommand(aOut, aSerialPort, command, arguments, true);
		}
		
		/**
		 * Writes an extended command from a new thread after a 200 ms pause, so the caller,
		 * usually the reading CommThread, does not block. The frame from
		 * SportIdentUtility.getSIExtendedCommand goes to the Bluetooth stream if there is one,
		 * else to the USB port. A write failure during a comm check sets commStatus to an error.
		 */
		private void sendSiCommand(final OutputStream aOut, final UsbSerialPort aSerialPort,
				final byte aCommand, final byte [] aArguments, final boolean aUseCompleteSequence) {
			Thread thread = new Thread("SendSICommand") {
				public void run() {
					try {
						sleep(200);
					} catch(InterruptedException e1) {}
					
					try {
						if(aOut != null){
							aOut.write(SportIdentUtility.getSIExtendedCommand(
									aCommand, aArguments, aUseCompleteSequence));
							aOut.flush();
						}else if(aSerialPort != null){
							aSerialPort.write(SportIdentUtility.getSIExtendedCommand(
									aCommand, aArguments, aUseCompleteSequence), USB_SERIAL_TIMEOUT);
						}
					} catch (IOException e) {
						writeLog("[CommThread] IOException at "+address, e);
						if(checkingCommStatus){
							checkingCommStatus = false;
							commStatus = "Error(IOException)";
						}
					}
				}
			};
			thread.start();
		}
		
		public String getCommStatus(){
			return commStatus;
		}
	}
}

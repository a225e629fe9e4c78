/*
 * Shows live status of a BLE device over a GATT connection already held by BluetoothLeService, and
 * opens the other screens from buttons. On create it registers a broadcast receiver and, outside
 * demo mode, disables the function buttons and starts service discovery. The discovered broadcast
 * makes checkServiceCharacter cache characteristics in static fields. Each onResume starts a
 * MyThread that reads char2, char1 and char3 in turn and then signals a main-thread Handler. Read
 * replies come back as ACTION_DATA_READ broadcasts and are stored in the fffN_read_data arrays;
 * the Handler renders them into two TextViews and enables the buttons once a valid status reply is
 * seen.
 */
package galvetra.andriod.ble.chunfengauto;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import galvetra.andriod.ble.common.BluetoothLeService;
import galvetra.andriod.ble.common.GattInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for all five buttons registered in onCreate; onClick branches on the
 * view id.
 */
public class DeviceActivity extends Activity implements View.OnClickListener{
	
	// Log
	private static String TAG = "DeviceActivity";
	/**
	 * Handed to mBtLeService.waitIdle after each read request, before the polling thread posts its
	 * refresh message.
	 */
	private static final int GATT_TIMEOUT = 100;
	private static final int FWUPDATE_ACT_REQ = 1;
    public static final String ACT_MODE = "ACT_MODE";
	
	//BluetoothGattCharacteristic
	static BluetoothGattCharacteristic gattCharacteristic_char1 = null;
	static BluetoothGattCharacteristic gattCharacteristic_char2 = null;
	static BluetoothGattCharacteristic gattCharacteristic_char3 = null;
	static BluetoothGattCharacteristic gattCharacteristic_char4 = null;
	static BluetoothGattCharacteristic gattCharacteristic_char5 = null;
	static BluetoothGattCharacteristic gattCharacteristic_char6 = null;
	static BluetoothGattCharacteristic gattCharacteristic_char7 = null;
	static BluetoothGattCharacteristic gattCharacteristic_char8 = null;
	static BluetoothGattCharacteristic gattCharacteristic_char9 = null;
	private static BluetoothManager mBluetoothManager;
	static BluetoothGattCharacteristic mCharIdentify = null;
	static BluetoothGattCharacteristic mCharBlock 	 = null;
	/**
	 * Average of the last two brightness readings, written by update_preset_brightness_volt; it is
	 * static, so it outlives this instance.
	 */
	static byte present_brightness = 0;
	static byte[] product_model = null;
	static byte[] soft_version = new byte[10];
	
	private BluetoothLeService mBtLeService = null;
	private BluetoothGatt mBtGatt = null;
	private List<BluetoothGattService> mServiceList = null;	
	
	// 信息
	private boolean mServicesRdy = false;
	private boolean mIsReceiving = false;
	
	// 设备
	private BluetoothGattService mOadService = null;
	private BluetoothGattService mConnControlService = null;
	
	// Activity
	private boolean mBleSupported = true;
	private boolean mScanning = false;
	private BluetoothAdapter mBtAdapter = null;
	private BluetoothDevice mBluetoothDevice = null;
	private BluetoothLeService mBluetoothLeService = null;
	
	// Housekeeping
	private String[] mDeviceFilter = null;

	//处理读通道返回数据
	byte[] fff1_read_data = null;
	byte[] fff2_read_data = null;
	byte[] fff3_read_data = null;
	byte[] fff4_read_data = null;
	
	/**
	 * Two-slot ring of brightness samples; present_brightness_cnt is the next slot to write and
	 * alternates 0, 1, 0, 1.
	 */
	private byte present_brightness_arr[] = new byte[2];
	private byte present_brightness_cnt = 0;
	
	private android.os.Handler mHandler = null;
	/**
	 * Set in onResume and cleared in onPause; volatile because MyThread reads it from its own
	 * thread, and thread is volatile for the same reason, since run compares itself against it.
	 */
	private volatile boolean MyThreadRunning = false;
	private volatile MyThread thread;
	
	/**
	 * The last voltage and brightness texts shown. "-----" means no valid reply yet, which the
	 * update methods detect with contains("-"), so each half of the shared line can be drawn on
	 * its own.
	 */
	private String st_present_volt = "-----";
	private String st_present_brightness = "-----";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		
		// Static characteristic references survive from any earlier instance, so they are cleared
		// before the layout loads. Otherwise MyThread could read through characteristics left from
		// a previous connection before discovery finishes.
		super.onCreate(savedInstanceState);
		
		// reset gattCharacteristic
		gattCharacteristic_char1 = null;
		gattCharacteristic_char2 = null;
		gattCharacteristic_char3 = null;
		gattCharacteristic_char4 = null;
		gattCharacteristic_char5 = null;
		gattCharacteristic_char6 = null;
		gattCharacteristic_char7 = null;
		gattCharacteristic_char8 = null;
		gattCharacteristic_char9 = null;
		mCharIdentify = null;
		mCharBlock = null;
		Log.d(TAG,"init gattCharacteristic. ");
		
		// show layout
		setContentView(R.layout.device_scan_main);

		Log.d(TAG,"+++R.layout.device_scan_main ");
		// GUI
		findViewById(R.id.fun_set_bt).setOnClickListener(this);
		findViewById(R.id.fun_test_bt).setOnClickListener(this);
		findViewById(R.id.software_upgrade_bt).setOnClickListener(this);
		findViewById(R.id.fun_description_bt).setOnClickListener(this);
		findViewById(R.id.latest_product_bt).setOnClickListener(this);
		
		// Service
		mBtLeService = BluetoothLeService.getInstance();
		mServiceList = new ArrayList<BluetoothGattService>();
		
		mainOnCreate();
	}
	
	public void mainOnCreate() {
		// Registered before discovery starts so the ACTION_GATT_SERVICES_DISCOVERED broadcast can
		// reach checkServiceCharacter; onDestroy unregisters it.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		Log.d(TAG,"registerReceiver mGattUpdateReceiver");
		
		// In demo mode no discovery is started here and the buttons are not disabled.
		if(true == MainActivity.demo_act_mode){
			Log.i(TAG,"app_demo proc");
		}
		else{
			// Initialize GUI
			setButtonState(false);
			
			// Initialize service discovery
			discoverServices();
		}
		
		// Created on the main thread, so handleMessage runs there and may touch views. It ignores
		// msg.what and redraws in a fixed order: voltage, then light state, then brightness. The
		// voltage and brightness methods write the same TextView, each merging in the other's
		// cached string, so the final text carries both.
		mHandler = new android.os.Handler()
        {     
        	public void handleMessage(Message msg){
                Log.i(TAG,"handleMessage");
                super.handleMessage(msg); 
                //刷新蓝牙主界面初始化信息
                update_present_volt_new();
                update_auto_light_state_new();
                update_preset_brightness_new();
        	}
        };     
	}
	
	@Override
	public void onDestroy() {		
		super.onDestroy();		
		Log.d(TAG,"Destroy");
		if (mBluetoothLeService != null) {
			Log.d(TAG,"Destroy  scanLeDevice(false), mBluetoothLeService.close()");
			mBluetoothLeService.close();
			mBluetoothLeService = null;
		}
		// Pairs with the registerReceiver in mainOnCreate; Android throws IllegalArgumentException
		// when unregistering a receiver that is not registered.
		unregisterReceiver(mGattUpdateReceiver);
		Log.d(TAG,"unregisterReceiver mGattUpdateReceiver");

		
	}
	
	@Override
	protected void onResume() 
	{
		Log.d(TAG, "onResume");
		
		super.onResume();
 		
 		if (!mIsReceiving) {
 			mIsReceiving = true;
 		}
        // The flag is set before start so the new thread passes its first loop check, and
        // assigning thread makes any older thread fail its this == thread test.
        MyThreadRunning = true;
 		thread = new MyThread(); 
        thread.start();
	}
	
	@Override
	protected void onPause() 
	{
		Log.d(TAG, "onPause");
		
		super.onPause();
 		
 		if (mIsReceiving) {
 			mIsReceiving = false; 		
 		}
 		
 		MyThreadRunning = false;
	}


	// Local Broadcast receiver
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Log.d(TAG, "action: " + action);
			if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)){
				// Status defaults to GATT_SUCCESS when the extra is absent. Characteristics are
				// scanned even when discovery reports failure; the status is only logged.
				int status = intent.getIntExtra(BluetoothLeService.EXTRA_STATUS, BluetoothGatt.GATT_SUCCESS);
				checkServiceCharacter();
				if(status != BluetoothGatt.GATT_SUCCESS){
					Log.e(TAG, "Service discovery failed status= " + status);
				}
			}
			else if (BluetoothLeService.ACTION_DATA_NOTIFY.equals(action)){
				byte[] value = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
				String uuidStr = intent.getStringExtra(BluetoothLeService.EXTRA_UUID);
				onCharacteristicChanged(uuidStr,value);
			}
			else if (BluetoothLeService.ACTION_DATA_WRITE.equals(action)){
				int status = intent.getIntExtra(BluetoothLeService.EXTRA_STATUS, BluetoothGatt.GATT_SUCCESS);
				String uuidStr = intent.getStringExtra(BluetoothLeService.EXTRA_UUID);
				onCharacteristicWrite(uuidStr, status);
			}
			else if (BluetoothLeService.ACTION_DATA_READ.equals(action)){
				// Read replies carry the characteristic UUID as a string, which
				// onCharacteristicsRead matches against the cached characteristics to pick a
				// buffer.
				int status = intent.getIntExtra(BluetoothLeService.EXTRA_STATUS, BluetoothGatt.GATT_SUCCESS);
				String uuidStr = intent.getStringExtra(BluetoothLeService.EXTRA_UUID);
				byte[] value = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
				onCharacteristicsRead(uuidStr, value, status);
			}
			else {
				Log.w(TAG, "Unknown action: " + action);
			}
		}
	};
	
	/**
	 * Polls every 500 ms until onPause clears MyThreadRunning or onResume starts another. The flag
	 * is checked only at the top of the loop, so one more read and refresh can follow onPause.
	 * Nothing is read until both char1 and char2 are found.
	 */
	public class MyThread extends Thread 
    {
         public void run()
         {
           // read_cnt drives the schedule: counts 0 and 3 read char2; after that, even counts read
           // char3 when it exists and odd counts read char1. Trace: 0 reads char2, 1 char1, 2
           // char3, 3 char2, 4 char3, 5 char1, 6 char3. So char2 is read on the first and fourth
           // ticks, and then the alternation takes over. Without char3 every other tick reads
           // char1.
           int read_cnt = 0;
           while((true == MyThreadRunning) && (this == thread)){
        	   try {
        		   Thread.sleep(500);
        	   } 
        	   catch (InterruptedException e) {
        		   e.printStackTrace();
        	   }
        	   if((gattCharacteristic_char1 != null) && (gattCharacteristic_char2 != null)){
		        	if((0 == read_cnt) || (3 == read_cnt)){
		        		//读当前串口软件版本号和当前工作电流值
		        		mBtLeService.readCharacteristic(gattCharacteristic_char2); 
		        		read_cnt++;
		        		Log.i(TAG,"read_product_soft_version gattCharacteristic_char2: "+gattCharacteristic_char2.getUuid().toString());
		        	}else{
		        		//读取蓝牙当前状态值和工作电压值
		        		if((gattCharacteristic_char3 != null) && (read_cnt%2 == 0)){
		        			mBtLeService.readCharacteristic(gattCharacteristic_char3); 
		        			Log.i(TAG,"read gattCharacteristic_char3: "+gattCharacteristic_char3.getUuid().toString());
		        		}
		        		else{
		        			mBtLeService.readCharacteristic(gattCharacteristic_char1); 
		        			Log.i(TAG,"read gattCharacteristic_char1: "+gattCharacteristic_char1.getUuid().toString());
		        		}
		        		read_cnt++;
		        	}
		        	// After waitIdle returns, a message with what = 1 asks the Handler to redraw
		        	// from the fffN buffers as they stand at that moment.
		        	mBtLeService.waitIdle(GATT_TIMEOUT);
		        	Message msg = new Message();  
	                msg.what = 1;  
	                mHandler.sendMessage(msg);
        	   }
        	   
           }
         }
    }    
	
	/**
	 * Lists exactly the four actions mGattUpdateReceiver handles; an action added there must also
	 * be added here before it is delivered.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter fi = new IntentFilter();
		fi.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
		fi.addAction(BluetoothLeService.ACTION_DATA_NOTIFY);
		fi.addAction(BluetoothLeService.ACTION_DATA_WRITE);
		fi.addAction(BluetoothLeService.ACTION_DATA_READ);		
		return fi;
	}
	
	private void checkServiceCharacter() {
		
		// Service references are cleared first so a rerun keeps nothing from an earlier discovery.
		// Static characteristic fields are not cleared here; they are only overwritten when a
		// matching UUID is found.
		mOadService = null;
		mConnControlService = null;
		
		
		// If getSupportedGattServices throws, a long toast is shown and the method returns with
		// mServicesRdy false and every characteristic field left as it was.
		try {
			// 获取该设备支持的服务列表
			mServiceList = mBtLeService.getSupportedGattServices();
        } catch (Exception e) {
        	e.printStackTrace();   
        	mServicesRdy = false;   	
        	
        	Toast.makeText(this, "4 发现服务失败 mServiceList = null", Toast.LENGTH_LONG).show();
        	return;
        }

	
		Log.d(TAG,"start to checkServiceCharacter:mServiceList.size: " + mServiceList.size());
		// 循环每一个服务
		for(int i = 0; i < mServiceList.size(); i++){

			BluetoothGattService srv = mServiceList.get(i);
			Log.d(TAG,i+"GattService:" + srv.getUuid().toString());
			// 如果是OAD升级服务
			if(srv.getUuid().equals(GattInfo.OAD_SERVICE_UUID)){
				mOadService = srv;
				List<BluetoothGattCharacteristic> mCharListOad = mOadService.getCharacteristics();
				// 判断是否是 两个特征
				if(mCharListOad.size() == 2){
					// 拿出该两个特征
					mCharIdentify = mCharListOad.get(0);
					mCharBlock = mCharListOad.get(1);
				}
			}
			// 如果是连接控制服务
			else if(srv.getUuid().equals(GattInfo.CC_SERVICE_UUID)){
				mConnControlService = srv;
			}
			else if(srv.getUuid().equals(GattInfo.SPRING_CAR_SERVICE_UUID)){
				List<BluetoothGattCharacteristic> gattCharacteristics = 
						srv.getCharacteristics();
				//循环列表中每一个特征
				for (BluetoothGattCharacteristic gattCharacteristic:gattCharacteristics) {
					Log.d(TAG,"---->char uuid:" + gattCharacteristic.getUuid());

					int permission = gattCharacteristic.getPermissions();
					Log.d(TAG,"---->char permission:" + Utils.getCharPermission(permission));

					int property = gattCharacteristic.getProperties();
					Log.d(TAG,"---->char property:" + Utils.getCharPropertie(property));

					byte[] data = gattCharacteristic.getValue();
					if (data != null && data.length > 0) {
						Log.e(TAG,"---->char value:" + new String(data));
					}
					if(gattCharacteristic.getUuid().equals(GattInfo.SPRING_CAR_UUID_CHAR1)){
						gattCharacteristic_char1 = gattCharacteristic;	
						Log.i(TAG,"+++++++++UUID_CHAR1");
					}
					else if(gattCharacteristic.getUuid().equals(GattInfo.SPRING_CAR_UUID_CHAR2)){
						gattCharacteristic_char2 = gattCharacteristic;	
						Log.i(TAG,"+++++++++UUID_CHAR2");
					}
					else if(gattCharacteristic.getUuid().equals(GattInfo.SPRING_CAR_UUID_CHAR3)){
						gattCharacteristic_char3 = gattCharacteristic;	
						Log.i(TAG,"+++++++++UUID_CHAR3");
					}
					else if(gattCharacteristic.getUuid().equals(GattInfo.SPRING_CAR_UUID_CHAR4)){
						gattCharacteristic_char4 = gattCharacteristic;
						Log.i(TAG,"+++++++++UUID_CHAR4");
					}
					else if(gattCharacteristic.getUuid().equals(GattInfo.SPRING_CAR_UUID_CHAR5)){
						gattCharacteristic_char5 = gattCharacteristic;
						Log.i(TAG,"+++++++++UUID_CHAR5");
					}
					else if(gattCharacteristic.getUuid().equals(GattInfo.SPRING_CAR_UUID_CHAR6)){
						gattCharacteristic_char6 = gattCharacteristic;
						Log.i(TAG,"+++++++++UUID_CHAR6");
					}
					else if(gattCharacteristic.getUuid().equals(GattInfo.SPRING_CAR_UUID_CHAR7)){
						gattCharacteristic_char7 = gattCharacteristic;
						Log.i(TAG,"+++++++++UUID_CHAR7");
					}
					else if(gattCharacteristic.getUuid().equals(GattInfo.SPRING_CAR_UUID_CHAR8)){
						gattCharacteristic_char8 = gattCharacteristic;
						Log.i(TAG,"+++++++++UUID_CHAR8");
					}
					else if(gattCharacteristic.getUuid().equals(GattInfo.SPRING_CAR_UUID_CHAR9)){
						gattCharacteristic_char9 = gattCharacteristic;
						Log.i(TAG,"+++++++++UUID_CHAR9");
					}
				}
				
			}
		}
		
		// Set even when no wanted service was found; here it only means the list was scanned.
		mServicesRdy = true;			
	}
		
	/*****************************************************************************
	 * Housekeeping methods
	 ****************************************************************************/
	
	
	private void discoverServices() {
		// Pauses 500 ms on the calling thread, which is the main thread when called from onCreate,
		// before fetching the GATT. Results arrive later as a broadcast, not as a return value.
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mBtGatt = BluetoothLeService.getBtGatt();		
		// discoverServices only starts the operation. When it starts, the old list is cleared, and
		// checkServiceCharacter later replaces it with the service's list.
		if (mBtGatt.discoverServices()) {
			Log.i(TAG,"START SERVICE DISCOVERY");
			mServiceList.clear();
		} else {
			Log.e(TAG, "Service discovery start failed");
		}
	}


	/**
	 * BLE operation callbacks. 
	 */	
	private void onCharacteristicWrite(String uuidStr, int status) {
		Log.d(TAG,"onCharacteristicWrite: "+uuidStr);
	}
	
	private void onCharacteristicChanged(String uuidStr, byte[] value) {		
	}
	
	private void onCharacteristicsRead(String uuidStr,byte[] value, int status){
		Log.i(TAG,"onCharacteristicsRead: "+uuidStr);
		// The UUID is compared against char1 to char4 in that order, and the first match wins.
		// Only a char2 reply triggers work at once; the others wait for the next Handler redraw.
		if(uuidStr.equals(gattCharacteristic_char1.getUuid().toString())){
			Log.d(TAG,"fff1_read_data result back");
			fff1_read_data = value; 
		}
		else if(uuidStr.equals(gattCharacteristic_char2.getUuid().toString())){ 
			Log.d(TAG,"fff2_read_data result back");
			fff2_read_data = value;
			update_product_model_soft_version();
		}
		else if(uuidStr.equals(gattCharacteristic_char3.getUuid().toString())){
			Log.d(TAG,"fff3_read_data result back");
			fff3_read_data = value;
		}
		else if(uuidStr.equals(gattCharacteristic_char4.getUuid().toString())){
			Log.d(TAG,"fff4_read_data result back");
			fff4_read_data = value;
		}
	}
	
	//更新系统信息 主要是系列号和版本号
	public void update_product_model_soft_version(){
		// A null reply is only logged. Otherwise the reply array itself becomes the static
		// product_model by reference assignment, and logging its first two bytes needs at least
		// two.
		if((fff2_read_data == null)){
			Log.d(TAG,"fff2_read_data is invalid or " +
					"fff2_read_data.length is invalid");
		}
		else{
			Log.d(TAG,"fff2_read_data.length:"+fff2_read_data.length);
			product_model = fff2_read_data;
			
			Log.i(TAG,"product_model："+product_model[0]+","+product_model[1]+",length:"+product_model.length);
		}
	}
	/**
	 * Parses a 14-byte char1 reply. When the first byte is 0x30, characters 1 to 3 give the
	 * brightness text and only character 1 is parsed; otherwise characters 0 to 3 are shown and 0
	 * to 1 parsed. Characters 5 to 9 are the voltage in both forms.
	 */
	public void update_preset_brightness_volt()
	{
		TextView tx_preset_brightness = findViewById(R.id.preset_brightness_volt);
		String temp;
		int sum = 0;
		byte present_brightness_tmp;
		
		if((fff1_read_data == null) || (14 != fff1_read_data.length)){
			Log.d(TAG,"fff1_read_data is invalid or fff1_read_data.length is invalid");
		}
		else{	
			Log.i(TAG,"fff1_read_data: "+fff1_read_data[0]+fff1_read_data[1]);
			if((true == BluetoothLeService.getConnectState()) 
					&& (fff1_read_data[0] >= 0x30)){ 
				//当前电压：0.0V   当前亮度：0%  
				temp = "当前电压："+Utils.bytesToString(fff1_read_data).substring(5, 10)+"V   ";
				if(0x30 == fff1_read_data[0]){
					temp += ("当前亮度："+Utils.bytesToString(fff1_read_data).substring(1, 4)+"%");
					present_brightness_tmp = (byte) Integer.parseInt(Utils.bytesToString(fff1_read_data).substring(1, 2));
					Log.i(TAG,"present_brightness_tmp1 = "+present_brightness_tmp);
				}
				else{
					temp += ("当前亮度："+Utils.bytesToString(fff1_read_data).substring(0, 4)+"%");
					present_brightness_tmp = (byte) Integer.parseInt(Utils.bytesToString(fff1_read_data).substring(0, 2));
					Log.i(TAG,"present_brightness_tmp2 = "+present_brightness_tmp);
				}
				// Worked example: a first reading of 8 lands in slot 0 while slot 1 is still 0, so
				// the sum of 8 gives present_brightness 4. A second reading of 9 fills slot 1, and
				// the sum of 17 gives 8 by integer division.
				present_brightness_arr[present_brightness_cnt] = present_brightness_tmp;
				if(1 == present_brightness_cnt){
					present_brightness_cnt = 0;
				}
				else{
					present_brightness_cnt++;
				}
				for(int i=0;i<2;i++){
					sum += present_brightness_arr[i];
					Log.i(TAG,"present_brightness_arr[i] = "+present_brightness_arr[i]);
				}
				Log.i(TAG,"sum = "+sum);
				present_brightness = (byte)(sum/2);
			}
			else{
				temp = "当前亮度："+"-----"+"  当前电压："+"-----";
			}
			tx_preset_brightness.setText(temp);
		}
	}
	
	/**
	 * Handles the 6-byte char1 form; replies of any other length leave the TextView unchanged. The
	 * voltage text is characters 1 to 4 when the first byte is 0x30, else 0 to 4, and is cached in
	 * st_present_volt for update_preset_brightness_new.
	 */
	public void update_present_volt_new(){
		TextView tx_preset_brightness = findViewById(R.id.preset_brightness_volt);
		String temp;
		
		if((fff1_read_data == null) || (6 != fff1_read_data.length)){
			Log.d(TAG,"new fff1_read_data is invalid or " +
					"fff1_read_data.length is invalid");
		}
		else{	
			Log.i(TAG,"fff1_read_data: "+fff1_read_data[0]+fff1_read_data[1]);
			if((true == BluetoothLeService.getConnectState()) 
					&& (fff1_read_data[0] >= 0x30)){ 
				//Brightness：0%  Battery Volt.：0.0V 
				if(st_present_brightness.contains("-")){
					temp = "Brightness："+"-----"+"  ";
				}
				else{
					temp = "Brightness："+st_present_brightness+"%  ";
				}
				if(0x30 == fff1_read_data[0]){
					st_present_volt = Utils.bytesToString(fff1_read_data).substring(1, 5);
				}
				else{
					st_present_volt = Utils.bytesToString(fff1_read_data).substring(0, 5);
				}
				temp += "Battery Volt.："+st_present_volt+"V";
			}
			else{
				temp = "Brightness："+"-----"+"  Battery Volt.："+"-----";
			}
			tx_preset_brightness.setText(temp);
		}
	}
	
	/**
	 * Renders the char3 reply. Brightness text is characters 1 to 3 when the first byte is 0x30,
	 * else 0 to 3, and is cached in st_present_brightness for update_present_volt_new; the voltage
	 * comes from st_present_volt. The parsed present_brightness_tmp is only logged here.
	 */
	public void update_preset_brightness_new(){
		TextView tx_preset_brightness = findViewById(R.id.preset_brightness_volt);
		String temp;
		byte present_brightness_tmp;
		
		if((fff3_read_data == null)){
			Log.d(TAG,"new fff3_read_data is invalid or " +
					"fff3_read_data.length is invalid");
		}
		else{	
			Log.i(TAG,"fff3_read_data: "+fff3_read_data[0]+fff3_read_data[1]);
			if((true == BluetoothLeService.getConnectState()) 
					&& (fff3_read_data[0] >= 0x30)){ 
				//Brightness：0%  Battery Volt.：0.0V 
				if(0x30 == fff3_read_data[0]){
					st_present_brightness = Utils.bytesToString(fff3_read_data).substring(1, 4);
					present_brightness_tmp = (byte) Integer.parseInt(Utils.bytesToString(fff3_read_data).substring(1, 2));
					Log.i(TAG,"present_brightness_tmp1 = "+present_brightness_tmp);
				}
				else{
					st_present_brightness = Utils.bytesToString(fff3_read_data).substring(0, 4);
					present_brightness_tmp = (byte) Integer.parseInt(Utils.bytesToString(fff3_read_data).substring(0, 2));
					Log.i(TAG,"present_brightness_tmp2 = "+present_brightness_tmp);
				}
				temp = "Brightness："+st_present_brightness+"%  ";
				if(st_present_volt.contains("-")){
					temp += "Battery Volt.："+"-----";
				}
				else{
					temp += "Battery Volt.："+st_present_volt+"V";
				}
			}
			else{
				temp = "Brightness："+"-----"+"  Battery Volt.："+"-----";
			}
			tx_preset_brightness.setText(temp);
		}
	}
	 
	
	/**
	 * Decodes the 14-byte char1 form, where byte 11 holds a light-state code from 0x61 to 0x6b.
	 * Each code picks a fixed text, and any other code or a disconnected link shows 未连接.
	 */
	public void update_auto_light_state(){
		TextView tx_auto_light_state = findViewById(R.id.auto_light_state);
		String auto_light_state;
		if((fff1_read_data == null) || (14 != fff1_read_data.length)){
			Log.d(TAG,"fff1_read_data is invalid or fff1_read_data.length is invalid");
		}
		else{	
			if((true == BluetoothLeService.getConnectState()) &&
				( fff1_read_data[0] >= 0x30)){ 
				if(0x61 == fff1_read_data[11]){
					auto_light_state = "开关不在AUTO档";
				}
				else if(0x62 == fff1_read_data[11]){
					auto_light_state = "全部灯关闭";
				}
				else if(0x63 == fff1_read_data[11]){
					auto_light_state = "示宽灯开启";
				}
				else if(0x64 == fff1_read_data[11]){
					auto_light_state = "近光灯开启";
				}
				else if(0x65 == fff1_read_data[11]){
					auto_light_state = "示宽灯+近光灯开启";
				}
				else if(0x66 == fff1_read_data[11]){
					auto_light_state = "前雾灯开启";
				}
				else if(0x67 == fff1_read_data[11]){
					auto_light_state = "后雾灯开启";
				}
				else if(0x68 == fff1_read_data[11]){
					auto_light_state = "示宽灯+近光灯+前雾灯开启";
				}
				else if(0x69 == fff1_read_data[11]){
					auto_light_state = "示宽灯+近光灯+前雾灯+后雾灯开启";
				}
				else if(0x6a == fff1_read_data[11]){
					auto_light_state = "示宽灯+前雾灯开启";
				}
				else if(0x6b == fff1_read_data[11]){
					auto_light_state = "示宽灯+后雾灯开启";
				}
				else{
					auto_light_state = "未连接";
				}
			}
			else{
				auto_light_state = "未连接";
			}
			tx_auto_light_state.setText(auto_light_state);
		}
	}
	
	
	/**
	 * Uses the same code table as update_auto_light_state, but reads byte 5 of the char1 reply and
	 * maps to string resources; an unknown code gives R.string.weifaxianshebei.
	 */
	public void update_auto_light_state_new(){
		TextView tx_auto_light_state = findViewById(R.id.auto_light_state);
		String auto_light_state;
		if((fff1_read_data == null)){
			Log.d(TAG,"new fff1_read_data is invalid or " +
					"fff1_read_data.length is invalid");
		}
		else{	
			if((true == BluetoothLeService.getConnectState()) 
					&& ( fff1_read_data[0] >= 0x30)){ 
				if(0x61 == fff1_read_data[5]){
					auto_light_state = getString(R.string.kaiguanbuzaiAuto);
				}
				else if(0x62 == fff1_read_data[5]){
					auto_light_state = getString(R.string.quanbudengguanbi);
				}
				else if(0x63 == fff1_read_data[5]){
					auto_light_state = getString(R.string.shikuandengkaiqi);
				}
				else if(0x64 == fff1_read_data[5]){
					auto_light_state = getString(R.string.jinguangdengkaiqi);
				}
				else if(0x65 == fff1_read_data[5]){
					auto_light_state = getString(R.string.shikuandeng_jinguangdengkaiqi);
				}
				else if(0x66 == fff1_read_data[5]){
					auto_light_state = getString(R.string.qianwudengkaiqi);
				}
				else if(0x67 == fff1_read_data[5]){
					auto_light_state = getString(R.string.houwudengkaiqi);
				}
				else if(0x68 == fff1_read_data[5]){
					auto_light_state = getString(R.string.shikuandeng_jinguangdeng_qianwudengkaiqi);
				}
				else if(0x69 == fff1_read_data[5]){
					auto_light_state = getString(R.string.shikuandeng_jinguangdeng_qianwudeng_houwudengkaiqi);
				}
				else if(0x6a == fff1_read_data[5]){
					auto_light_state = getString(R.string.shikuandeng_qianwudengkaiqi);
				}
				else if(0x6b == fff1_read_data[5]){
					auto_light_state = getString(R.string.shikuandeng_houwudengkaiqi);
				}
				else{
					auto_light_state = getString(R.string.weifaxianshebei);
				}
				// Runs on every connected reply whose first byte is at least 0x30, including one
				// with an unknown state code.
				setButtonState(true);	//确定已读取完数据，可以使别的按键使能
			}
			else{
				// While disconnected, or before a valid first byte arrives, the waiting text is
				// shown and the buttons are left as they are.
				auto_light_state = getString(R.string.zhengzaiduqushuju_shaohou);
			}
			tx_auto_light_state.setText(auto_light_state);
		}
	}
	
	/**
	 * latest_product_bt is not touched, so it keeps whatever enabled state the layout gave it
	 * while the other four are toggled.
	 */
	public void setButtonState(boolean state) {		
		findViewById(R.id.fun_set_bt).setEnabled(state);
		findViewById(R.id.fun_test_bt).setEnabled(state);
		findViewById(R.id.software_upgrade_bt).setEnabled(state);
		findViewById(R.id.fun_description_bt).setEnabled(state);	
	}

	@Override
	public void onClick(View v) {
		Log.i(TAG,"onClick response");
		// Each case opens a separate screen without finishing this one, so returning here runs
		// onResume and starts a new polling thread.
		switch (v.getId()) {
		case R.id.fun_set_bt:
			final Intent fun_set_Intent = new Intent(this, FunctionSetActivity.class);	 //设定页
			startActivity(fun_set_Intent);
			break;
		case R.id.fun_test_bt:
			final Intent fun_test_Intent = new Intent(this, FunctionTestActivity.class);	 //测试页
			startActivity(fun_test_Intent);
			break;
		case R.id.fun_description_bt:
			final Intent fun_description_Intent = new Intent(this, FunctionDescriptionActivity.class);	 //说明页
			startActivity(fun_description_Intent);
			break;
		case R.id.software_upgrade_bt:
			final Intent fw_update_Intent = new Intent(this, FwUpdateActivity.class);	
			startActivity(fw_update_Intent);
			break;
		// Opens an external web page through ACTION_VIEW and relies on an installed app to handle
		// the link.
		case R.id.latest_product_bt:
			Uri uri = Uri.parse("https://store.example/item/latest-product");
			Intent web = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(web);
			break;
			
		default:
			break;
		}
		
	}	

	
}

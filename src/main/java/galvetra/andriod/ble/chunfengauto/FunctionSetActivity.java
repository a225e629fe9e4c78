/*
 * Edits the lighting function settings of a connected BLE device and keeps the screen in step with
 * what the device reports. A MyThread loop started in onResume reads char6 and char8 in turn, or
 * char3 while a sensitivity dialog is open. The replies reach onCharacteristicsRead through the
 * broadcast receiver, which parses them into the static setting fields. Dialogs and switches turn
 * user choices into three-byte commands (an opcode byte and two value bytes) and queue them with
 * add2writeHex6List. A separate writer thread sends that queue to char6 in order, resending each
 * command until a notification starting with 0x59 acknowledges it. Because the setting fields are
 * static and shared by the reader, the parsers and the dialogs, a dialog always opens with the
 * values last read or queued.
 */
package galvetra.andriod.ble.chunfengauto;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import galvetra.andriod.ble.common.BluetoothLeService;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class FunctionSetActivity extends Activity{
	
	private final static String TAG = FunctionSetActivity.class.getSimpleName();
	
	private BluetoothLeService mLeService;
	/**
	 * Passed to mLeService.waitIdle after every write, notification setup and routine read, so the
	 * calling thread waits, up to this limit, for the service to go idle before its next GATT
	 * operation.
	 */
	private final static int GATT_WRITE_TIMEOUT = 100;
	
	 /**
	  * Set while a sensitivity dialog is open and cleared by that dialog's dismiss listener. While
	  * it is true, MyThread reads char3 instead of char6 and char8, and the dialog's polling
	  * thread keeps running.
	  */
	 static boolean need_update_present_brightness = false;
	 /**
	  * True from onCreate until onDestroy.
	  */
	 static boolean FunctionSetActive = false;
	 static Semaphore semp = new Semaphore(1);
	 /**
	  * Latest present brightness value, parsed from char3 by update_preset_brightness_new or
	  * averaged from char1 by update_preset_brightness. It drives the disabled seek bar and the
	  * Brightness label in both sensitivity dialogs.
	  */
	 static byte present_brightness = 0;
	 /**
	  * Main-thread handler whose messages carry no data; each one re-syncs the fog switch from
	  * auto_fog_light. It is created in onCreate, before onResume starts the MyThread that posts
	  * to it.
	  */
	 private Handler mHandler = null;
	 /**
	  * Replaced each time the matching sensitivity dialog opens. That dialog's polling thread
	  * posts to it every 500 ms to refresh the labels and the sure button.
	  */
	 private Handler mHandler_close_light_txt = null;
	 private Handler mHandler_wide_light_txt = null;
	 
	 /**
	  * The 16-bit flag word last read from char6 bytes 0 and 1, or last queued in a 0x41 command.
	  * Bit 0x01 is the fog switch, 0x02 and 0x04 the off-light boxes, 0x10 and 0x20 the go-home
	  * boxes, 0x40 the engine-on switch, and 0x80 and 0x100 the key-on boxes. Every toggle ORs one
	  * of these into it or masks it out.
	  */
	 static int func_set_bit = 0;
	 /**
	  * Flags decoded from char6 by update_function_bit_para1_new. Each dialog copies its flags
	  * into the matching instance field when it opens, and its click handlers then work only on
	  * that copy.
	  */
	 static boolean auto_fog_light = false;
	 static boolean off_wide_light_check_box = false;
	 static boolean off_close_light_check = false;
	 static boolean wide_light_check = false;
	 static boolean close_light_check = false;
	 static boolean engine_on_light_switch = false;
	 static boolean key_on_wide_light_check = false;
	 static boolean key_on_close_light_check = false;
	 
	 /**
	  * Values parsed from char6 bytes 2 to 6 and from char8. The dialogs use them to prefill their
	  * edit fields and seek bars.
	  */
	 static short delay_trun_off_seconds = 0;
	 static short go_home_ligt_on_time_seconds = 0;
	 static byte induction_lighting_time_seconds = 0;
	 static byte induction_lightoff_time_seconds = 0;
	 static int key_on_close_light_delay_seconds = 0;
	 static byte wide_light_brightness = 0;
	 static byte close_light_brightness = 0;
	 
	 /**
	  * Working copies of the static flags. A click handler flips the copy and chooses OR or AND
	  * from its old value, so the copy, not the static flag, decides the next command until the
	  * dialog is reopened. auto_fog_switch_on is also overwritten from auto_fog_light each time
	  * mHandler runs.
	  */
	 public boolean auto_fog_switch_on = false;
	 public boolean off_wide_light_check_local = false;
	 public boolean off_close_light_check_local = false;
	 public boolean key_on_wide_light_check_box_local = false;
	 public boolean key_on_close_light_check_box_local = false;
	 public boolean wide_light_check_local = false;
	 public boolean close_light_check_local = false;
	 public boolean engine_on_light_switch_local = false;
	 /**
	  * Set by the restore-defaults confirmation. MyThread then posts seven refresh messages to
	  * mHandler, about a second apart, so the fog switch picks up the restored state from later
	  * char6 reads, and finally clears the flag.
	  */
	 private boolean need_update_auto_fog_switch = false;

 	/**
 	 * Raw reply of the last char1 read. The initial 20-byte arrays here and below are replaced by
 	 * the arrays that arrive in each read broadcast.
 	 */
 	byte[] fff1_read_data = new byte[20];
 	
 	byte[] fff3_read_data = new byte[20];
 	
 	/**
 	 * Raw char6 reply; it is parsed only when it is exactly 7 bytes long.
 	 */
 	byte[] fff6_read_data = new byte[20];
 	
 	/**
 	 * Raw char8 reply; it is parsed only when it is exactly 6 bytes long.
 	 */
 	byte[] fff8_read_data = new byte[20];
 	
    private byte rountine_read_cnt = 0;
    
    /**
     * Holds the last two char1 brightness samples for update_preset_brightness.
     * present_brightness_cnt is the slot to write next and alternates between 0 and 1.
     */
    private byte[] present_brightness_arr = new byte[2];
    private byte present_brightness_cnt = 0;
    
    /**
     * Set in onResume and cleared in onPause. thread holds the newest MyThread, so an older
     * instance can see that it has been replaced and stop.
     */
    private volatile boolean MyThreadRunning = false;
    private volatile MyThread thread;
    /**
     * writeHex6Sucess is set or cleared on the main thread by notifications and read by the writer
     * thread, hence volatile. writeHex6Running is cleared only in onDestroy and ends the writer
     * loop.
     */
    private volatile boolean writeHex6Sucess = false;
    private volatile boolean writeHex6Running = true;
      
    /**
     * Receives the service's notify, write-complete and read-complete broadcasts between onResume
     * and onPause and forwards each to its handler. Because it is registered without a handler, it
     * runs on the main thread, so all parsing and the static fields it writes are updated there.
     */
    private final BroadcastReceiver mGattReadWriteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            Log.d(TAG, "action: " + action);

            //Notify
            if (BluetoothLeService.ACTION_DATA_NOTIFY.equals(action)) {
                byte[] value = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
                String uuidStr = intent.getStringExtra(BluetoothLeService.EXTRA_UUID);

                onCharacteristicChanged(uuidStr, value);
            }
            //Write finished
            else if (BluetoothLeService.ACTION_DATA_WRITE.equals(action)) {
                // A broadcast without a status extra is treated as GATT_SUCCESS.
                int status = intent.getIntExtra(BluetoothLeService.EXTRA_STATUS, BluetoothGatt.GATT_SUCCESS);
                String uuidStr = intent.getStringExtra(BluetoothLeService.EXTRA_UUID);

                onCharacteristicWrite(uuidStr, status);
            }
            //Read finished
            else if (BluetoothLeService.ACTION_DATA_READ.equals(action)) {
                int status = intent.getIntExtra(BluetoothLeService.EXTRA_STATUS, BluetoothGatt.GATT_SUCCESS);
                String uuidStr = intent.getStringExtra(BluetoothLeService.EXTRA_UUID);
                byte[] value = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);

                onCharacteristicsRead(uuidStr, value, status);
            } else {
                Log.w(TAG, "Unknown action: " + action);
            }
        }
    };
    
    
	/**
	 * Wraps one queued command for the list. arr_list keeps the caller's array as passed, and the
	 * writer thread sends it unchanged.
	 */
	private class writeHex6List
	{
		
		public writeHex6List(byte[] arr_new) {
			arr_list = arr_new;
		}
		public byte[] arr_list;
	}
	
	/**
	 * FIFO command queue. The UI thread appends through add2writeHex6List and only the writer
	 * thread reads and removes the head, so its get(0) and later remove(0) refer to the same
	 * command. The synchronized wrapper makes each single call thread-safe.
	 */
	List<writeHex6List> gwriteHex6list = Collections.synchronizedList(new LinkedList<writeHex6List>());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.function_set);
		FunctionSetActive = true;
		
        mLeService = BluetoothLeService.getInstance();
        final Intent intent = getIntent();
        
        intent.getStringExtra("testIntent");
        // Turns on char6 notifications first, so the 0x59 acknowledgments the writer thread waits
        // for can be delivered.
        enableNotification();
        
        // Cleared here and then overwritten from auto_fog_light by auto_fog_light_switch_flag
        // further down.
        auto_fog_switch_on = false;
        
        // 功能设置按键监听
        findViewById(R.id.auto_fog_light_switch).setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				auto_fog_light_switch();
					
			}
		});
        
        findViewById(R.id.delay_trun_off_light).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				delay_trun_off_light_dialog();
			}
        	
        });
        
        findViewById(R.id.delay_trun_off_light_tx).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				delay_trun_off_light_dialog();
			}
        	
        });
        
        findViewById(R.id.go_home_light).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				go_home_light_dialog();
			}
        	
        });
        
        findViewById(R.id.go_home_light_tx).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				go_home_light_dialog();
			}
        	
        });
        
        findViewById(R.id.induction_lighting_time).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				induction_lighting_time_dialog();
			}
        	
        });
        
        
        findViewById(R.id.induction_lighting_time_tx).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				induction_lighting_time_dialog();
			}
        	
        });
        
        findViewById(R.id.induction_lightoff_time).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				induction_lightoff_time_dialog();
			}
        	
        });
        
        findViewById(R.id.induction_lightoff_time_tx).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				induction_lightoff_time_dialog();
			}
        	
        });
        
        findViewById(R.id.key_on_close_light_delay_time).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				key_on_close_light_delay_time_dialog();
			}
        	
        });
        
        findViewById(R.id.key_on_close_light_delay_time_tx).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				key_on_close_light_delay_time_dialog();
			}
        	
        });
        
        
        findViewById(R.id.wide_light_sensitivity).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				wide_light_sensitivity_dialog();
			}
        	
        });
        
        findViewById(R.id.wide_light_sensitivity_tx).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				wide_light_sensitivity_dialog();
			}
        	
        });
        
        
        findViewById(R.id.close_light_sensitivity).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				close_light_sensitivity_dialog();
			}
        	
        });
        
        findViewById(R.id.close_light_sensitivity_tx).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				close_light_sensitivity_dialog();
			}
        	
        });
        
        
        findViewById(R.id.restore_factory_settings).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				restore_factory_settings_dialog();
			}
        	
        });
        
        
        findViewById(R.id.restore_factory_settings_tx).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				restore_factory_settings_dialog();
			}
        	
        });
        
        // Shows the last known fog state immediately, before any new char6 read arrives.
        auto_fog_light_switch_flag();
        
        // Created on the main thread, so messages posted from MyThread run
        // auto_fog_light_switch_flag on the UI thread, where the Switch may be touched.
        mHandler = new Handler(){
  			@Override
        public void handleMessage(Message msg){
  			super.handleMessage(msg);
  			
  			auto_fog_light_switch_flag();
  			
  			Log.d(TAG,"update auto_fog_light_switch_flag");
        	
          }
        };
        
        
        // The writer thread lives from here until onDestroy, while the reader is tied to onResume
        // and onPause. While paused it still sends queued commands, but the receiver is
        // unregistered and acknowledgments are not seen, so each command then gets all five tries.
        createTaskWriteHex();
		
	}
	
	/**
	 * Copies auto_fog_light into both the Switch and auto_fog_switch_on, so the next tap toggles
	 * from the device's state rather than from the last local tap.
	 */
	public void auto_fog_light_switch_flag()
	{
        Switch auto_fog_light_switch = findViewById(R.id.auto_fog_light_switch);
        
        auto_fog_light_switch.setChecked(auto_fog_light);
        auto_fog_switch_on = auto_fog_light;
        
	}
	
	public void hint_operate_result(String message)
	{
		Toast toast = Toast.makeText(getApplicationContext(),
				message, 1500);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
		
	}
	
	/**
	 * Builds the off-light delay dialog. Its field is prefilled with delay_trun_off_seconds and
	 * its sure button queues opcode 0x4C. Its two boxes immediately queue 0x41 commands that
	 * toggle bits 0x02 and 0x04 of func_set_bit. The field can be edited only while at least one
	 * box is checked.
	 */
	public void delay_trun_off_light_dialog()
	{
		 AlertDialog.Builder dialog = new AlertDialog.Builder(FunctionSetActivity.this);
		 View dialogview = LayoutInflater.from(FunctionSetActivity.this).inflate(R.layout.delay_trun_off_light, null);
		 dialog.setView(dialogview);
		 final AlertDialog dialog_real = dialog.show();
		 
		 final EditText text_delay_second = dialogview.findViewById(R.id.delay_trun_off_seconds);
		 text_delay_second.setText(String.valueOf(delay_trun_off_seconds));
		 
		 Button btn_sure = dialogview.findViewById(R.id.delay_trun_off_light_sure);
		 btn_sure.setOnClickListener(
				 new View.OnClickListener() {
					  @Override
					  public void onClick(View v) {
						  String delay_time = text_delay_second.getText().toString();
						  // Accepts 5 to 60, so "30" queues {0x4C, 30, 0}. On a rejected value the
						  // field is cleared and the dialog stays open.
						  if(delay_time.isEmpty() ||
							(5 > Integer.parseInt(delay_time))||
							(60 < Integer.parseInt(delay_time))
						  ) {
							  hint_operate_result("Illegal parameter，Correct range:5-60S");
							  text_delay_second.setText("");
							  
						  }else {
						  byte[] delay_trun_off_light_arr = {0x4c, (byte)Integer.parseInt(delay_time), 0};
						  add2writeHex6List(delay_trun_off_light_arr);
						  dialog_real.dismiss();// 销毁弹出框
						  
							hint_result();
						  
						  }
						  
					  }
		 });
		 
		 
		 Button delay_trun_off_light_cancel = dialogview.findViewById(R.id.delay_trun_off_light_cancel);
		 delay_trun_off_light_cancel.setOnClickListener(
				 new View.OnClickListener() {
					 @Override
					 public void onClick(View v) {
						 
						 dialog_real.dismiss();// 销毁弹出框
					 }
		 });
		 
		 CheckBox wide_light_check_box = dialogview.findViewById(R.id.off_wide_light_check_box);
		 // The copy starts from bit 0x02 of the last char6 read.
		 off_wide_light_check_local = off_wide_light_check_box;
		 wide_light_check_box.setChecked(off_wide_light_check_local);
		 wide_light_check_box.setOnClickListener(
				 new View.OnClickListener() {
					 @Override
					 public void onClick(View v) {
						 byte[] cmd_arr = new byte[3];
							cmd_arr[0] = 0x41;
							if(false == off_wide_light_check_local) {
								// func_set_bit holds the last value read or queued, so each toggle
								// starts from it. For example 0x0105 | 2 sends low byte 0x07 and
								// high byte 0x01.
								cmd_arr[1] = (byte)(func_set_bit | 2);
								cmd_arr[2] = (byte)((func_set_bit | 2)>>8);
							   off_wide_light_check_local = true;		
							}
							else {
								cmd_arr[1] = (byte)(func_set_bit & (0xfffd & 0xff));
								cmd_arr[2] = (byte)((func_set_bit & 0xfffd)>>8);
								off_wide_light_check_local = false;
							}
							add2writeHex6List(cmd_arr);
							
							if(!off_wide_light_check_local && !off_close_light_check_local) {
							    set_text_edit_disabled(text_delay_second);
							} else {
								set_text_edit_enabled(text_delay_second);
							}
						}
	        });
		 
		 CheckBox close_light_check_box = dialogview.findViewById(R.id.off_close_light_check_box);
		 off_close_light_check_local = off_close_light_check;
		 close_light_check_box.setChecked(off_close_light_check_local);
		
		 // The field's initial state is set only after both box copies are loaded, because it
		 // depends on both.
		 if (!off_wide_light_check_local && !off_close_light_check_local) {
				set_text_edit_disabled(text_delay_second);
			} else {
		
				set_text_edit_enabled(text_delay_second);	
			}
		 close_light_check_box.setOnClickListener(
				 new View.OnClickListener() {
					 @Override
					 public void onClick(View v) {
							byte[] cmd_arr = new byte[3];
							cmd_arr[0] = 0x41;
							if(false == off_close_light_check_local) {
								// For example, func_set_bit 0x0003 becomes 0x0007, sent as 0x07
								// then 0x00. Clearing uses 0xfb on the low byte, so 0x0007 goes
								// back to 0x0003.
								cmd_arr[1] = (byte)(func_set_bit | 4);
								cmd_arr[2] = (byte)((func_set_bit | 0x4)>>8);
							   off_close_light_check_local = true;		
							}
							else {
								cmd_arr[1] = (byte)(func_set_bit & (0xfffb & 0xff));
								cmd_arr[2] = (byte)((func_set_bit & 0xfffb)>>8);
					       		off_close_light_check_local = false;
							}
							add2writeHex6List(cmd_arr);
						 
						 if(!off_wide_light_check_local && !off_close_light_check_local) {
							    set_text_edit_disabled(text_delay_second);
							} else {
								set_text_edit_enabled(text_delay_second);
							}
					}
	        });
		 
		 
		 
	}
	
	/**
	 * Builds the go-home dialog. Its sure button queues opcode 0x45 with the entered seconds, and
	 * its two boxes toggle bits 0x10 and 0x20 through 0x41 commands. The seconds field can be
	 * edited only while at least one box is checked.
	 */
	public void go_home_light_dialog()
	{
		 AlertDialog.Builder dialog = new AlertDialog.Builder(FunctionSetActivity.this);
		 View dialogview = LayoutInflater.from(FunctionSetActivity.this).inflate(R.layout.go_home_light, null);
		 dialog.setView(dialogview);
		 final AlertDialog dialog_real = dialog.show();
		 
		 final EditText go_home_ligt_on_time_second = dialogview.findViewById(R.id.go_home_ligt_on_time);
		 go_home_ligt_on_time_second.setText(String.valueOf(go_home_ligt_on_time_seconds));
		 
		 Button btn_go_home_ligt_on_sure = dialogview.findViewById(R.id.go_home_ligt_on_sure);
		 btn_go_home_ligt_on_sure.setOnClickListener(
				 new View.OnClickListener() {
					  @Override
					  public void onClick(View v) {
						  String go_home_ligt_on_time = go_home_ligt_on_time_second.getText().toString();
						  // Same 5 to 60 rule as the off-light delay; "45" queues {0x45, 45, 0}.
						  if(go_home_ligt_on_time.isEmpty() ||
							(5 > Integer.parseInt(go_home_ligt_on_time))||
							(60 < Integer.parseInt(go_home_ligt_on_time))
						  ) {
							  hint_operate_result("Illegal parameter，Correct range:5-60S");
							  go_home_ligt_on_time_second.setText("");
						  }else {
						  byte[] go_home_ligt_on_time_arr = {0x45, (byte)Integer.parseInt(go_home_ligt_on_time), 0};
						  add2writeHex6List(go_home_ligt_on_time_arr);
						  dialog_real.dismiss();// 销毁弹出框
						  
							hint_result();

						  }
						  
					  }
		 });
		 
		 
		 Button go_home_ligt_on_cancel = dialogview.findViewById(R.id.go_home_ligt_on_cancel);
		 go_home_ligt_on_cancel.setOnClickListener(
				 new View.OnClickListener() {
					 @Override
					 public void onClick(View v) {
						 
						 dialog_real.dismiss();// 销毁弹出框
					 }
		 });
		 
		 CheckBox wide_light_check_box = dialogview.findViewById(R.id.wide_light_check_box);
		 wide_light_check_local = wide_light_check;
		 wide_light_check_box.setChecked(wide_light_check_local);
		 wide_light_check_box.setOnClickListener(
				 new View.OnClickListener() {
					 @Override
					 public void onClick(View v) {
						 byte[] cmd_arr = new byte[3];
							cmd_arr[0] = 0x41;
							// Checking sets 0x10, or 0x30 when the close box is already checked.
							// For example, func_set_bit 0x0021 with the close box checked becomes
							// 0x0031, sent as 0x31 then 0x00. Unchecking clears both 0x30 bits
							// (mask 0xffcf) when the close box is unchecked, otherwise only 0x10
							// (mask 0xffef).
							if(false == wide_light_check_local) {
								if(true == close_light_check_local) {
								   cmd_arr[1] = (byte)(func_set_bit | 0x30);
								   cmd_arr[2] = (byte)((func_set_bit | 0x30)>>8);
								} else {
								   cmd_arr[1] = (byte)(func_set_bit | 0x10);
								   cmd_arr[2] = (byte)((func_set_bit | 0x10)>>8);
								}
							   wide_light_check_local = true;		
							}
							else {
								if(!close_light_check_local) {
									cmd_arr[1] = (byte)(func_set_bit & (0xffcf & 0xff));
									cmd_arr[2] = (byte)((func_set_bit & 0xffcf)>>8);
								} else {
									cmd_arr[1] = (byte)(func_set_bit & (0xffef & 0xff));
									cmd_arr[2] = (byte)((func_set_bit & 0xffef)>>8);
								}
					       		wide_light_check_local = false;
							}
							add2writeHex6List(cmd_arr);
							
						 if(!wide_light_check_local && !close_light_check_local) {
							    set_text_edit_disabled(go_home_ligt_on_time_second);
							} else {
								set_text_edit_enabled(go_home_ligt_on_time_second);
							}
					}
	        });
		 
		 CheckBox close_light_check_box = dialogview.findViewById(R.id.close_light_check_box);
		 close_light_check_local = close_light_check;
		 close_light_check_box.setChecked(close_light_check_local);
		 
		 if (!wide_light_check_local && !close_light_check_local) {
				set_text_edit_disabled(go_home_ligt_on_time_second);
			} else {
		
				set_text_edit_enabled(go_home_ligt_on_time_second);	
			}
		 
		 close_light_check_box.setOnClickListener(
				 new View.OnClickListener() {
					 @Override
					 public void onClick(View v) {
							byte[] cmd_arr = new byte[3];
							cmd_arr[0] = 0x41;
							// Mirrors the wide box. Checking sets 0x20 alone, or 0x30 when the
							// wide box is checked. Unchecking clears 0x30 when the wide box is
							// unchecked, otherwise only 0x20 through mask 0xffdf.
							if(false == close_light_check_local) {
								if(true == wide_light_check_local) {
								   cmd_arr[1] = (byte)(func_set_bit | 0x30);
								   cmd_arr[2] = (byte)((func_set_bit | 0x30)>>8);
								}else {
								   cmd_arr[1] = (byte)(func_set_bit | 0x20);
								   cmd_arr[2] = (byte)((func_set_bit | 0x20)>>8);
								}
							   close_light_check_local = true;		
							}
							else {
								if(!wide_light_check_local) {
									cmd_arr[1] = (byte)(func_set_bit & (0xffcf & 0xff));
									cmd_arr[2] = (byte)((func_set_bit & 0xffcf)>>8);
								} else {
									cmd_arr[1] = (byte)(func_set_bit & (0xffdf & 0xff));
									cmd_arr[2] = (byte)((func_set_bit & 0xffdf)>>8);
								}
					       		close_light_check_local = false;
							}
							
							add2writeHex6List(cmd_arr);
						 
						 if(!wide_light_check_local && !close_light_check_local) {
							    set_text_edit_disabled(go_home_ligt_on_time_second);
							} else {
								set_text_edit_enabled(go_home_ligt_on_time_second);
							}
					}
	        });
		 
	}
	
	
	/**
	 * Toggles bit 0x01 from the local copy. For example, func_set_bit 0x0030 with the switch off
	 * becomes 0x0031 and is sent as 0x31 then 0x00. Turning it off masks the low byte with 0xfe.
	 */
	public void auto_fog_light_switch()
	{
	   byte[] auto_fog_switch_arr = new byte[3];
	   auto_fog_switch_arr[0] = 0x41;
	   
	   if(false == auto_fog_switch_on) {
		   auto_fog_switch_arr[1] = (byte)(func_set_bit | 1);
		   auto_fog_switch_arr[2] = (byte)((func_set_bit | 1)>>8);
		   auto_fog_switch_on = true;
	   }else {
		   auto_fog_switch_arr[1] = (byte)(func_set_bit & (0xfffe & 0xff));
		   auto_fog_switch_arr[2] = (byte)((func_set_bit & 0xfffe)>>8);
		   auto_fog_switch_on = false;
	   }
	   add2writeHex6List(auto_fog_switch_arr);
	}
	
	/**
	 * Builds the induction lighting dialog, which queues opcode 0x42. The cursor is placed after
	 * the prefilled value so typing appends to it.
	 */
	public void induction_lighting_time_dialog()
	{
		 AlertDialog.Builder dialog = new AlertDialog.Builder(FunctionSetActivity.this);
		 View dialogview = LayoutInflater.from(FunctionSetActivity.this).inflate(R.layout.induction_lighting_time, null);
		 dialog.setView(dialogview);
		 final AlertDialog dialog_real = dialog.show();
		 
		 final EditText ET_induction_lighting_time_seconds = dialogview.findViewById(R.id.induction_lighting_time_seconds);
		 ET_induction_lighting_time_seconds.setText(String.valueOf(induction_lighting_time_seconds));
         ET_induction_lighting_time_seconds.setSelection(ET_induction_lighting_time_seconds.getText().toString().length());
		 
		 Button btn_induction_lighting = dialogview.findViewById(R.id.induction_lighting_time_sure);
		 btn_induction_lighting.setOnClickListener(
				 new View.OnClickListener() {
					  @Override
					  public void onClick(View v) {
						  String induction_lighting_time = ET_induction_lighting_time_seconds.getText().toString();
						  // Accepts a non-empty number up to 10, so "8" queues {0x42, 8, 0}. "12"
						  // shows the range hint and clears the field.
						  if(!induction_lighting_time.isEmpty() && (10 >= Integer.parseInt(induction_lighting_time))){
						  byte[] induction_lighting_time_arr = {0x42, (byte)Integer.parseInt(induction_lighting_time), 0};
						  add2writeHex6List(induction_lighting_time_arr);
						  dialog_real.dismiss();// 销毁弹出框

						  hint_result();
						  
						  }else{
						  	   hint_operate_result("Illegal parameter，Correct range:0-10S");
						  	   ET_induction_lighting_time_seconds.setText("");
						  }
						  
					  }
		 });
		 
		 
		 Button induction_lighting_time_cancel = dialogview.findViewById(R.id.induction_lighting_time_cancel);
		 induction_lighting_time_cancel.setOnClickListener(
				 new View.OnClickListener() {
					 @Override
					 public void onClick(View v) {
						 
						 dialog_real.dismiss();// 销毁弹出框
					 }
		 });
		 
		
	}
	
	
	/**
	 * Builds the induction light-off dialog, which queues opcode 0x43 with a value from 5 to 15;
	 * "10" queues {0x43, 10, 0}.
	 */
	public void induction_lightoff_time_dialog()
	{
		 AlertDialog.Builder dialog = new AlertDialog.Builder(FunctionSetActivity.this);
		 View dialogview = LayoutInflater.from(FunctionSetActivity.this).inflate(R.layout.induction_lightoff_time, null);
		 dialog.setView(dialogview);
		 final AlertDialog dialog_real = dialog.show();
		 
		 final EditText ET_induction_lightoff_time_seconds = dialogview.findViewById(R.id.induction_lightoff_time_seconds);
		 ET_induction_lightoff_time_seconds.setText(String.valueOf(induction_lightoff_time_seconds));
         ET_induction_lightoff_time_seconds.setSelection(ET_induction_lightoff_time_seconds.getText().toString().length());
		 Button btn_induction_lightoff = dialogview.findViewById(R.id.induction_lightoff_time_sure);
		 btn_induction_lightoff.setOnClickListener(
				 new View.OnClickListener() {
					  @Override
					  public void onClick(View v) {
						  String induction_lightoff_time = ET_induction_lightoff_time_seconds.getText().toString();
						  if(induction_lightoff_time.isEmpty() ||
							 (5 > Integer.parseInt(induction_lightoff_time))||
							 (15 < Integer.parseInt(induction_lightoff_time))
						  ) {
							  hint_operate_result("Illegal parameter，Correct range:5-15S");
							  ET_induction_lightoff_time_seconds.setText("");
							  
						  }else {
						  
						  byte[] induction_lightoff_time_arr = {0x43, (byte)Integer.parseInt(induction_lightoff_time), 0};
						  add2writeHex6List(induction_lightoff_time_arr);
						  dialog_real.dismiss();// 销毁弹出框

						  hint_result();
						  
						  }
						  
					  }
		 });
		 
		 
		 Button induction_lightoff_time_cancel = dialogview.findViewById(R.id.induction_lightoff_time_cancel);
		 induction_lightoff_time_cancel.setOnClickListener(
				 new View.OnClickListener() {
					 @Override
					 public void onClick(View v) {
						 
						 dialog_real.dismiss();// 销毁弹出框
					 }
		 });
		 
		
	}
	
	
	/**
	 * Builds the key-on dialog. Its delay field queues opcode 0x44, its engine switch toggles bit
	 * 0x40, and its two key-on boxes toggle bits 0x80 and 0x100, all through add2writeHex6List.
	 */
	public void key_on_close_light_delay_time_dialog()
	{
		 AlertDialog.Builder dialog = new AlertDialog.Builder(FunctionSetActivity.this);
		 View dialogview = LayoutInflater.from(FunctionSetActivity.this).inflate(R.layout.key_on_close_light_delay_time, null);
		 dialog.setView(dialogview);
		 final AlertDialog dialog_real = dialog.show();
		 
		 final EditText key_on_close_light_delay_time_seconds = dialogview.findViewById(R.id.key_on_close_light_delay_time_seconds);
		 key_on_close_light_delay_time_seconds.setText(String.valueOf(key_on_close_light_delay_seconds));
		 
		 Button btn_sure = dialogview.findViewById(R.id.key_on_close_light_delay_time_sure);
		 btn_sure.setOnClickListener(
				 new View.OnClickListener() {
					  @Override
					  public void onClick(View v) {
						  String key_on_close_light_delay_time = key_on_close_light_delay_time_seconds.getText().toString();
						  // Accepts 1 to 240. A value of 240 does not fit a signed byte, so the
						  // cast gives -16, bit pattern 0xF0. update_function_bit_para1_new turns
						  // that back into 240 when char6 returns it.
						  if(key_on_close_light_delay_time.isEmpty() ||
							(1 > Integer.parseInt(key_on_close_light_delay_time))||
							(240 < Integer.parseInt(key_on_close_light_delay_time))
						  ) {
							  hint_operate_result("Illegal parameter，Correct range:1-240S");
							  key_on_close_light_delay_time_seconds.setText("");
							  
						  }else {
						  
						  byte[] key_on_close_light_delay_time_arr = {0x44, (byte)Integer.parseInt(key_on_close_light_delay_time), 0};
						  add2writeHex6List(key_on_close_light_delay_time_arr);
						  dialog_real.dismiss();// 销毁弹出框
						  
							hint_result();
						  
						  }
						  
					  }
		 });
		 
		 
		 Button key_on_close_light_delay_time_cancel = dialogview.findViewById(R.id.key_on_close_light_delay_time_cancel);
		 key_on_close_light_delay_time_cancel.setOnClickListener(
				 new View.OnClickListener() {
					 @Override
					 public void onClick(View v) {
						 
						 dialog_real.dismiss();// 销毁弹出框
					 }
		 });
		 
		 Switch engine_on_light_switch_tmp = dialogview.findViewById(R.id.engine_on_light_switch);
		 engine_on_light_switch_tmp.setChecked(engine_on_light_switch);
		 engine_on_light_switch_local = engine_on_light_switch;
		 
		 // While the engine switch is on, the delay field is locked. The switch handler below
		 // keeps this rule on every toggle.
		 if (true == engine_on_light_switch_local) {
			 set_text_edit_disabled(key_on_close_light_delay_time_seconds);
		 } else {
			 set_text_edit_enabled(key_on_close_light_delay_time_seconds);			
		 }
		 
		 engine_on_light_switch_tmp.setOnClickListener(
				 new View.OnClickListener() {
					 @Override
					 public void onClick(View v) {
						 byte[] switch_arr = new byte[3];
						 switch_arr[0] = 0x41;
						   
						   // For example, func_set_bit 0x0031 becomes 0x0071, sent as 0x71 then
						   // 0x00. Turning the switch off masks the low byte with 0xbf.
						   if(false == engine_on_light_switch_local) {
							   switch_arr[1] = (byte)(func_set_bit | 0x40);
							   switch_arr[2] = (byte)((func_set_bit | 0x40)>>8);
							   engine_on_light_switch_local = true;
							   Log.i(TAG,"engine_on_true："+engine_on_light_switch_local+"1:"+switch_arr[1]+"2:"+ switch_arr[2]);
                               set_text_edit_disabled(key_on_close_light_delay_time_seconds);							   
						   }else {
							   switch_arr[1] = (byte)(func_set_bit & (0xffbf & 0xff));
							   switch_arr[2] = (byte)((func_set_bit & 0xffbf)>>8);
							   engine_on_light_switch_local = false;
							   Log.i(TAG,"engine_on_false："+engine_on_light_switch_local+"1:"+switch_arr[1]+"2:"+ switch_arr[2]);
							   set_text_edit_enabled(key_on_close_light_delay_time_seconds);
						   }
						    add2writeHex6List(switch_arr);
					 }
		 });
		 
		 final CheckBox key_on_wide_light_check_box = dialogview.findViewById(R.id.key_on_wide_light_check_box);
		 final CheckBox key_on_close_light_check_box = dialogview.findViewById(R.id.key_on_close_light_check_box);
		 key_on_wide_light_check_box_local = key_on_wide_light_check;
		 key_on_wide_light_check_box.setChecked(key_on_wide_light_check_box_local);
		 key_on_wide_light_check_box.setOnClickListener(
				 new View.OnClickListener() {
					 @Override
					 public void onClick(View v) {
							byte[] cmd_arr = new byte[3];
							cmd_arr[0] = 0x41;
							// Checking sets both 0x80 and 0x100 and ticks both boxes, so the wide
							// key-on flag is never set without the close one. For example, 0x0041
							// | 0x180 = 0x01C1, sent as 0xC1 then 0x01. Unchecking clears only
							// 0x80 and leaves the close box as it was.
							if(false == key_on_wide_light_check_box_local) {
								cmd_arr[1] = (byte)(func_set_bit | 0x180);
								cmd_arr[2] = (byte)((func_set_bit | 0x180)>>8);
								key_on_wide_light_check_box_local = true;	
							    key_on_close_light_check_box_local = true;
							    key_on_wide_light_check_box.setChecked(key_on_wide_light_check_box_local);
							    key_on_close_light_check_box.setChecked(key_on_wide_light_check_box_local);
							}
							else {
					    		  cmd_arr[1] = (byte)(func_set_bit & (0xff7f & 0xff));
								  cmd_arr[2] = (byte)((func_set_bit & 0xff7f)>>8);
								  key_on_wide_light_check_box_local = false;
								  key_on_wide_light_check_box.setChecked(key_on_wide_light_check_box_local);
							}
							
							add2writeHex6List(cmd_arr);
					}
	        });
		 
		 key_on_close_light_check_box_local = key_on_close_light_check;
		 key_on_close_light_check_box.setChecked(key_on_close_light_check_box_local);
		 key_on_close_light_check_box.setOnClickListener(
				 new View.OnClickListener() {
					 @Override
					 public void onClick(View v) {
						    byte[] cmd_arr = new byte[3];
						 	cmd_arr[0] = 0x41;
						 	// Checking sets only 0x100. Unchecking masks with 0xfe7f, which clears
						 	// 0x80 and 0x100 together and unticks both boxes, keeping the rule
						 	// that wide key-on needs close key-on. For example, 0x01C1 becomes
						 	// 0x0041, sent as 0x41 then 0x00.
						 	if(false == key_on_close_light_check_box_local) {
						 		cmd_arr[1] = (byte)(func_set_bit | 0x100);
						 		cmd_arr[2] = (byte)((func_set_bit | 0x100)>>8);
						 		key_on_close_light_check_box_local = true;
						 		key_on_close_light_check_box.setChecked(key_on_close_light_check_box_local);
						 	}else {
						 		cmd_arr[1] = (byte)(func_set_bit & (0xfe7f & 0xff));
						 		cmd_arr[2] = (byte)((func_set_bit & 0xfe7f)>>8);
						 		key_on_close_light_check_box_local = false;
						 		key_on_wide_light_check_box_local = false;
						 		key_on_wide_light_check_box.setChecked(key_on_close_light_check_box_local);
						 		key_on_close_light_check_box.setChecked(key_on_close_light_check_box_local);
						 	}
						 	add2writeHex6List(cmd_arr);
					 }
		 });
		 
	}
	
	/**
	 * Builds the wide light sensitivity dialog. It raises need_update_present_brightness so
	 * MyThread polls char3, and starts a helper thread that every 500 ms copies present_brightness
	 * into the disabled seek bar and posts to mHandler_wide_light_txt. That handler refreshes both
	 * labels and enables the sure button only while the chosen value is at least
	 * close_light_brightness. The sure button queues opcode 0x46 with the seek bar value.
	 */
	public void wide_light_sensitivity_dialog()
	{
		 AlertDialog.Builder dialog = new AlertDialog.Builder(FunctionSetActivity.this);
		 View dialogview = LayoutInflater.from(FunctionSetActivity.this).inflate(R.layout.wide_light_sensitivity, null);
		 dialog.setView(dialogview);
		 final AlertDialog dialog_real = dialog.show();
		 // Runs on every dismissal (sure, cancel or back). Clearing the flag ends the helper
		 // thread within 500 ms and returns MyThread to its char6 and char8 reads.
		 dialog_real.setOnDismissListener(new  OnDismissListener() {

	         @Override
	         public void onDismiss(DialogInterface dialog) {
	         
	        	 need_update_present_brightness = false;
	             
	        	 
	         }
	     }); 
		 // The helper thread started below loops only while this flag is true, so it must be set
		 // before that thread starts.
		 need_update_present_brightness = true;
		 
		 final TextView tx_wide_light_present_brightness = dialogview.findViewById(R.id.tx_wide_light_present_brightness);
		 final TextView tx_wide_light_brightness = dialogview.findViewById(R.id.tx_wide_light_brightness);
		 
		 final SeekBar seekbar_present_brightness = dialogview.findViewById(R.id.seekBar_wide_light_present_brightness);
		 seekbar_present_brightness.setEnabled(false);
		 seekbar_present_brightness.setProgress(present_brightness);
		 
		 
		 
		 final SeekBar seekbar_wide_light_brightness = dialogview.findViewById(R.id.seekBar_wide_light_brightness);
		 seekbar_wide_light_brightness.setProgress(wide_light_brightness);
		 
		 final Button wide_light_sensitivity_sure = dialogview.findViewById(R.id.wide_light_sensitivity_sure);
		 final TextView wide_light_no_less_close_light_tv = dialogview.findViewById(R.id.wide_light_no_less_close_light);
		 wide_light_sensitivity_sure.setOnClickListener(
				 new View.OnClickListener() {
					  @Override
					  public void onClick(View v) {
						  
						  byte[] wide_light_sensitivity_arr = {0x46, (byte)seekbar_wide_light_brightness.getProgress(), 0};
						  add2writeHex6List(wide_light_sensitivity_arr);
						  dialog_real.dismiss();// 销毁弹出框
						  
						hint_result();
						  
					  }
		 });
		 
		 Button wide_light_sensitivity_cancel = dialogview.findViewById(R.id.wide_light_sensitivity_cancel);
		 wide_light_sensitivity_cancel.setOnClickListener(
				 new View.OnClickListener() {
					 @Override
					 public void onClick(View v) {
						 
						 dialog_real.dismiss();// 销毁弹出框
					 }
		 });
		 
		 mHandler_wide_light_txt = new Handler(){
	  			@Override
	        public void handleMessage(Message msg){
	                Log.i(TAG,"handleMessage");
	  			super.handleMessage(msg);
	  			// %02d pads to two digits, so 7 shows as "Brightness(07%)".
	  			tx_wide_light_present_brightness.setText(String.format("Brightness(%02d%%)",present_brightness));
	  			
	  			tx_wide_light_brightness.setText(String.format("Sensitivity(%02d%%)",seekbar_wide_light_brightness.getProgress()));
	  			
	  			Log.i(TAG,"mHandler_wide_light_txt = "  + present_brightness);
	  			
	  			// For example, with close_light_brightness 40, a slider at 35 disables the sure
	  			// button and turns the hint red; at 40 or more the button is enabled.
	  			if(seekbar_wide_light_brightness.getProgress()<close_light_brightness) {
	  				wide_light_sensitivity_sure.setEnabled(false);
	  				wide_light_no_less_close_light_tv.setTextColor(Color.RED);
	  			} else {
	  				wide_light_sensitivity_sure.setEnabled(true);
	  				wide_light_no_less_close_light_tv.setTextColor(Color.BLACK);
	  			}
	          }
	         };
		 new Thread(new Runnable() {
			 @SuppressLint("NewApi")
	       	 @Override         
	         public void run() {
				 
	           	try {
	           		
	           		// The loop tests the shared static flag, so dismissing either sensitivity
	           		// dialog stops the polling thread of both.
	           		while(need_update_present_brightness) { 	
	           			seekbar_present_brightness.setProgress(present_brightness);
	           			
	           			Log.i(TAG,"present_brightness = "  + present_brightness);
	 			
	           			Message msg = new Message();
	           			msg.what = 1;
	           			mHandler_wide_light_txt.sendMessage(msg);
	           			
	           			Thread.sleep(500);
	           		}
	           	}catch(Exception e) {
	           		e.printStackTrace();
	           		
	           	}
	         }
          }).start();
		 
	         
	         
	     Button minus_tx_wide_light_brightness = dialogview.findViewById(R.id.minus_tx_wide_light_brightness);
		 minus_tx_wide_light_brightness.setOnClickListener(
				 new Button.OnClickListener() {
					 @Override
					 public void onClick(View v) {
						 
						 // Steps one unit down; SeekBar clamps progress to its range, so the
						 // button stops at the end. The label follows on the handler's next tick,
						 // up to 500 ms later.
						 seekbar_wide_light_brightness.setProgress(seekbar_wide_light_brightness.getProgress()-1);
					 }
		 });
	         
	    Button add_tx_wide_light_brightness = dialogview.findViewById(R.id.add_tx_wide_light_brightness);
		add_tx_wide_light_brightness.setOnClickListener(
					 new Button.OnClickListener() {
						 @Override
						 public void onClick(View v) {
							 
							 // Steps one unit up; the same clamping applies at the top of the
							 // range.
							 seekbar_wide_light_brightness.setProgress(seekbar_wide_light_brightness.getProgress()+1);
						 }
		  });
		 
	}
	
	
/**
 * Builds the close light sensitivity dialog, which works like the wide one. It queues opcode 0x47
 * and enables the sure button only while the chosen value is no more than wide_light_brightness.
 */
public void close_light_sensitivity_dialog()
{
			 AlertDialog.Builder dialog = new AlertDialog.Builder(FunctionSetActivity.this);
			 View dialogview = LayoutInflater.from(FunctionSetActivity.this).inflate(R.layout.close_light_sensitivity, null);
			 dialog.setView(dialogview);
			 final AlertDialog dialog_real = dialog.show();
			 dialog_real.setOnDismissListener(new  OnDismissListener() {

		         @Override
		         public void onDismiss(DialogInterface dialog) {
		         
		        	 need_update_present_brightness = false;
		             
		        	 
		         }
		     });
			 need_update_present_brightness = true;
			 
			 final TextView tx_present_brightness_2 = dialogview.findViewById(R.id.tx_present_brightness_2);
			 
			 final TextView tx_close_light_brightness = dialogview.findViewById(R.id.tx_close_light_brightness);
			 
			 final SeekBar seekbar_present_brightness = dialogview.findViewById(R.id.seekBar_present_brightness);
			 seekbar_present_brightness.setEnabled(false);
			 seekbar_present_brightness.setProgress(present_brightness);
			 
			 final SeekBar on_close_light_brightness = dialogview.findViewById(R.id.seekBar_close_light_brightness);
			 on_close_light_brightness.setProgress(close_light_brightness);
			 
			 final Button close_light_sensitivity_sure = dialogview.findViewById(R.id.close_light_sensitivity_sure);
			 final TextView close_light_no_more_wide_light_tv = dialogview.findViewById(R.id.close_light_no_more_wide_light);
			 close_light_sensitivity_sure.setOnClickListener(
					 new View.OnClickListener() {
						  @Override
						  public void onClick(View v) {
							  
							  byte[] close_light_sensitivity_arr = {0x47, (byte)on_close_light_brightness.getProgress(), 0};
							  add2writeHex6List(close_light_sensitivity_arr);
							  dialog_real.dismiss();// 销毁弹出框
							  
								hint_result();

							  
						  }
			 });
			 
			 Button close_light_sensitivity_cancel = dialogview.findViewById(R.id.close_light_sensitivity_cancel);
			 close_light_sensitivity_cancel.setOnClickListener(
					 new View.OnClickListener() {
						 @Override
						 public void onClick(View v) {
							 
							 dialog_real.dismiss();// 销毁弹出框
						 }
			 });
			 
			 mHandler_close_light_txt = new Handler(){
		  			@Override
		        public void handleMessage(Message msg){
		  				Log.i(TAG,"handleMessage");
		  				super.handleMessage(msg);
		  				
		  			tx_present_brightness_2.setText(String.format("Brightness(%02d%%)",present_brightness));
		  			
		  			tx_close_light_brightness.setText(String.format("Sensitivity(%02d%%)",on_close_light_brightness.getProgress()));
		  				
		  			Log.i(TAG,"present_brightness2 = "  + present_brightness);
		  			
		  			// For example, with wide_light_brightness 60, a slider at 65 disables the
		  			// button, and 60 or less enables it. Together with the wide dialog's rule,
		  			// this keeps close at or below wide as last read.
		  			if(on_close_light_brightness.getProgress() >wide_light_brightness) {
		  				close_light_sensitivity_sure.setEnabled(false);
		  				close_light_no_more_wide_light_tv.setTextColor(Color.RED);
		  			} else {
		  				close_light_sensitivity_sure.setEnabled(true);
		  				close_light_no_more_wide_light_tv.setTextColor(Color.BLACK);
		  			}
		          }
		         };
			 new Thread(new Runnable() {
				 @SuppressLint("NewApi")
		       	 @Override         
		         public void run() {
					 
		           	try {
		           		
		           		while(need_update_present_brightness) { 	
		           			seekbar_present_brightness.setProgress(present_brightness);
		           			
		           			Log.i(TAG,"present_brightness = "  + present_brightness);
		 			
		           			Message msg = new Message();
		           			msg.what = 1;
		           			mHandler_close_light_txt.sendMessage(msg);
		           			
		           			Thread.sleep(500);
		           		}
		           	}catch(Exception e) {
		           		e.printStackTrace();
		           		
		           	}
		         }
	          }).start();
			 
		         
	         
	    Button minus_tx_close_light_brightness = dialogview.findViewById(R.id.minus_tx_close_light_brightness);
		minus_tx_close_light_brightness.setOnClickListener(
				 new Button.OnClickListener() {
					 @Override
					 public void onClick(View v) {
						 on_close_light_brightness.setProgress(on_close_light_brightness.getProgress()-1);
					 }
		  });
	         
		Button add_tx_close_light_brightness = dialogview.findViewById(R.id.add_tx_close_light_brightness);
		add_tx_close_light_brightness.setOnClickListener(
				new Button.OnClickListener() {
					@Override
					public void onClick(View v) {
						on_close_light_brightness.setProgress(on_close_light_brightness.getProgress()+1);
						
					}
		});
			 
}

/**
 * Builds the restore-defaults dialog. Confirming queues opcode 0x52 with two zero value bytes.
 */
public void restore_factory_settings_dialog()
{
			 AlertDialog.Builder dialog = new AlertDialog.Builder(FunctionSetActivity.this);
			 View dialogview = LayoutInflater.from(FunctionSetActivity.this).inflate(R.layout.restore_factory_settings, null);
			 dialog.setView(dialogview);
			 final AlertDialog dialog_real = dialog.show();
			 
			 Button restore_factory_settings_sure = dialogview.findViewById(R.id.restore_factory_settings_sure);
			 restore_factory_settings_sure.setOnClickListener(
					 new View.OnClickListener() {
						  @Override
						  public void onClick(View v) {
							  
							  byte[] restore_factory_settings_arr = {0x52, 0,0};
							  add2writeHex6List(restore_factory_settings_arr);
							  dialog_real.dismiss();// 销毁弹出框
							  
							hint_result();
							
							
							
							// Set after the command is queued. MyThread uses it to refresh the fog
							// switch for the next few seconds, while later char6 reads bring in
							// the restored flags.
							need_update_auto_fog_switch = true;
							
							
							 
						  }
			 });
			 
			 Button restore_factory_settings_cancel = dialogview.findViewById(R.id.restore_factory_settings_cancel);
			 restore_factory_settings_cancel.setOnClickListener(
					 new View.OnClickListener() {
						 @Override
						 public void onClick(View v) {
							 
							 dialog_real.dismiss();// 销毁弹出框
						 }
			 });
			 
}


/**
 * Called after a command is queued, not after the device acknowledges it.
 */
public void hint_result()
{
	hint_operate_result("Setting sent");
}

/**
 * Makes the field editable again, focuses it and places the cursor after its current text.
 */
public void set_text_edit_enabled(EditText et)
{
	et.setFocusableInTouchMode(true);
	et.setFocusable(true);
	et.requestFocus();
	et.setSelection(et.getText().toString().length());
}

/**
 * Removes focusability in both touch and non-touch modes so the field cannot be edited. Its text
 * stays visible, and the sure button still reads it.
 */
public void set_text_edit_disabled(EditText et)
{
	et.setFocusable(false);
	et.setFocusableInTouchMode(false);
}


	
	/**
	 * Clearing writeHex6Running makes the writer thread leave its loop at its next check, so
	 * commands still queued then are not sent. MyThread has already been stopped by onPause.
	 */
	@Override
	protected void onDestroy() {
		FunctionSetActive = false;
		writeHex6Running = false;
		Log.i(TAG,"FuctionSetActivity---> onDestroy");
		super.onDestroy();

		Log.d(TAG, "FuctionSetActivity start onDestroy~~~");

	}
	
	
	 /**
	  * Matches the three actions the receiver handles; any other action would reach its warning
	  * branch.
	  */
	 private static IntentFilter makeGattReadWriteIntentFilter() {
	        final IntentFilter fi = new IntentFilter();
	        fi.addAction(BluetoothLeService.ACTION_DATA_NOTIFY);
	        fi.addAction(BluetoothLeService.ACTION_DATA_WRITE);
	        fi.addAction(BluetoothLeService.ACTION_DATA_READ);

	        return fi;
	    }

	    /**
	     * Registers the receiver before starting the reader, so replies to its first reads are
	     * caught. Each resume creates a new MyThread and stores it in thread, and an older
	     * instance still sleeping sees this != thread and ends.
	     */
	    @Override
	    protected void onResume() {
	        Log.d(TAG, "onResume");
	        super.onResume();

	        registerReceiver(mGattReadWriteReceiver, makeGattReadWriteIntentFilter());
	        MyThreadRunning = true;
	        thread = new MyThread();
	        thread.start();
	    }
	    
	    /**
	     * After unregistering, replies to reads MyThread issues before its next check are no
	     * longer received here.
	     */
	    @Override
	    protected void onPause() {
	        Log.d(TAG, "onPause");
	        super.onPause();

	        unregisterReceiver(mGattReadWriteReceiver);
	        MyThreadRunning = false;
	    }
	    
	    /**
	     * Only logs. Success is judged from the 0x59 notification instead.
	     */
	    private void onCharacteristicWrite(String uuidStr, int status) {
	        Log.d(TAG, "onCharacteristicWrite: " + uuidStr + "  ;status: " + status); 
	    }
	    
	    /**
	     * A notification whose first byte is 0x59 counts as acknowledgment of the command being
	     * sent. Any other first byte clears the flag, so the writer resends the head.
	     */
	    private void onCharacteristicChanged(String uuidStr, byte value[]) {
	        Log.d(TAG, "onCharacteristicChanged: " + uuidStr + "  ;value: " + value[0]);
	        if(0x59 == value[0]) {
	        	writeHex6Sucess = true;
	        } else {
	        	writeHex6Sucess = false;
	        }
	    }
	    /**
	     * Routes by comparing the UUID string with DeviceActivity's characteristics. A char1 reply
	     * is only stored, while char3, char6 and char8 replies are stored and parsed at once, on
	     * the main thread.
	     */
	    private void onCharacteristicsRead(String uuidStr, byte value[], int status) {
	    	 Log.i(TAG, "onCharacteristicsRead: " + uuidStr);
	    	 if(uuidStr.equals(DeviceActivity.gattCharacteristic_char1.getUuid().toString())) {
	      		  Log.d(TAG,"fff1_read_data result back");
	      		  fff1_read_data = value;
	      	  }
	    	 
	      	  if(uuidStr.equals(DeviceActivity.gattCharacteristic_char3.getUuid().toString())) {
	        		  Log.d(TAG,"fff3_read_data result back");
	        		  fff3_read_data = value;
	        		  update_preset_brightness_new();
	      	  } else if(uuidStr.equals(DeviceActivity.gattCharacteristic_char6.getUuid().toString())) {
	      		  Log.d(TAG,"fff6_read_data result back");
	      		  fff6_read_data = value;
	      		  update_function_bit_para1_new();
	      	  } else if(uuidStr.equals(DeviceActivity.gattCharacteristic_char8.getUuid().toString())) {
	      		  Log.d(TAG,"fff8_read_data result back");
	      		  fff8_read_data = value;
	      		  update_function_bit_para2_new();
	      	  }
	      }
	    
	    /**
	     * Returns false if the write cannot be started or the service does not go idle within
	     * GATT_WRITE_TIMEOUT. writeHex6 uses the result only for logging.
	     */
	    private boolean writeCharacteristic(BluetoothGattCharacteristic c, byte[] arr) {
	        boolean ok = mLeService.writeCharacteristic(c, arr);//将数据写到特征值

	        if (ok) {
	            ok = mLeService.waitIdle(GATT_WRITE_TIMEOUT);
	        }

	        return ok;
	    }

	    /**
	     * A failed write is only logged. No acknowledgment arrives for it, so the writer loop
	     * retries it.
	     */
	    private void writeHex6(byte[] arr) {
            if(true != writeCharacteristic(DeviceActivity.gattCharacteristic_char6, arr)) {
            	Log.e(TAG, "writeCharacteristic failed");
            } else {
            	Log.d(TAG, "writeCharacteristic sucess");
            }
	    	
	    }
	    
	    /**
	     * When char6 is null, no notification is enabled and acknowledgments cannot arrive.
	     */
	    private void enableNotification() {
	    	
	        if (DeviceActivity.gattCharacteristic_char6!= null) {
	            enableNotification(DeviceActivity.gattCharacteristic_char6, true);
	        }
	    }
	    
	    private boolean enableNotification(BluetoothGattCharacteristic c, boolean enable) {
	        boolean ok = mLeService.setCharacteristicNotification(c, enable);

	        if (ok) {
	            ok = mLeService.waitIdle(GATT_WRITE_TIMEOUT);
	        }

	        return ok;
	    }
	    
	    /**
	     * Parses a brightness sample from char1's text and averages it with the previous sample.
	     */
	    public void update_preset_brightness()
	    {
	    	Log.i(TAG,"fff1_read_data: " + fff1_read_data[0]  + fff1_read_data[1]);
			    	
			String temp = "\u5f53\u524d\u7535\u538b\uff1a" + Utils.bytesToString(fff1_read_data).substring(5,10) + "V   ";
		
			byte present_brightness_tmp;
			// When the first byte equals 0x30, only the single character at index 1 is parsed;
			// otherwise the two characters at indexes 0 and 1 are parsed.
			if(0x30 == fff1_read_data[0]) {
				String info = temp + "当前亮度：" +
						Utils.bytesToString(fff1_read_data).substring(1,4) + "%";
				
				present_brightness_tmp = (byte)Integer.parseInt(Utils.bytesToString(fff1_read_data).substring(1,2));
				
				Log.i(TAG,"present_brightness_tmp1 = "  + present_brightness_tmp);
			} else {
				String info = temp + "当前亮度：" +
						Utils.bytesToString(fff1_read_data).substring(0,4) + "%";
				
				present_brightness_tmp = (byte)Integer.parseInt(Utils.bytesToString(fff1_read_data).substring(0,2));
				
				Log.i(TAG,"present_brightness_tmp2 = "  + present_brightness_tmp);
			}
			
			
			// Overwrites the older of the two slots; the counter alternates 0, 1, 0, ...
			present_brightness_arr[present_brightness_cnt] =  present_brightness_tmp;
			
			if(1 == present_brightness_cnt) {
				present_brightness_cnt = 0;
			} else {
				present_brightness_cnt++;
			}
			
			int sum=0;
			for(int i=0; i<2; i++) {
				sum = sum+present_brightness_arr[i];
				Log.i(TAG,"present_brightness_arr[i] = "  + present_brightness_arr[i]);
			}
			Log.i(TAG,"sum = "  + sum);
			
			// Integer division truncates, so samples 41 and 42 give 41, and 40 and 60 give 50.
			present_brightness = (byte)(sum/2);
				    	
	  }
	    
	    /**
	     * Parses one char3 sample with the same first-byte rule as update_preset_brightness, but
	     * without averaging, and stores it straight into present_brightness.
	     */
	    public void update_preset_brightness_new()
	    {
	    	if(null == fff3_read_data) {
	    		Log.d(TAG,"new fff3_read_data is invalid or fff3_read_data.length is invalid");
	    		return;
	    	}
	    	Log.i(TAG,"fff3_read_data: " + fff3_read_data[0]  + fff3_read_data[1]);
			
			if(0x30 == fff3_read_data[0]) {
				present_brightness = (byte)Integer.parseInt(Utils.bytesToString(fff3_read_data).substring(1,2));
				
				Log.i(TAG,"present_brightness_tmp1 = "  + present_brightness);
			} else {
				present_brightness = (byte)Integer.parseInt(Utils.bytesToString(fff3_read_data).substring(0,2));
				
				Log.i(TAG,"present_brightness_tmp2 = "  + present_brightness);
			}
			
	  }
	    
	    private void update_function_bit_para1_new()
	    {
	    	// Only a reply of exactly 7 bytes is parsed; any other length leaves every setting as
	    	// it was.
	    	if(7 != fff6_read_data.length) {
	    		Log.d(TAG,"new fff6_read_data is invalid or fff6_read_data.length is invalid");
	    		return;
	    	}
	    	
	    	Log.i(TAG,"update_function_bit_para, fff6_read_data1："+ (fff6_read_data[1]&0xff) + ",fff6_read_data0:"+(fff6_read_data[0]&0xff));
	    	
	    	// Byte 0 is masked to 0..255 before the high byte is added. For example, bytes 0x31
	    	// and 0x01 give 256 + 49 = 305, i.e. 0x0131.
	    	func_set_bit = ((fff6_read_data[1] * 256) + (fff6_read_data[0]&0xff));
	    	       
	   	 	Log.i(TAG,"update_function_bit_para, func_set_bit5："+ func_set_bit);
	   	 	
	   	 	// The bits decoded here are the same ones the dialogs' toggle handlers set and clear.
	   	 	auto_fog_light = 0 < (fff6_read_data[0]&0x01);
	   	 	Log.i(TAG,"update_function_bit_para, auto_fog_light："+ auto_fog_light);
	   	 	
	   	 	off_wide_light_check_box = 0 < (fff6_read_data[0]&0x02);
	   	 	Log.i(TAG,"update_function_bit_para, off_wide_light_check_box："+ off_wide_light_check_box);
	   	 	
	   	 	off_close_light_check = 0 < (fff6_read_data[0]&0x04);
	   	 	Log.i(TAG,"update_function_bit_para, off_close_light_check："+ off_close_light_check);
	   	 	
	   	 	wide_light_check = 0 < (fff6_read_data[0]&0x10);
	   	 	Log.i(TAG,"update_function_bit_para, wide_light_check："+ wide_light_check);
	   	 	
	   	 	close_light_check = 0 < (fff6_read_data[0]&0x20);
	   	 	Log.i(TAG,"update_function_bit_para, close_light_check："+ close_light_check);
	   	 	
	   	 	engine_on_light_switch = 0 < (fff6_read_data[0]&0x40);
	   	 	Log.i(TAG,"update_function_bit_para, engine_on_light_switch："+ engine_on_light_switch);
	   	 	
	   	 	key_on_wide_light_check = 0 < (fff6_read_data[0]&0x80);
	   	 	Log.i(TAG,"update_function_bit_para, key_on_wide_light_check："+ key_on_wide_light_check);
	   	 	
	   	 	key_on_close_light_check = 0 < (fff6_read_data[1]&0x01);
	   	 	Log.i(TAG,"update_function_bit_para, key_on_close_light_check："+ key_on_close_light_check);
	   	 	
	   	 	induction_lighting_time_seconds = fff6_read_data[2];
	   	 	Log.i(TAG,"update_function_bit_para, induction_lighting_time_seconds："+ induction_lighting_time_seconds);
	   	 	
	   	 	
	   	 	induction_lightoff_time_seconds = fff6_read_data[3];
	   	 	Log.i(TAG,"update_function_bit_para, induction_lightoff_time_seconds："+ induction_lightoff_time_seconds);
	   	 	
	   	 	// Reads byte 4 as unsigned. A negative Java byte plus 0xff plus 1 gains 256, so -16
	   	 	// becomes 240, matching the dialog's 1 to 240 range.
	   	 	if(fff6_read_data[4] >= 0) {
	   	 		key_on_close_light_delay_seconds = fff6_read_data[4];
	   	 	} else {
	   	 		key_on_close_light_delay_seconds = ( ((fff6_read_data[4] + 0xff) + 1));
	   	 	}
	   	 	
	   	 	Log.i(TAG,"update_function_flag, key_on_close_light_delay_seconds："+ key_on_close_light_delay_seconds);
	   	 	// Byte 5 is the low part and byte 6 the high part; bytes 30 and 0 give 30 seconds.
	   	 	go_home_ligt_on_time_seconds = (short)(((fff6_read_data[6]<<8) + fff6_read_data[5]));
	   	 	
	   	 	Log.i(TAG,"update_function_bit_para, go_home_ligt_on_time_seconds："+ go_home_ligt_on_time_seconds);
	    	
			
			
	  }
	    
	    private void update_function_bit_para2_new()
	    {
			// Only a reply of exactly 6 bytes is parsed; otherwise the three values stay as they
			// were.
			if(6 != fff8_read_data.length) {
	    		Log.d(TAG,"new fff8_read_data is invalid or fff8_read_data.length is invalid");
	        	return;
	    	}
	    	
	    	Log.d(TAG,"new fff8_read_data "+fff8_read_data[0] + "," +fff8_read_data[1] + "," +fff8_read_data[2] + "," +fff8_read_data[3] + "," +fff8_read_data[4] + "," +fff8_read_data[5]);
	    	
	    	// The cast to byte keeps only the low eight bits, which come from byte 0 alone. Byte 0
	    	// = 50 with byte 1 = 0 gives 50.
	    	wide_light_brightness = (byte)((fff8_read_data[1]<<8) + fff8_read_data[0]);
	    	Log.i(TAG,"update_function_flag, wide_light_brightness："+ wide_light_brightness);
	    	
	    	close_light_brightness = (byte)((fff8_read_data[3]<<8) +  fff8_read_data[2]);
	    	Log.i(TAG,"update_function_flag, close_light_brightness："+ close_light_brightness);
	    
	    	// Byte 4 is the low part and byte 5 the high part; bytes 20 and 0 give 20 seconds.
	    	delay_trun_off_seconds = (short)((fff8_read_data[5]<<8) + fff8_read_data[4]);
	    	Log.i(TAG,"update_function_flag, delay_trun_off_seconds："+ delay_trun_off_seconds);
	   	  
	  }
	   
	   /**
	    * Commands are queued only while char6 exists; otherwise the call does nothing. Queuing
	    * clears the acknowledgment flag, so the writer thread sends the current head again unless
	    * a fresh 0x59 notification arrives afterwards. A queued 0x41 command's bits become
	    * func_set_bit, so the next toggle keeps them before the char6 read brings them back.
	    */
	   private void add2writeHex6List(byte[] arr_new)
		{
			if(DeviceActivity.gattCharacteristic_char6!= null) {
				writeHex6List e = new writeHex6List(arr_new);
				gwriteHex6list.add(e);
				writeHex6Sucess = false;
				if(0x41 == arr_new[0]) {
					// The masks stop negative bytes from sign-extending: {0x41, 0xC1, 0x01} gives
					// 0xC1 + (0x01 << 8) = 0x01C1.
					func_set_bit = (arr_new[1] & 0xff) + ((arr_new[2] & 0xff) << 8);
				}
				Log.i(TAG,"add2writeHex6List arr_new"+ arr_new[0]);
			}
		}
		
		/**
		 * Starts the single writer thread that drains gwriteHex6list in order. The head command is
		 * written to char6 and sent again every 200 ms until a notification starting with 0x59
		 * sets writeHex6Sucess, or until 5 attempts have been made. Either way it is then removed
		 * and the next command starts. The thread ends once onDestroy clears writeHex6Running. If
		 * char6 is null when the activity is created, it logs that and ends at once.
		 */
		private void createTaskWriteHex() {
	        /**********创建一个启动线程************/
	        new Thread(new Runnable() {
	        	// Tries made for the current head command. It is reset when the head is removed
	        	// and while the queue is empty.
	        	int writeHex6RetryCnt = 0;
	        	
	        	@SuppressLint("NewApi")
	        	@Override         
	        	public void run() {
	        		
	        		Log.i(TAG,"createTaskWriteHex start");
	        		
	        		if(DeviceActivity.gattCharacteristic_char6 != null) {
	        		
                    	try{
	        		// The loop ends after onDestroy, or when an exception is thrown inside it.
	        		while(writeHex6Running) {
                    		// While the queue is empty, the thread idles 500 ms at a time.
                    		// Clearing writeHex6Sucess discards any 0x59 that arrived with nothing
                    		// pending, so the next command is written at least once.
                    		if(gwriteHex6list.isEmpty()) {
                    			Thread.sleep(500);
                    			writeHex6RetryCnt = 0;
                    			writeHex6Sucess = false;
                    			continue;
                    		}
                          
                    		// resend the head command until the device acknowledges it or 5 tries are used
                    		if((true != writeHex6Sucess) && (writeHex6RetryCnt<5)) {
                    			writeHex6List writeValue = gwriteHex6list.get(0);
                    		    writeHex6(writeValue.arr_list);
                    		    // The 200 ms pause lets a notification arrive before the flag is
                    		    // tested again. The retry counter is incremented inside the log
                    		    // call, so that statement also does the counting.
                    		    Thread.sleep(200);
                    		    Log.i(TAG,"writeHex6 and writeHex6RetryCnt is"+ ++writeHex6RetryCnt);
                    		} else {
                    			gwriteHex6list.remove(0);
                    			writeHex6RetryCnt = 0;
                    			writeHex6Sucess = false;
                    			Log.i(TAG,"writeHex6 and notify sucess");
                    		}
    	          }
                    	}catch(Exception e) {
                    		e.printStackTrace();
                    	}
	          } else {
	        		Log.i(TAG,"gattCharacteristic_char6 is null");
	          }
	       }
	        }).start();
	        
	    }
		
		/**
		 * Periodic reader, one instance per onResume. It issues reads only; the replies come back
		 * through mGattReadWriteReceiver.
		 */
		public class MyThread extends Thread {
			
			@Override
			public void run()
			{
				byte update_auto_fog_switch_cnt = 0;
				byte update_auto_para_cnt = 0;
					
				// Runs while the activity is resumed. onPause clears MyThreadRunning, and this
				// loop ends at its next check, up to about a second later. Each onResume starts a
				// new instance, and the one it replaces ends too.
				while((true == MyThreadRunning) && (this == thread)) {
					
					if(true == need_update_auto_fog_switch) {
						// The counter runs from 0 to 6, posting one message each pass, and the
						// flag is cleared on the eighth pass. That gives seven refreshes about a
						// second apart.
						if(6 < update_auto_fog_switch_cnt) {
							need_update_auto_fog_switch = false;
							update_auto_fog_switch_cnt = 0;
						} else {
							update_auto_fog_switch_cnt++;
					        Message msg = new Message();
					        mHandler.sendMessage(msg);
						}
						
					}
					
					// Reads are issued only when both char1 and char3 are known. If either is
					// null, the loop only sleeps.
					if((null !=DeviceActivity.gattCharacteristic_char1) &&
					   (null != DeviceActivity.gattCharacteristic_char3)) {
					if(true == need_update_present_brightness) {
						mLeService.readCharacteristic(DeviceActivity.gattCharacteristic_char3);
						Log.i(TAG,"rountine_read read_char3 ");
					} else {
						// alternate between reading the function bits and the brightness thresholds
						if(0 == (update_auto_para_cnt%2)) {
					        // The message is posted as soon as the read is issued, but the reply
					        // arrives later by broadcast. The switch therefore shows the state
					        // parsed from an earlier char6 reply.
					        mLeService.readCharacteristic(DeviceActivity.gattCharacteristic_char6); 
					        Log.i(TAG,"rountine_read read_char6 ");
							 Message msg = new Message();
						     mHandler.sendMessage(msg);
				
					        
						} else {
						   mLeService.readCharacteristic(DeviceActivity.gattCharacteristic_char8);
						   Log.i(TAG,"rountine_read read_char8 ");
						}	
						// The byte counter wraps from 127 to -128, and -128 % 2 is 0 in Java, so
						// the odd/even alternation continues. Each of char6 and char8 is read
						// about every two seconds.
						update_auto_para_cnt++; 
					}
					
						// Waits, up to GATT_WRITE_TIMEOUT, for the service to go idle after the
						// read before the loop sleeps.
						mLeService.waitIdle(GATT_WRITE_TIMEOUT);
					}
						
					try {
						// One pass per second, plus any time spent in waitIdle.
						Thread.sleep(1000);
						
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				
			}
			
	}
	
	
}

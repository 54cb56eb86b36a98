/*
 * Drives a Bluetooth link to a node. Outgoing requests are packed into LFWMessage frames and
 * written through the shared BtCon, while replies arrive on the inner Handler and are parsed and
 * passed to Observers. After a connect, the handshake runs as a chain of replies: connected, then
 * computer type, then node key and node settings, then an authorization check, then either a
 * machine-code request or a direct permission request, and finally the permission result. The
 * current Activity is shared state used for dialogs, toasts, resources and to choose the
 * authentication branch, so callers keep it current through getInstance or setActivity. Observers
 * receive mixed argument types: LelyControlBtConHandlerMsg objects, Integer codes 0, 1 and 2 after
 * settings or key writes, and the string PING_TIMER_FINISHED.
 */
package com.brivimex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.SparseIntArray;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvetec.lfw.LFWMessage;
import com.ralvetec.lfw.Util;
import com.ralvetec.noderouteinfo.RouteEntry;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Observable;

/**
 * Singleton Observable. Each notifyObservers call here is preceded by setChanged, because
 * java.util.Observable delivers nothing unless the changed flag is set.
 */
public class LelyControlBtConHandler extends Observable {

    /**
     * Current screen; replaced on each getInstance or setActivity call and used for dialogs,
     * toasts, resources and the instanceof checks that pick authentication paths.
     */
    private Activity                            activity        				= null;
    private BtCon												btCon 									= null;
    /**
     * Ping reply timeout; cancelled by a newer ping or by a GET_PING_MESSAGE reply.
     */
    private CountDownTimer							countDownTimer					= null;
    private BtConHandler 								btConHandler 						= null;
    /**
     * Dialog shown while connecting; dismissed when the Handler reports connected or connection
     * failed.
     */
    private AlertDialog									connectingAlert					= null;
    /**
     * Pending one-second wait for a machine-code reply; null when no wait is running, which is how
     * m_processMessage tells a timely reply from a late one.
     */
    private CountDownTimer							machineCodeTimeout			= null;        
    
    private static LelyControlBtConHandler 	instance 								= null;
    
    /**
     * Creates the instance on the first call only, but rebinds it to the given Activity on every
     * call, so a newly opened screen takes over dialogs and toasts.
     */
    public static LelyControlBtConHandler getInstance (Activity act){
    	if (null == instance) instance = new LelyControlBtConHandler(act);
    	instance.activity = act;
    	return instance;
    }
    
    public void setActivity(Activity act){
    	activity = act;
    }
    
    /**
     * Runs once, so the Handler is registered with BtCon only once; a no-argument Handler is bound
     * to the looper of the thread that first calls getInstance.
     */
    private LelyControlBtConHandler(Activity act){
    	
    	activity = act;
    	   
    	btConHandler = new BtConHandler();
    	
    	btCon = BtCon.getInstance();
		btCon.addHandler(btConHandler);

    }
    
    /**
     * Starts the connection first, then shows a non-cancelable dialog naming the address. The
     * dialog closes through its Cancel button or when the Handler reports connected or failed;
     * each call replaces connectingAlert.
     */
    public void connection(String deviceAddress){

    	
    	btCon.connect(deviceAddress);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);				
		builder.setCancelable(false);	
		builder.setMessage(activity.getResources().getString(R.string.connectingto) + ": " + deviceAddress);
		// Add the buttons
		builder.setNegativeButton(activity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {	  
			        	   // Cancels the pending connect in BtCon; the button click itself closes
			        	   // the dialog.
			        	   LelyControlBtConHandler.this.cancelConnection();			        	   
			           }
			       });
		
		connectingAlert = builder.create();
		connectingAlert.show();	
    		
    }
    
    public void cancelConnection(){
    	btCon.cancel();
    }
    
    /**
     * Zero-length request; the GET_LQI reply is parsed by gotLqiMessage.
     */
    public void sendGetLqi(){
		LFWMessage frameTxMsg = new LFWMessage(Global.SEND_GET_LQI, Global.MB_CANZIG, Global.MB_CANCLT, 0);
		btCon.write(frameTxMsg.toByteArray());
    }
    
    /**
     * Checks in order: destination empty, source empty, then same id; the first failing check
     * decides which toast appears. Ids are compared as text, so "07" and "7" count as different
     * modules.
     */
    public boolean checkPingId(String fromModuleId, String toModuleId, boolean showToast){
    	
		if (toModuleId.length()==0){
			if(showToast)Toast.makeText(activity, activity.getResources().getString(R.string.wrongtomodule), Toast.LENGTH_SHORT).show();
			return false;
		}
		
		if (fromModuleId.length()==0){
			if(showToast)Toast.makeText(activity, activity.getResources().getString(R.string.wrongfrommodule), Toast.LENGTH_SHORT).show();
			return false;
		}
		
		if (fromModuleId.equals(toModuleId)) {
			if(showToast)Toast.makeText(activity, activity.getResources().getString(R.string.pingToItself), Toast.LENGTH_SHORT).show();
			return false;
		}  	
		
		return true;
    }
    
    /**
     * Returns false when the ids fail checkPingId or when any step in the try throws, for example
     * a non-numeric toModuleId, which fails before anything is written. On success the payload is
     * the 2-byte destination id, a new timeout starts and the TextView shows the target.
     */
    public boolean sendPingMessage(String fromModuleId, String toModuleId, TextView txtPingInfo) {
    	
    	LogHelper.e("LELYCONTROL","sendPingMessage");
    	
    	if(!checkPingId(fromModuleId, toModuleId, true)) return false;
		
		try{
			int toModuleIdint = Integer.parseInt(toModuleId);
			LFWMessage frameTxMsg = new LFWMessage(Global.SEND_PING_MESSAGE, Global.MB_CANZIG, Global.MB_CANCLT, 2);
			Util.convertToByte16 (frameTxMsg.pcData,0,toModuleIdint);
			btCon.write(frameTxMsg.toByteArray());
			  
		   // A ping still waiting for its reply gives way to this one.
		   if (countDownTimer != null)
			   countDownTimer.cancel();
		   // Ten-second timeout with one-second ticks that do nothing; unless a GET_PING_MESSAGE
		   // reply cancels it, observers get PING_TIMER_FINISHED.
		   countDownTimer = new CountDownTimer(10000, 1*1000) {

		        public void onTick(long millisUntilFinished) {
		        }

		        public void onFinish() {
		        	setChanged();
		      	  	notifyObservers("PING_TIMER_FINISHED");	
		        }
		     }.start();
			
		    txtPingInfo.setText(activity.getResources().getString(R.string.sendingPingMessage) + " " + toModuleId);
		    txtPingInfo.invalidate();
		    
		   return true;
		   
		}catch (Exception ex){
			   return false;
		}
		
    }

    
    /**
     * Zero-length request; the GET_ROUTE_INFO reply is parsed by gotRouteInfo.
     */
    public void sendGetRouteInfo(){
    	LogHelper.e("LELYCONTROL","sendGetRouteInfo");
		LFWMessage frameTxMsg = new LFWMessage(Global.SEND_GET_ROUTE_INFO, Global.MB_CANZIG, Global.MB_CANCLT, 0);
		btCon.write(frameTxMsg.toByteArray());
    }
    
    
    /**
     * Zero-length request; the GET_RSSI_INFO reply is parsed by gotRssiInfo.
     */
    public void sendGetRssiInfo(){
    	LogHelper.e("LELYCONTROL","sendGetRssiInfo");
		LFWMessage frameTxMsg = new LFWMessage(Global.SEND_GET_RSSI_INFO, Global.MB_CANZIG, Global.MB_CANCLT, 0);
		btCon.write(frameTxMsg.toByteArray());
    }
    
    
    
    /**
     * Zero-length request; the GET_NODE_SETTING reply goes to gotNodeSettings, which also reruns
     * the authentication check.
     */
    public void sendGetNodeSetting(){
    	LogHelper.e("LELYCONTROL","sendGetNodeSetting");
		LFWMessage frameTxMsg = new LFWMessage(Global.SEND_GET_NODE_SETTING, Global.MB_CANZIG, Global.MB_CANCLT, 0);
		btCon.write(frameTxMsg.toByteArray());
    }

    
    /**
     * Builds the payload with messageNodeSettings, which shows its own toast on invalid input. The
     * payload is copied into a frame of the same length, and observers get Integer 0 after the
     * write.
     */
    public void sendSetNodeSettings (String systemId, String ldnId, String nodeName){
    	
    	LogHelper.e("LELYCONTROL","sendSetNodeSettings");
    	
    	byte[] settings = messageNodeSettings(systemId, ldnId, nodeName);
    	
    	if (settings == null) return;
    	
    	LFWMessage frameTxMsg = new LFWMessage(Global.SEND_SET_NODE_SETTING, Global.MB_CANZIG, Global.MB_CANCLT, settings.length);
    	
    	for ( int i = 0; i < settings.length; i++)
    		frameTxMsg.pcData[i] = settings[i];
    	
    	btCon.write (frameTxMsg.toByteArray());
    	
    	
    	setChanged();
        notifyObservers(0); //SETNODE SETTINGS
    	
    } // sendSetNodeSettings

    
    
    /**
     * Packs settings as ldnId in 16 bits at offset 0, systemId in 16 bits at offset 2, then the
     * name's UTF-8 bytes from offset 4. Ranges are systemId 1..255, ldnId 2..254 and a trimmed
     * name of 1..20 characters; any failure shows a toast and returns null. Example: ldnId 5,
     * systemId 12 and name "Robot1" give a 10-byte payload.
     */
    public byte[] messageNodeSettings(String systemId, String ldnId, String nodeName){
    	
    	// Check SystemID
        if (systemId.trim().length() == 0) {
        	Toast.makeText(activity, activity.getResources().getString(R.string.wrongsytemid), Toast.LENGTH_SHORT).show();
        	return null;
        }
        else {
              int systemIdint = Integer.parseInt (systemId.trim());
               if (systemIdint > 255 || systemIdint < 1) {
               Toast.makeText(activity, activity.getResources().getString(R.string.wrongsystemidrange), Toast.LENGTH_SHORT).show();
               return null;              
               }
        }
                    
         
          // Check LDNID
       if (ldnId.trim().length() == 0) {
       Toast.makeText(activity, activity.getResources().getString(R.string.wrongaddress), Toast.LENGTH_SHORT).show();
    	   return null;
       }
       else {
           int ldnIdint = Integer.parseInt (ldnId.trim());
             if (ldnIdint > 254 || ldnIdint < 2) {
             Toast.makeText(activity, activity.getResources().getString(R.string.wrongldnidrange), Toast.LENGTH_SHORT).show();
             return null;
             }
       }
         
           // Check Name
       if (nodeName.trim().length() == 0) {
    	   Toast.makeText(activity, activity.getResources().getString(R.string.wrongname), Toast.LENGTH_SHORT).show();
           return null;
        }
         
         
         if (nodeName.trim().length() > 20) {
        	 Toast.makeText(activity, activity.getResources().getString(R.string.wrongnamelenght), Toast.LENGTH_SHORT).show();
             return null;
          }
         
         
         
         // Parsed again here because the earlier parses live only inside the else blocks.
         int ldnIdint = Integer.parseInt (ldnId.trim());
         int systemIdint = Integer.parseInt (systemId.trim());
         byte[] namebyte = null;
         try {
        	 // The untrimmed name is encoded, so surrounding spaces are sent. The 20 limit counts
        	 // trimmed characters, not bytes, so a non-ASCII name can encode to more than 20
        	 // bytes.
        	 namebyte = nodeName.getBytes("UTF-8");
         } catch (UnsupportedEncodingException e) {
        	 namebyte = new byte[100];
			e.printStackTrace();
         }
        
            byte[] payload = new byte[namebyte.length + 4];
            
             Util.convertToByte16 (payload,0,ldnIdint);
             Util.convertToByte16 (payload,2,systemIdint);  
            
             for ( int i = 0; i < namebyte.length; i++)
                     payload[i+4] = namebyte[i];

           
            return payload;
            
    	
    }
    
    /**
     * Validates settings and key separately, and each may show its own toast. With both valid, one
     * combined frame is sent and observers get 2. With only one valid, a dialog asks whether to
     * send that part alone. With neither valid, nothing further happens.
     */
    public void sendSetNodeSettingsNodeKey (final String strSystemId, final String strLdn, final String strRobotName, final String newKey){
    	
    	LogHelper.e("LELYCONTROL","sendSetNodeSettingsKey");
    	
    	byte[] payload = null;
    	
    	byte[] settings = messageNodeSettings(strSystemId, strLdn, strRobotName);
    	
    	byte[] key = messageNodeKey(newKey);
    	
        if(settings != null && key != null){
        	
        	int settingsLength = settings.length;
    		int keyLength = key.length;
    		byte[] settingsLengthBytes = new byte[2];
    		// The 16-bit length prefix tells the receiver where the settings end and the key
    		// begins.
    		Util.convertToByte16(settingsLengthBytes,0,settingsLength);
    		
    		// Total length to send
    		int totalLength = settingsLength + 2 + keyLength;
    		// Example: 10-byte settings and a 16-byte key give 28 bytes, with the length at 0..1,
    		// settings at 2..11 and the key at 12..27.
    		payload= new byte[totalLength];
    		
    		for(int i = 0; i < 2; ++i) {
    			payload[i] = settingsLengthBytes[i];
    		}
    		
    		for(int i = 0; i < settingsLength; ++i) {
    			payload[2 + i] = settings[i];
    		}
    		
    		for(int i = 0; i < keyLength; ++i) {
    			payload[2 + settingsLength + i] = key[i];
    		}
    		
        }
        
	    
        if(settings==null && key!=null){
        	
        	AlertDialog.Builder alertbox = new AlertDialog.Builder(activity);
        	alertbox.setTitle(activity.getResources().getString(R.string.stillSendKey)); 

        	alertbox.setPositiveButton(activity.getResources().getText(R.string.yes), new DialogInterface.OnClickListener()
        	{
        	  public void onClick(DialogInterface dialog, int which)
        	  {
        		  // Encrypts and sends only the key again, which notifies observers with 1.
        		  LelyControlBtConHandler.this.sendSetNodeKey(newKey);
        	  }
        	});

        	alertbox.setNegativeButton(activity.getResources().getText(R.string.no), new DialogInterface.OnClickListener()
        	{
        	  public void onClick(DialogInterface dialog, int which)
        	  {
        	      dialog.cancel();
        	  }
        	});

        	AlertDialog thisDialog = alertbox.show();
        	// Only Yes or No closes it; touches outside are ignored.
        	thisDialog.setCanceledOnTouchOutside(false);
        	
        }else if(settings!=null && key==null){
        	
        	AlertDialog.Builder alertbox = new AlertDialog.Builder(activity);
        	alertbox.setTitle(activity.getResources().getString(R.string.stillSendSettings)); 

        	alertbox.setPositiveButton(activity.getResources().getText(R.string.yes), new DialogInterface.OnClickListener()
        	{
        	  public void onClick(DialogInterface dialog, int which)
        	  {
        		  // Revalidates and sends only the settings, which notifies observers with 0.
        		  LelyControlBtConHandler.this.sendSetNodeSettings(strSystemId, strLdn, strRobotName);
        	  }
        	});

        	alertbox.setNegativeButton(activity.getResources().getText(R.string.no), new DialogInterface.OnClickListener()
        	{
        	  public void onClick(DialogInterface dialog, int which)
        	  {
        	      dialog.cancel();
        	  }
        	});

        	AlertDialog thisDialog = alertbox.show();
        	thisDialog.setCanceledOnTouchOutside(false);
        	
        }        
    	// In the single-part cases the payload is still null, so nothing is sent here; sending happens
    	// later from the dialog's Yes button.
    	if (payload == null) return;
    	
    	LFWMessage frameTxMsg = new LFWMessage(Global.SEND_SET_NODE_SETTING_KEY, Global.MB_CANZIG, Global.MB_CANCLT, payload.length);
    	
    	for ( int i = 0; i < payload.length; i++)
    		frameTxMsg.pcData[i] = payload[i];
    	
    	btCon.write (frameTxMsg.toByteArray());
    	
    	// notify the parent                NODE SETTINGS + NODE KEY
    	setChanged();
        notifyObservers(2); //SETNODE SETTINGS

    } // sendSetNodeSettingsNodeKey    
    
    
    /**
     * Zero-length request; the GET_NODE_KEY reply goes to gotNodeKey, which stores the password
     * without notifying observers.
     */
    public void getNodeKey(){
    	LogHelper.e("LELYCONTROL","getNodeKey");
    	LFWMessage frameTxMsg = new LFWMessage(Global.SEND_GET_NODE_KEY, Global.MB_CANZIG, Global.MB_CANCLT, 0);
    	btCon.write (frameTxMsg.toByteArray());
    }
    
    
    /**
     * Sends the encrypted key alone and notifies Integer 1; returns silently when messageNodeKey
     * yields null.
     */
    public void sendSetNodeKey (String newKey){
    	
    	LogHelper.e("LELYCONTROL","sendSetNodeKey");
    	
    	byte[] key = messageNodeKey(newKey);
    		
    	if (key == null) return;
    	
    	LFWMessage frameTxMsg = new LFWMessage(Global.SEND_SET_NODE_KEY, Global.MB_CANZIG, Global.MB_CANCLT, key.length);
    	
    	for ( int i = 0; i < key.length; i++)
    		frameTxMsg.pcData[i] = key[i];
    	
    	btCon.write (frameTxMsg.toByteArray());

    	// notify the parent
    	setChanged();
        notifyObservers(1); //NODE KEY
    }

    
    /**
     * Accepts 4..16 characters; a key that is too short or too long gets a toast and null. If
     * Crypto.encrypt throws, the result is null with no toast, so callers skip sending without a
     * message.
     */
    public byte[] messageNodeKey(String newKey){
    		
        if (newKey.length() < 4) {
        	
          	Toast.makeText(activity, activity.getResources().getString(R.string.passwordtooshort), Toast.LENGTH_SHORT).show();
            return null;
        	
        }else if (newKey.length() > 16) {
        		
          	Toast.makeText(activity, activity.getResources().getString(R.string.passwordtoolong), Toast.LENGTH_SHORT).show();
            return null;
        }
          
          byte[] encryptedKey = null;
          
          try {
			encryptedKey = Crypto.encrypt(newKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
          
    	  return encryptedKey;     
    	
    }

    
    
    /**
     * Asks for the machine code and gives the reply one second. m_processMessage cancels the wait
     * when a frame arrives at MB_SP_CLT; otherwise onFinish falls back to vectorAuthentication.
     */
    public void requestMachineCode(){
		LogHelper.e("LELYCONTROL","requestMachineCode");
		LFWMessage frameTxMsg = new LFWMessage(Global.MSG_MACHINE_CODE_REQ, Global.MB_SP_SRV, Global.MB_SP_CLT, 0);
		btCon.write (frameTxMsg.toByteArray());
		
		// Start timeout, if there is no reply in time fall back to vector authentication
		machineCodeTimeout = new CountDownTimer(1000, 1*1000) {
			
			@Override
			public void onTick(long millisUntilFinished) {
			}
			
			@Override
			public void onFinish() {
				
				LogHelper.e("LELYCONTROL","Timeout!OldAuthentication");
				// Cleared before the fallback, so a reply arriving afterwards is dropped by
				// m_processMessage.
				machineCodeTimeout = null;
				
				LelyControlBtConHandler.this.vectorAuthentication();
			}
		}.start();
    	
    }
    
    
    /**
     * Reuses the computer-type message id with a 4-byte payload whose first byte is 2, addressed
     * to the literal 0x300 instead of a Global constant.
     */
    public void requestMTU(){
		// ask for mtu
    	LogHelper.e("LELYCONTROL","Waiting for max mtu");
    	LFWMessage frameTxMsg = new LFWMessage(Global.SEND_COMPUTER_TYPE, 0x300, Global.MB_CANCLT, 4);
		frameTxMsg.pcData[0]=((byte) 2);
		btCon.write (frameTxMsg.toByteArray());
    }
    
    
    /**
     * First step after connecting: a one-byte payload of 1. The GET_COMPUTER_TYPE reply continues
     * the handshake.
     */
    public void sendComputerType(){
		// send the computer type
    	LogHelper.e("LELYCONTROL","sendComputerType");
    	LFWMessage frameTxMsg = new LFWMessage(Global.SEND_COMPUTER_TYPE, Global.MB_CANZIG, Global.MB_CANZIG, 1);
		frameTxMsg.pcData[0]=(byte) 1;
		btCon.write (frameTxMsg.toByteArray());
    }
    
    
    
    /**
     * Sends the phone's encrypted password, taken from whichever of the two known activities is
     * current; for any other activity the payload is empty. The node answers with
     * PERMISSION_TO_CONNECT.
     */
    public void askPermissionToConnect(){
		
		byte[] registeredPwdByte=new byte[0];
    	
    	if (activity instanceof MapNetworkActivity)
    		registeredPwdByte = ((MapNetworkActivity)activity).getMapSystemModel().getByteEncryptedPasswordPhone();
    	else if (activity instanceof ElinkActivity)
    		registeredPwdByte = ((ElinkActivity)activity).getByteEncryptedPasswordPhone();
		
		// A null password from the activity leaves the length at 0, so an empty frame is sent.
		int length = 0;
		
		if(registeredPwdByte!=null){
			length = registeredPwdByte.length;
		}
		
		LFWMessage frameTxMsg = new LFWMessage(Global.ASK_PERMISSION_TO_CONNECT, Global.MB_CANZIG, Global.MB_CANCLT, length);
		LogHelper.e("LELYCONTROL","send="+length);
		
		for(int i=0;i<length;i++){
			frameTxMsg.pcData[i]=registeredPwdByte[i];
		}

		btCon.write(frameTxMsg.toByteArray());
    	
    }
    
    
    /**
     * Requests permission without a password; used when the machine code or vector key has a level
     * of 1..7.
     */
    public void getPermissionToConnect(){
    	LogHelper.e("LELYCONTROL","getPermissionToConnect");
		LFWMessage frameTxMsg = new LFWMessage(Global.GET_PERMISSION_TO_CONNECT, Global.MB_CANZIG, Global.MB_CANCLT, 0);
		btCon.write (frameTxMsg.toByteArray());
    }
    

    /**
     * Routes an incoming frame by its address field; frames with any other address are dropped.
     * Backup and software frames reach observers unparsed, wrapped with their address as the type.
     */
    private void m_processMessage(LFWMessage msg){
    	
        if (msg.address==Global.MB_CANZIG){
            m_handleLfwMessage(msg);
            
        }else if (msg.address==Global.MB_SP_CLT){
        	
        	// An address 218 message stops the machine-code timeout. A late reply, after
        	// vectorAuthentication has already run, is dropped so the handshake runs once.
        	if (machineCodeTimeout != null) {
        		machineCodeTimeout.cancel();
        		machineCodeTimeout = null;
        		handleMachineCode(msg);
        	}

        }else if (msg.address==Global.MB_BACKUP){
        	
        	setChanged();
      	  	notifyObservers( new LelyControlBtConHandlerMsg(Global.MB_BACKUP, msg) );
      	  	
        }else if (msg.address==Global.MB_SW){
        	
        	setChanged();
      	  	notifyObservers( new LelyControlBtConHandlerMsg(Global.MB_SW, msg) );
        }
        
    }
    
    
    /**
     * Reads a string from offset 0 and looks it up in the Crypto machines list. A level of 1..7
     * requests permission without a password. Anything else, including an unknown code, sends the
     * phone password, but only when the activity is one of the two that can supply it.
     */
    private void handleMachineCode(LFWMessage m_message){
    	
    	if (m_message.msgID == Global.MSG_MACHINE_CODE_REPLY){
			
    		
    		
			int pos = 0;
			byte[] data = m_message.pcData;
			String machineCode = Util.extractString(data, pos);
			
			int level = 0;
			
			if(machineCode!=null && Crypto.getMachinesList().containsKey(machineCode)){
				level = Integer.parseInt(Crypto.getMachinesList().get(machineCode));
			}
			
			if(level>0 && level<8){
				// Machine code found
				// Send permission to connect
				getPermissionToConnect();
			}else{
				if (activity instanceof MapNetworkActivity || activity instanceof ElinkActivity){
					// We don't know the machine
					// Ask permission to connect
					askPermissionToConnect();
				}
			}
    		
    	}
    } 
        
        
    /**
     * Parses frames by message id and notifies observers with a LelyControlBtConHandlerMsg holding
     * the id and the parsed data. Unknown ids still notify, with type 0 and a bare Object.
     * GET_NODE_KEY returns early, so observers see nothing for it.
     */
    private void m_handleLfwMessage (LFWMessage m_message){
        int msgtype = 0;
        Object data = new Object();
        
        switch (m_message.msgID){
            case Global.GET_NODE_SETTING:
            	LogHelper.e("LELYCONTROL","GET_NODE_SETTING");
                msgtype = Global.GET_NODE_SETTING;
                // Results go into the NodeSettings singleton, so data stays a bare Object.
                gotNodeSettings(m_message);
            
                break;
            
            case Global.GET_PING_MESSAGE:
            	LogHelper.e("LELYCONTROL","GET_PING_MESSAGE");
                msgtype = Global.GET_PING_MESSAGE;
                data = gotPingMessage(m_message);
            
                break;
            
            case Global.GET_ROUTE_INFO:
            	LogHelper.e("LELYCONTROL","GET_ROUTE_INFO");
                msgtype = Global.GET_ROUTE_INFO;
                data = gotRouteInfo(m_message);
            
                break;
            
            case Global.GET_LQI:
            	LogHelper.e("LELYCONTROL","GET_LQI");
            	msgtype = Global.GET_LQI;                
            	data = gotLqiMessage(m_message);
            
                break;
             case Global.GET_RSSI_INFO:
            	LogHelper.e("LELYCONTROL","GET_RSSI_INFO");
             	msgtype = Global.GET_RSSI_INFO;
             	data = gotRssiInfo(m_message);
             
                 break;
            
            case Global.GET_NODE_KEY:            	
            	LogHelper.e("LELYCONTROL","GET_NODE_KEY");
            	gotNodeKey(m_message);
            	
                return;
            
            case Global.MSG_GVERSION:
            	LogHelper.e("LELYCONTROL","MSG_GVERSION");
            	// Nothing is parsed; observers only learn that a version reply arrived.
            	msgtype = Global.MSG_GVERSION;
                break;
            
            case Global.PERMISSION_TO_CONNECT:
            	LogHelper.e("LELYCONTROL","PERMISSION_TO_CONNECT");
            	// A first data byte of 1 means granted and is forwarded. Any other value shows a
            	// blocking dialog, and observers receive type 0.
            	if ( m_message.pcData[0] == (byte)1){ 
            			msgtype = Global.PERMISSION_TO_CONNECT;
                }else{ 
                	new AlertDialog.Builder(activity)
                    .setIcon(R.drawable.stop)
                    .setMessage(activity.getResources().getString(R.string.checkyourstatus))
                    .setTitle(activity.getResources().getString(R.string.notauthorizedtitle))
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        	LogHelper.e("DBG", "warn user for not permitted to connect");
                        }
                    })
                    .create().show();
                	
                	//the node refused to connect
                }
                
                
                break;
            case Global.GET_COMPUTER_TYPE:
            	
            	// Read as an unsigned 16-bit value from offset 0, although sendComputerType sends
            	// a single byte.
            	int computertype = Util.convertToUint16(m_message.pcData,0);
        		LogHelper.e("LELYCONTROL","GET_COMPUTER_TYPE "+computertype);
        		msgtype = Global.GET_COMPUTER_TYPE;
        		data = computertype;
        		
        		// The key is requested before the settings. If replies come back in that order,
        		// gotNodeKey stores the password before gotNodeSettings starts authentication.
        		getNodeKey();		// check if node is password protected
            	sendGetNodeSetting();    // query node settings
            	
            	break;

        }
        
        LelyControlBtConHandlerMsg handlerMsg = new LelyControlBtConHandlerMsg(msgtype,data);
                
        setChanged();
        notifyObservers(handlerMsg);
    }
    
    
    
    /**
     * Reads ldnID at offset 0, sysID at 2 and the name from 4. When the frame is longer than 104
     * bytes, a version string is read from offset 110; shorter frames get "OLD". Every settings
     * reply then reruns the authorization check and so restarts authentication.
     */
    public void gotNodeSettings(LFWMessage message) {
    	
    	NodeSettings myNodeSettings = NodeSettings.getInstance();
    	myNodeSettings.ldnID = Util.convertToUint16(message.pcData,0);
    	myNodeSettings.sysID = Util.convertToUint16(message.pcData,2);
    	myNodeSettings.name = Util.extractName(message.pcData, 4);
    	
    	String systemVersion = "OLD";
    	
    	if(message.length>104){
    		systemVersion = Util.extractString(message.pcData, 110);
    	}
    	
    	myNodeSettings.version = systemVersion;
		
		checkAuthenticationStatus();
    	
    }
    
    
    /**
     * Stops the ping timeout and returns the success text followed by the replying id read from
     * offset 0.
     */
    public String gotPingMessage(LFWMessage message){
        countDownTimer.cancel();
        return activity.getResources().getString(R.string.okPingMessage) + Util.convertToUint16(message.pcData,0);
    }
    
    /**
     * Returns nodeId, lqi and colour in that order. The node is read as unsigned 16 bits at offset
     * 0 and the LQI as signed 16 bits at 2. An LQI below LQI_THRESHOLD_RED is red, otherwise below
     * LQI_THRESHOLD_ORANGE it is orange, otherwise lime green.
     */
    public ArrayList<Integer> gotLqiMessage (LFWMessage message) {
    	
    	ArrayList<Integer> lqiInfo = new ArrayList<Integer>();
    	
    	int nodeId = Util.convertToUint16(message.pcData,0);
        int lqi = Util.convertToInt16(message.pcData,2);   
        
        int color;
        
        if( lqi < Global.LQI_THRESHOLD_RED)
        	color = activity.getResources().getColor(R.color.Red);
        else if (lqi < Global.LQI_THRESHOLD_ORANGE){
        	color = activity.getResources().getColor(R.color.Orange);
        } else
        	color = activity.getResources().getColor(R.color.LimeGreen);
        
        lqiInfo.add(nodeId);
        lqiInfo.add(lqi);
        lqiInfo.add(color);
        
        return lqiInfo;
    }
    
    
    /**
     * Returns the reporting node id as an Integer, followed by RouteEntry objects: neighbours
     * first, then routes. Frame layout is node id, neighbour count and route count in 16 bits
     * each, then 6-byte neighbour records, then 6-byte route records.
     */
    public ArrayList<Object> gotRouteInfo(LFWMessage message) {
    	
    	ArrayList<Object> routes = new ArrayList<Object>();
    	
    	int nodeId = Util.convertToUint16(message.pcData,0);
    	LogHelper.e("LELYCONTROL","ROUTEINFO NODEID="+nodeId);
    	
    	// first add the nodeId
    	routes.add(nodeId);
    	
        int numNeighbours = Util.convertToUint16(message.pcData,2);
        int numRoutes = Util.convertToUint16(message.pcData,4);
        
        int refPos = 6+6*numNeighbours; // starting position routesInfo in the byte message
        
        
        // Example: 2 neighbours and 3 routes put the routes at offset 18 and need at least 18 + 18
        // = 36 bytes. A shorter frame returns null, which observers then receive as data.
        if(message.length < refPos+numRoutes*6){
        	LogHelper.e("LELYCONTROL","Err: incorrect length routeinfo message");        	
        	return null;
        }
        
        
        for (int i=0; i<numNeighbours; i++){
            int pos = 6+i*6;

            int neighborNodeId = Util.convertToUint16(message.pcData,pos);
            int isMaster = Util.convertToUint16(message.pcData,pos+2);
            int lqi = Util.convertToInt16(message.pcData,pos+4);

            LogHelper.e("LELYCONTROL","neighborId="+neighborNodeId+", isMaster="+isMaster+", lqi="+lqi);
            routes.add(new RouteEntry(nodeId,neighborNodeId,1,isMaster,lqi,0));	// sourcenode=nodeid, destination node=neighbornodeid, distance=1, isMaster = ismaster, routeinfodhop = 0
        }
        
        for (int j = 0; j < numRoutes; j++) {
            int pos = refPos + 6 * j;

            int destinationNodeId = Util.convertToUint16(message.pcData,pos);
            int nextHopNodeId = Util.convertToUint16(message.pcData,pos+2);
            int distance = Util.convertToUint16(message.pcData,pos+4);
            routes.add(new RouteEntry(destinationNodeId,nextHopNodeId,distance,0,0,1)); // sourcenodeid = destination node, destination node=nexthopnode, distance=distance,isMaster = 0,routeinfodhop = 1
        }
        
        return routes;
    }
    
    
    /**
     * A first data byte of 0xFF or 0x00 means the node has no password: a notice is shown and the
     * plain password is cleared. Otherwise the data array is kept as psw and decrypted; a failing
     * decrypt leaves the plain password empty.
     */
    public void gotNodeKey(LFWMessage message){
    	
    	NodeSettings myNodeSettings = NodeSettings.getInstance();
		
        if(message.pcData[0]==(byte)0xFF || message.pcData[0]==(byte)0x00){
       	 	//no password set
       	 	new AlertDialog.Builder(activity)
            .setIcon(R.drawable.alert)
            .setMessage(activity.getResources().getString(R.string.novalidpassword))
            .setPositiveButton("OK", null)
            .show();
        	
    		myNodeSettings.strPlainPassword = "";       		
        }else{
        	
         	//node is password protected.authenticate with the password of the phone/tablet
        	myNodeSettings.psw = message.pcData;
 
        	
        	String plainPassword="";
        	try {
				plainPassword = Crypto.decryptDeviceKey(myNodeSettings.psw);
			} catch (Exception e) {
				e.printStackTrace();
			}	 	
			myNodeSettings.strPlainPassword = plainPassword;
			
        }

    }
    
    /**
     * Frame layout is an entry count at offset 0, then 4-byte records holding an unsigned 16-bit
     * id and a signed 8-bit RSSI at +2; the fourth byte is not read. Example: 3 entries need 14
     * bytes, and shorter frames return null. A repeated id keeps its last value.
     */
    public SparseIntArray gotRssiInfo(LFWMessage message) {
    	
    	SparseIntArray rssiInfo = new SparseIntArray();
    	
    	int numEntries = Util.convertToUint16(message.pcData,0);
    	
    	if(message.length < (2+numEntries*4)){
        	LogHelper.e("LELYCONTROL","Err: incorrect length rssiinfo message");        	
        	return null;
    	}
    	
    	for (int i=0; i<numEntries; i++){
    		int pos = 2 + 4*i;
    		int id = Util.convertToUint16(message.pcData,pos);
    		int rssi = Util.convertToInt8(message.pcData,pos+2);
    		rssiInfo.put(id, rssi);
    	}
    	
    	
    	return rssiInfo;
    }
    
    
    /**
     * An unauthorized screen takes the password path, and an authorized one calls authenticate.
     * For any other activity type nothing is sent, and the handshake stops here.
     */
    private void checkAuthenticationStatus(){
  
    	if (activity instanceof MapNetworkActivity){
    		
    		if (!((MapNetworkActivity)activity).getMapSystemModel().isAuthorized())
    			askPermissionToConnect();
        	else 
        		authenticate();
        	
      	}else if (activity instanceof ElinkActivity){
      		
      		if (!((ElinkActivity)activity).isAuthorized())
      			askPermissionToConnect();
            else 
            	authenticate();
        	
      	}
    	
    }
        
    
    /**
     * Takes the machine-code path only when the machines list is non-empty and the version reaches
     * MINIMUM_VERSION_MACHINE_CODE; otherwise it requests permission directly. The version is the
     * last dot-separated part with non-digits removed: "V1.2.34b" gives 34, while "OLD" gives an
     * empty string and leaves 0.
     */
    public void authenticate(){
    	LogHelper.e("LELYCONTROL","authenticate");
    	// check if this system is compatable to use new authentication
    	NodeSettings myNodeSettings = NodeSettings.getInstance();
    	String[] parts = myNodeSettings.version.split("\\.");
    	String filterversionstring = parts[parts.length-1];
    	filterversionstring = filterversionstring.replaceAll("[^\\d.]", "");
    	
    	int version=0;
    		
    	try{
    		version = Integer.parseInt(filterversionstring);
    	}catch(NumberFormatException e){
    		
    	}
    		
    	LogHelper.e("LELYCONTROL","Version "+version);
    	
    	if(Crypto.getMachinesList().size()>0 && version>=Global.MINIMUM_VERSION_MACHINE_CODE){
    		requestMachineCode();
    	}else{
    		// Use old authentication
    		LogHelper.e("LELYCONTROL","OldAuthentication");
    		LelyControlBtConHandler.this.oldAuthentication();
    	}

    }
    
    
    /**
     * Fallback when no machine-code reply came: takes the first machines-list key containing
     * "vector" in any case, and which key comes first depends on the map's iteration order. A
     * level of 1..7 requests permission without a password; a level out of range, or no such key,
     * sends the phone password.
     */
    public void vectorAuthentication(){
    	
		boolean keyFound = false;
		int level = -1;
		
		for (Map.Entry<String, String> entry : Crypto.getMachinesList().entrySet()) {
			
		    String machineCode = entry.getKey();
	     	String machineLevel = entry.getValue();
			LogHelper.e("LELYCONTROL","machine : "+machineCode+" -> "+machineLevel);
			
			// find machines with "vector" keyword
			if(machineCode.toLowerCase().contains("vector")){
				keyFound = true;
				level = Integer.parseInt(machineLevel);
				break;
			}
			
		}
		
		LogHelper.e("VECTOR","vector auth keyfound: "+keyFound+" -- level: "+level);
		
		if(keyFound){ // we found a key with vector in it
			
			if(level>0 && level<8){
				// try to connect
				oldAuthentication();
			}else{ // detected level is out of range
				
				// we cannot use this key because of its level
				LogHelper.e("LELYCONTROL","key found but zero...");
				askPermissionToConnect();
			}
			
		}else{ // no key found registered
			LogHelper.e("LELYCONTROL","key not found...");
			askPermissionToConnect();
		}
	
    }
    
    /**
     * Requests permission without sending a password.
     */
    public void oldAuthentication(){
    	getPermissionToConnect();
	
    }
    
    
    
    /**
     * This is the Handler that is used to receive data asynchronously from
     * the Bluetooth Connection and pass it to the observers
     **/
    private class BtConHandler extends Handler {
        
        /**
         * Read frames go to m_processMessage and, on ElinkActivity, also raw to its messageRead;
         * they return early, so no generic notification follows. Connection events notify their
         * type with an empty Object, and unknown values of what notify type 0.
         */
        public void handleMessage(Message msg) {
        	
            int type = 0;
            Object data = new Object();

                switch (msg.what) {
                case BtCon.MESSAGE_READ:
                    m_processMessage((LFWMessage)msg.obj);
                    
                    if (activity instanceof ElinkActivity)
                    	((ElinkActivity)activity).messageRead((LFWMessage)msg.obj);
                    
                    return;
                case BtCon.MESSAGE_CONNECTED:
                    LogHelper.e("LELYCONTROL","MESSAGE_CONNECTED");
                    
                    if (connectingAlert!=null) connectingAlert.dismiss();
                    
                    // A successful connect starts the handshake.
                    sendComputerType();
                    
                    type = BtCon.MESSAGE_CONNECTED;
                    break;
                case BtCon.MESSAGE_CONNECTIONLOST:
                	LogHelper.e("LELYCONTROL","MESSAGE_CONNECTIONLOST");

                	// The connecting dialog is not dismissed on this path.
                	Toast.makeText(activity, activity.getResources().getString(R.string.connectionlost), Toast.LENGTH_SHORT).show();
                	
                    type = BtCon.MESSAGE_CONNECTIONLOST;
                    break;
                case BtCon.MESSAGE_CONNECTIONFAILED:
                    LogHelper.e("LELYCONTROL","MESSAGE_CONNECTIONFAILED");
                    
                    if (connectingAlert!=null) connectingAlert.dismiss();
                    
                 	Toast.makeText(activity, activity.getResources().getString(R.string.connectionfailed), Toast.LENGTH_SHORT).show();
                    
                    type = BtCon.MESSAGE_CONNECTIONFAILED;
                    break;
                }
                LelyControlBtConHandlerMsg handlerMsg = new LelyControlBtConHandlerMsg(type,data);
                
                setChanged();
                notifyObservers(handlerMsg);
            }
    }

}

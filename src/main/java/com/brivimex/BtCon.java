package com.brivimex;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.Handler;

import com.ralvetec.lfw.LFWMessage;
import com.ralvetec.lfw.LFWParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Single shared Bluetooth serial connection to the robot. Connection events and received messages
 * are posted to every registered Handler as MESSAGE_* codes.
 */
public class BtCon {


	// Message types sent from the DataListenerThread Handler
	public static final int MESSAGE_READ = 1;  // message is received from the robot
	public static final int MESSAGE_CONNECTED = 2;  // we are connected
	public static final int MESSAGE_CONNECTIONLOST = 3;  // connection lost
  	public static final int MESSAGE_CONNECTIONFAILED = 4;  // failed to connect
	public static final int MESSAGE_CONNECTIONCANCELLED = 5;  // connection cancelled


	// UUID of the serial port profile
	private static final UUID SERIAL_PORT_UUID =
        UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// Copied on each change, so the listener thread can post while the UI thread adds or removes
	private CopyOnWriteArrayList<Handler> handlerList = new CopyOnWriteArrayList<Handler>();  // list of handlers
	private DataListenerThread dlThread = null;  // thread for listen data from the robot
	
	private LFWParser lfwParser;
	
	
	private static BtCon btCon = null;
	
	private BtCon() {
	}
	

	/**
	 * Returns the one shared instance and creates it on the first call.
	 */
	public static BtCon getInstance() {
		if (btCon == null) {
			btCon = new BtCon();
		}
		return btCon;
	}
	
	
	/**
	 * The list allows duplicates. A handler added twice receives every message twice, and
	 * removeHandler drops only one of the copies.
	 */
	void addHandler(Handler h) {
        LogHelper.e("LELYCONTROL", "BtCon::addHandler");
		handlerList.add(h);
	}

	void removeHandler(Handler h) {
        LogHelper.e("LELYCONTROL", "BtCon::removeHandler");
		handlerList.remove(h);
	}


	/**
	 * Any existing listener thread is cancelled and joined before a new one starts, so at most one
	 * thread owns a socket. The outcome arrives later as MESSAGE_CONNECTED or
	 * MESSAGE_CONNECTIONFAILED, not as a return value.
	 */
	public void connect(String deviceMacId) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); // Gets the phone's Bluetooth
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceMacId);  // Gets the remote scara

        if (dlThread != null) {
            dlThread.cancel();
            dlThread.interrupt();
            try {
                dlThread.join();
            } catch (InterruptedException e) {
                // No action when thread joining is disturbed
            }
            dlThread = null;
        }

        // Make a connection to the BluetoothSocket
        dlThread = new DataListenerThread(device);
        dlThread.setPriority(Thread.MAX_PRIORITY);
        dlThread.start();  // connect to the remote scara
    }

    /**
     * Close the connection
     */
    void cancel() {
        if (dlThread != null) {
            dlThread.cancel();
            dlThread.interrupt();
            try {
                dlThread.join();
            } catch (InterruptedException e) {
                // No action when thread joining is disturbed
            }
            dlThread = null;
        }
    }

	/**
	 * Bytes are dropped without notice when no listener thread exists.
	 */
	public void write(byte[] buffer) {
        if (dlThread != null) {
            dlThread.write(buffer);
        }
	}


	/**
	 * Connects in its own thread with up to three attempts. It then feeds every received byte to
	 * the parser and posts each complete message.
	 */
	private class DataListenerThread extends Thread {
		private BluetoothSocket socket;
		private BluetoothDevice device;
		private OutputStream outputStream;
		private InputStream inputStream;
		private volatile boolean run;  // true if connection is established
		private volatile boolean connect;  // false once the connection is cancelled
		

		public DataListenerThread(BluetoothDevice device) {
			this.device = device;
			this.socket = null;
		}

		/**
		 * Write to the connected OutStream.
		 * @param buffer  The bytes to write
		 */
		public synchronized void write(byte[] buffer) {
            try {
                if(outputStream != null)
                    outputStream.write(buffer);
                else
                    LogHelper.e("LELYCONTROL", "mOutputStream == null");

            } catch (IOException e) {
                LogHelper.e("LELYCONTROL", "mOutputStream data() failed", e);
                outputStream = null;
                inputStream = null;
                LogHelper.e("LELYCONTROL", "disconnected", e);
                closeLostSocket();
                for (Handler h: handlerList) {  // send the information to all handlers
                    h.obtainMessage(MESSAGE_CONNECTIONLOST, 0, 0, null).sendToTarget();  // connection is lost
                }
                run = false;
            } catch (NullPointerException e) {
                LogHelper.e("LELYCONTROL", "mOutputStream data() failed", e);
                outputStream = null;
                inputStream = null;
                LogHelper.e("LELYCONTROL", "disconnected", e);
                for (Handler h: handlerList) {  // send the information to all handlers
                    h.obtainMessage(MESSAGE_CONNECTIONLOST, 0, 0, null).sendToTarget();  // connection is lost
                }
                run = false;
            }
		}




        /**
         * From API 10, reflection calls createInsecureRfcommSocket with the attempt number as the
         * RFCOMM channel, so attempts 1 to 3 try channels 1 to 3. Below API 10 the serial port
         * UUID is used. If creation fails, socket stays null, and the connect() that follows
         * throws a NullPointerException that ends the retries.
         */
        private void createSocket(int attempt) {
            if(Build.VERSION.SDK_INT >= 10){
                try {
                    final Method m = device.getClass().getMethod("createInsecureRfcommSocket", new Class[] {Integer.TYPE});
                    socket = (BluetoothSocket) m.invoke(device, attempt);

                    LogHelper.e(Global.TAG, "Unsecure connection");
                } catch (Exception e) {
                    LogHelper.e("LELYCONTROL", "BluetoothDevice create() failed", e);
                }
            }
            else {
                try {
                    socket =  device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
                } catch (Exception e) {
                    LogHelper.e("LELYCONTROL", "BluetoothDevice create() failed", e);
                }
            }
        }


		public void run() {
			
	  		// One read takes at most 1024 bytes. Longer bursts are picked up on later passes.
	  		byte[] buffer = new byte[1024];
	  	    int bytes;

            // A new parser per connection, so partial bytes from an earlier link are not joined to
            // new data.
            lfwParser = new LFWParser();

			run = false;
			connect = true;
			
            // Connect the device through the socket. This will block
            // until it succeeds or throws an exception
            for (int i = 0; i < 3; i++) {
            	try {
					LogHelper.e("LELYCONTROL", "mSocket.connect: Start");                    
            		if (connect) {
                        createSocket(i + 1);
						socket.connect();
                        
                        outputStream = socket.getOutputStream();
                        inputStream = socket.getInputStream();
                        
                        LogHelper.e("LELYCONTROL", "mSocket.connect: Connected");

                        run = true;
                    }
                    break;  // leave the loop, the connection is established or cancelled
                } catch (IOException connectException) {
                    connectException.printStackTrace();
                    // Unable to connect; close the socket and retry
                    LogHelper.e("LELYCONTROL", "BluetoothDevice connect() failed", connectException);
                    try {
                        if (socket != null) {
                            socket.close();
                        	}
                        } catch (IOException closeException) {
                            LogHelper.e("LELYCONTROL", "BluetoothDevice connect() failed", closeException);
                        }

                        socket = null;

                        try {
                            sleep(1000);
                        } catch (InterruptedException exception) {
                            exception.printStackTrace();
                        }

                } catch (NullPointerException e) {
            		e.printStackTrace();
                    run = false;
                    break;  // leave the loop, problem occurred
            	}
        	}

			// Reached after three failed attempts, a cancellation before connecting, or a null
			// socket.
			if (!run) {  // unable to connect
        		for (Handler h: handlerList) {  // send the information to all handlers
            		h.obtainMessage(MESSAGE_CONNECTIONFAILED, 0, 0, null).sendToTarget();  // connection failed
        		}
            	return;
			}

        	for (Handler h: handlerList) {  // send the information to all handlers
            	h.obtainMessage(MESSAGE_CONNECTED, 0, 0, null).sendToTarget();  // we are connected
        	}
    		

    		try {
				// Keep listening to the InputStream until an exception occurs
		        while (run) {
		        	// Polls available() instead of blocking in read(), so clearing run ends the
		        	// loop without waiting for incoming data. While idle it only yields.
		        	if (inputStream.available() > 0) {
		                // Read from the InputStream
		                bytes = inputStream.read(buffer);
		                
		                // One read can complete zero, one or several messages, and each one is
		                // posted separately.
		                for (int i = 0; i < bytes; i++) {
		                	LFWMessage msg = lfwParser.add(buffer[i]);
			                if (msg != null) {  // we have received a complete message
				                for (Handler h: handlerList) {  // send the information to all handlers
				                    // arg1 and arg2 are -1. The LFWMessage travels as the message
				                    // object.
				                    h.obtainMessage(MESSAGE_READ, -1, -1, msg).sendToTarget();  // message received
				                }
			                }
		                }
		        	}
		        	else
		        	{
		        		Thread.yield();
		        	}
		        }
    		} catch (IOException e) {
                outputStream = null;
                inputStream = null;
                LogHelper.e("LELYCONTROL", "disconnected", e);
                closeLostSocket();
        		for (Handler h: handlerList) {  // send the information to all handlers
            		h.obtainMessage(MESSAGE_CONNECTIONLOST, 0, 0, null).sendToTarget();  // connection is lost
        		}
                run = false;
			} catch (NullPointerException e) {
		        e.printStackTrace();
				run = false;
    		}
		}


		/**
		 * The lost link's socket is closed at once, not only at the next cancel. cancel may clear
		 * the field meanwhile, so it is read once.
		 */
		private void closeLostSocket() {
			BluetoothSocket lostSocket = socket;
			try {
				if (lostSocket != null)
					lostSocket.close();
			} catch (IOException closeException) {
				LogHelper.e("LELYCONTROL", "close() of lost socket failed", closeException);
			}
		}

		/**
		 * Close the connection
		*/
		public synchronized void cancel() {
            LogHelper.e("LELYCONTROL", "DataListenerThread::cancel");
            connect = false;
            run = false;
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                outputStream = null;
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                inputStream = null;
            }


            try {
                if (socket != null) {
                    LogHelper.e("LELYCONTROL", "DataListenerThread::cancel close 1");
                    // Disable Bluetooth if closing the socket hangs
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                            if (bluetoothAdapter.isEnabled()) {
                                bluetoothAdapter.disable();
                            }

                            LogHelper.e("LELYCONTROL", "DataListenerThread::cancel timer fired");
                        }
                    }, 2000);

                    try {
                        socket.close();
                    } finally {
                        // close returned, also when it failed, so it did not hang.
                        timer.cancel();
                    }
                    socket = null;

                    LogHelper.e("LELYCONTROL", "DataListenerThread::cancel close 2");
                    // MESSAGE_CONNECTIONCANCELLED is sent only when a socket existed.
                    for (Handler h : handlerList) {  // send the information to all handlers
                        h.obtainMessage(MESSAGE_CONNECTIONCANCELLED, 0, 0, null).sendToTarget();  // connection cancelled
                    }
                    // Sleeps 1 s while holding the lock. Callers of cancel(), and any write on
                    // this thread, wait at least that long.
                    Thread.sleep(1000);
                }

            } catch (IOException e) {
                LogHelper.e("LELYCONTROL", "close() of connect socket failed", e);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
                run = false;
            }
		}
	}
}

/*
 * Turns the 16-byte frame slots carried in 0x600 messages into ScreenItem objects for an Android
 * Handler, runs a backup and restore exchange, and builds the replies written to the shared BtCon
 * connection. processMessage splits each message into slots and routes them by frame id.
 * m_processCanMsgV1 either answers version, image and contrast queries at once or fills curSi over
 * one or more frames, posting it as MESSAGE_SCREENITEM when it is complete. m_processBackupMsg is
 * a state machine on the static backupStage that saves incoming data through BackupRoute and
 * streams a stored backup back eight bytes at a time. Every outgoing message is an 8-byte header
 * (id 0x600, MB_CANSRV, MB_CANCLT, byte count) followed by 16-byte slots: a 32-bit frame id, eight
 * data bytes, the count of data bytes used and three padding bytes.
 */
package com.brivimex;

import android.os.Handler;

import com.ralvetec.lfw.LFWCanMsg;
import com.ralvetec.lfw.LFWMessage;
import com.ralvetec.lfw.Util;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Item assembly keeps state in instance fields, so one instance must see every frame of an item in
 * order; backupStage is static and shared by all instances.
 */
public class ElinkCan
{
	/**
	 * Size of each text buffer; write indexes wrap modulo this value, so text longer than 200
	 * bytes overwrites its own start.
	 */
	int maxBufSize = 200;

	/**
	 * Nine bytes, stored in two parts by m_handleCanReceiveVersion (five, then four) and sent back
	 * in the same two parts by m_sendCanVersionNumber.
	 */
	private byte[] version = new byte[9];
	/**
	 * Eight bytes received in two parts of the get-version query (five, then three) and decoded as
	 * a String for ImageFactory.setAddress; the ninth byte is never written.
	 */
	private byte[] targetVersion = new byte[9];
	/**
	 * Holds the bytes of the text item in progress; at its terminator the whole array is decoded,
	 * not just the bytes written.
	 */
	private byte[] textBuffer = new byte[maxBufSize];
	private byte[] inputTextBuffer = new byte[maxBufSize];
	private byte[] inputInitialBuffer = new byte[maxBufSize];
	private byte[] titleBuffer = new byte[maxBufSize];
	private int textLength = 0;
	/**
	 * Counts characters, not bytes, of the text item, and is used to trim the decoded
	 * 200-character string down to the text.
	 */
	private int realLength = 0;
	/**
	 * Write indexes for the input-text, initial-value and title buffers; titleLength serves both
	 * the input title and the gauge title.
	 */
	private int inputTextLength = 0;
	private int inputInitialLength = 0;
	private int titleLength = 0;
	/**
	 * Item being assembled. Multi-frame kinds keep it until their terminator frame, and a
	 * follow-up frame is ignored unless curSi has the matching type; a new start frame replaces an
	 * unfinished item.
	 */
	private ScreenItem curSi;
	private Handler handler = null;
	/**
	 * Image count from the type 5 subcommand 2 frame, passed as arg2 with every MESSAGE_NEXTIMAGE.
	 */
	private int numberOfImages;
	/**
	 * Every reply is written to this connection directly on the thread that calls the send method.
	 */
	private BtCon btCon;
	
	// Face vars
	public static final int MESSAGE_SCREENITEM = 1;
	/**
	 * Like MESSAGE_SCREENITEM, these are Message.what values; MESSAGE_SETVERSION is posted with no
	 * payload and MESSAGE_NEXTIMAGE with the image sequence byte and numberOfImages.
	 */
	public static final int MESSAGE_SETVERSION = 2;
	public static final int MESSAGE_NEXTIMAGE = 3;
	public static final int MESSAGE_SENDCONNECTED = 4;
	public static final int MESSAGE_VERSION2 = 5;
	
	// Backup vars
	public static final int BKP_STOP = 0x00;
	/**
	 * These are both the values of byte 0 in a 0x100 command frame and the stages kept in
	 * backupStage; as a command BKP_RECEIVE ends a backup, while as a stage it means data frames
	 * are being saved.
	 */
	public static final int BKP_START = 0x01;
	public static final int BKP_RECEIVE = 0x02;
	public static final int BKP_START_RESTORE = 0x05;
	public static final int BKP_RESTORE = 0x06;
	public static final int BKP_END = 0x07;
	
	/**
	 * Total reported by the device; read at the backup start frame and overwritten by the end
	 * frames.
	 */
	private int numberOfBytes;
	/**
	 * Running address during a backup: seeded with the start frame's first value and raised by 8
	 * per saved frame.
	 */
	private int numberOfBytesReceived;
	/**
	 * Start address of a restore, added to numberOfBytesSent when BKP_END arrives.
	 */
	private int startingAddress;
	/**
	 * Offset into backupData of the next eight bytes to send during a restore.
	 */
	private int numberOfBytesSent;
	private static int backupStage;
	private byte[] backupData = null;
	
	/**
	 * Items and notifications are posted through handler, so their consumer runs on the thread of
	 * that handler's Looper.
	 */
	public ElinkCan(final Handler handler)
	{
		this.handler = handler;

		btCon = BtCon.getInstance();
		
		for (int i = 0; i < 9; i++)
			version[i] = 0;
	}
	
	/**
	 * Messages with another id, or whose length is not a multiple of 16, are dropped whole; a
	 * length of 32 gives slots at offsets 0 and 16.
	 */
	public void processMessage(LFWMessage m)
	{
		LFWCanMsg canMsg;
		
		if (m.msgID == 0x600)
		{			
			if ((m.length % 16) == 0)
			{
				for (int ll = 0; ll < m.length; ll += 16)
				{
					canMsg = LFWCanMsg.create(m.pcData, ll);
					
					// Slots whose id has 0x300 in bits 0x0F00 are screen frames; the others go to
					// the backup route, which takes its 0x100 and 0x200 frames.
					if ((canMsg.id & 0x0F00) == 0x300)
					{ 
						m_processCanMsgV1(canMsg);
					}
					else
						m_processBackupMsg(canMsg);
				}
			}
		}
	}
	
	/**
	 * Message.obj holds a reference to the item, so the item must not be changed after this call.
	 */
	private void m_sendScreenItem(ScreenItem si)
	{
		handler.obtainMessage(MESSAGE_SCREENITEM, si).sendToTarget();
	}
	
	/**
	 * Byte 2 picks the part: 0 stores bytes 3 to 7, 1 stores bytes 3 to 6 and only then hands the
	 * array to ImageFactory, so part 0 must come first for a whole version; other part values are
	 * ignored.
	 */
	private void m_handleCanReceiveVersion(LFWCanMsg canMsg)
	{
		if (canMsg.pcData[2] == 0)
		{
			version[0] = canMsg.pcData[3];
			version[1] = canMsg.pcData[4];
			version[2] = canMsg.pcData[5];
			version[3] = canMsg.pcData[6];
			version[4] = canMsg.pcData[7];
		}
		if (canMsg.pcData[2] == 1)
		{
			version[5] = canMsg.pcData[3];
			version[6] = canMsg.pcData[4];
			version[7] = canMsg.pcData[5];
			version[8] = canMsg.pcData[6];
			LogHelper.e("LELYCONTROL", "m_handleCanReceiveVersion mNumberOfFigures=" + version[8]);
			ImageFactory.getInstance().setVersion(version);
		}
	}
	
	/**
	 * Backup runs as a 0x100 BKP_START, a 0x200 start frame, 0x200 data frames and a 0x100
	 * BKP_RECEIVE with the total; restore runs as a 0x100 BKP_START_RESTORE, a 0x200 frame with
	 * the start address, one 0x100 BKP_RESTORE per eight bytes, then a 0x100 BKP_END.
	 */
	private void m_processBackupMsg(LFWCanMsg canMsg)
	{
		if ((canMsg.id & 0xF00) == 0x100) 
		{
			switch (canMsg.pcData[0]) {
			case BKP_START:
				LogHelper.e("LELYCONTROL", "StartBackup");
				backupStage = BKP_START;
				break;
			case BKP_RECEIVE:
				LogHelper.e("LELYCONTROL", "EndBackup");
				// The total is the 32-bit value at byte 2; the file is closed before the
				// comparison, whatever its result.
				numberOfBytes = Util.convertToUint32(canMsg.pcData, 2);				
				LogHelper.e("LELYCONTROL", "Number Of Bytes: " + numberOfBytes + " Received: " + numberOfBytesReceived);
				BackupRoute.getInstance().m_closeFile();
				if (numberOfBytes == numberOfBytesReceived)
					sendCRCOK();
				else
					sendCRCError();
				break;
			case BKP_START_RESTORE:
				LogHelper.e("LELYCONTROL", "Start restore Backup");
				// When no backup is returned the device gets sendErrorStart and the stage stops;
				// otherwise the send offset restarts at zero.
				backupData = BackupRoute.getInstance().getBackupFile(null);
				if (backupData != null) {
					backupStage = BKP_START_RESTORE;
					numberOfBytesSent = 0;
				}
				else
				{
					sendErrorStart();
					backupStage = BKP_STOP;
				}
				break;
			case BKP_RESTORE:
				// Requests count only after the 0x200 start-restore frame has set the stage to
				// BKP_RESTORE.
				if (backupStage == BKP_RESTORE) {
					LogHelper.e("LELYCONTROL", "Send saved Backup: "+backupData.length + "miN: " + numberOfBytesSent);
					if (backupData.length > numberOfBytesSent) {
						byte[] bkpPkg = new byte[8];
						System.arraycopy(backupData, numberOfBytesSent, bkpPkg, 0, 8);
						sendBackupedData(bkpPkg);
					}
					// The offset grows by 8 even when nothing was left to send, so surplus
					// requests still count toward the BKP_END check.
					numberOfBytesSent += 8;
				}
				break;
				
			case BKP_END:
				LogHelper.e("LELYCONTROL", "End restore Backup");
				numberOfBytes = Util.convertToUint32(canMsg.pcData, 2);				
				// Start address plus bytes sent must equal the device's value; a start of 0x100
				// and five requests give 0x100 + 40 = 0x128.
				numberOfBytesSent += startingAddress;
				LogHelper.e("LELYCONTROL", "Number Of Bytes: " + numberOfBytes + "numberOfBytesSent" + numberOfBytesSent);
				if (numberOfBytes == numberOfBytesSent)
					sendCRCOK();
				else
					sendCRCError();
				
				break;

			}
		} 
		else if ((canMsg.id & 0xF00) == 0x200) {
			switch (backupStage) {
			case BKP_START:
				LogHelper.e("LELYCONTROL", "StartBackup Stage");
				boolean created = BackupRoute.getInstance().createFile();
				// Bytes 0 to 3 and 4 to 7 are two 32-bit values; the first also seeds the received
				// count checked at the end.
				numberOfBytesReceived = Util.convertToUint32(canMsg.pcData, 0);
				numberOfBytes = Util.convertToUint32(canMsg.pcData, 4);				
				LogHelper.e("LELYCONTROL", "Start address: " + numberOfBytesReceived + "numberOfBytes: " + numberOfBytes);
				// Receiving starts only when the file was created and the two 32-bit values of the
				// start frame are equal. Otherwise the device gets an error and the backup stops.
				if (created && numberOfBytesReceived == numberOfBytes)
				{
					LogHelper.e("LELYCONTROL", "StartBackup OK");
					backupStage = BKP_RECEIVE;
					sendStartData();
				}
				else
				{
					LogHelper.e("LELYCONTROL", "StartBackup KO");
					sendErrorStart();
					backupStage = BKP_STOP;					
				}
				
				break;
			case BKP_RECEIVE:
				// Every saved data frame adds 8, whatever its length. The count starts from the
				// 32-bit value of the start frame, so a start of 0x100 followed by 4 data frames
				// gives 0x120. A frame that cannot be written is not counted, so the end check
				// fails.
				if (BackupRoute.getInstance().saveBackup(canMsg.pcData))
					numberOfBytesReceived += 8;
				LogHelper.e("LELYCONTROL", "Save Address: " + numberOfBytesReceived);
				break;
			case BKP_START_RESTORE:
			{
				LogHelper.e("LELYCONTROL", "Start restore Backup Stage");
				// Only the 32-bit value at byte 0 is read; the reply sendStartRestore tells the
				// device to begin its requests.
				startingAddress = Util.convertToUint32(canMsg.pcData, 0);
				LogHelper.e("LELYCONTROL", "" + startingAddress);
				backupStage = BKP_RESTORE;
				sendStartRestore();
			}
				break;
			case BKP_RESTORE:
				LogHelper.e("LELYCONTROL", "Unknown");
				break;
			case BKP_END:
				break;	
			}
		}
	}
	
	/**
	 * Byte 0 is the frame type and byte 1 the subcommand. Type 5 frames carry version and image
	 * traffic and return after their switch, type 3 frames build screen items, and type 2 with
	 * subcommand 0 triggers sendReconnect before the type check below.
	 */
	private void m_processCanMsgV1(LFWCanMsg canMsg)
	{	
		int i;
		
		if (canMsg.pcData[0] == 2)
		{
			if (canMsg.pcData[1] == 0)
			{
				sendReconnect();
			}
		}
		
		if (canMsg.pcData[0] == 5)
		{
			switch (canMsg.pcData[1])
			{
				case 0: // get version
					// A two-byte query is answered at once; a longer one carries the target in two
					// parts chosen by byte 2, and the answer goes out only after part 1.
					if (canMsg.length > 2)
					{
						if (canMsg.pcData[2] == 0)
							System.arraycopy(canMsg.pcData, 3, targetVersion, 0, 5);
						else
							if (canMsg.pcData[2] == 1)
							{
								System.arraycopy(canMsg.pcData, 3, targetVersion, 5, 3);
								// Decodes eight bytes with the platform default charset; if part 0
								// did not arrive first, whatever bytes were stored before are
								// used.
								ImageFactory.getInstance().setAddress(new String(targetVersion, 0, 8));
								
								LogHelper.e("LELYCONTROL", "m_sendCanVersionNumber");
								ImageFactory.getInstance().getVersion(version);
								m_sendCanVersionNumber();
							}
					}
					else
					{
						LogHelper.e("LELYCONTROL", "m_sendCanVersionNumber");
						ImageFactory.getInstance().getVersion(version);
						m_sendCanVersionNumber();
					}
					break;
					
				case 2: // number of images
					// The count is stored only when byte 2 is 1, but every subcommand 2 frame is
					// answered with ready.
					if (canMsg.pcData[2] == 1)
					{
						numberOfImages = Util.convertToUint8(canMsg.pcData, 3);
						LogHelper.e("LELYCONTROL", "Number of numberOfImages=" + numberOfImages);
					}
					m_sendCanReady();
					break;
					
				case 4: // version 2
					// The notification is posted for each of the two version parts, before its
					// bytes are stored.
					handler.obtainMessage(MESSAGE_SETVERSION).sendToTarget();
					m_handleCanReceiveVersion(canMsg);
					break;
					
				case 6: // start of figure
					ImageFactory.getInstance().createImage(canMsg.pcData[2], canMsg.pcData[3]);
					// arg1 is the signed byte, so sequence values above 127 arrive as negative
					// ints.
					handler.obtainMessage(MESSAGE_NEXTIMAGE, canMsg.pcData[2], numberOfImages).sendToTarget();
					LogHelper.e("LELYCONTROL", "start image VolgNr=" + canMsg.pcData[2] + ", usImageId=" + canMsg.pcData[3]);
					break;
					
				case 7: // data of figure
					// The whole data array goes to ImageFactory, including the type and subcommand
					// bytes.
					ImageFactory.getInstance().saveImage(canMsg.pcData);
					break;
					
				default:
					LogHelper.e("LELYCONTROL", "Unknown message " + canMsg.pcData[1]);
			}
			return;
		}
		
		if (canMsg.pcData[0] != 3)
		{
			LogHelper.e("LELYCONTROL", "m_processCanMsg: Unknown type (" + canMsg.pcData[0] + ")");
			return;
		}
		
		// Positioned items read y from byte 2 and x from byte 3; single-frame kinds post at once,
		// while 0x1e, 0x28 and 0x32 open an item that later frames finish.
		switch (canMsg.pcData[1])
		{
			case 0x01:
				curSi = new ScreenItem();
				curSi.type = 0;
				m_sendScreenItem(curSi);
				curSi = null;
				break;
				
			case 0x0b:	// beep
				curSi = new ScreenItem();
				curSi.type = 5;
				curSi.beeptime = 1;
				m_sendScreenItem(curSi);
				curSi = null;
				break;
				
			case 0x0d:
				curSi = new ScreenItem();
				curSi.type = 10;
				curSi.y = Util.convertToUint8(canMsg.pcData, 2);
				curSi.x = Util.convertToUint8(canMsg.pcData, 3);
				curSi.heigth = Util.convertToUint8(canMsg.pcData, 4);
				curSi.width = Util.convertToUint8(canMsg.pcData, 5);
				
				m_sendScreenItem(curSi);
				break;
				
			case 0x0f:
				curSi = new ScreenItem();
				curSi.type = 8;
				curSi.y = Util.convertToUint8(canMsg.pcData, 2);
				curSi.x = Util.convertToUint8(canMsg.pcData, 3);
				curSi.heigth = Util.convertToUint8(canMsg.pcData, 4);
				curSi.width = Util.convertToUint8(canMsg.pcData, 5);
				// Byte 6 is optional: frames of length 6 or less leave c at 0.
				if (canMsg.length > 6)
					curSi.c = Util.convertToUint8(canMsg.pcData, 6);
				else
					curSi.c = 0;
				
				m_sendScreenItem(curSi);				
				break;
				
			case 0x14:	// Contrast
				// Only a query with bytes 2 and 3 both zero gets an answer; any other contrast
				// frame is ignored.
				if (canMsg.pcData[2] == 0)
					if (canMsg.pcData[3] == 0)
						m_canSendContrast();
				break;
				
			case 0x1e:	// start of text
				curSi = new ScreenItem();
				curSi.type = 1;
				textLength = 0;
				realLength = 0;
				// Zeroing keeps leftover bytes of an earlier text out of the decoded string.
				Arrays.fill(textBuffer, (byte)0);
				curSi.strData = "";
				curSi.y = Util.convertToUint8(canMsg.pcData, 2);
				curSi.x = Util.convertToUint8(canMsg.pcData, 3);
				curSi.font = Util.convertToUint8(canMsg.pcData, 4);
				break;
				
			case 0x1f:	// text data
				// Each frame carries up to six text bytes at positions 2 to 7; a frame without a
				// zero byte only appends, and the first zero posts the item and ignores any bytes
				// after it in that frame.
				if ((curSi != null) && (curSi.type == 1))
				{
					for (i = 2; i < 8; i++)
					{
						if (canMsg.pcData[i] == 0)
						{
							try
							{
								String text = new String(textBuffer, "UTF-8");
								// Bytes 41 C3 A9 give realLength 2; the buffer decodes to "Aé"
								// followed by NUL characters, and the substring keeps just "Aé".
								curSi.strData = text.substring(0, Math.min(realLength, text.length()));
							} catch (UnsupportedEncodingException e)
							{
								e.printStackTrace();
							}
							
							m_sendScreenItem(curSi);
							curSi = null;
							break;
						}
						else
						{
							textBuffer[textLength++] = canMsg.pcData[i];
							// Past 200 bytes the index wraps to 0 and overwrites the start, while
							// realLength keeps counting.
							textLength %= maxBufSize;
							// count characters, not UTF-8 continuation bytes
							if ((canMsg.pcData[i] & 0xC0) != 0x80)
								realLength++;
						}
					}
				}
				break;
				
			case 0x20:	// single character
				curSi = new ScreenItem();
				curSi.type = 9;
				curSi.y = Util.convertToUint8(canMsg.pcData, 2);
				curSi.x = Util.convertToUint8(canMsg.pcData, 3);
				curSi.font = Util.convertToUint8(canMsg.pcData, 4);
				curSi.c = (char)Util.convertToUint8(canMsg.pcData, 5);
				m_sendScreenItem(curSi);
				break;
				
			case 0x21:
				curSi = new ScreenItem();
				curSi.type = 3;
				curSi.y = Util.convertToUint8(canMsg.pcData, 2);
				curSi.x = Util.convertToUint8(canMsg.pcData, 3);
				curSi.heigth = Util.convertToUint8(canMsg.pcData, 4);
				curSi.width = Util.convertToUint8(canMsg.pcData, 5);
				if (canMsg.length > 6)
				{
					// Bytes 6 and 7 are kept as signed bytes; frames of length 6 or less get c 0
					// and d 1 instead.
					curSi.c = canMsg.pcData[6];
					curSi.d = canMsg.pcData[7];
				}
				else
				{
					curSi.c = 0;
					curSi.d = 1;
				}
				m_sendScreenItem(curSi);
				curSi = null;
				break;
			
			case 0x22: // line
				curSi = new ScreenItem();
				curSi.type = 6;
				
				curSi.y = Util.convertToUint8(canMsg.pcData, 2);
				curSi.x = Util.convertToUint8(canMsg.pcData, 3);
				curSi.ey = Util.convertToUint8(canMsg.pcData, 4);
				curSi.ex = Util.convertToUint8(canMsg.pcData, 5);
				LogHelper.e("LELYCONTROL", "draw line length: " + canMsg.length);
				if (canMsg.length > 6)
				{
					curSi.c = canMsg.pcData[6];
					curSi.d = canMsg.pcData[7];
				}
				else
				{
					curSi.c = 0;
					curSi.d = 1;
				}
				
				m_sendScreenItem(curSi);
				curSi = null;
				break;				

			case 0x23:	// dashed line
				curSi = new ScreenItem();
				curSi.type = 7;
				curSi.y = Util.convertToUint8(canMsg.pcData, 2);
				curSi.x = Util.convertToUint8(canMsg.pcData, 3);
				curSi.ey = Util.convertToUint8(canMsg.pcData, 4);
				curSi.ex = Util.convertToUint8(canMsg.pcData, 5);
				if (canMsg.length > 6)
				{
					curSi.c = canMsg.pcData[6];
					curSi.v = canMsg.pcData[7];
				}
				else
				{
					curSi.c = 0;
					// Frames of length 6 or less get c 0 and a default v of 50.
					curSi.v = 50;
				}				
				LogHelper.e("LELYCONTROL", "draw dashed line c=" + curSi.c + ", v=" + curSi.v);
				m_sendScreenItem(curSi);
				curSi = null;
				break;
			
			case 0x24:	// Image
				curSi = new ScreenItem();
				curSi.type = 4;
				curSi.x = Util.convertToUint8(canMsg.pcData, 3);
				curSi.y = Util.convertToUint8(canMsg.pcData, 2);
				curSi.image = Util.convertToUint8(canMsg.pcData, 4);
				
				m_sendScreenItem(curSi);
				curSi = null;
				break;

			case 0x25:
				curSi = new ScreenItem();
				curSi.type = 2;
				curSi.y = Util.convertToUint8(canMsg.pcData, 2);
				curSi.x = Util.convertToUint8(canMsg.pcData, 3);
				curSi.heigth = Util.convertToUint8(canMsg.pcData, 4);
				curSi.width = Util.convertToUint8(canMsg.pcData, 5);
				if (canMsg.length > 6)
					curSi.c = Util.convertToUint8(canMsg.pcData, 6);
				else
					curSi.c = 0;
				
				m_sendScreenItem(curSi);
				break;
				
			// The input item is posted only when its initial value ends in a zero byte, so title
			// and text frames count only if they arrive before that.
			case 0x28: // Input number
				curSi = new ScreenItem();
				curSi.type = 11;
				curSi.tMaxChars = Util.convertToUint8(canMsg.pcData, 2);
				curSi.strTitle = "";
				curSi.strText = "";
				curSi.strInitial = "";
				inputTextLength = 0;
				inputInitialLength = 0;
				titleLength = 0;
				break;
				
			case 0x29: // Input title
				if ((curSi != null) && (curSi.type == 11))
				{
					for (i = 2; i < 8; i++)
					{
						if (canMsg.pcData[i] == 0)
						{
							titleBuffer[titleLength] = 0;
							if (titleLength + 1 < maxBufSize)
								titleBuffer[titleLength+1] = 0;
							try
							{
								String text = new String(titleBuffer, 0, titleLength, "UTF-8");
								// titleLength is a byte count, so only the title's own bytes are decoded.
								curSi.strTitle = text.substring(0, Math.min(titleLength, text.length()));
							} catch (UnsupportedEncodingException e)
							{
								e.printStackTrace();
							}
							LogHelper.e("LELYCONTROL", "<" + curSi.strTitle + ">");
							// The title is stored but not posted, and titleLength is not reset, so
							// a second title frame for the same item appends to it.
							break;
						}
						else
						{
							titleBuffer[titleLength++] = canMsg.pcData[i];
							titleLength %= maxBufSize;
						}
					}
				}
				
				break;
			
			case 0x2a: // Input text
				if ((curSi != null) && (curSi.type == 11))
				{
					for (i = 2; i < 8; i++)
					{
						if (canMsg.pcData[i] == 0)
						{
							inputTextBuffer[inputTextLength] = 0;
							if (inputTextLength + 1 < maxBufSize)
								inputTextBuffer[inputTextLength+1] = 0;
							try
							{
								String text = new String(inputTextBuffer, 0, inputTextLength, "UTF-8");
								// Decoded like the title; the item stays open until its initial
								// value ends.
								curSi.strText = text.substring(0, Math.min(inputTextLength, text.length()));
							} catch (UnsupportedEncodingException e)
							{
								e.printStackTrace();
							}
							break;
						}
						else
						{
							inputTextBuffer[inputTextLength++] = canMsg.pcData[i];
							inputTextLength %= maxBufSize;
						}
					}
				}
				break;
				
			case 0x2b: // initial value
				if ((curSi != null) && (curSi.type == 11))
				{
					for (i = 2; i < 8; i++)
					{
						if (canMsg.pcData[i] == 0)
						{
							inputInitialBuffer[inputInitialLength] = 0;
							if (inputInitialLength + 1 < maxBufSize)
								inputInitialBuffer[inputInitialLength+1] = 0;
							try
							{
								String text = new String(inputInitialBuffer, 0, inputInitialLength, "UTF-8");
								curSi.strInitial = text.substring(0, Math.min(inputInitialLength, text.length()));
							} catch (UnsupportedEncodingException e)
							{
								e.printStackTrace();
							}
							// The zero byte of the initial value completes the input item and
							// posts it.
							m_sendScreenItem(curSi);
							curSi = null;
							break;
						}
						else
						{
							inputInitialBuffer[inputInitialLength++] = canMsg.pcData[i];
							inputInitialLength %= maxBufSize;
						}
					}
				}
				break;
				
			case 0x32:	// gauge
				// Shares titleBuffer and titleLength with the input title, so the index resets here too.
				curSi = new ScreenItem();
				curSi.type = 12;
				// gMin is the 32-bit value in bytes 4 to 7; gInitial and gMax come from later
				// frames at bytes 2 to 5.
				curSi.gDot = Util.convertToUint8(canMsg.pcData, 2);
				curSi.gEmptyInitial = Util.convertToUint8(canMsg.pcData, 3);
				curSi.gMin = Util.convertToUint32(canMsg.pcData, 4);
				curSi.strTitle = "";
				curSi.strText = "";
				inputTextLength = 0;
				inputInitialLength = 0;
				titleLength = 0;				
				break;
				
			case 0x32+1: // initial
				if ((curSi != null) && (curSi.type == 12))
				{
					curSi.gInitial = Util.convertToUint32(canMsg.pcData, 2);
				}				
				break;
			
			case 0x32+2: // max value
				if ((curSi != null) && (curSi.type == 12))
				{
					curSi.gMax = Util.convertToUint32(canMsg.pcData, 2);
				}				
				break;
				
			case 0x32+3: // title
				if ((curSi != null) && (curSi.type == 12))
				{
					for (i = 2; i < 8; i++)
					{
						if (canMsg.pcData[i] == 0)
						{
							titleBuffer[titleLength] = 0;
							if (titleLength + 1 < maxBufSize)
								titleBuffer[titleLength+1] = 0;
							try
							{
								String text = new String(titleBuffer, 0, titleLength, "UTF-8");
								curSi.strTitle = text.substring(0, Math.min(titleLength, text.length()));
							} catch (UnsupportedEncodingException e)
							{
								e.printStackTrace();
							}
							LogHelper.e("LELYCONTROL", "<" + curSi.strTitle + ">");
							break;
						}
						else
						{
							titleBuffer[titleLength++] = canMsg.pcData[i];
							titleLength %= maxBufSize;
						}
					}
				}
				break;
				
			case 0x32+4: // text
				if ((curSi != null) && (curSi.type == 12))
				{
					for (i = 2; i < 8; i++)
					{
						if (canMsg.pcData[i] == 0)
						{
							// The text terminator posts the gauge; initial, max and title values
							// count only if their frames came before it.
							m_sendScreenItem(curSi);
							curSi = null;
							break;
						}
						else
						{
							// Each byte becomes one char from 0 to 255 without UTF-8 decoding,
							// unlike the title, so C3 A9 becomes two chars.
							curSi.strText = curSi.strText + (char)Util.convertToUint8(canMsg.pcData, i);
						}
					}
				}
				
				break;
												
			default:
				LogHelper.e("LELYCONTROL", "Unhandled GUI message (" + canMsg.pcData[1] + ")");
		}
	}
	
	/**
	 * Two slots with frame id 0x3fe in a 32-byte payload; slot 1 carries 0x202 and uses 2 data
	 * bytes.
	 */
	public void sendConnect()
	{
		LogHelper.e("LELYCONTROL", "sendConnect");
		LFWMessage lfwMsg = new LFWMessage(0x600, Global.MB_CANSRV, Global.MB_CANCLT, 32);
		int i = 0;
		// Module 1
		Util.convertToByte32(lfwMsg.pcData, i, 0x3fe);
		i += 4;
		Util.convertToByte16(lfwMsg.pcData, i, 0x202);
		i += 2;
		Util.convertToByte16(lfwMsg.pcData, i, 0);
		i += 2;
		Util.convertToByte16(lfwMsg.pcData, i, 0);
		i += 2;
		Util.convertToByte16(lfwMsg.pcData, i, 0);
		i += 2;
		lfwMsg.pcData[i++] = 2;
		i += 3; // padding
		// Module 2
		Util.convertToByte32(lfwMsg.pcData, i, 0x3fe);
		i += 4;
		Util.convertToByte16(lfwMsg.pcData, i, 0x502);
		i += 2;
		Util.convertToByte16(lfwMsg.pcData, i, 0x0);
		i += 2;
		Util.convertToByte16(lfwMsg.pcData, i, 0x0);
		i += 2;
		Util.convertToByte16(lfwMsg.pcData, i, 0);
		i += 2;
		lfwMsg.pcData[i] = 2;
		
		btCon.write(lfwMsg.toByteArray());
	}
	
	/**
	 * Same layout as sendConnect, but slot 1 carries 0x602 and the 16-bit level l, and its used
	 * count is 3.
	 */
	public void sendConnectWithLevel(int l)
	{
		LogHelper.e("LELYCONTROL", "sendConnectWithLevel");
		LFWMessage lfwMsg = new LFWMessage(0x600, Global.MB_CANSRV, Global.MB_CANCLT, 32);
		int i = 0;
		// Module 1
		Util.convertToByte32(lfwMsg.pcData, i, 0x3fe);
		i += 4;
		Util.convertToByte16(lfwMsg.pcData, i, 0x602);
		i += 2;
		Util.convertToByte16(lfwMsg.pcData, i, l);
		i += 2;
		Util.convertToByte16(lfwMsg.pcData, i, 0);
		i += 2;
		Util.convertToByte16(lfwMsg.pcData, i, 0);
		i += 2;
		lfwMsg.pcData[i++] = 3;
		i += 3; // padding
		// Module 2
		Util.convertToByte32(lfwMsg.pcData, i, 0x3fe);
		i += 4;
		Util.convertToByte16(lfwMsg.pcData, i, 0x502);
		i += 2;
		Util.convertToByte16(lfwMsg.pcData, i, 0x0);
		i += 2;
		Util.convertToByte16(lfwMsg.pcData, i, 0x0);
		i += 2;
		Util.convertToByte16(lfwMsg.pcData, i, 0);
		i += 2;
		lfwMsg.pcData[i] = 2;

		btCon.write(lfwMsg.toByteArray());
	}
	
	/**
	 * Same layout as sendConnect, with 0x102 in slot 1 and a used count of 3.
	 */
	public void sendReconnect()
	{
		LogHelper.e("LELYCONTROL", "sendReconnect");
		LFWMessage lfwMsg = new LFWMessage(0x600, Global.MB_CANSRV, Global.MB_CANCLT, 32);
		int i = 0;
		// Module 1
		Util.convertToByte32(lfwMsg.pcData, i, 0x3fe);
		i += 4;
		Util.convertToByte16(lfwMsg.pcData, i, 0x102);
		i += 2;
		Util.convertToByte16(lfwMsg.pcData, i, 0x0);
		i += 2;
		Util.convertToByte16(lfwMsg.pcData, i, 0x0);
		i += 2;
		Util.convertToByte16(lfwMsg.pcData, i, 0x0);
		i += 2;
		lfwMsg.pcData[i++] = 3;
		i += 3; // padding
		// Module 2
		Util.convertToByte32(lfwMsg.pcData, i, 0x3fe);
		i += 4;
		Util.convertToByte16(lfwMsg.pcData, i, 0x502);
		i += 2;
		Util.convertToByte16(lfwMsg.pcData, i, 0x0);
		i += 2;
		Util.convertToByte16(lfwMsg.pcData, i, 0x0);
		i += 2;
		Util.convertToByte16(lfwMsg.pcData, i, 0x0);
		i += 2;
		lfwMsg.pcData[i] = 2;

		btCon.write(lfwMsg.toByteArray());
	}
	
	/**
	 * One slot: sys and key as 16-bit values fill four data bytes, so the used count is 4.
	 */
	public void sendKey(int sys, int key) 
	{
		LFWMessage lfwMsg = new LFWMessage(0x600, Global.MB_CANSRV, Global.MB_CANCLT, 16);
		int i = 0;
		Util.convertToByte32(lfwMsg.pcData, i, 0x3fe);
		i += 4;
		Util.convertToByte16(lfwMsg.pcData, i, sys);
		i += 2;
		Util.convertToByte16(lfwMsg.pcData, i, key);
		i += 2;
		Util.convertToByte16(lfwMsg.pcData, i, 0);
		i += 2;
		Util.convertToByte16(lfwMsg.pcData, i, 0);
		i += 2;
		lfwMsg.pcData[i] = 4;
		
		btCon.write(lfwMsg.toByteArray());
	}
	
	/**
	 * Sends the first eight bytes of bkpPkg as frame id 0x20e with a used count of 8; bkpPkg must
	 * hold at least eight bytes.
	 */
	public void sendBackupedData(byte[] bkpPkg)
	{		
		LFWMessage lfwMsg = new LFWMessage(0x600, Global.MB_CANSRV, Global.MB_CANCLT, 16);
		int i = 0;
		Util.convertToByte32(lfwMsg.pcData, i, 0x20e);
		i += 4;
		
		for (int j = 0; j < 8; j++)
			lfwMsg.pcData[i+j] = bkpPkg[j];
		
		i += 8;
		lfwMsg.pcData[i] = 8;
		
		btCon.write(lfwMsg.toByteArray());
		
	}
	
	/**
	 * Backup status replies share frame id 0x1fe and one data byte: 11 here, 12 for a mismatch, 10
	 * for a failed start and 4 in sendSaveNewData.
	 */
	public void sendCRCOK()
	{
		LFWMessage lfwMsg = new LFWMessage(0x600, Global.MB_CANSRV, Global.MB_CANCLT, 16);
		int i = 0;
		Util.convertToByte32(lfwMsg.pcData, i, 0x1fe);
		i += 4;
		lfwMsg.pcData[i++] = 11;
		i += 7;
		lfwMsg.pcData[i] = 1;
		
		btCon.write(lfwMsg.toByteArray());
	}
	
	public void sendCRCError()
	{
		LFWMessage lfwMsg = new LFWMessage(0x600, Global.MB_CANSRV, Global.MB_CANCLT, 16);
		int i = 0;
		Util.convertToByte32(lfwMsg.pcData, i, 0x1fe);
		i += 4;
		lfwMsg.pcData[i++] = 12;
		i += 7;
		lfwMsg.pcData[i] = 1;
		
		btCon.write(lfwMsg.toByteArray());
	}
	
	/**
	 * Unlike the other status replies it carries two data bytes, 1 and 1, so the used count is 2.
	 */
	public void sendStartData()
	{
		LFWMessage lfwMsg = new LFWMessage(0x600, Global.MB_CANSRV, Global.MB_CANCLT, 16);
		int i = 0;
		Util.convertToByte32(lfwMsg.pcData, i, 0x1fe);
		i += 4;
		lfwMsg.pcData[i++] = 1;
		lfwMsg.pcData[i++] = 1;
		i += 6;
		lfwMsg.pcData[i] = 2;
		
		btCon.write(lfwMsg.toByteArray());
	}
	
	public void sendSaveNewData()
	{
		LFWMessage lfwMsg = new LFWMessage(0x600, Global.MB_CANSRV, Global.MB_CANCLT, 16);
		int i = 0;
		Util.convertToByte32(lfwMsg.pcData, i, 0x1fe);
		i += 4;
		lfwMsg.pcData[i++] = 4;
		i += 7;
		lfwMsg.pcData[i] = 1;
		btCon.write(lfwMsg.toByteArray());
	}
	
	public void sendErrorStart()
	{
		LFWMessage lfwMsg = new LFWMessage(0x600, Global.MB_CANSRV, Global.MB_CANCLT, 16);
		int i = 0;
		Util.convertToByte32(lfwMsg.pcData, i, 0x1fe);
		i += 4;
		lfwMsg.pcData[i++] = 10;
		i += 7;
		lfwMsg.pcData[i] = 1;
		btCon.write(lfwMsg.toByteArray());
	}
	
	/**
	 * Uses frame id 0x10e rather than 0x1fe, with the single data byte 5.
	 */
	public void sendStartRestore()
	{
		LFWMessage lfwMsg = new LFWMessage(0x600, Global.MB_CANSRV, Global.MB_CANCLT, 16);
		int i = 0;
		Util.convertToByte32(lfwMsg.pcData, i, 0x10e);
		i += 4;
		lfwMsg.pcData[i++] = 5;
		i += 7;
		lfwMsg.pcData[i] = 1;
		btCon.write(lfwMsg.toByteArray());
	}

	public void sendAlive()
	{
		LogHelper.e("LELYCONTROL", "m_sendCanAlive");
		// 24 bytes are the 8-byte header (id 0x600, MB_CANSRV, MB_CANCLT, byte count 16) and one slot. The
		// trailing padding stays zero from the array allocation.
		byte[] msg = new byte[24];
		int i = 0;
		Util.convertToByte16(msg, i, 0x600);
		i += 2;
		Util.convertToByte16(msg, i, Global.MB_CANSRV);
		i += 2;
		Util.convertToByte16(msg, i, Global.MB_CANCLT);
		i += 2;
		Util.convertToByte16(msg, i, 16);
		i += 2;
		Util.convertToByte32(msg, i, 0x3fe);
		i += 4;
		// Slot data is 0x106 as a 16-bit value, so the used count is 2.
		Util.convertToByte16(msg, i, 0x106);
		i += 2;
		Util.convertToByte16(msg, i, 0);
		i += 2;
		Util.convertToByte16(msg, i, 0);
		i += 2;
		Util.convertToByte16(msg, i, 0);
		i += 2;
		msg[i] = 2;
		
		btCon.write(msg);
	}
	
	/**
	 * Like sendAlive, but with 0x206, the 16-bit level l and a used count of 3.
	 */
	public void sendAliveWithLevel(int l)
	{
		LogHelper.e("LELYCONTROL", "sendAliveWithLevel");
		byte[] msg = new byte[24];
		int i = 0;
		Util.convertToByte16(msg, i, 0x600);
		i += 2;
		Util.convertToByte16(msg, i, Global.MB_CANSRV);
		i += 2;
		Util.convertToByte16(msg, i, Global.MB_CANCLT);
		i += 2;
		Util.convertToByte16(msg, i, 16);
		i += 2;
		Util.convertToByte32(msg, i, 0x3fe);
		i += 4;
		Util.convertToByte16(msg, i, 0x206);
		i += 2;
		Util.convertToByte16(msg, i, l);
		i += 2;
		Util.convertToByte16(msg, i, 0);
		i += 2;
		Util.convertToByte16(msg, i, 0);
		i += 2;
		msg[i] = 3;
		
		btCon.write(msg);
	}	
	
	/**
	 * Writes bytes 5 and 3 one by one instead of a 16-bit value; it answers each type 5 subcommand
	 * 2 frame.
	 */
	private void m_sendCanReady()
	{
		LogHelper.e("LELYCONTROL", "m_sendCanReady");
		byte[] msg = new byte[24];
		int i = 0;
		Util.convertToByte16(msg, i, 0x600);
		i += 2;
		Util.convertToByte16(msg, i, Global.MB_CANSRV);
		i += 2;
		Util.convertToByte16(msg, i, Global.MB_CANCLT);
		i += 2;
		Util.convertToByte16(msg, i, 16);
		i += 2;
		Util.convertToByte32(msg, i, 0x3fe);
		i += 4;
		msg[i++] = 5;
		msg[i++] = 0x3;
		Util.convertToByte16(msg, i, 0);
		i += 2;
		Util.convertToByte16(msg, i, 0);
		i += 2;
		Util.convertToByte16(msg, i, 0);
		i += 2;
		msg[i] = 2;
		
		btCon.write(msg);
	}
	
	/**
	 * Answers the zero contrast query with bytes 3, 0x14, 1 and 0xFF (written as -1), used count
	 * 4.
	 */
	private void m_canSendContrast()
	{
		LogHelper.e("LELYCONTROL", "m_canSendContrast");
		byte[] msg = new byte[24];
		int i = 0;
		Util.convertToByte16(msg, i, 0x600);
		i += 2;
		Util.convertToByte16(msg, i, Global.MB_CANSRV);
		i += 2;
		Util.convertToByte16(msg, i, Global.MB_CANCLT);
		i += 2;
		Util.convertToByte16(msg, i, 16);
		i += 2;
		Util.convertToByte32(msg, i, 0x3fe);
		i += 4;
		msg[i++] = 3;
		msg[i++] = 0x14;						
		msg[i++] = 0x1;
		msg[i++] = -1;
		Util.convertToByte16(msg, i, 0);
		i += 2;
		Util.convertToByte16(msg, i, 0);
		i += 2;
		msg[i] = 4;
		
		btCon.write(msg);
	}
	
	/**
	 * Slot 1 holds 5, 1, part 0 and version[0..4] with a count of 8; slot 2 holds 5, 1, part 1,
	 * version[5..8] and a zero byte with a count of 7, the same parts m_handleCanReceiveVersion
	 * reads.
	 */
	private void m_sendCanVersionNumber()
	{
		int i;
		LogHelper.e("LELYCONTROL", "m_sendCanVersionNumber");
		byte[] msg = new byte[40];
		i = 0;
		Util.convertToByte16(msg, i, 0x600);
		i += 2;
		Util.convertToByte16(msg, i, Global.MB_CANSRV);
		i += 2;
		Util.convertToByte16(msg, i, Global.MB_CANCLT);
		i += 2;
		Util.convertToByte16(msg, i, 32);
		i += 2;
		Util.convertToByte32(msg, i, 0x3fe);
		i += 4;
		msg[i++] = 5;
		msg[i++] = 1;
		msg[i++] = 0;
		for (int a = 0; a < 5; a++)
			msg[i++] = version[a];
		msg[i++] = 8;
		msg[i++] = 0;
		msg[i++] = 0;
		msg[i++] = 0;
		Util.convertToByte32(msg, i, 0x3fe);
		i += 4;
		msg[i++] = 5;
		msg[i++] = 1;
		msg[i++] = 1;
		for (int a = 5; a < 9; a++)
			msg[i++] = version[a];
		// The eighth data byte of slot 2 is filler, so the used count that follows is 7.
		msg[i++] = 0;
		msg[i++] = 7;
		msg[i++] = 0;
		msg[i++] = 0;
		msg[i] = 0;
		btCon.write(msg);
		
	}

	/**
	 * Splits the UTF-8 bytes of txt into slots with bytes 3 and ',' followed by six text bytes.
	 * The extra slot from len / 6 + 1 ensures at least one zero byte after the text: 12 bytes give
	 * slots of 6, 6 and 0 text bytes, and 13 give 6, 6 and 1.
	 */
	public void sendTextInput(String txt)
	{
		byte[] textBytes = new byte[100];
	    try
	    {
	        textBytes = txt.getBytes("UTF-8");
	    } catch (UnsupportedEncodingException e1)
	    {
	        e1.printStackTrace();
	    }
	    
	    int len = textBytes.length;
	    int nrMsgs = (len / 6) + 1;
	    byte[] msg = new byte[nrMsgs * 16 + 8];
		int i = 0;
		int textIndex = 0;
		int slotBytes;
		int x;
		
		LogHelper.e("LELYCONTROL", "sendTextInput len: " + len);
		Util.convertToByte16(msg, i, 0x600);
		i += 2;
		Util.convertToByte16(msg, i, Global.MB_CANSRV);
		i += 2;
		Util.convertToByte16(msg, i, Global.MB_CANCLT);
		i += 2;
		// The header count leaves out the 8-byte header itself: 16 per slot.
		Util.convertToByte16(msg, i, nrMsgs * 16);
		i += 2;
		
		for (int k = 0; k < nrMsgs; k++)
		{
			Util.convertToByte32(msg, i, 0x3fe);
			i += 4;		
			msg[i++] = 3;		
			slotBytes = 0;
			msg[i++] = ',';
			for (int j = textIndex; j < len; j++)
			{
				msg[i++] = textBytes[textIndex++];
				slotBytes++;
				if (slotBytes == 6)
					break;				
			}
			// Pads short slots with zeros; the used count stays 8 whatever the text length.
			if (slotBytes < 6)
				for (x = slotBytes; x < 6; x++)
					msg[i++] = 0;
			msg[i++] = 8;
			msg[i++] = 0;
			msg[i++] = 0;
			msg[i++] = 0;
		}
		
		btCon.write(msg);
	}
	
	/**
	 * One slot: bytes 3 and 55, the 32-bit number in data bytes 2 to 5, then two zero bytes, used
	 * count 8.
	 */
	public void sendNumberInput(int number)
	{
		byte[] msg = new byte[24];
		LogHelper.e("LELYCONTROL", "sendNumberInput : " + number);
		int i = 0;
		Util.convertToByte16(msg, i, 0x600);
		i += 2;
		Util.convertToByte16(msg, i, Global.MB_CANSRV);
		i += 2;
		Util.convertToByte16(msg, i, Global.MB_CANCLT);
		i += 2;
		Util.convertToByte16(msg, i, 16);		// number of bytes to follow
		i += 2;
		Util.convertToByte32(msg, i, 0x3fe);
		i += 4;
		msg[i++] = 3;
		msg[i++] = 55;						
		Util.convertToByte32(msg, i, number);
		i += 4;
		Util.convertToByte16(msg, i, 0);
		i += 2;
		msg[i++] = 8;
		msg[i++] = 0;
		msg[i++] = 0;
		msg[i] = 0;
		btCon.write(msg);
	}
	
	/**
	 * Logs the id in hex, then each data byte up to the frame's length as two hex digits.
	 */
	private void debugCanMessage(LFWCanMsg m)
	{
		String s = String.format("%x ", m.id);
		
		for (int i = 0; i < m.length; i++)
			s = String.format("%s %02x", s, m.pcData[i]);
		
		LogHelper.e("TRACE", s);
	}
	
	/**
	 * Logs the header fields, then each payload byte as a signed decimal on its own line.
	 */
	private void debugLFWMessage(LFWMessage m)
	{
		LogHelper.e("DEBUG", "lfwMsg.usMsgId: " + m.msgID);
		LogHelper.e("DEBUG", "lfwMsg.address: " + m.address);
		LogHelper.e("DEBUG", "lfwMsg.sender: " + m.sender);
		LogHelper.e("DEBUG", "lfwMsg.length: " + m.length);
		for (int i = 0; i < m.length; i++)
			LogHelper.e("DEBUG", "" + m.pcData[i]);
	}
}

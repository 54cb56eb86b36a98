package com.brivimex;

import android.app.ProgressDialog;
import android.content.Context;

import com.ralvetec.lfw.LFWMessage;
import com.ralvetec.lfw.Util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Loads Lely Image file and programm the Controller 
 */
public class Programmer 
{
	/** Context of the programmer */
	Context context;
	/** Directory of the file to load*/
	String currentPath = "";
	/** name of the file to load*/
	private String fileName = "";
	/** progress bar during the update*/
	private ProgressDialog imageProgress = null;
	/** Maximum transfer unit size */
	private int maxMtu;
	/** size of a data frame */
	private int frameSize;
	/** size of a data block */
	private int blockSize;
	/** File */
	private RandomAccessFile fileInput;
	/** File description from LFW format Header*/
	private FileInfo fileInfo;
	/** Bluetooth connection class */
	private BtCon btCon;
	/**  
	 * Class constructor. <br/>  Saves the parameters<br/>  
	 * @param context The Context to use
	 * @param currentPath directory of the file to load 
	 */
	public Programmer (Context context, String currentPath) 
	{
		this.context = context;
		this.currentPath = currentPath;	
		btCon = BtCon.getInstance();		
	}
	/** 
	 * set the file name
	 * @param fileName 
	 */
	public void setFileName (String fileName) 
	{
		this.fileName = fileName;
		LogHelper.e("LELYCONTROL", "FileName: "+this.fileName);
	}
	/**  
	 * Init all parameter immediately before a transfer <br/>
	 * @param maxMtu maxsize block <br/>
	 * - send to Robot type of information
	 */
	public void init (int maxMtu) 
	{
		this.maxMtu = maxMtu;
		LogHelper.e("LELYCONTROL", "MaxMtu: "+this.maxMtu);
		// largest power of two not above maxMtu
		for (frameSize = 1; frameSize <= this.maxMtu; frameSize = frameSize << 1);
		// The loop stops at the first power of two above maxMtu, so one shift back gives the
		// largest power of two not above it. For example, maxMtu 100 stops at 128 and gives 64,
		// and maxMtu 128 stops at 256 and gives 128. A maxMtu below 1 never enters the loop and
		// yields 0.
		frameSize = frameSize >> 1;
		LogHelper.e("LELYCONTROL", "MaxFrameSize: "+this.frameSize);
		// Block and frame are the same size, so blockSize / frameSize is 1 and each block carries
		// one frame.
		blockSize = frameSize;
		
		// fileInfo must exist before the PROGTYPE message below reads usFileType.
		loadFileInfo ();
		// If the file cannot be opened, an abort is sent and init returns before PROGTYPE is sent
		// or a dialog is shown.
		if (!loadFile (currentPath+"/"+fileName)){LogHelper.e("LELYCONTROL", "FileProblem, not found o sti cazzi"); abortTransfer ();return;}	
		// send information about the program
		LFWMessage message;
		message = new LFWMessage (MSG_PROGTYPE, Global.MB_SW, Global.MB_CANZIG, 1);
		message.pcData [0] = (byte) fileInfo.usFileType;
		btCon.write (message.toByteArray ());
		try 
		{
			// Block requests are compared against this length, so it must be set before any
			// MSG_NEWBLK is handled.
			fileInfo.ulFileLength = (int)fileInput.length ();
			fileInput.seek (0);
		} 
		catch (IOException e) 
		{
			e.printStackTrace ();
		}
		// show progress
		if (imageProgress == null) 
		{
			imageProgress = new ProgressDialog(context);
			imageProgress.setCancelable(false);
			imageProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			imageProgress.setTitle(context.getResources().getString(R.string.sendingfile));				
			if (fileInfo.ulFileLength > 0)imageProgress.setMax(fileInfo.ulFileLength);
			imageProgress.show();
		}		
	}
	/** 
	 * Sends an abort message to cancel data transfer between the tablet and Astronaut during the programming phase
	 */
	public void abortTransfer ()
	{	
		LogHelper.e("LELYCONTROL", "abortTransfer");
		LFWMessage message;
		message = new LFWMessage (MSG_ABORT, Global.MB_BACKUP, Global.MB_CANCLT, 0);
		btCon.write (message.toByteArray ());
	}
	/**
	 *  Sends the frames of one block followed by the block CRC
	 * @param nBlock index of the block
	 */
	private void m_sendBlock (int nBlock) 
	{
		int nFrame;
		byte [] pcDataFrame;
		int nDataLen;
		CRC16 crcBlock;

		crcBlock = new CRC16 ();

		try 
		{
			// The block offset is nBlock * blockSize. For example, block 3 with blockSize 64
			// starts at byte 192.
			fileInput.seek(nBlock * blockSize);
			// show progress
			imageProgress.setProgress (nBlock * blockSize);
			nFrame = 0;
			// The loop stops at end of file or after a full block, so the last block may carry
			// fewer bytes.
			while ((fileInput.getFilePointer () < fileInfo.ulFileLength) && (nFrame < blockSize / frameSize)) {
				// The first two bytes hold the frame index written below. File data is read in
				// from offset 2.
				pcDataFrame = new byte [frameSize * 2] ;
				nDataLen = fileInput.read (pcDataFrame, 2, frameSize);
				// The CRC covers only the file bytes of the block, not the index prefix.
				crcBlock.update (pcDataFrame, 2, nDataLen);
				LFWMessage message;
				message = new LFWMessage (MSG_PROGDATA, Global.MB_SW, Global.MB_CANZIG, nDataLen + 2);
				// The frame index restarts at 0 for every block.
				Util.convertToByte16 (pcDataFrame, 0, nFrame);
				message.pcData = pcDataFrame;
				nFrame++;
				// send frame
				btCon.write (message.toByteArray ());
			}
			// send block crc
			LFWMessage message;
			message = new LFWMessage (MSG_PROGCRCBLK, Global.MB_SW, Global.MB_CANZIG, 2);
			// The block CRC is sent only after all frames of the block.
			Util.convertToByte16 (message.pcData, 0, crcBlock.getValue ());
			btCon.write (message.toByteArray ());
		} 
		catch (IOException e) 
		{
			e.printStackTrace ();
		}
	}	
	/** 
	 * Sends the end of update message with the file information
	 */
	private void m_sendEndUpdate () 
	{
		LFWMessage message;
		LogHelper.e("LELYCONTROL", "FileType="+fileInfo.usFileType);
		LogHelper.e("LELYCONTROL", "Filelength="+fileInfo.ulFileLength);
		byte [] bytes = fileInfo.toByteArray ();
		message = new LFWMessage (MSG_PROGEND, Global.MB_SW, Global.MB_CANZIG, bytes.length);
		message.pcData = bytes;
		btCon.write (message.toByteArray ()); 
	}	
	/**
	 * Returns to normal transmission 
	 */
	private void m_sendStartRestore () 
	{
		LFWMessage message;
		// This uses the same id as MSG_PROGEND, but with MB_BACKUP instead of MB_SW and no payload.
		message = new LFWMessage (MSG_PROGEND, Global.MB_BACKUP, Global.MB_CANZIG, 0);
		btCon.write (message.toByteArray ());
	}
	/**
	 * Interprets incoming messages initiated by the robot
	 * @param message	Message from the robot to the tablet
	 */
	public void receiveLFWMessage (LFWMessage message) 
	{
		int blockIndex;
		switch (message.msgID) 
		{
			case MSG_MTU: 
				LogHelper.e("LELYCONTROL", "MTU?");
				// For MSG_MTU the first 16 bits carry the MTU size, not a block index. Receiving
				// it starts a transfer.
				blockIndex = Util.convertToUint16 (message.pcData, 0);
				init (blockIndex); 
				break;
			case MSG_NEWBLK:
				blockIndex = Util.convertToUint16 (message.pcData, 0);
				// A block starting at or past the file end means all data has been sent, so the
				// end message answers instead. For example, with length 1000 and blockSize 64,
				// blocks 0 to 15 get data (15*64 = 960) and block 16 (1024) ends the update.
				if (blockIndex * blockSize < fileInfo.ulFileLength) m_sendBlock (blockIndex);
				else m_sendEndUpdate ();
				break;
			case MSG_ACKENDUPD:
				LogHelper.e("LELYCONTROL", "MSG_ACKENDUPD");	
				if (imageProgress != null)
				{
					imageProgress.dismiss();
					imageProgress = null;
				}
				// Normal transmission is restored only after the robot acknowledges the end of the
				// update.
				m_sendStartRestore ();
				// The update is complete, so its file is closed.
				closeFile ();
				break;
			case MSG_CRCCHECK:
				LogHelper.e("LELYCONTROL", "MSG_CRCCHECK");
				break;
			case MSG_PROGRESS:
				LogHelper.e("LELYCONTROL", "MSG_PROGRESS");
				break;
		}
	}	
	
	// message id
	private static final int MSG_MTU 		= 2011;
	private static final int MSG_PROGDATA 	= 9999;
	private static final int MSG_PROGTYPE 	= 9987;
	private static final int MSG_PROGCRCBLK = 9984;
	private static final int MSG_PROGEND 	= 9998;
	private static final int MSG_NEWBLK 	= 9985;
	private static final int MSG_ABORT 		= 9982;
	
	private static final int MSG_ACKENDUPD 	= 9983;
	private static final int MSG_CRCCHECK 	= 9991;
	private static final int MSG_PROGRESS 	= 9986;
	
	/**
	 * File description from LFW format Header
	 */
	public void loadFileInfo () 
	{
		fileInfo = new FileInfo ();
		// The file type is fixed here, not read from the file.
		fileInfo.usFileType = Global.BKP_FILE_TYPE;
	}
	/** 
	 * Opens the file with the image to load
	 * @param strName file to load
	 * @return true -> ok <br/>
	 *  	   false -> not OK
	 */
	public boolean loadFile (String strName) {
		LogHelper.e("LELYCONTROL", "strName "+strName);
		// A transfer started again closes the file of the earlier one first.
		closeFile ();
		try {
			fileInput = new RandomAccessFile (strName, "r");
		} catch (FileNotFoundException e) {
			// Only a missing or unopenable file returns false. init then sends an abort.
			return false;
		}
		return true;
	}

	private void closeFile () {
		if (fileInput != null) {
			try {
				fileInput.close ();
			} catch (IOException e) {
				e.printStackTrace ();
			}
			fileInput = null;
		}
	}
}

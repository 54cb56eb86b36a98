/*
 * Receives a device backup as numbered blocks over the shared Bluetooth connection and writes it
 * to a file in a given directory. A version message carries the file length; storage permission
 * and a file-name dialog come next, and the dialog's OK sends the first block request. Each update
 * block is checked against the expected number and its CRC16, then written, and every fourth
 * accepted block triggers a request for the next one. A 1-second timer re-requests the expected
 * block and a 5-second timer abandons the transfer; both are re-armed by each arriving block and
 * stopped by the end message. The counters are static, so all instances share them, while timer
 * handling and message dispatch synchronize on the instance.
 */
package com.brivimex;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.ralvetec.lfw.LFWMessage;
import com.ralvetec.lfw.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class Backup {
    private Context context;
    private Activity activity;
    private BtCon btCon;
    /**
     * Name of the backup file inside currentPath; it stays empty until the dialog's OK sets it, so
     * saving or deleting before that uses an empty name.
     */
    private String fileName;
    private String devName;
    private String text;
    /**
     * Directory in which the backup file is written and from which a failed transfer deletes it.
     */
    private String currentPath;
    private View layout;

    /**
     * Blocks accepted since the last request; requestblock sets it back to 0.
     */
    private static int msgReceived;
    /**
     * Consecutive failed blocks while expectedMsgID stays the same as lastExpectedMsgID.
     */
    private static int retries;
    private static int expectedMsgID;
    private static int lastExpectedMsgID;
    /**
     * Total byte count from the version message, used as the progress bar maximum.
     */
    private static int expectedFileLength;

    private Timer timeout;
    private Timer timeoutProgressDialog;
    private ProgressDialog imageProgress;

    public Backup(Context context, String current, Activity activity, View layout){
        this.context = context;
        this.activity = activity;
        this.btCon = BtCon.getInstance();
        this.fileName = "";
        this.devName = "";
        this.text = "";
        this.currentPath = "";
        this.imageProgress = null;
        this.currentPath = current;
        this.layout = layout;
    }

    public void setDeviceName(String name){
        this.devName = name;
    }

    /**
     * Only a single granted result goes on to the name dialog; any other answer tells the device
     * to abort.
     */
    public void onStoragePermissionBackupReceiveAnswered(String permissions[],int[] grantResults){
        if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getFileName();
        } else {
            abortTransfer();
            Snackbar.make(layout, R.string.permStorageDenied, Snackbar.LENGTH_SHORT).show();
        }
    }

    public void setFileName(String file){
        this.fileName = file;
    }

    /**
     * Replaces any pending resend timer with a fresh one-shot timer, so the expected block is
     * re-requested only after a full second with no block arriving.
     */
    synchronized void setupTimeout() {
        if (timeout != null) {
            timeout.cancel();
            timeout = null;
        }
        timeout = new Timer();
        final Timer armed = timeout;
        timeout.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (Backup.this) {
                    // Cancelling the Timer from inside its own task stops its background thread
                    // once this run ends.
                    armed.cancel();
                    // A timer that setupTimeout has replaced meanwhile is left to run.
                    if (timeout != armed)
                        return;
                    timeout = null;
                    LogHelper.e("RemoteMsg", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>TIMEOUT!!! Last Expected: " + expectedMsgID);
                    requestblock(expectedMsgID);
                }
            }
        }, 1000L);
    }

    /**
     * Works like setupTimeout but waits 5 seconds. Because every update message re-arms it, it
     * fires only after 5 seconds with no update message at all, and then it discards the partial
     * file.
     */
    synchronized void setupTimeoutProgressDialog() {
        if (timeoutProgressDialog != null) {
            timeoutProgressDialog.cancel();
            timeoutProgressDialog = null;
        }
        timeoutProgressDialog = new Timer();
        final Timer armed = timeoutProgressDialog;
        timeoutProgressDialog.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (Backup.this) {
                    armed.cancel();
                    // As with the resend timer, a replaced timer returns without acting.
                    if (timeoutProgressDialog != armed)
                        return;
                    timeoutProgressDialog = null;
                    if (imageProgress != null) {
                        imageProgress.dismiss();
                        imageProgress = null;
                        LogHelper.e("LELYCONTROL", "Timeout progress dialog!");
                        abortTransfer();
                        deleteBackupToFile();
                    }
                }
            }
        }, 5000L);
    }

    /**
     * The block number goes out as a 32-bit value in a 4-byte payload. No timer is armed here; the
     * next arriving block arms them.
     */
    private void requestblock(int blockId) {
        msgReceived = 0;
        LogHelper.e("LELYCONTROL", "ElinkActivity: requestblock blockId: " + blockId);
        LFWMessage msg = new LFWMessage(Global.MSG_REQBLOCK, Global.MB_BACKUP, Global.MB_CANCLT, 4);
        Util.convertToByte32(msg.pcData, 0, blockId);
        btCon.write(msg.toByteArray());
    }

    private void abortTransfer(){
        LogHelper.e("LELYCONTROL", "abortTransfer");
        LFWMessage msg = new LFWMessage(Global.MSG_ABORT_TRANSFER, Global.MB_BACKUP, Global.MB_CANCLT, 0);
        btCon.write(msg.toByteArray());
    }

    /**
     * Message IDs other than the three handled cases are ignored.
     */
    public synchronized void m_handleLfwBackupMessage(LFWMessage message) {
        switch (message.msgID) {
            case Global.MSG_SVERSION:
                expectedFileLength = Util.convertToUint32(message.pcData, 0);
                LogHelper.e("LELYCONTROL", "Version Received!File Length: " + expectedFileLength);
                // Restarting at block 0 means a new version message begins the transfer again from
                // the start.
                expectedMsgID = 0;
                // Without permission, the storage request is made. Its answer returns through
                // onStoragePermissionBackupReceiveAnswered, which then opens the name dialog.
                if (ContextCompat.checkSelfPermission(context, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, WRITE_EXTERNAL_STORAGE)){
                        Snackbar.make(layout, R.string.permExplainStorageBackupCreate, Snackbar.LENGTH_INDEFINITE).setAction("OK", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ActivityCompat.requestPermissions(activity, new String[]{WRITE_EXTERNAL_STORAGE}, Global.PERMISSION_REQUEST_WRITE_STORAGE);
                            }
                        }).show();
                    } else {
                        ActivityCompat.requestPermissions(activity, new String[]{WRITE_EXTERNAL_STORAGE}, Global.PERMISSION_REQUEST_WRITE_STORAGE);
                    }
                } else {
                    getFileName();
                }
                break;
            case Global.MSG_SWUPD:
                setupTimeout();
                setupTimeoutProgressDialog();
                // Payload layout: bytes 0-1 hold the block number and bytes 2-3 the CRC16 of
                // everything from byte 4 on. For example, with a length of 260 the CRC covers
                // bytes 4 to 259, which is 256 bytes.
                int msgID = Util.convertToUint16(message.pcData, 0);
                int crcReceived = Util.convertToUint16(message.pcData, 2);
                CRC16 crc16 = new CRC16();
                crc16.reset();
                crc16.update(message.pcData, 4, message.length - 4);
                long crcCalculated = crc16.getValue();
                // Progress counts 256 bytes per block against the file length, so block 10 shows
                // 2560.
                // The dialog is gone once the 5-second timer has ended the transfer.
                if (imageProgress != null)
                    imageProgress.setProgress(msgID * 256);
                if ((expectedMsgID == msgID) && (crcReceived == crcCalculated)) {
                    expectedMsgID++;
                    byte []content = Util.copy(message.pcData, 4);
                    boolean saved;
                    // Block 0 opens the file without append, which truncates any earlier file of
                    // the same name; later blocks are appended.
                    if (msgID == 0) {
                        saved = saveBackupToFile(content, false);
                    } else {
                        saved = saveBackupToFile(content, true);
                    }
                    if (!saved) {
                        // A block that cannot be written ends the transfer, as the 5-second timer
                        // does, and the user is told.
                        timeout.cancel();
                        timeoutProgressDialog.cancel();
                        if (imageProgress != null) {
                            imageProgress.dismiss();
                            imageProgress = null;
                        }
                        abortTransfer();
                        deleteBackupToFile();
                        Snackbar.make(layout, R.string.sdcardnotavailable, Snackbar.LENGTH_SHORT).show();
                        break;
                    }
                    msgReceived++;
                    // after a few blocks in a row, request the next one right away
                    if (msgReceived > 3) {
                        // The resend window restarts because the next block is asked for now.
                        // requestblock resets msgReceived, so this happens on every fourth
                        // accepted block.
                        setupTimeout();
                        requestblock(expectedMsgID);
                    }
                } else {
                    LogHelper.e("ElinkActivity", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>ERROR!!! Expected: " + expectedMsgID + " msgID: " + msgID);
                    // The first failure for a new expected block records that block and sets
                    // retries to 0, and each further failure on it adds 1. For expected block 7,
                    // the sixth failure in a row brings retries to 5 and stops the resend timer. A
                    // mismatch leaves msgReceived unchanged.
                    if (lastExpectedMsgID != expectedMsgID) {
                        lastExpectedMsgID = expectedMsgID;
                        retries = 0;
                    } else {
                        retries++;
                    }
                    if (retries < 5) {
                        // A rejected block does not trigger a request at once; the resend comes
                        // when the 1-second timer fires.
                        setupTimeout();
                    } else {
                        timeout.cancel();
                    }
                }
                break;
            case Global.MSG_ENDUPD:
                LogHelper.e("ElinkActivity", "ENDbackup!");
                // The file is left as written and both timers are stopped. Either may already
                // have fired and cleared itself.
                if (timeout != null)
                    timeout.cancel();
                if (timeoutProgressDialog != null)
                    timeoutProgressDialog.cancel();
                if (imageProgress != null) {
                    imageProgress.dismiss();
                    imageProgress = null;
                }
                break;
        }
    }

    /**
     * Offers an editable default name and waits for OK, since the dialog cannot be cancelled. OK
     * adds ".bkp", shows the progress dialog if none is showing, and requests the expected block.
     */
    private void getFileName(){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.enterfile));
        builder.setIcon(R.drawable.lelycontrol);
        Date now = new Date();

        SimpleDateFormat sdfDate = new SimpleDateFormat(Global.DATE_FORMATTER_BKP);
        String strDate = sdfDate.format(now);
        // The last four characters of devName are dropped and the date is appended, so devName
        // must have at least four characters or subSequence throws. For example, "Pump_A.dev"
        // becomes "Pump_A" followed by the formatted date.
        String slot = devName.subSequence(0, devName.length() - 4) + strDate;
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(slot);
        // The cursor is placed where the date begins, because the prefix is devName.length() - 4
        // characters long.
        input.setSelection(devName.length() - 4);
        LinearLayout editLayout = new LinearLayout(context);
        editLayout.setOrientation(LinearLayout.VERTICAL);
        editLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        editLayout.setPadding(20, 0, 20, 0);
        editLayout.addView(input);
        builder.setView(editLayout);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                text = input.getText().toString().trim();
                setFileName(text + ".bkp");
                if (imageProgress == null){
                    imageProgress = new ProgressDialog(context);
                    imageProgress.setCancelable(false);
                    imageProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    imageProgress.setTitle(context.getResources().getString(R.string.downloadingfile));
                    // A length of 0 keeps the progress dialog's default maximum.
                    if(expectedFileLength > 0){
                        imageProgress.setMax(expectedFileLength);
                    }
                    imageProgress.show();
                }
                requestblock(expectedMsgID);
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Removes the partial file at currentPath/fileName if it exists; otherwise it does nothing.
     */
    public void deleteBackupToFile(){
        File externalStorageDir = new File(currentPath);
        File myFile = new File(externalStorageDir, fileName);
        if(myFile.exists()) {
            myFile.delete();
        }
    }

    /**
     * Opens, writes and closes the file once per block.
     *
     * @return false if the file cannot be opened or written.
     */
    public boolean saveBackupToFile(byte[] fileBlock, boolean append) {
        File externalStorageDir = new File(currentPath);
        File file = new File(externalStorageDir, fileName);
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(file, append);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // The open failure has already been printed; returning false leads the caller to abort and
        // delete the file.
        if (fout == null)
            return false;
        boolean written = true;
        try {
            fout.write(fileBlock);
        } catch (IOException e) {
            e.printStackTrace();
            written = false;
        }
        // Close runs even after a failed write so the stream is released, and a failed close also
        // counts as not written.
        try {
            fout.close();
        } catch (IOException e) {
            e.printStackTrace();
            written = false;
        }
        return written;
    }
}

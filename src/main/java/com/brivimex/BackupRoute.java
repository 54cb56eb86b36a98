package com.brivimex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Single instance, created on first use. It writes and reads baseDir/address/junoBackup.bkp.
 */
public class BackupRoute {
    private static BackupRoute instance = null;
    private String baseDir;
    private String address;
    private final String JUNO_FILE_NAME = "junoBackup.bkp";
    private FileOutputStream fosFile = null;

    private BackupRoute() {
    }

    public static BackupRoute getInstance() {
        if (instance == null) {
            instance = new BackupRoute();
        }
        return instance;
    }

    public void setBaseDir(String dir) {
        this.baseDir = dir;
    }

    /**
     * The value becomes the subdirectory under baseDir. The file name is always JUNO_FILE_NAME.
     */
    public void setFileName(String address) {
        this.address = address;
    }

    /**
     * A missing or empty file has length 0. No array is made, nothing is read, and null is
     * returned.
     */
    public byte[] getBackupFile(String filename) {
        File externalStorageDir = new File(baseDir + "/" + address);
        File file = new File(externalStorageDir, JUNO_FILE_NAME);
        FileInputStream fis = null;
        byte[] content = null;
        // Reads the file
        try {
            int fileLength = (int) file.length();
            LogHelper.e("LELYCONTROL", "file Length: " + fileLength);
            content = fileLength != 0 ? new byte[fileLength] : null;

            fis = new FileInputStream(file);
            if (content != null)
                fis.read(content);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (fis != null) {
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return content;
    }

    /**
     * Called when the device ends the backup, so the file is complete on disk.
     */
    public void m_closeFile(){
        if (fosFile != null) {
            try {
                fosFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Cleared even if close fails, so saveBackup ignores blocks until createFile runs again.
        fosFile = null;
    }

    /**
     * @return false if the block was not written.
     */
    public boolean saveBackup(byte[] fileBlock) {
        // Blocks are dropped until createFile has opened the stream.
        if (fosFile == null)
            return false;

        byte[] byteArray = new byte[fileBlock.length];
        // byte-wise copy of the block, each masked to its low 8 bits
        int unsigned;
        for (int i=0; i<fileBlock.length; i++) {
            unsigned = fileBlock[i]&0xFF;
            byteArray[i] = (byte)unsigned;
        }

        try {
            fosFile.write(byteArray);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * @return false if the file cannot be created.
     */
    public boolean createFile() {
        // Closes any earlier stream first. Opening without append empties an existing file.
        m_closeFile();
        File externalStorageDir = new File(baseDir + "/" + address);
        if (!externalStorageDir.exists()) {
            externalStorageDir.mkdirs();
        }
        File file = new File(externalStorageDir, JUNO_FILE_NAME);
        try {
            fosFile = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return fosFile != null;
    }
}

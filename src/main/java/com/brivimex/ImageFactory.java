/*
 * Stores and loads image files and a version file in one folder per address, and decodes a stored
 * image into a bitmap. Callers set the base directory first, then the address, which fixes the
 * folder baseDir/address for every later call. To write an image, createImage opens img<id>.dat,
 * and each following saveImage call appends to that single shared open stream. The stream stays
 * open until the next createImage, getVersion or setVersion closes it. getImage reads the file
 * back as one bit per pixel, painting set bits white and clear bits in the configured color.
 */
package com.brivimex;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Een simpele factory voor het behandelen van bitmaps
 *
 */
public class ImageFactory {
    private static ImageFactory imageFactory;
    /**
     * The image file being written. It is null when no image is open, and saveImage then drops its
     * data.
     */
    private FileOutputStream fosImage = null;

    /**
     * Color used for clear bits in getImage. It stays 0, fully transparent in ARGB, until setColor
     * is called.
     */
    private int color;
    private String baseDir;
    private String address;

    private final String VERSION_FILE = "version.dat";

    /** singleton, omdat er maar 1 bestand tegelijk geschreven mag worden **/
    private ImageFactory() {}

    public static ImageFactory getInstance() {
        if(imageFactory == null)
            imageFactory = new ImageFactory();

        return imageFactory;
    }

    public void setBaseDir(String baseDir) {
        this.baseDir = baseDir;
    }

    public void setAddress(String address) {
        this.address = address;

        // baseDir must already be set, because this path and the path in every later method are
        // built from it.
        File dir = new File(baseDir + "/" + this.address);
        dir.mkdirs();
    }

    /**
     * Reads at most version.length bytes from the start of version.dat, and a single read may
     * return fewer. If the file is missing, the array is left as it was and the error is only
     * printed. Any open image stream is closed first.
     */
    public void getVersion(byte[] version) {
        closeImage();
        File dir = new File(baseDir + "/" + address);
        File file = new File(dir, VERSION_FILE);
        try {
            FileInputStream fis = new FileInputStream(file);
            fis.read(version);

            LogHelper.e(Global.TAG, "get version[0]" + version[0]);

            fis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes any image in progress, then overwrites version.dat with the whole array. The log
     * argument reads version[0], so an empty array throws ArrayIndexOutOfBoundsException, which is
     * not caught here.
     */
    public void setVersion(byte[] version) {
        closeImage();
        File dir = new File(baseDir + "/" + address);
        File file = new File(dir, VERSION_FILE);
        try {
            FileOutputStream fos = new FileOutputStream(file);

            LogHelper.e(Global.TAG, "set version[0]" + version[0]);

            fos.write(version);
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the reference even when close fails, so a later createImage or saveImage never reuses
     * a stream that failed to close.
     */
    private void closeImage() {
        if(fosImage != null) {
            try {
                fosImage.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        fosImage = null;
    }

    /**
     * Finishes any previous image, then opens img<id>.dat and replaces an existing file. If
     * opening fails, fosImage stays null and the following saveImage calls do nothing.
     */
    public void createImage(int size, int id) {
        closeImage();

        File dir = new File(baseDir + "/" + address);
        File file = new File(dir, "img" + id + ".dat");

        try {
            fosImage = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    public Bitmap getImage(int id) {
        File dir = new File(baseDir + "/" + address);
        File file = new File(dir, "img" + id + ".dat");

        Bitmap bmp = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);

            // The first two bytes are the width and height, each 0 to 255. At end of file, read
            // returns -1.
            int width = fis.read();
            int height = fis.read();

            // A zero or negative size makes createBitmap throw. The version file is then deleted
            // and null is returned, so a later getVersion finds no file and leaves its array
            // unchanged.
            try {
                bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                file = new File(dir, VERSION_FILE);
                if(file.exists()) {
                    file.delete();
                }
                fis.close();
                return null;
            }

            // Bytes needed for width*height bits, rounded up. For 10x12 there are 120 bits:
            // 120/8+1 = 16, then reduced to 15 because 120 divides evenly by 8.
            int size = (width * height / 8) + 1;
            if((width * height) % 8 == 0)
                size--;

            byte[] array = new byte[size];

            fis.read(array);

            int index = 0;
            int bits = 0;
            int shift = 8;
            int k = 0;
            // Full bands of 8 rows use one byte per column. Bit 0 is the band's top row k and bit
            // 7 is row k+7. For 10x12, bytes 0 to 9 fill rows 0 to 7.
            for(; k <= height - 8; k+=8) {
                for(int i = 0; i < width; i++, index++) {
                    bits = array[index];
                    for(int j = 0; j < 8; j++) {
                        if( (bits & 0x01) != 0) {
                            bmp.setPixel(i, k + j, Color.WHITE);
                        } else {
                            bmp.setPixel(i, k + j, color);
                        }
                        bits = bits >> 1;
                    }
                }
            }

            // Leftover rows (height % 8) form one continuous bit stream, filled column by column,
            // taking a new byte every 8 bits. shift is still 8 here, so the first pixel loads a
            // fresh byte. For 10x12, the 4 rows x 10 columns use 40 bits, which are bytes 10 to
            // 14.
            for(int i = 0; i < width; i++) {
                for(int j = k; j < height; j++) {
                    if(shift == 8) {
                        bits = array[index];
                        index++;
                        shift = 0;
                    }
                    shift++;

                    if( (bits & 0x01) != 0) {
                        bmp.setPixel(i, j, Color.WHITE);
                    } else {
                        bmp.setPixel(i, j, color);
                    }
                    bits = bits >> 1;
                }
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(fis != null) {
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return bmp;
    }

    /**
     * Appends data to the open image without its first two bytes. data must hold at least 2 bytes,
     * and nothing is written when no image is open.
     */
    public void saveImage(byte[] data) {
        if(fosImage == null)
            return;

        byte[] array = new byte[data.length - 2];
        for(int i = 0; i < data.length - 2; i++) {
            array[i] = (byte)(data[i+2] & 0xFF);
        }

        try {
            fosImage.write(array);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setColor(int color) {
        this.color = color;
    }

}

/*
 * Runs one stage of an SD card check on SdcardTest, chosen by mode: 0 writes sdcard.txt under
 * sdcardPath, 1 reads it back and checks it, and any other value reports the outcome. The write
 * stage posts readTask and the read stage posts verifyTask on sdcardTest.handler one second later.
 * The streams, checkPassed, resultCode and testFinished all live on SdcardTest, so each stage
 * reads what the previous one left there. An IOException shows the sdcarderror and ContinueTest
 * texts.
 */
package com.up.AutoTests;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

//SDCard读写测试任务
final class SdcardTask implements Runnable {
    public final int mode;
    final SdcardTest sdcardTest;

    public SdcardTask(SdcardTest test, int taskMode) {
        this.mode = taskMode;
        this.sdcardTest = test;
    }

    @Override
    public final void run() {

        File file;
        switch (this.mode) {
            case 0: {
                //向SDCard写入数据
                file = new File(sdcardTest.sdcardPath, "sdcard.txt");
                try {
                    FileOutputStream fileOutput = new FileOutputStream(file);
                    sdcardTest.outputStream = new BufferedOutputStream(fileOutput);
                    sdcardTest.dataView.setText(sdcardTest.getResources().getText(R.string.sdcardwrite).toString());
                    SdcardTest.resetWriteValue(sdcardTest);
                    // Writes one byte for each value from writeValue up to 255, keeping the low 8
                    // bits. The file holds bytes 0..255 only when writeValue starts at 0.
                    while (sdcardTest.writeValue <= 255) {
                        sdcardTest.outputStream.write(sdcardTest.writeValue);
                        sdcardTest.writeValue++;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    sdcardTest.dataView.setText(sdcardTest.getResources().getText(R.string.sdcarderror).toString());
                    sdcardTest.waitView.setText(sdcardTest.getResources().getText(R.string.ContinueTest).toString());
                    return;
                } finally {
                    // This finally block also runs after the catch's return, so readTask is still
                    // posted a second later after a write error, unless flush or close throws
                    // before the post. If the FileOutputStream could not be opened, outputStream
                    // keeps whatever it held before.
                    try {
                        if (sdcardTest.outputStream != null) {
                            sdcardTest.outputStream.flush();
                            sdcardTest.outputStream.close();
                        }
                        sdcardTest.handler.postDelayed(sdcardTest.readTask, 1000);
                    } catch (IOException e) {
                        e.printStackTrace();
                        sdcardTest.dataView.setText(sdcardTest.getResources().getText(R.string.sdcarderror).toString());
                        sdcardTest.waitView.setText(sdcardTest.getResources().getText(R.string.ContinueTest).toString());
                    }
                }
                return;
            }
            case 1: {
                //从SDCard读取数据
                try {
                    sdcardTest.testFile = new File(sdcardTest.sdcardPath, "sdcard.txt");
                    sdcardTest.fileInput = new FileInputStream(sdcardTest.testFile);
                    sdcardTest.inputStream = new BufferedInputStream(sdcardTest.fileInput);
                    sdcardTest.dataView.setText(sdcardTest.getResources().getText(R.string.sdcardverify).toString());
                    int data = 0;
                    int n = 0;
                    boolean ischeck = true;
                    // Example: a file of bytes 0 to 255 ends with checkPassed true and resultCode
                    // 3. If byte 10 holds 9, resultCode becomes 4 and ischeck stays false, so the
                    // later 255 cannot set 3. A file that stops at 254 with no mismatch changes
                    // neither field. A 257th byte always mismatches, because no byte can equal
                    // 256.
                    while ((data = sdcardTest.inputStream.read()) != -1) {
                        // Each byte must equal its position in the file. A mismatch sets result
                        // code 4 and clears checkPassed; a right last byte sets 3 only if none did.
                        if (data != n) {
                            ischeck = false;
                            sdcardTest.checkPassed = ischeck;
                            sdcardTest.resultCode = 4;
                        } else if (data == 255 && ischeck) {
                            sdcardTest.checkPassed = true;
                            sdcardTest.resultCode = 3;
                        }
                        n++;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    sdcardTest.dataView.setText(sdcardTest.getResources().getText(R.string.sdcarderror).toString());
                    sdcardTest.waitView.setText(sdcardTest.getResources().getText(R.string.ContinueTest).toString());
                    return;
                } finally {
                    // As in the write stage, verifyTask is posted from finally, so it also follows
                    // a read error unless close throws first.
                    try {
                        if (sdcardTest.inputStream != null) {
                            sdcardTest.inputStream.close();
                        }
                        sdcardTest.handler.postDelayed(sdcardTest.verifyTask, 1000);
                    } catch (IOException e) {
                        e.printStackTrace();
                        sdcardTest.dataView.setText(sdcardTest.getResources().getText(R.string.sdcarderror).toString());
                        sdcardTest.waitView.setText(sdcardTest.getResources().getText(R.string.ContinueTest).toString());
                    }
                }
                return;
            }
            default: {
                //测试结束，校验通过时删除SDCard的文件
                file = new File(sdcardTest.sdcardPath, "sdcard.txt");
                // checkPassed holds whatever the read stage last left there. A file that never
                // reached byte 255 without a mismatch leaves an earlier value in place.
                if (sdcardTest.checkPassed) {
                    Log.i("Sdcardtest", "DeleteFile");
                    // The pass layout is shown whatever delete returns, and on failure the file
                    // stays on the card.
                    file.delete();
                    sdcardTest.showLayout(4);
                } else {
                    sdcardTest.dataView.setText(sdcardTest.getResources().getText(R.string.sdcarderror).toString());
                    sdcardTest.waitView.setText(sdcardTest.getResources().getText(R.string.ContinueTest).toString());

                }
                // testFinished is set in both branches, pass or fail.
                sdcardTest.testFinished = true;
            }
        }
    }
}

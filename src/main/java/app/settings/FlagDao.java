/*
 * Keeps a 64-byte flag file on the persist partition, one byte per slot, and lets callers mark a
 * single slot as pass or fail. A lazily built singleton checks for the file when it is
 * constructed, and each writeFlag call checks again before writing. The ready field gates writes
 * on at least one check having finished without an IOException.
 */
package app.settings;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

public final class FlagDao {
    private static FlagDao instance;
    /**
     * Becomes true after the first check that ends without an IOException and is never set back to
     * false.
     */
    private boolean ready;

    private FlagDao() {
        ensureFlagFile();
    }

    // Creates the flag file with 64 slots set to 'N' if it does not exist yet.
    private void ensureFlagFile() {
        try {
            Log.i("FlagDaoImpl", "FlagDaoImpl call createDefaultFile before");
            Path path = Paths.get("/mnt/vendor/persist/test.sign");
            // Only a missing file is filled; an existing file is left as it is, whatever its
            // length or contents.
            if (Files.notExists(path)) {
                Files.createFile(path);
                byte[] bytes = new byte[64];
                Arrays.fill(bytes, (byte) 78);
                try (BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream("/mnt/vendor/persist/test.sign"))) {
                    stream.write(bytes);
                }
            }
            Log.i("FlagDaoImpl", "FlagDaoImpl create test.sign is ok");
            ready = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static FlagDao getInstance() {
        // Double-checked locking, so the lock is taken only while no instance exists yet.
        if (instance == null) {
            synchronized (FlagDao.class) {
                if (instance == null) {
                    instance = new FlagDao();
                }
            }
        }
        return instance;
    }

    public final void writeFlag(final int index, final int value) {
        ensureFlagFile();
        if(!ready){
            return;
        }
        // Slots are numbered from 1, not 0.
        if (index < 1 || index > 64) {
            throw new IllegalArgumentException("index range must be [1, 64].");
        }
        if (value != 0 && value != 1) {
            throw new IllegalArgumentException("value must be 0 or 1.");
        }
        Log.i("FlagDaoImpl", "put called index=" + index + ",value=" + value);
        try (RandomAccessFile file = new RandomAccessFile("/mnt/vendor/persist/test.sign", "rw")) {
            // Slot 1 maps to byte offset 0 and slot 64 to offset 63, so only one byte is replaced
            // per call.
            file.seek(index - 1);
            // 'P' for 1, 'F' for 0
            file.write(value == 1 ? 80 : 70);
        } catch (IOException e) {
            // A failed write is only logged, and the caller gets no sign of it.
            e.printStackTrace();
        }
    }
}

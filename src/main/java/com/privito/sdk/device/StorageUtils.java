/*
 * Returns the bytes available to the app on the file system holding a given path, through StatFs
 * with an API 18+ reader or a block-count reader for older releases; neither reader uses the
 * Context argument.
 */
package com.privito.sdk.device;

import android.content.Context;
import android.os.Build;
import android.os.StatFs;

public final class StorageUtils {

    private static StatFsReader reader;

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            //noinspection NewApi
            reader = new ModernStatFs();
        } else {
            reader = new LegacyStatFs();
        }

    }

    public static long availableBytes(Context context, String path) {
        return reader.availableBytes(context, path);
    }

    interface StatFsReader {

        long availableBytes(Context context, String path);

    }

    static final class ModernStatFs implements StatFsReader {

        private ModernStatFs() {
        }

        @Override
        public final long availableBytes(Context context, String path) {
            return new StatFs(path).getAvailableBytes();
        }

    }

    static final class LegacyStatFs implements StatFsReader {

        private LegacyStatFs() {
        }

        @Override
        public final long availableBytes(Context context, String path) {
            StatFs dataDirStats = new StatFs(path);
            // The cast to long comes before the multiply so the product cannot overflow int:
            // 1,000,000 blocks of 4,096 bytes is 4,096,000,000, above Integer.MAX_VALUE of
            // 2,147,483,647.
            return (long) dataDirStats.getAvailableBlocks() * dataDirStats.getBlockSize();
        }

    }
}

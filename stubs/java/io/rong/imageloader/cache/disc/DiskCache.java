/*
 * Stand-in for the IM SDK's image loader (io.rong.imageloader.*): the folder where ImageLoader
 * keeps the images it downloaded, one file per URL.
 */
package io.rong.imageloader.cache.disc;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DiskCache {
    private final File directory;

    public DiskCache(File directory) {
        this.directory = directory;
    }

    public File getDirectory() {
        return directory;
    }

    /** The file that holds (or will hold, once downloaded) the image of that URL. */
    public File get(String imageUri) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(imageUri.getBytes(StandardCharsets.UTF_8));
            return new File(directory, String.format("%032x", new BigInteger(1, digest)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

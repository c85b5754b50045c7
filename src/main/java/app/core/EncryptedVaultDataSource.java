/*
 * Supplies decrypted bytes of a downloaded file held in the vault to a media3 player, as a
 * DataSource. open checks the vault entry and licence, unseals the per-download key pair stored in
 * preferences, then positions a file handle and a decrypting cipher at the requested byte. read
 * then pulls encrypted chunks from that handle and passes them through the same cipher, so the
 * file position and the cipher state must advance together. close drops the cipher and file and
 * ends the transfer that open started.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSpec;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.jvm.internal.Intrinsics;

public final class EncryptedVaultDataSource extends BaseDataSource {
    public final Context context;
    public final String downloadId;
    /**
     * Reused scratch space for encrypted bytes; one read never takes more than its 16 KiB.
     */
    public final byte[] buffer;

    public RandomAccessFile randomAccessFile;
    public Cipher cipher;
    public Uri uri;
    public long bytesRemaining;
    /**
     * Set at the end of a successful open so close reports transferEnded only for a transfer that
     * actually started.
     */
    public boolean opened;

    public EncryptedVaultDataSource(Context context, String downloadId) {
        super(false);
        this.context = context;
        this.downloadId = downloadId;
        buffer = new byte[16 * 1024];
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        Intrinsics.checkNotNullParameter(dataSpec, "dataSpec");
        uri = dataSpec.uri;
        transferInitializing(dataSpec);

        VaultEntry entry = VaultStore.getVault(context, downloadId);
        if (entry == null) {
            throw new IOException("Download não encontrado no cofre.");
        }
        // The checks run in this order: the entry exists, its status is "completed", the licence
        // has not expired, and the file exists. A licenseExpiresAt of 0 or less means it never expires.
        if (!entry.status.equals("completed")) {
            throw new IOException("Download ainda não finalizado.");
        }
        if (entry.licenseExpiresAt > 0 && System.currentTimeMillis() > entry.licenseExpiresAt) {
            throw new IOException("Licença offline expirada. Conecte-se à internet para renovar.");
        }

        File file = VaultStore.getVaultFile(context, downloadId);
        if (!file.isFile()) {
            throw new IOException("Arquivo do cofre ausente.");
        }

        // Key material is looked up by downloadId; with no stored entry, keys stays null and open
        // fails below.
        SharedPreferences preferences = VaultKeys.preferences(context);
        VaultKeyPair keys = null;
        String storedKeys = preferences.getString(downloadId, null);
        if (storedKeys != null) {
            Object keyResult = null;
            try {
                // Stored as a 12-byte GCM nonce followed by the sealed 48 bytes of key material.
                byte[] payload = Base64.decode(storedKeys, Base64.NO_WRAP);
                if (payload.length > 12) {
                    byte[] nonce = Arrays.copyOfRange(payload, 0, 12);
                    byte[] sealed = Arrays.copyOfRange(payload, 12, payload.length);
                    Cipher keyCipher = Cipher.getInstance("AES/GCM/NoPadding");
                    keyCipher.init(
                            Cipher.DECRYPT_MODE,
                            VaultKeys.secretKey(),
                            new GCMParameterSpec(128, nonce));
                    byte[] plain = keyCipher.doFinal(sealed);
                    // A payload of 12 bytes or fewer, or a plaintext not exactly 48 bytes long,
                    // leaves keyResult null, which also ends in the unavailable-key error.
                    if (plain.length == 48) {
                        byte[] primaryKey = Arrays.copyOfRange(plain, 0, 32);
                        byte[] secondaryKey = Arrays.copyOfRange(plain, 32, 48);
                        Arrays.fill(plain, (byte) 0);
                        keyResult = new VaultKeyPair(primaryKey, secondaryKey);
                    }
                }
            } catch (Throwable e) {
                keyResult = ResultKt.createFailure(e);
            }
            // A decryption or decoding failure becomes a Result.Failure and is never cast, so keys
            // stays null.
            if (!(keyResult instanceof Result.Failure)) {
                keys = (VaultKeyPair) keyResult;
            }
        }
        if (keys == null) {
            throw new IOException("Chave do cofre indisponível.");
        }

        long encryptedLength = file.length();
        long position = dataSpec.position;
        // A position equal to the file length is accepted and yields zero bytes remaining, so the
        // first read reports end of input.
        if (position > encryptedLength) {
            throw new EOFException("Posição fora do arquivo.");
        }

        // The cipher is started at the 16-byte block holding the position and the file is seeked
        // to that block's start; the skip bytes are then read and fed through the cipher so output
        // lines up with the exact position. Example: position 40 gives block 2, seek to 32, and 8
        // bytes discarded.
        long block = position / 16L;
        int skip = (int) (position % 16L);

        Cipher streamCipher =
                VaultKeys.createCipher(
                        Cipher.DECRYPT_MODE, keys.primaryKey, keys.secondaryKey, block);
        Arrays.fill(keys.primaryKey, (byte) 0);

        RandomAccessFile random = new RandomAccessFile(file, "r");
        random.seek(block * 16L);
        if (skip > 0) {
            byte[] discard = new byte[skip];
            random.readFully(discard);
            streamCipher.update(discard);
        }

        randomAccessFile = random;
        cipher = streamCipher;
        // With a file of 1000 bytes and position 40, an unset length gives 960 and a requested
        // length of 100 gives 100.
        bytesRemaining =
                dataSpec.length == C.LENGTH_UNSET
                        ? encryptedLength - position
                        : Math.min(dataSpec.length, encryptedLength - position);
        opened = true;
        transferStarted(dataSpec);
        return bytesRemaining;
    }

    @Override
    public int read(byte[] target, int offset, int length) throws IOException {
        Intrinsics.checkNotNullParameter(target, "buffer");
        if (length == 0) {
            return 0;
        }
        // bytesRemaining also counts down the limit set by open, so a bounded request stops here
        // even if the file has more data.
        if (bytesRemaining == 0) {
            return C.RESULT_END_OF_INPUT;
        }

        int totalRead;

        if (randomAccessFile == null) {
            return C.RESULT_END_OF_INPUT;
        }
        // The chunk is capped by the caller's length, the remaining byte count and the scratch
        // buffer size.
        int read = randomAccessFile.read(buffer, 0, (int) Math.min(length, Math.min(bytesRemaining, buffer.length)));
        if (read == -1) {
            return C.RESULT_END_OF_INPUT;
        }

        byte[] decrypted =
            cipher != null
                ? cipher.update(buffer, 0, read)
                : null;
        // A null from update means no output was produced, which is reported as end of input.
        if (decrypted == null) {
            return C.RESULT_END_OF_INPUT;
        }

        // The output is copied at the caller's offset and its length, not the raw read count, is
        // what is charged against bytesRemaining and reported as transferred.
        System.arraycopy(decrypted, 0, target, offset, decrypted.length);
        bytesRemaining -= decrypted.length;

        totalRead = decrypted.length;
        bytesTransferred(totalRead);
        return totalRead;
    }

    @Override
    public void close() throws IOException {
        // State is cleared before closing the file so that, even if close throws, no stale cipher
        // or uri remains.
        uri = null;
        cipher = null;
        try {
            if (randomAccessFile != null) {
                randomAccessFile.close();
            }
        } finally {
            randomAccessFile = null;
            // The flag is cleared before transferEnded so a repeated close does not report the end
            // twice.
            if (opened) {
                opened = false;
                transferEnded();
            }
        }
    }
}

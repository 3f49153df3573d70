/*
 * Decrypts a file with a key file: the source file is read whole, the first 2048 bytes of the key
 * file are hashed with SHA-256 to form the AES key, the next 16 bytes become the IV, and the
 * plaintext is written to the destination path. decryptAES performs the AES/CBC step and turns
 * each cipher failure into DPException("860"). close releases the streams in the finally block and
 * also reports a close failure as DPException("860").
 */
package jp.co.calnera.discpluslib.utilities;

import android.util.Log;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.co.calnera.discpluslib.helper.exception.DPException;

/**
 * 復号クラス
 *
 */
public class CryptUtil {

    private static final String ALG = "SHA-256";
    private static final String SECRET_ALG = "AES";
    private static final String DIP_PADDING = "AES/CBC/PKCS7Padding";
    private static final String TAG = "CryptUtil";

    /**
     * Returns true only after the plaintext has been written. A missing file, an I/O error or a
     * missing digest algorithm is printed and gives false, while errors from decryptAES and close
     * propagate as DPException.
     */
    public static boolean decyption(String SrcPath, String DstPath, String KeyPath) throws DPException {
        boolean ret = false;
        FileInputStream srcFileInputStream = null;
        FileInputStream keyFileInputStream = null;
        FileOutputStream dstFileOutputStream = null;

        try {
            srcFileInputStream = new FileInputStream(SrcPath);

            // The buffer is sized from available() and filled by a single read call.
            byte[] srcbuff = new byte[srcFileInputStream.available()];
            srcFileInputStream.read(srcbuff);

            keyFileInputStream = new FileInputStream(KeyPath);
            byte[] keybuff = new byte[keyFileInputStream.available()];
            keyFileInputStream.read(keybuff);
            keyFileInputStream.close();

            /** 先頭の2048byteはkey */
            byte[] key = Arrays.copyOfRange(keybuff,0,2048);
            // A SHA-256 digest is always 32 bytes, so a key region of any content becomes a
            // 256-bit AES key.
            MessageDigest md = MessageDigest.getInstance(ALG);
            md.update(key);


            /** 2048byte以降はiv */
            byte iv[] = Arrays.copyOfRange(keybuff,2048,2064);

            // Arrays.copyOfRange zero-fills past the end of the source, so a key file of 2048 to
            // 2063 bytes gives an IV with trailing zero bytes.
            byte[] dec = null;
            dec = decryptAES(iv,md.digest(),srcbuff);


            // The destination is opened only after decryption succeeds, so a failed decryption
            // creates or truncates no output file.
            dstFileOutputStream = new FileOutputStream(DstPath);
            dstFileOutputStream.write(dec);
            ret = true;

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Streams that were never opened are still null here, and close skips them.
            close(dstFileOutputStream);
            close(srcFileInputStream);
            close(keyFileInputStream);
        }

        return ret;
    }

    /**
     * aes decode
     */
    public static byte[] decryptAES(byte[] iv, byte[] adjustmentKey, byte[] dec) throws DPException{
        // CBC mode needs an IV of exactly 16 bytes, the AES block size, or init throws
        // InvalidAlgorithmParameterException.
        try {
            IvParameterSpec ivspec = new IvParameterSpec(iv);
            SecretKeySpec newKey = new SecretKeySpec(adjustmentKey, SECRET_ALG);
            Cipher cipher = Cipher.getInstance(DIP_PADDING);
            cipher.init(Cipher.DECRYPT_MODE, newKey, ivspec);
            // doFinal decrypts the whole buffer in one call and strips the padding. Ciphertext
            // whose length is not a multiple of 16 gives IllegalBlockSizeException, and a wrong
            // key or IV usually gives BadPaddingException.
            return cipher.doFinal(dec);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw new DPException("860");
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            Log.d(TAG,"InvalidKeyException:"+e.getStackTrace());
            throw new DPException("860");
        } catch (InvalidAlgorithmParameterException e) {
            Log.d(TAG,"InvalidAlgorithmParameterException:"+e.getStackTrace());
            e.printStackTrace();
            throw new DPException("860");
        } catch (NoSuchPaddingException e) {
            Log.d(TAG,"NoSuchPaddingException:"+e.getStackTrace());
            e.printStackTrace();
            throw new DPException("860");
        } catch (BadPaddingException e) {
            Log.d(TAG,"BadPaddingException:"+e.getStackTrace());
            e.printStackTrace();
            throw new DPException("860");
        } catch (IllegalBlockSizeException e) {
            Log.d(TAG,"IllegalBlockSizeException:"+e.getStackTrace());
            e.printStackTrace();
            throw new DPException("860");
        } catch (Exception e) {
            Log.d(TAG,"Exception:"+e.getStackTrace());
            e.printStackTrace();
            throw new DPException("860");
        }
    }

    /**
     * A null argument is ignored. Any exception raised while closing is rethrown as
     * DPException("860").
     */
    private static void close(Closeable closeable) throws DPException {
        try{
        if (closeable != null) closeable.close();
        } catch (Exception e) {
            Log.d(TAG,"File Close Exception:"+e.getStackTrace());
            throw new DPException("860");
        }
    }
}

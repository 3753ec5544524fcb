package ir.selnerio.golestanapp.utils;

import android.content.Context;
import android.util.Base64;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs values sent to the web service and opens the encrypted answers it gives back.
 * The secret is the SHA1 of the package name and the app signature, so only this app (and the
 * server, which knows both) can make or check a signature.
 */
public class Security {
    private static final String SEPARATOR = "::";

    private static String secret(Context ctx) {
        String secret = Utils.SHA1(ctx.getPackageName() + Utils.getAppSignature(ctx));
        if (secret == null || secret.length() < 16)
            return null;
        return secret;
    }

    public static String sign(String value, Context ctx) {
        try {
            String secret = secret(ctx);
            if (value == null || secret == null)
                return null;
            return value + SEPARATOR + Utils.SHA1(value + secret);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static String decrypt(String text, boolean signed, Context ctx) {
        try {
            String secret = secret(ctx);
            if (text == null || secret == null)
                return null;
            if (signed) {
                int pos = text.lastIndexOf(SEPARATOR);
                if (pos < 0)
                    return null;
                String signature = text.substring(pos + SEPARATOR.length());
                text = text.substring(0, pos);
                if (!Utils.SHA1(text + secret).equals(signature))
                    return null;
            }
            byte[] raw = Base64.decode(text, Base64.NO_WRAP);
            if (raw.length <= 16)
                return null;
            byte[] key = Arrays.copyOf(secret.getBytes("UTF-8"), 16);
            IvParameterSpec iv = new IvParameterSpec(raw, 0, 16);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), iv);
            byte[] plain = cipher.doFinal(raw, 16, raw.length - 16);
            return new String(plain, "UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
}

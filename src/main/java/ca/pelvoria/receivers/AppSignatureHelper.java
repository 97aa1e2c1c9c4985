package ca.pelvoria.receivers;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import evviVel.Preferences.App;
import evviVel.Utilities.Logging;

/**
 * Computes the 11-character app hash the SMS Retriever API expects at the end of the login SMS.
 * Not a receiver: a static helper used when requesting the login PIN.
 */
public class AppSignatureHelper {
    private static final String HASH_TYPE = "SHA-256";
    private static final int NUM_HASHED_BYTES = 9;
    private static final int NUM_BASE64_CHAR = 11;

    private AppSignatureHelper() {}

    /**
     * Base64 of the first 9 bytes of SHA-256(packageName + " " + signing certificate), cut to 11
     * characters. Returns "" when the signature cannot be read or hashed.
     */
    @SuppressWarnings("deprecation")
    public static String getAppSignature() {
        try {
            // App.PackageName keeps "_UNKNOWN" if App.Init failed; the context still knows it.
            String packageName = (App.PackageName == null || App.PackageName.equals("_UNKNOWN"))
                    ? App.context.getPackageName() : App.PackageName;
            PackageManager pm = App.context.getPackageManager();
            Signature[] signatures = null;

            // From API 28 the signers come from SigningInfo; older releases only offer the
            // GET_SIGNATURES form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
                SigningInfo signingInfo = info.signingInfo;
                if (signingInfo != null)
                    signatures = signingInfo.getApkContentsSigners();
            } else {
                PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                signatures = info.signatures;
            }

            // Only the first signer is hashed, even when the package lists several.
            if (signatures == null || signatures.length == 0 || signatures[0] == null) {
                Logging.logDebug("AppSignatureHelper.getAppSignature", "No signing certificate available");
                return "";
            }

            // The hash covers the certificate as the hex text that toCharsString gives, after the
            // package name and one space.
            String hash = hash(packageName, signatures[0].toCharsString());
            Logging.logDebug("AppSignatureHelper.getAppSignature", "App hash: " + hash);
            return hash;
        } catch (Exception ex) {
            Logging.logError("AppSignatureHelper.getAppSignature", ex);
            return "";
        }
    }

    private static String hash(String packageName, String signature) throws Exception {
        String appInfo = packageName + " " + signature;
        MessageDigest messageDigest = MessageDigest.getInstance(HASH_TYPE);
        // The text is hashed as UTF-8 bytes.
        messageDigest.update(appInfo.getBytes(StandardCharsets.UTF_8));
        // A SHA-256 digest is 32 bytes; only the first 9 are kept.
        byte[] hashSignature = Arrays.copyOfRange(messageDigest.digest(), 0, NUM_HASHED_BYTES);

        // 9 bytes encode to 12 Base64 characters; the SMS Retriever format keeps the first 11.
        String base64Hash = Base64.encodeToString(hashSignature, Base64.NO_PADDING | Base64.NO_WRAP);
        return base64Hash.substring(0, NUM_BASE64_CHAR);
    }
}
